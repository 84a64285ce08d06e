/*
 * Starts TestServer instances on Derby and checks the database both through SQL queries and
 * through DatabaseManager calls. It covers the tables seeded at the first start, data that
 * persists when a second server opens the same webapp, the usage procedures, purging by age, and a
 * setup export imported into a new database. It also builds a small Access file with Jackcess and
 * checks its migration.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import adobe.robohelp.server.db.DatabaseManager;
import io.github.spannm.jackcess.ColumnBuilder;
import io.github.spannm.jackcess.DataType;
import io.github.spannm.jackcess.Database;
import io.github.spannm.jackcess.DatabaseBuilder;
import io.github.spannm.jackcess.Table;
import io.github.spannm.jackcess.TableBuilder;

/** The database of the server on Derby: creation at the first start, purge, setup export and import, Access migration. */
class DatabaseTest {
	private static boolean login(TestServer server, String strUser, String strPwd) {
		// Each login uses a new mock request, so no session state carries over from one check to
		// the next.
		return AuthAgent.AuthenticateUser(new MockHttpServletRequest(), strUser, strPwd, server.svrData, server.dbMgr);
	}

	@Test
	void firstStartCreatesAndSeedsTheDatabaseAndTheAdminLogsIn() throws Exception {
		TestServer server = TestServer.start("firstStart", Map.of());
		assertTrue(server.dbMgr.isConnected());
		// Expects 8 action types, 11 error types and 4 access types after the first start.
		assertEquals("8", server.query("SELECT COUNT(*) FROM TActionType"));
		assertEquals("11", server.query("SELECT COUNT(*) FROM TErrorType"));
		assertEquals("File %s not found. %s", server.query("SELECT et_TypeFormatString FROM TErrorType WHERE et_ErrorTypeID=45"));
		assertEquals("4", server.query("SELECT COUNT(*) FROM TAccessType"));
		assertTrue(login(server, "admin", "admin"));
		assertFalse(login(server, "admin", "wrong"));

		server.update("INSERT INTO TRoboGroups (rg_GroupID, rg_GroupName) VALUES (7, 'Writers')");
		// A second server on the same webapp must see the group added here and still only one
		// user, so the first start's seeding is not repeated.
		TestServer again = new TestServer(server.webapp);
		assertEquals("Writers", again.query("SELECT rg_GroupName FROM TRoboGroups WHERE rg_GroupID=7"));
		assertEquals("1", again.query("SELECT COUNT(*) FROM TRoboUser"));
		assertTrue(login(again, "admin", "admin"));
	}

