/*
 * Registers the collaboration server's POST commands by binding each command name from
 * ServerCommandName to a newly built agent. Thirteen names are bound: login, logout and user info;
 * topic rating get, get since last modified, set and average; comment send, receive and sync;
 * moderation send and receive; and the anonymous-post setting. RHCollaborationManager creates a
 * ServerCommandMap and calls initializeCommandMap once in its constructor, so each agent is built
 * once per manager instance.
 */
package adobe.robohelp.server.collaboration;

import adobe.robohelp.server.collaboration.agents.comments.RHRecvCommentsReq;
import adobe.robohelp.server.collaboration.agents.comments.RHSendCommentsReq;
import adobe.robohelp.server.collaboration.agents.comments.RHSyncCommentsReq;
import adobe.robohelp.server.collaboration.agents.comments.moderation.RHModerationRecvReq;
import adobe.robohelp.server.collaboration.agents.comments.moderation.RHModerationSendReq;
import adobe.robohelp.server.collaboration.agents.comments.moderation.RHPostAnonymousSetting;
import adobe.robohelp.server.collaboration.agents.topicrating.GetAvgTopicRatingAgent;
import adobe.robohelp.server.collaboration.agents.topicrating.GetTopicRatingAgent;
import adobe.robohelp.server.collaboration.agents.topicrating.GetTopicRatingSinceLastModifiedAgent;
import adobe.robohelp.server.collaboration.agents.topicrating.SetTopicRatingAgent;
import adobe.robohelp.server.collaboration.agents.usermanagement.GetUserInfoAgent;
import adobe.robohelp.server.collaboration.agents.usermanagement.LoginAgent;
import adobe.robohelp.server.collaboration.agents.usermanagement.LogoutAgent;
import adobe.robohelp.server.xmlReqResFramework.CommandMap;

public class ServerCommandMap  extends CommandMap{
	
	private static final  long serialVersionUID = 8226270827057818280L;

	@Override
	public void initializeCommandMap() {

	   // Only names registered here can be found in this map, so a new command needs both a
	   // constant in ServerCommandName and a line in this method.
	   this.addCommand(ServerCommandName.strCommandLogin, new LoginAgent())  ;  
	   this.addCommand(ServerCommandName.strCommandLogout, new LogoutAgent());
	   this.addCommand(ServerCommandName.strCommandGetUserInfo, new GetUserInfoAgent());
	   this.addCommand(ServerCommandName.strCommandGetTopicRating, new GetTopicRatingAgent());
	   this.addCommand(ServerCommandName.strCommandGetTopicRatingSinceLastModified, new GetTopicRatingSinceLastModifiedAgent());
	   this.addCommand(ServerCommandName.strCommandSetTopicRating, new SetTopicRatingAgent());
	   this.addCommand(ServerCommandName.strCommandGetAvgTopicRating, new GetAvgTopicRatingAgent());
	   this.addCommand(ServerCommandName.strSendComments, new RHSendCommentsReq());
	   this.addCommand(ServerCommandName.strRecvComments, new RHRecvCommentsReq());
	   this.addCommand(ServerCommandName.strSyncComments, new RHSyncCommentsReq());
	   // Moderation commands have their own agents, separate from the plain send and receive
	   // comment agents above.
	   this.addCommand(ServerCommandName.strModerationSendComments, new RHModerationSendReq());
	   this.addCommand(ServerCommandName.strModerationRecvComments, new RHModerationRecvReq());
	   this.addCommand(ServerCommandName.strGetPostAnonymousInfo, new RHPostAnonymousSetting());
	   
	}

}
