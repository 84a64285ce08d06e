/*
 * Drives the admin console commands against one TestServer through one admin session that logs in
 * once, before any test runs. The commands take JSON bodies and mostly answer with a "value" code,
 * which assertSuccess checks. Beyond those codes, the tests also check the database, the webapp
 * folders and the properties files. All tests share the server and the admin session, so each test
 * creates its own users, groups and areas, and none of them relies on running in a particular
 * order.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The admin console's back end: its commands, grouped as the console groups them, and who may send them. */
class AdminConsoleTest {
	private static TestServer server;
	private static MockHttpSession admin;

	@BeforeAll
	static void start() throws Exception {
		// Map.of() starts the server with no extra settings; the first argument names the server
		// instance this class uses.
		server = TestServer.start("admin", Map.of());
		admin = new MockHttpSession();
		server.login(admin, "admin", "admin");
	}

	private static String cmd(String strCommand, String strBody) throws Exception {
		return server.admin(admin, strCommand, strBody);
	}

	private static void assertSuccess(String strAnswer, int nValue) {
		// Matches the answer text exactly, including the space after the colon, so "value": 1 and
		// "value": -1 are told apart by the digits that follow.
		assertTrue(strAnswer.contains("\"value\": " + nValue), strAnswer);
	}

	@Test
	void usersAreCreatedEditedListedAndDeleted() throws Exception {
		cmd("CmdCreateNewGroup", "{\"NewGroupData\":{\"name\":\"Viewers\"}}");
		assertSuccess(cmd("CmdCreateNewUser", "{\"NewUserData\":{\"name\":\"ann\",\"group\":\"Viewers\",\"password\":\"pw1\"}}"), 1);
		assertSuccess(cmd("CmdEditUser", "{\"EditUserData\":{\"name\":\"ann\",\"password\":\"pw2\"}}"), 1);
		assertTrue(cmd("CmdGetUserData", "{}").contains("\"ann\""));
		MockHttpSession ann = new MockHttpSession();
		// After the password edit, the old password must fail and the new one must succeed, which
		// proves the edit reached the stored credentials.
		assertTrue(server.login(ann, "ann", "pw1").contains("\"error\""));
		assertTrue(server.login(ann, "ann", "pw2").contains("redirect"));

		// a RoboView user sees the projects view only, and is refused an admin command
		String strView = server.admin(ann, "CmdGetClientView", "{}");
		assertTrue(strView.contains("Projects") && !strView.contains("Users"), strView);
		// A user who is logged in but is not an admin gets CmdServerNotReady. Compare this with
		// CmdSessionTimeout for a caller with no login at all.
		assertTrue(server.admin(ann, "CmdGetUserData", "{}").contains("CmdServerNotReady"));
		// without the CSRF token a command gets no answer
		MockHttpSession noToken = new MockHttpSession();
		// USER_ID is set directly, so the session looks logged in as admin; the missing CSRF token
		// is the only difference from the admin session.
		noToken.setAttribute("USER_ID", "admin");
		assertEquals("", server.admin(noToken, "CmdGetUserData", "{}"));

		assertSuccess(cmd("CmdDeleteUser", "{\"RemoveUserData\":{\"Remove\":{\"name\":\"ann\"}}}"), 1);
		// Deleting the admin account is refused with 0, while deleting ann succeeded with 1.
		assertSuccess(cmd("CmdDeleteUser", "{\"RemoveUserData\":{\"Remove\":{\"name\":\"admin\"}}}"), 0);
		assertTrue(server.login(new MockHttpSession(), "ann", "pw2").contains("\"error\""));
	}

