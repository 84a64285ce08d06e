/*
 * Returns average rating data for one help publication, as built by
 * TopicRatingDatabaseManager.getAvgUserRating. The client's lastModifiedDate is passed through as
 * a string without being parsed.
 */
package adobe.robohelp.server.collaboration.agents.topicrating;

import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

/**
 * This class will provide average rating for specified topic to client. 
 */
public class GetAvgTopicRatingAgent extends Command 
{
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		// Unlike the other rating agents, no IsUserSessionValid call is made before answering.
		String strAppID = request.getValue("appid");
		String strPubID = request.getValue("pubid");
       	String strHelpID = request.getValue("helpid");
		String strLastModified = request.getValue("lastModifiedDate");
		String strHelpUniqueID = TopicRatingDatabaseManager.getHelpID(strAppID, strPubID, strHelpID); 
        String strData = TopicRatingDatabaseManager.getAvgUserRating(request, strHelpUniqueID, strLastModified);
		request.sendResponse(strData);
	}
}
