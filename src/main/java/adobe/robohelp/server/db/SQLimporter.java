package adobe.robohelp.server.db;

import java.sql.Connection;
import java.sql.Statement;

/** Imports into Microsoft SQL Server, which takes explicit identity values only between IDENTITY_INSERT ON and OFF. */
public class SQLimporter extends DBImporter {
	@Override
	protected void beforeInsert(Connection conn, DBSchema.Table table) throws Exception {
		setIdentityInsert(conn, table, "ON");
	}

	@Override
	protected void afterInsert(Connection conn, DBSchema.Table table) throws Exception {
		setIdentityInsert(conn, table, "OFF");
	}

	private static void setIdentityInsert(Connection conn, DBSchema.Table table, String strState) throws Exception {
		// SQL Server rejects IDENTITY_INSERT on a table without an identity column; since only one
		// table of a session may have it on, it is turned off after each table.
		if (table.strIdentity == null)
			return;
		Statement stmt = conn.createStatement();
		try {
			stmt.execute("SET IDENTITY_INSERT " + table.strName + " " + strState);
		} finally {
			DBUtils.closeStatement(stmt);
		}
	}
}