	@Test
	void groupsGetAndLoseUsers() throws Exception {
		cmd("CmdCreateNewUser", "{\"NewUserData\":{\"name\":\"bob\",\"group\":\"RoboAdmin\",\"password\":\"pw\"}}");
		assertSuccess(cmd("CmdCreateNewGroup", "{\"NewGroupData\":{\"name\":\"Writers\"}}"), 1);
		assertSuccess(cmd("CmdCreateNewGroup", "{\"NewGroupData\":{\"name\":\"Editors\"}}"), 1);
		String strAdd = "{\"AddUserData\":{\"name\":\"bob\",\"group\":\"Writers\",\"isgroup\":\"0\"}}";
		assertSuccess(cmd("CmdAddUserToGroup", strAdd), 1);
		// Adding the same user to the same group a second time gives -2, and adding an unknown
		// user gives -1.
		assertSuccess(cmd("CmdAddUserToGroup", strAdd), -2);
		assertSuccess(cmd("CmdAddUserToGroup", "{\"AddUserData\":{\"name\":\"nobody\",\"group\":\"Writers\",\"isgroup\":\"0\"}}"), -1);
		assertSuccess(cmd("CmdRemoveUserFromGroup", "{\"RemoveUserData\":{\"name\":\"bob\",\"group\":\"Writers\",\"isgroup\":\"0\"}}"), 1);
		// Removing admin from RoboAdmin is refused with 0.
		assertSuccess(cmd("CmdRemoveUserFromGroup", "{\"RemoveUserData\":{\"name\":\"admin\",\"group\":\"RoboAdmin\",\"isgroup\":\"0\"}}"), 0);
		assertSuccess(cmd("CmdDeleteGroup", "{\"DeleteGroupData\":{\"group\":\"Editors\"}}"), 1);
		// Deleting RoboAdmin gives -1. The next query checks that deleting Editors really removed
		// its row.
		assertSuccess(cmd("CmdDeleteGroup", "{\"DeleteGroupData\":{\"group\":\"RoboAdmin\"}}"), -1);
		assertEquals("0", server.query("SELECT COUNT(*) FROM TRoboGroups WHERE rg_GroupName='Editors'"));
	}

	@Test
	void areasAreCreatedProtectedGivenToGroupsAndRemoved() throws Exception {
		cmd("CmdCreateNewGroup", "{\"NewGroupData\":{\"name\":\"Readers\"}}");
		assertSuccess(cmd("CmdCreateNewArea", "{\"NewAreaData\":{\"name\":\"Docs\",\"protected\":\"0\"}}"), 1);
		// A second area with the same name gives -1.
		assertSuccess(cmd("CmdCreateNewArea", "{\"NewAreaData\":{\"name\":\"Docs\",\"protected\":\"0\"}}"), -1);
		// An unprotected area has its folder under robo/server.
		assertTrue(new File(server.webapp, "robo/server/Docs").isDirectory());
		assertSuccess(cmd("CmdAddGroupToArea", "{\"AddGroupData\":{\"area\":\"Docs\",\"group\":\"Readers\",\"view\":\"true\","
				+ "\"admin\":\"false\",\"publish\":\"true\",\"report\":\"false\"}}"), 1);
		String strAreas = cmd("CmdGetAreaData", "{}");
		assertTrue(strAreas.contains("\"Docs\"") && strAreas.contains("\"Readers\""), strAreas);

		// Setting protected to 1 moves the area folder to robo/secure_server and marks the area's
		// data as protected.
		assertSuccess(cmd("CmdAreaAccessModified", "{\"AreaModData\":{\"area\":{\"name\":\"Docs\",\"protected\":\"1\",\"group\":"
				+ "{\"name\":\"Readers\",\"view\":\"true\",\"admin\":\"false\",\"publish\":\"false\",\"report\":\"true\"}}}}"), 1);
		assertTrue(new File(server.webapp, "robo/secure_server/Docs").isDirectory());
		assertTrue(server.areaMgr.getArea("Docs").getAreaData().isProtected());

		assertSuccess(cmd("CmdRemoveGroupFromArea", "{\"RemoveGroupData\":{\"area\":\"Docs\",\"group\":\"Readers\"}}"), 1);
		assertSuccess(cmd("CmdRemoveArea", "{\"RemoveAreaData\":{\"name\":\"Docs\"}}"), 1);
		// Removing the area deletes its folder under secure_server as well.
		assertFalse(new File(server.webapp, "robo/secure_server/Docs").exists());
		assertFalse(cmd("CmdGetAreaData", "{}").contains("\"Docs\""));
	}

