/*
 * Static methods that Derby calls as stored procedures. Each works on the calling statement's
 * connection, and the add methods return a generated id in element 0 of a long[] out parameter.
 * addUser, addSession and addProblem share insert, which binds the values and then reads the
 * identity Derby generated. Their strings are cut to fixed lengths and id strings are parsed to
 * Long. deleteUser clears the user's group rows before the user row, and getIdAfterInsert runs the
 * given SQL and returns the column's maximum.
 */
package adobe.robohelp.server.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * The stored procedures of the server database on Derby, which serves procedures as Java methods (declared in
 * WEB-INF/ALUReSQL.xml): Pr_AddUser, Pr_AddSession, Pr_AddProblem, Pr_DeleteUser and Pr_GetIdAfterInsert.
 */
public class DerbyProcedures {
	private static Connection connection() throws SQLException {
		// jdbc:default:connection gives the connection of the SQL that called the procedure, so
		// the work shares its transaction; that connection is not closed here.
		return DriverManager.getConnection("jdbc:default:connection");
	}

	/** Runs an INSERT with the given values (a null or "" is stored as NULL) and gives the identity it generated. */
	private static long insert(String strSql, Object... values) throws SQLException {
		Connection conn = connection();
		PreparedStatement stmt = conn.prepareStatement(strSql);
		try {
			for (int i = 0; i < values.length; i++) {
				// Both null and the empty string are stored as SQL NULL.
				if (values[i] == null || "".equals(values[i]))
					stmt.setNull(i + 1, values[i] instanceof Long ? Types.BIGINT : Types.VARCHAR);
				else
					stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		Statement ident = conn.createStatement();
		try {
			// IDENTITY_VAL_LOCAL gives the identity generated by this connection's last single-row
			// insert, which is the one just run.
			ResultSet rs = ident.executeQuery("VALUES IDENTITY_VAL_LOCAL()");
			rs.next();
			return rs.getLong(1);
		} finally {
			ident.close();
		}
	}

	private static Long toId(String strId) {
		try {
			// A null, blank or non-numeric id becomes null, which insert stores as NULL; for
			// example, " 42 " gives 42.
			return Long.valueOf(strId.trim());
		} catch (Exception ex) {
			return null;
		}
	}

	private static String cut(String str, int nMax) {
		// A null stays null, and a string within nMax is returned as it is; for example, a
		// 70-character IP keeps only its first 64 characters.
		return (str != null && str.length() > nMax) ? str.substring(0, nMax) : str;
	}

	public static void addUser(String strIp, String strBrowser, String strVersion, String strOS, int nProxy, String strLang,
			String strLogin, String strArea, long[] outId) throws SQLException {
		outId[0] = insert("INSERT INTO TUser (us_ClientIP, us_BrowserName, us_BrowserVersion, us_OperatingSystem, "
				+ "us_ProxyServer, us_Language, us_UserLogin, ha_AreaName) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				cut(strIp, 64), cut(strBrowser, 255), cut(strVersion, 32), cut(strOS, 32), nProxy, cut(strLang, 32),
				cut(strLogin, 255), cut(strArea, 255));
	}

	public static void addSession(String strUserId, String strArea, long[] outId) throws SQLException {
		outId[0] = insert("INSERT INTO TSession (us_UserID, ha_AreaName) VALUES (?, ?)", toId(strUserId), cut(strArea, 255));
	}

	public static void addProblem(String strArea, String strSessionId, String strRefUrl, String strRefParams,
			String strContextId, long[] outId) throws SQLException {
		outId[0] = insert("INSERT INTO TProblem (se_SessionID, pb_ReferringURL, pb_ReferringParams, pb_RequestedTopic, "
				+ "ha_AreaName) VALUES (?, ?, ?, ?, ?)", toId(strSessionId), cut(strRefUrl, 1024), cut(strRefParams, 4096),
				cut(strContextId, 1024), cut(strArea, 255));
	}

	public static void deleteUser(String strUserId) throws SQLException {
		Connection conn = connection();
		// The two membership tables are cleared before TRoboUser, so the rows that refer to the
		// user go before the user row itself.
		for (String strTable : new String[] { "TRoboUserGroups", "TLDAPUserGroups", "TRoboUser" }) {
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + strTable + " WHERE ru_UserID = ?");
			try {
				stmt.setString(1, strUserId);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		}
	}

	public static void getIdAfterInsert(String strSql, String strColName, String strTableName, long[] outId)
			throws SQLException {
		Statement stmt = connection().createStatement();
		try {
			stmt.executeUpdate(strSql);
			// The id is the column's largest value, not the generated identity, so it is the new
			// row's id only when that row holds the maximum.
			ResultSet rs = stmt.executeQuery("SELECT MAX(" + strColName + ") FROM " + strTableName);
			rs.next();
			outId[0] = rs.getLong(1);
		} finally {
			stmt.close();
		}
	}
}
