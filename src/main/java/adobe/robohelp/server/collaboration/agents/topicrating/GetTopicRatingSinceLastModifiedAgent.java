/*
 * Checks the session, builds the publication key from the three ids, and replies with the string
 * from getUserRatingSinceLastModified. That call receives the key and the client's
 * lastModifiedDate, which is passed on unparsed.
 */
package adobe.robohelp.server.collaboration.agents.topicrating;

import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

/**
 * This class will provide all the user ratings since the last recorded update on the server.
 */
public class GetTopicRatingSinceLastModifiedAgent extends Command 
{
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		
		// The session check comes before any request values are read or the database is queried.
		IsUserSessionValid(request, true);
		String strAppID = request.getValue("appid");
		String strPubID = request.getValue("pubid");
       	String strHelpID = request.getValue("helpid");
		String strLastModified = request.getValue("lastModifiedDate");
		String strHelpUniqueID = TopicRatingDatabaseManager.getHelpID(strAppID, strPubID, strHelpID); 
        String strData = TopicRatingDatabaseManager.getUserRatingSinceLastModified(request, strHelpUniqueID, strLastModified);
        request.sendResponse(strData);
	}
}