	@Test
	void projectsAreListedOrderedMergedAndDeleted() throws Exception {
		String strProjects = cmd("CmdGetProjData", "{}");
		// The project list carries a link that names both the project and its area.
		assertTrue(strProjects.contains("/robohelp/server?project=WhPrj&area=Default"), strProjects);
		assertTrue(strProjects.contains("\"FramPrj\""), strProjects);

		// The order array is saved by position: OtherPrj becomes WebhelpProj0 and WhPrj becomes
		// WebhelpProj1. Both the area data in memory and area_Default.properties on disk are
		// checked.
		cmd("CmdProjOrderModified", "{\"ProjectModData\":{\"area\":\"Default\",\"ProjectOrder\":[{\"name\":\"OtherPrj\",\"type\":\"other\"},"
				+ "{\"name\":\"WhPrj\",\"type\":\"other\"}]}}");
		GlobalData area = server.areaMgr.getArea("Default").getAreaData();
		assertEquals("WhPrj", area.getProperty("WebhelpProj1"));
		assertTrue(Files.readString(new File(server.webapp, "WEB-INF/area_Default.properties").toPath()).contains("WebhelpProj0=OtherPrj"));
		// A value of 0 turns the merged view off, stored as MergeAllProjects=false.
		assertSuccess(cmd("CmdMergeViewModified", "{\"ProjectModData\":{\"area\":\"Default\",\"value\":\"0\"}}"), 1);
		assertEquals("false", area.getProperty("MergeAllProjects"));

		// Deleting a Frameless project removes its folder under projects_frameless.
		assertSuccess(cmd("CmdDelProj", "{\"Project\":{\"area\":\"Default\",\"name\":\"FramPrj\",\"type\":\"Frameless\"}}"), 1);
		assertFalse(new File(server.webapp, "robo/server/Default/projects_frameless/FramPrj").exists());
		assertFalse(cmd("CmdGetProjData", "{}").contains("\"FramPrj\""));
	}

	@Test
	void databaseSearchAndModerationSettingsAreSaved() throws Exception {
		// With schedule value 0, Days is kept as the DatabaseDays setting.
		assertSuccess(cmd("CmdSetDatabaseSettings", "{\"Schedule\":{\"value\":\"0\",\"Days\":\"45\",\"DaysFromNow\":\"0\","
				+ "\"Daily\":{\"hour\":\"3\",\"min\":\"15\"}}}"), 1);
		assertEquals("45", server.svrData.getProperty("DatabaseDays"));
		assertTrue(cmd("CmdGetDBData", "{}").contains("45"));
		// Logs an error row so that the next call, with schedule value 1, can be seen to empty
		// THelpSpaceError, including this row.
		server.dbMgr.LogHelpSystemError(66, "", "/purged", null, true, "Default");
		assertSuccess(cmd("CmdSetDatabaseSettings", "{\"Schedule\":{\"value\":\"1\",\"Daily\":{}}}"), 1);
		assertEquals("0", server.query("SELECT COUNT(*) FROM THelpSpaceError"));

		// Hourly 6 is expected to be saved as IndexingHourlyHr.
		assertSuccess(cmd("CmdSetSearchSettings", "{\"Search\":{\"Rescan\":\"1\",\"Schedule\":{\"value\":\"1\",\"Hourly\":\"6\","
				+ "\"Daily\":{\"hour\":\"1\",\"min\":\"0\"},\"Weekly\":{\"hour\":\"1\",\"min\":\"0\",\"day\":\"1\"}}}}"), 1);
		assertEquals("6", server.svrData.getProperty("IndexingHourlyHr"));
		assertTrue(cmd("CmdGetSearchData", "{}").contains("\"Hourly\""));

		assertSuccess(cmd("CmdSetModerationSettings", "{\"Moderation\":{\"PostAnonymous\":\"0\",\"ModerationOn\":\"1\"}}"), 1);
		assertEquals("1", server.svrData.getProperty("ModerationOn"));
		assertTrue(cmd("CmdGetModData", "{}").contains("ModerationOn"));
	}

