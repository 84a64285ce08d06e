package adobe.robohelp.server.xmlReqResFramework;

/** A collaboration command that a POST names (commandName). */
public abstract class Command {
	public abstract void Execute(RHPostRequestResponseCommand request) throws Exception;

	/** Whether a user is logged in; when not and bThrowIfInvalid, fails the command with a session error. */
	protected boolean IsUserSessionValid(RHPostRequestResponseCommand request, boolean bThrowIfInvalid) throws RHSException {
		// No session, or a session without USER_ID, counts as not logged in.
		boolean bValid = !request.getUserID().isEmpty();
		if (!bValid && bThrowIfInvalid)
			throw new RHSException(RHSException.nSessionInvalid);
		return bValid;
	}
}
