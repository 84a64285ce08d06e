/*
 * Stores the posted comments, then answers with the refreshed comment list, so one request both
 * uploads and downloads. Writing first is what makes the caller's new comments appear in the
 * returned list.
 */
package adobe.robohelp.server.collaboration.agents.comments;

import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

public class RHSyncCommentsReq extends Command 
{
	
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		//    	Update the comments to the DB
		RHSendCommentsReq.UpdateComments(request);
		request.sendResponse(RHRecvCommentsReq.GetCommentsString(request));
	}	
	
}
