/*
 * One shared schema, built once in the private constructor and reached through getInstance. It
 * lists the tables that SQLExporter writes and the importers read, each with its columns in the
 * order used for the CSV header and the SELECT. The importers find a table here by file name, in
 * any case.
 */
package adobe.robohelp.server.db;

/** The tables of the RoboHelp Server database that a setup export and import carry. */
public class RHDbSchema extends DBSchema {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final RHDbSchema instance = new RHDbSchema();

	private RHDbSchema() {
		addTable("TRoboGroups", "rg_GroupID", "rg_GroupName");
		addTable("TRoboUser", "ru_UserID", "ru_Password");
		addTable("TRoboUserGroups", "ru_UserID", "rg_GroupID");
		addTable("TLDAPUserGroups", "ru_UserID", "rg_GroupID");
		addTable("TLdapGroups", "lg_LdapGroup", "rg_GroupID");
		addTable("TGroupPermissions", "rg_GroupID", "ha_AreaName", "ac_AccessTypeID");
		addTable("TRoboRoles", "rg_GroupID", "rg_GroupName");
		addTable("TRolePermissions", "rg_GroupID", "ha_AreaName", "ac_AccessTypeID");
		addTable("TUserPrefs", "up_Preference", "up_PrefValue");
		// The trailing "*" marks hp_HelpProjectID as the identity column, and addTable strips it,
		// so neither the column name nor the CSV header carries it. Only tables with such a mark
		// have SQLimporter switch IDENTITY_INSERT.
		addTable("THelpProject", "hp_HelpProjectID*", "hp_Name", "ha_AreaName");
		// us_UserID is the identity that Pr_AddUser reads back after inserting the other eight
		// columns.
		addTable("TUser", "us_UserID*", "us_ClientIP", "us_BrowserName", "us_BrowserVersion", "us_OperatingSystem",
				"us_ProxyServer", "us_Language", "us_UserLogin", "ha_AreaName");
		addTable("TProblem", "pb_ProblemID*", "se_SessionID", "pb_InitiationTime", "pb_ReferringURL", "pb_ReferringParams",
				"pb_RequestedTopic", "pb_ExternTransactionID", "pb_ExternUserID", "pb_ProblemSolved", "pb_AppData", "ha_AreaName");
		addTable("TSession", "se_SessionID*", "se_ExternSessionID", "us_UserID", "se_InitiationTime", "ha_AreaName");
		addTable("TSolutionAction", "sa_SolutionActionID*", "sa_Time", "se_SessionID", "pb_ProblemID", "sq_SequenceID",
				"hp_HelpProjectID", "at_ActionTypeID", "sa_SortData", "sa_DisplayName", "sa_NumericData", "sa_StringData",
				"sa_ProblemSolved", "sa_ExtraData", "ha_AreaName");
		addTable("THelpSpaceError", "hs_HelpSpaceErrorID*", "hs_ErrorTime", "hp_HelpProjectID", "ha_AreaName",
				"hs_PrimaryData", "hs_ExtraData", "pb_ProblemID", "et_ErrorTypeID", "us_UserID", "hs_ProblemSolved");
		// The comment and rating tables mark no identity column, so their rows get no identity
		// handling on import.
		addTable("TComments", "appID", "commentId", "location", "topicTitle", "authorName", "comments",
				"timeOfCommentString", "status", "lastModifiedDate");
		addTable("TDeletedComments", "appID", "commentId", "lastModifiedDate");
		addTable("TUserTopicRating", "helpID", "topicURL", "userID", "rating", "lastModifiedDate");
		addTable("TAvgTopicRating", "helpID", "topicURL", "rating", "usercount", "lastModifiedDate");
	}

	public static RHDbSchema getInstance() {
		return instance;
	}
}
