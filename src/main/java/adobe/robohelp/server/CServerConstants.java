package adobe.robohelp.server;

/** Constants shared across the server. */
public class CServerConstants {
	/**
	 * Read once, when the class loads, from the platform the server runs on: "\r\n" on Windows,
	 * "\n" elsewhere. Text joined with it therefore differs between platforms. Use a fixed "\n"
	 * where the output must be the same everywhere.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The mgr=sys commands that need a login in a protected area (opening projects and logging their use). */
	public static final String[] arrSecureSysCmds = { "", "newwnd", "prjinf", "logtpc" };

	/** Empties every table that the setup export writes, before an import. */
	public static final String[] arrDelAllData = { "DELETE FROM TRoboUserGroups", "DELETE FROM TLDAPUserGroups",
			"DELETE FROM TLdapGroups", "DELETE FROM TGroupPermissions", "DELETE FROM TRoboGroups", "DELETE FROM TRoboUser",
			"DELETE FROM TRolePermissions", "DELETE FROM TRoboRoles", "DELETE FROM TUserPrefs", "DELETE FROM TSolutionAction", "DELETE FROM THelpSpaceError", "DELETE FROM TProblem",
			"DELETE FROM TSession", "DELETE FROM TUser", "DELETE FROM THelpProject", "DELETE FROM TComments",
			"DELETE FROM TDeletedComments", "DELETE FROM TUserTopicRating", "DELETE FROM TAvgTopicRating" };

	/** The usage data of an older server, dropped when it is not imported. */
	public static final String[] arrDelOldUsageData = { "DELETE FROM TSolutionAction", "DELETE FROM THelpSpaceError",
			"DELETE FROM TProblem", "DELETE FROM TSession", "DELETE FROM TUser", "DELETE FROM THelpProject",
			"DELETE FROM THelpTopics" };

	/** The users, groups and rights of an older server, dropped when they are not imported. */
	public static final String[] arrDelOldUsersData = { "DELETE FROM TRoboUserGroups", "DELETE FROM TLDAPUserGroups",
			"DELETE FROM TLdapGroups", "DELETE FROM TGroupPermissions", "DELETE FROM TRolePermissions",
			"DELETE FROM TRoboGroups", "DELETE FROM TRoboRoles", "DELETE FROM TRoboUser", "DELETE FROM TUserPrefs" };
}
