package adobe.robohelp.server.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/** Closing of JDBC objects, the database type, and the copy of a table from another database. */
public final class DBUtils {
	private static final Logger logger = Logger.getLogger(DBUtils.class.getName());

	private DBUtils() {
	}

	public static void closeConnection(Connection conn) {
		// null is accepted and does nothing.
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (SQLException ex) {
			// a connection with an open transaction cannot be closed: end it first
			try {
				conn.rollback();
				// Closed again once the open transaction is rolled back and its changes are
				// discarded.
				conn.close();
			} catch (SQLException ex2) {
				// Failures are logged, never thrown.
				logger.warn("Failed to close a database connection.", ex2);
			}
		}
	}

	public static void closeStatement(Statement stmt) {
		try {
			// null is accepted; a failure to close is only logged.
			if (stmt != null)
				stmt.close();
		} catch (SQLException ex) {
			logger.warn("Failed to close a statement.", ex);
		}
	}

	public static void closeResultSet(ResultSet rs) {
		try {
			// null is accepted; a failure to close is only logged.
			if (rs != null)
				rs.close();
		} catch (SQLException ex) {
			logger.warn("Failed to close a result set.", ex);
		}
	}

	public static DatabaseManager.DBType getDBType(DataSource ds) throws SQLException {
		Connection conn = ds.getConnection();
		try {
			String strProduct = conn.getMetaData().getDatabaseProductName();
			// Any product that is neither Oracle nor SQL Server is taken as Derby.
			if (strProduct.contains("Oracle"))
				return DatabaseManager.DBType.Oracle;
			if (strProduct.contains("Microsoft SQL Server"))
				return DatabaseManager.DBType.SQL;
			return DatabaseManager.DBType.Derby;
		} finally {
			// The connection is only borrowed to read the product name and is always closed.
			closeConnection(conn);
		}
	}

	/**
	 * Copies every row of a table from src into the same table of the Derby database dest, and restarts its identity
	 * columns after the copied ids. A table that cannot be copied is logged and gives false.
	 */
	public static boolean exportDataToDerby(Connection src, Connection dest, String strTable) {
		Statement select = null;
		ResultSet rs = null;
		PreparedStatement insert = null;
		try {
			select = src.createStatement();
			// Columns are named from src's metadata, so dest needs columns with the same names.
			rs = select.executeQuery("SELECT * FROM " + strTable);
			ResultSetMetaData meta = rs.getMetaData();
			int nCols = meta.getColumnCount();
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			// JDBC columns count from 1; three columns give "?, ?, ?".
			for (int i = 1; i <= nCols; i++) {
				cols.append(i > 1 ? ", " : "").append(meta.getColumnName(i));
				marks.append(i > 1 ? ", ?" : "?");
			}
			insert = dest.prepareStatement("INSERT INTO " + strTable + " (" + cols + ") VALUES (" + marks + ")");
			while (rs.next()) {
				for (int i = 1; i <= nCols; i++)
					insert.setObject(i, rs.getObject(i));
				insert.executeUpdate();
			}
			// Runs after every row is in, so the next generated id follows the largest copied one.
			restartIdentities(dest, strTable);
			return true;
		} catch (SQLException ex) {
			// Only SQL errors give false; rows inserted before the error are not removed here.
			logger.error("Failed to copy the table " + strTable + ".", ex);
			return false;
		} finally {
			closeResultSet(rs);
			closeStatement(select);
			closeStatement(insert);
		}
	}

	/** Lets the identity columns of a Derby table go on after the largest id it holds. */
	static void restartIdentities(Connection conn, String strTable) throws SQLException {
		ArrayList<String> identities = new ArrayList<String>();
		DatabaseMetaData meta = conn.getMetaData();
		// Derby keeps unquoted names in upper case, so the metadata is asked for the upper-case
		// name. The null schema pattern matches the table in any schema.
		ResultSet rs = meta.getColumns(null, null, strTable.toUpperCase(), null);
		try {
			while (rs.next()) {
				// JDBC metadata marks identity columns with IS_AUTOINCREMENT "YES".
				if ("YES".equals(rs.getString("IS_AUTOINCREMENT")))
					identities.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			// The columns are all collected and this result set is closed before any ALTER runs.
			closeResultSet(rs);
		}
		for (String strCol : identities) {
			Statement stmt = conn.createStatement();
			try {
				ResultSet max = stmt.executeQuery("SELECT MAX(" + strCol + ") FROM " + strTable);
				max.next();
				// MAX of an empty table is NULL, which getLong reads as 0, so the restart is at 1;
				// a largest id of 41 gives RESTART WITH 42.
				long nNext = max.getLong(1) + 1;
				max.close();
				stmt.executeUpdate("ALTER TABLE " + strTable + " ALTER COLUMN " + strCol + " RESTART WITH " + nNext);
			} finally {
				closeStatement(stmt);
			}
		}
	}
}
