package adobe.robohelp.server.db;

import java.sql.Connection;

/** Imports into Derby: the copied ids go into the identity columns, which then go on after them. */
public class DerbyImporter extends DBImporter {
	@Override
	protected void afterInsert(Connection conn, DBSchema.Table table) throws Exception {
		// Runs after the rows, so new ids follow the largest imported one.
		DBUtils.restartIdentities(conn, table.strName);
	}
}
