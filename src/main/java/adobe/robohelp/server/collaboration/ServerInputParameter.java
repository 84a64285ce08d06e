package adobe.robohelp.server.collaboration;

/**
 * Request parameter names for the user id and password.
 */
public class ServerInputParameter {

	/** The user id parameter. */
	public static final String strUserID = "userid";
	
	/** The password parameter. */
	public static final String strPassword = "pwd";


}
