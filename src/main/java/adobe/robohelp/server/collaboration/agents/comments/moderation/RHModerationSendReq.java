/*
 * Applies a moderator's decisions to a batch of comments. It answers with a commentlist element
 * holding one comment element per entry, each carrying its commentId. Execute fills the request,
 * count, key and mapper fields before calling UpdateComments, which reads all four, so that order
 * must be kept. Each entry is either deleted or has its status set to the value the client sent.
 */
package adobe.robohelp.server.collaboration.agents.comments.moderation;

import adobe.robohelp.server.QueryMapper;
import adobe.robohelp.server.utils.ServerUtils;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class RHModerationSendReq extends Command {
	
	private String 					m_strUniqId = "";
	private int 					m_nNumOfComments = 0;
	private QueryMapper 			m_objQueryMapper;
	private RHPostRequestResponseCommand 	m_request;
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception {
		
		//    	get the parameters from the request
		m_request = request;
		
		String strAppID = m_request.getValue("appid");
		String strPubID = m_request.getValue("pubid");
		String strHelpID = request.getValue("helpid");
		// The count is required here. A missing or non-numeric value throws before anything is
		// written, whereas the send command treats a missing count as zero.
		m_nNumOfComments = Integer.parseInt(m_request.getValue("numOfComments"));
		m_strUniqId = strAppID+strPubID+strHelpID;    	
		m_objQueryMapper = new QueryMapper(m_request.getDatabaseManager(),m_request.getSevletContext());
		
		String strData = UpdateComments();
		
		//    	Send the response
		m_request.sendResponse(strData);
		
	}
	
	
	private String UpdateComments() throws Exception 
	{
		StringWriter buffer = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
		
		writer.writeStartElement("commentlist");
		String strComment= "";
		String strAuthorName = "";
		String strLocation = "";
		String strTitle = "";
		String strTime = "";
		int nDeleted = 0;
		String strCommentFormat = "comments%d";
		String strIthComment = "";
		// Entries are read from comments0 up to comments<n-1>. A count of zero produces an empty
		// commentlist element.
		for (int i = 0; i < m_nNumOfComments; i++)
		{
			strIthComment = String.format(strCommentFormat, i);
			strComment = m_request.getValue(strIthComment, "comments");
			strAuthorName = m_request.getValue(strIthComment, "authorName");
			strLocation = m_request.getValue(strIthComment, "location");
			strTitle = m_request.getValue(strIthComment, "topicTitle");
			strTime = m_request.getValue(strIthComment, "timeOfComment");
			int nId = Integer.parseInt(m_request.getValue(strIthComment, "commentId"));
			// The status comes from the client for each entry, not from server settings. No author
			// default is applied here, unlike the send command.
			int nStatus = Integer.parseInt(m_request.getValue(strIthComment, "status"));
			nDeleted = Integer.parseInt(m_request.getValue(strIthComment, "deleted"));
			
			if (nDeleted > 0)
				m_objQueryMapper.DeleteComment(m_strUniqId,strLocation,strTitle,strAuthorName,strComment,strTime);
			else
				m_objQueryMapper.UpdateCommentStatus(m_strUniqId,nId,strLocation,strTitle,strAuthorName,strComment,strTime,nStatus);
			
			// The id is echoed for deleted and updated entries alike. If a parse fails partway
			// through, the exception escapes and no response is sent, though earlier entries were
			// already applied.
			writer.writeStartElement("comment");
			ServerUtils.writeIntAttribute(writer, "commentId", nId);
			writer.writeEndElement();
		}
		writer.writeEndElement();
		writer.flush();
		writer.close();
		return buffer.toString();
	}
	
	
}
