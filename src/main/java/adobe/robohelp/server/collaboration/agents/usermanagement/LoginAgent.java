/*
 * Handles login. AuthAgent checks the user ID and password against the server data and the
 * database, and a failure throws the login-failed RHSException. On success the user is stored
 * under USER_ID in the session, the session ID is renewed, and the reply is the one get-userinfo
 * builds.
 */
package adobe.robohelp.server.collaboration.agents.usermanagement;

import adobe.robohelp.server.AuthAgent;
import adobe.robohelp.server.collaboration.ServerInputParameter;
import adobe.robohelp.server.xmlReqResFramework.Command;
import adobe.robohelp.server.xmlReqResFramework.RHPostRequestResponseCommand;
import adobe.robohelp.server.xmlReqResFramework.RHSException;

/** login: checks userid and pwd, then keeps the user in the session and answers its information. */
public class LoginAgent extends Command {
	@Override
	public void Execute(RHPostRequestResponseCommand request) throws Exception {
		String strUser = request.getValue(ServerInputParameter.strUserID);
		String strPwd = request.getValue(ServerInputParameter.strPassword);
		if (!AuthAgent.AuthenticateUser(request.getRequest(), strUser, strPwd, request.getServerData(), request.getDatabaseManager()))
			throw new RHSException(RHSException.nLoginFailed);
		request.getRequest().getSession(true).setAttribute("USER_ID", strUser);
		// Renewing the ID after storing the user means the session ID the client held before login
		// no longer names the logged-in session.
		request.getRequest().changeSessionId();
		// Reusing GetUserInfoAgent gives the login reply and the get-userinfo reply one form.
		new GetUserInfoAgent().Execute(request);
	}
}