	@Test
	void usageProceduresRecordVisitors() throws Exception {
		TestServer server = TestServer.start("procedures", Map.of());
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) Chrome/120.0");
		// ctxid is expected to become the requested topic, and the part after '?' in refer to
		// become the referring parameters, "x=1".
		request.setQueryString("ctxid=100&refer=http://app/page.htm?x=1");
		GlobalData gbl = server.areaMgr.getArea("Default").getAreaData();
		String strUser = server.dbMgr.GetNewUserId("Default", request, gbl, "");
		String strSession = server.dbMgr.GetNewSessionId("Default", strUser);
		String strProblem = server.dbMgr.GetNewProblemId("Default", request, strSession);
		assertEquals(strUser, server.query("SELECT us_UserID FROM TSession WHERE se_SessionID=" + strSession));
		assertEquals("100", server.query("SELECT pb_RequestedTopic FROM TProblem WHERE pb_ProblemID=" + strProblem));
		assertEquals("x=1", server.query("SELECT pb_ReferringParams FROM TProblem WHERE pb_ProblemID=" + strProblem));
	}

	@Test
	void purgeRemovesOnlyUsageOlderThanTheSetting() throws Exception {
		TestServer server = TestServer.start("purge", Map.of());
		// One row dated 100 days back and one dated now go into each table; with a limit of 90
		// days, only the "new" rows should survive.
		server.update("INSERT INTO TSolutionAction (sa_Time, at_ActionTypeID, sa_StringData) VALUES "
				+ "({fn TIMESTAMPADD(SQL_TSI_DAY, -100, CURRENT_TIMESTAMP)}, 30, 'old'), (CURRENT_TIMESTAMP, 30, 'new')");
		server.update("INSERT INTO TSession (se_InitiationTime, ha_AreaName) VALUES "
				+ "({fn TIMESTAMPADD(SQL_TSI_DAY, -100, CURRENT_TIMESTAMP)}, 'old'), (CURRENT_TIMESTAMP, 'new')");
		assertTrue(server.dbMgr.DeleteOldInterval(90));
		assertEquals("new", server.query("SELECT MIN(sa_StringData) FROM TSolutionAction"));
		assertEquals("1", server.query("SELECT COUNT(*) FROM TSolutionAction"));
		assertEquals("new", server.query("SELECT MIN(ha_AreaName) FROM TSession"));
		assertEquals("1", server.query("SELECT COUNT(*) FROM TSession"));
	}

	@Test
	void exportedSetupIsImportedIntoAFreshDatabase() throws Exception {
		TestServer source = TestServer.start("exportSource", Map.of());
		// The comma and the quotes in this name check that the CSV export and import carry such
		// values through unchanged.
		source.update("INSERT INTO TRoboGroups (rg_GroupID, rg_GroupName) VALUES (5, 'Reviewers, \"senior\"')");
		// A NULL password must come back as NULL, not as an empty string.
		source.update("INSERT INTO TRoboUser (ru_UserID, ru_Password) VALUES ('ann', NULL)");
		source.update("INSERT INTO TRoboRoles (rg_GroupID, rg_GroupName) VALUES (7, 'editors')");
		source.update("INSERT INTO TUser (us_ClientIP, us_ProxyServer, ha_AreaName) VALUES ('10.0.0.1', 1, 'Default')");
		assertTrue(source.dbMgr.exportDBSetup(true, true));
		File exported = new File(source.webapp, "WEB-INF/SetupExport/robohelp/database");
		assertTrue(new File(exported, "TRoboGroups.csv").isFile());
		// The export is expected to write 19 files into this folder.
		assertEquals(19, exported.list().length);

		// The new webapp gets its own database; ImportCSV makes its first start load the files
		// copied into SetupImport.
		TestServer.useDatabase("importTarget");
		File target = TestServer.newWebapp(Map.of("ImportCSV", "true"));
		TestServer.copyTree(exported.toPath(), new File(target, "WEB-INF/SetupImport/robohelp/database").toPath());
		TestServer imported = new TestServer(target);
		assertEquals("Reviewers, \"senior\"", imported.query("SELECT rg_GroupName FROM TRoboGroups WHERE rg_GroupID=5"));
		assertEquals("ann", imported.query("SELECT ru_UserID FROM TRoboUser WHERE ru_Password IS NULL"));
		assertEquals("editors", imported.query("SELECT rg_GroupName FROM TRoboRoles WHERE rg_GroupID=7"));
		assertEquals("10.0.0.1", imported.query("SELECT us_ClientIP FROM TUser"));
		imported.update("INSERT INTO TUser (us_ProxyServer) VALUES (0)");
		// The visitor row came in with id 1, so the next generated id must be 2; the import has to
		// move the identity past the imported rows.
		assertEquals("2", imported.query("SELECT MAX(us_UserID) FROM TUser"));
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(new File(target, "WEB-INF/RoboHelpServer.properties"))) {
			settings.load(in);
		}
		// After the import, ImportCSV is expected to be set back to false in the properties file,
		// so the next start does not import again.
		assertEquals("false", settings.getProperty("ImportCSV"));
	}

	@Test
	void accessDatabaseIsMigratedIntoAFreshDatabase() throws Exception {
		TestServer.useDatabase("fromAccess");
		File webapp = TestServer.newWebapp(Map.of("ImportAccess", "true", "ImportUsers", "true", "ImportUsageData", "true"));
		File mdb = new File(webapp, "robo/database/DefaultWebSite.mdb");
		mdb.getParentFile().mkdirs();
		// Writes a small Access 2000 file with a TSetting row of (1, 8), one account and two
		// visitors.
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, mdb)) {
			Table setting = new TableBuilder("TSetting").addColumn(new ColumnBuilder("s_SettingID", DataType.LONG))
					.addColumn(new ColumnBuilder("s_SettingValue", DataType.LONG)).toTable(db);
			setting.addRow(1, 8);
			Table users = new TableBuilder("TRoboUser").addColumn(new ColumnBuilder("ru_UserID", DataType.TEXT))
					.addColumn(new ColumnBuilder("ru_Password", DataType.TEXT)).toTable(db);
			users.addRow("bob", "hash");
			Table visitors = new TableBuilder("TUser")
					.addColumn(new ColumnBuilder("us_UserID", DataType.LONG).withAutoNumber(true))
					.addColumn(new ColumnBuilder("us_ClientIP", DataType.TEXT))
					.addColumn(new ColumnBuilder("us_ProxyServer", DataType.INT)).toTable(db);
			// A null id lets the autonumber column fill it, so the two visitors get ids 1 and 2.
			visitors.addRow(null, "192.0.2.7", 1);
			visitors.addRow(null, "192.0.2.8", 1);
		}
		TestServer server = new TestServer(webapp);
		assertEquals("hash", server.query("SELECT ru_Password FROM TRoboUser WHERE ru_UserID='bob'"));
		assertEquals("2", server.query("SELECT COUNT(*) FROM TUser"));
		assertTrue(login(server, "admin", "admin"));
		server.update("INSERT INTO TUser (us_ProxyServer) VALUES (0)");
		// The migrated visitors took ids 1 and 2, so the next insert must get 3.
		assertEquals("3", server.query("SELECT MAX(us_UserID) FROM TUser"));
	}
}
