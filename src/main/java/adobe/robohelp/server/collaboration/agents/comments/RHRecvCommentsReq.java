/*
 * Builds the comment list for one help publication and sends it as the response. The list holds
 * the caller's own comments in every status, followed by other users' comments that have been
 * accepted, all inside one rh_result element. The static builder is shared: the sync command calls
 * it after storing the posted comments.
 */
package adobe.robohelp.server.collaboration.agents.comments;

import adobe.robohelp.server.QueryMapper;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

public class RHRecvCommentsReq extends Command 
{
	
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		request.sendResponse(GetCommentsString(request));
	}
	
	public static String GetCommentsString(RHPostRequestResponseCommand request) throws Exception 
	{
		String m_strUniqId = "";
		String m_strAuthorName = "";
		String strAppID = request.getValue("appid");
		String strPubID = request.getValue("pubid");
		String strHelpID = request.getValue("helpid");
		// The publication key is the three ids joined with no separator. The send, sync and
		// moderation commands build it the same way, so they all address the same rows.
		m_strUniqId = strAppID + strPubID + strHelpID;
		
		m_strAuthorName = request.getUserID();
		
		QueryMapper m_objQueryMapper = new QueryMapper(request.getDatabaseManager(),request.getSevletContext());
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("<rh_result>");
		strBuffer.append(m_objQueryMapper.GetUserComments(m_strUniqId, m_strAuthorName, QueryMapper.COMMENT_STATUS_ALL));
		strBuffer.append(m_objQueryMapper.GetOtherUsersComments(m_strUniqId, m_strAuthorName, QueryMapper.COMMENT_STATUS_ACCEPTED));
		strBuffer.append("</rh_result>");
		return strBuffer.toString();
	}
}
