/*
 * Returns every user's comments for one help publication, as built by
 * QueryMapper.GetAllUsersComments. The list can be narrowed by a lastModifiedDate value sent by
 * the client. The fields only hold per-call values, and all of them are set at the start of
 * Execute before any use.
 */
package adobe.robohelp.server.collaboration.agents.comments.moderation;

import adobe.robohelp.server.QueryMapper;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

public class RHModerationRecvReq extends Command {
	private String 					m_strUniqId = "";	
	private QueryMapper 			m_objQueryMapper;
	private RHPostRequestResponseCommand 	m_request;	
	
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{	
		m_request = request;
		
		String strAppID = m_request.getValue("appid");
    	String strPubID = m_request.getValue("pubid");
    	String strHelpID = request.getValue("helpid");
    	String strLastModifiedDate = m_request.getValue("lastModifiedDate");
    	// -1 is passed on when the date is absent or empty. A non-numeric value makes the Long
    	// constructor throw NumberFormatException, so no response is sent.
    	long iLastModifiedDate = -1;
    	if(strLastModifiedDate != null&& !strLastModifiedDate.isEmpty())
    	{
    		iLastModifiedDate = (new Long(strLastModifiedDate)).longValue();
    	}
    	m_strUniqId = strAppID+strPubID+strHelpID;    	
    	m_objQueryMapper = new QueryMapper(m_request.getDatabaseManager(),m_request.getSevletContext());    	
	    	
		String strData = m_objQueryMapper.GetAllUsersComments(m_strUniqId, iLastModifiedDate);
		
		//    	Send the response
		m_request.sendResponse(strData);
	}
}