	@Test
	void setupExportZipsSettingsDatabaseAndProjects() throws Exception {
		String strAnswer = cmd("CmdExportSetup", "{\"ExportSetupData\":{\"projects\":\"1\",\"usage\":\"1\",\"comments\":\"1\"}}");
		assertSuccess(strAnswer, 1);
		// The reply gives the path of the zip it wrote. The zip must hold the server properties, a
		// WhPrj entry and a TRoboUser table export, with the table name matched
		// case-insensitively.
		String strPath = new JSONObject(strAnswer).getJSONObject("ExportSetupResponse").getJSONObject("Success").getString("path");
		try (ZipFile zip = new ZipFile(strPath)) {
			List<String> names = Collections.list(zip.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
			assertTrue(names.stream().anyMatch(n -> n.endsWith("RoboHelpServer.properties")), names.toString());
			assertTrue(names.stream().anyMatch(n -> n.contains("WhPrj")), names.toString());
			assertTrue(names.stream().anyMatch(n -> n.toLowerCase().contains("troboUser".toLowerCase())), names.toString());
		}
	}

	@Test
	void reportsAndTroubleListsAndTroubleIsDeleted() throws Exception {
		String strReports = cmd("CmdGetReportsData", "{}");
		assertTrue(strReports.contains("/robohelp/fxReports/index.jsp#Report="), strReports);

		// Logs two errors under the Default area; the first is then deleted by its id, and the
		// second by DeleteAll with that area name.
		server.dbMgr.LogHelpSystemError(66, "", "/gone/one", null, true, "Default");
		server.dbMgr.LogHelpSystemError(66, "", "/gone/two", null, true, "Default");
		assertTrue(cmd("CmdGetTroubleData", "{}").contains("/gone/one"));
		// The row id comes from the database, because DeleteItem takes the id and not the path.
		String strId = server.query("SELECT hs_HelpSpaceErrorID FROM THelpSpaceError WHERE hs_PrimaryData='/gone/one'");
		assertSuccess(cmd("CmdDeleteTroubleData", "{\"TroubleDelete\":{\"DeleteItem\":\"" + strId + "\"}}"), 1);
		assertFalse(cmd("CmdGetTroubleData", "{}").contains("/gone/one"));
		assertSuccess(cmd("CmdDeleteTroubleData", "{\"TroubleDelete\":{\"DeleteAll\":\"Default\"}}"), 1);
		assertEquals("0", server.query("SELECT COUNT(*) FROM THelpSpaceError WHERE ha_AreaName='Default'"));
	}

	@Test
	void clientViewAndAuthTypeAnswerWithoutSettingUp() throws Exception {
		assertTrue(cmd("CmdGetClientView", "{}").contains("Users"));
		// A new session with no login still gets the authentication type; here it is msidp with an
		// empty redirectUrl.
		String strAuth = server.admin(new MockHttpSession(), "CmdGetServerAuthType", "{}");
		assertTrue(strAuth.contains("\"msidp\"") && strAuth.contains("\"redirectUrl\": \"\""), strAuth);
		assertTrue(server.admin(new MockHttpSession(), "CmdGetOktaSettings", "{}").contains("oktaIssuer"));
		// An admin command with no login answers CmdSessionTimeout.
		assertTrue(server.admin(new MockHttpSession(), "CmdGetUserData", "{}").contains("CmdSessionTimeout"));
	}
}
