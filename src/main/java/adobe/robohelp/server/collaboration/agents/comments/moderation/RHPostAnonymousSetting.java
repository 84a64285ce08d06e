/*
 * Tells the client whether the server allows anonymous posting. It replies with a
 * PostAnonymousInfo element whose text is yes or no.
 */
package adobe.robohelp.server.collaboration.agents.comments.moderation;

import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

public class RHPostAnonymousSetting extends Command {
	
	private RHPostRequestResponseCommand 	m_request;
	
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception {
		
		m_request = request;
		
		//    	Send the response
		m_request.sendResponse(GetPostAnonymousSettingsInfo());
		
	}
	
	private String GetPostAnonymousSettingsInfo() {		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<PostAnonymousInfo>");
		
		String strSetting = m_request.getServerData().getProperty("PostAnonymous");
		// Only the numeric value 1 yields yes, and an absent property yields no. A non-numeric
		// value throws NumberFormatException instead of producing an answer.
		if( null!= strSetting &&  Integer.parseInt(strSetting) == 1)
		{			
			strBuf.append("yes");
		}
		else
		{
			strBuf.append("no");
		}
		strBuf.append("</PostAnonymousInfo>");
		return strBuf.toString();
	}
}
