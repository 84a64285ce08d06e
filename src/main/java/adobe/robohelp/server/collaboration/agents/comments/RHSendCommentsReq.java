/*
 * Stores a batch of comments posted by a client, then replies with a sendComment element. That
 * element carries the status that new comments receive and the caller's user id. UpdateComments
 * reads numOfComments and walks the indexed entries comments0, comments1 and so on. For each entry
 * it either deletes the matching row or inserts it with the computed status. The sync command
 * reuses UpdateComments.
 */
package adobe.robohelp.server.collaboration.agents.comments;

import adobe.robohelp.server.QueryMapper;
import adobe.robohelp.server.utils.ServerUtils;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class RHSendCommentsReq extends Command {
	
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception 
	{
		//    	Update the comments to the DB
		UpdateComments(request);
		
		// Reply with the new comment status and the user id
		StringWriter buffer = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
		writer.writeStartElement("sendComment");
		// The status is worked out again from the request rather than taken from UpdateComments.
		// The reply therefore reports what an insert would get even when numOfComments is zero or
		// absent.
		ServerUtils.writeIntAttribute(writer, "status", getNewCommentStatus(request));
		ServerUtils.writeStringAttribute(writer, "userid", request.getUserID());
		writer.writeEndElement();
		writer.flush();
		writer.close();
		String strData = buffer.toString();
		request.sendResponse(strData);
	}	
	private static int getNewCommentStatus(RHPostRequestResponseCommand request){
		
		int nNewStatus = QueryMapper.COMMENT_STATUS_ACCEPTED;    	
		
		String strSetting = request.getServerData().getProperty("ModerationOn");
		// The null check skips parseInt when the property is absent, while a non-numeric value
		// throws NumberFormatException. Both conditions must hold for pending: ModerationOn=1 with
		// commentsmoderation=no still gives accepted.
		if( null!= strSetting &&  Integer.parseInt(strSetting) == 1 && "yes".equalsIgnoreCase(request.getValue("commentsmoderation")))
		{
			nNewStatus = QueryMapper.COMMENT_STATUS_PENDING;
		}
		return nNewStatus;
	}
	
	public static void UpdateComments(RHPostRequestResponseCommand request) throws Exception 
	{
		String m_strUniqId = "";
		String m_strAuthorName = "";
		int m_nNumOfComments = 0;
		String strNumComments = request.getValue("numOfComments");
		// A missing count leaves zero, so nothing is written. A non-numeric count throws before
		// any database work.
		if (strNumComments != null)
		{
			m_nNumOfComments = Integer.parseInt(strNumComments);
		}
		if( m_nNumOfComments > 0 )
		{
			int m_nNewStatus = 0;
			
			String strAppID = request.getValue("appid");
			String strPubID = request.getValue("pubid");
			String strHelpID = request.getValue("helpid");
			//Check for the moderation option here and set the status
			Boolean bIsModerationOn = "yes".equalsIgnoreCase(request.getValue("commentsmoderation"));
			
			m_strAuthorName = request.getUserID();
			
			m_nNumOfComments = Integer.parseInt(request.getValue("numOfComments"));
			
			m_strUniqId = strAppID + strPubID + strHelpID;
			QueryMapper m_objQueryMapper = new QueryMapper(request.getDatabaseManager(),request.getSevletContext());
			
			m_nNewStatus = getNewCommentStatus(request);
			
			if (!bIsModerationOn)
			{
				m_nNewStatus = QueryMapper.COMMENT_STATUS_ACCEPTED;
			}		
			
			
			String strComment = null;
			String strAuthorName = null;
			String strLocation = "";
			String strTitle = "";
			String strTime = "";
			String strCommentFormat = "comments%d";
			String strIthComment = "";
			for (int i = 0; i < m_nNumOfComments; i++)
			{
				// Entry i is read under the sub-key comments<i>, so entries must be numbered from
				// 0 without gaps. For example, numOfComments=2 reads comments0 and comments1.
				strIthComment = String.format(strCommentFormat, i);
				strComment = request.getValue(strIthComment, "comments");
				strAuthorName = request.getValue(strIthComment, "authorName");
				strLocation = request.getValue(strIthComment, "location");
				strTitle = request.getValue(strIthComment, "topicTitle");
				strTime = request.getValue(strIthComment, "timeOfComment");
				// commentId and deleted are parsed for every entry. A missing or non-numeric value
				// throws, but entries earlier in the loop have already been passed to QueryMapper.
				int nId = Integer.parseInt(request.getValue(strIthComment, "commentId"));
				int nDeleted = Integer.parseInt(request.getValue(strIthComment, "deleted"));
				
				//If the comment has no author name then set it to
				//the logged in user name
				if (strAuthorName == null || strAuthorName.isEmpty())
				{
					strAuthorName = m_strAuthorName;
				}
				
				// Any positive deleted flag removes the comment, matched on key, location, title,
				// author, text and time rather than on the id. Zero or a negative value inserts
				// the comment with the computed status.
				if (nDeleted > 0)
					m_objQueryMapper.DeleteComment(m_strUniqId,strLocation,strTitle,strAuthorName,strComment,strTime);
				else
					m_objQueryMapper.InsertComment(m_strUniqId,nId,strLocation,strTitle,strAuthorName,strComment,strTime,m_nNewStatus);
			}
		}
	}
}
