/*
 * Handles logout by removing USER_ID from the current session and replying with an empty body.
 */
package adobe.robohelp.server.collaboration.agents.usermanagement;

import javax.servlet.http.HttpSession;

import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;

/** logout: forgets the session's user. */
public class LogoutAgent extends Command {
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception {
		// getSession(false) gives null instead of creating a session, so a logout with no session
		// still gets its empty reply.
		HttpSession session = request.getRequest().getSession(false);
		if (session != null)
			session.removeAttribute("USER_ID");
		request.sendResponse("");
	}
}
