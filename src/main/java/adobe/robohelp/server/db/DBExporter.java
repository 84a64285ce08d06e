package adobe.robohelp.server.db;

import java.sql.Connection;

/** Writes tables of a database into data files, one file a table. */
public abstract class DBExporter {
	protected DBSchema schema;

	public void InitializeDBSchema(DBSchema schema) {
		// Must be set before exportTableToFile, which looks tables up in it.
		this.schema = schema;
	}

	public abstract boolean exportTableToFile(Connection conn, String strFolderPath, String strTableName) throws Exception;
}
