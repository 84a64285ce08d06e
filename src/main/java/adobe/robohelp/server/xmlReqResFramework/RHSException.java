package adobe.robohelp.server.xmlReqResFramework;

/** A failed collaboration command, with the error code the reply carries. */
public class RHSException extends Exception {
	private static final long serialVersionUID = 1L;
	/** The command failed or its request could not be read. */
	public static final int nGeneralError = 1;
	/** The request names no command, or one the server does not know. */
	public static final int nUnknownCommand = 2;
	/** The user name or password is wrong. */
	public static final int nLoginFailed = 10001;
	/** The command needs a logged-in user. */
	public static final int nSessionInvalid = 10002;

	/**
	 * The reply sends this as errorCode; 0 is left for success.
	 */
	private final int nErrorCode;

	public RHSException(int nErrorCode) {
		// For example, code 10002 gives the message "RoboHelp Server error 10002".
		super("RoboHelp Server error " + nErrorCode);
		this.nErrorCode = nErrorCode;
	}

	public int getErrorCode() {
		return nErrorCode;
	}
}
