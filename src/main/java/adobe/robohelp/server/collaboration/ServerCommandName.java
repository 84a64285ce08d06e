/*
 * Defines the command name strings that serve as keys in ServerCommandMap. strGetCommandName, with
 * the value "commandName", is the only constant here that is not registered as a command key
 * there.
 */
package adobe.robohelp.server.collaboration;

public class ServerCommandName {
/**
 * Changing a value here changes the key its agent is registered under in ServerCommandMap.
 */
public	static final String strCommandLogin = "login";


	public static final String strCommandLogout = "logout";
	public static final String strCommandGetUserInfo = "get-userinfo";

	public static final String strCommandGetTopicRating = "get-topic-rating";
	
	public static final String strCommandGetTopicRatingSinceLastModified = "get-topic-rating-since-last-modified";

	public static final String strCommandSetTopicRating = "set-topic-rating";	
	
	public static final String strCommandGetAvgTopicRating = "get-avg-topic-rating";
	
	public static final String strSendComments = "send-comments";
	
	public static final String strRecvComments = "recv-comments";
	
	public static final String strSyncComments = "sync-comments";

	public static final String strModerationSendComments = "moderation-send-comments";
	
	public static final String strModerationRecvComments = "moderation-recv-comments";
	
	public static final String strGetPostAnonymousInfo = "get-post-anonymous-info";

	public static final String strGetCommandName = "commandName";

}
