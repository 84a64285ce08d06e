/*
 * Answers get-userinfo with one XML element holding the session's user ID and its admin flag as 1
 * or 0. The first name, last name and e-mail attributes are always sent as empty strings.
 */
package adobe.robohelp.server.collaboration.agents.usermanagement;

import adobe.robohelp.server.EscapeText;
import adobe.robohelp.server.collaboration.COutputFields;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

/** get-userinfo: the logged-in user, and whether it administers the server (the store keeps no names or e-mail). */
public class GetUserInfoAgent extends Command {
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception {
		// The session check comes before the user ID is read and the reply is built.
		IsUserSessionValid(request, true);
		String strUser = request.getUserID();
		boolean bAdmin = request.getDatabaseManager().isAdminUser(strUser);
		// The user ID is XML-escaped because it sits inside a quoted attribute value;
		// isAdminUser's true or false becomes 1 or 0.
		request.sendResponse("<" + COutputFields.strUserInformation + " " + COutputFields.strUserField + "=\""
				+ EscapeText.forXML(strUser) + "\" " + COutputFields.strAdminRights + "=\"" + (bAdmin ? 1 : 0) + "\" "
				+ COutputFields.strUserFirstName + "=\"\" " + COutputFields.strUserLastName + "=\"\" "
				+ COutputFields.strEmailID + "=\"\"/>");
	}
}
