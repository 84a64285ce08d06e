/*
 * Opens one JDBC connection to an Access file in the constructor, hands it out through
 * getConnection, and closes it in closeConnection, which logs a failure instead of throwing.
 */
package adobe.robohelp.server.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** A JDBC connection on a Microsoft Access (.mdb) file, through the UCanAccess driver. */
public class AccessConnection {
	private static final Logger logger = Logger.getLogger(AccessConnection.class.getName());
	private Connection conn;

	public AccessConnection(String strMdbFilePath) throws SQLException {
		String strPath = strMdbFilePath;
		// The path is made absolute for the URL; memory=true is the UCanAccess option that keeps
		// the loaded database in memory.
		conn = DriverManager.getConnection("jdbc:ucanaccess://" + new File(strPath).getAbsolutePath() + ";memory=true");
	}

	public Connection getConnection() {
		return conn;
	}

	public void closeConnection() {
		try {
			conn.close();
		} catch (SQLException ex) {
			logger.warn("Failed to close the Access database.", ex);
		}
	}
}
