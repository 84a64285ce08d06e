package adobe.robohelp.server.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Writes a table with plain JDBC into &lt;Table&gt;.csv: UTF-8, a header line of the column names, every value quoted
 * (quotes doubled), a NULL as an empty unquoted field.
 */
public class SQLExporter extends DBExporter {
	public boolean exportTableToFile(Connection conn, String strFolderPath, String strTableName) throws Exception {
		DBSchema.Table table = schema.getTable(strTableName);
		// A table not in the schema gives false and writes no file.
		if (table == null)
			return false;
		File folder = new File(strFolderPath);
		// Missing parent folders are created too; a folder that already exists is fine.
		folder.mkdirs();
		// The header and the SELECT use the same list, so field i of each record lies under header
		// i.
		String strCols = String.join(",", table.columns);
		Statement stmt = conn.createStatement();
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, table.strName + DBDataFileFilter.strExtension)),
				StandardCharsets.UTF_8);
		try {
			out.write(strCols + "\n");
			ResultSet rs = stmt.executeQuery("SELECT " + strCols + " FROM " + table.strName);
			while (rs.next()) {
				for (int i = 1; i <= table.columns.size(); i++) {
					String strValue = rs.getString(i);
					if (i > 1)
						out.write(',');
					if (strValue != null)
						out.write('"' + strValue.replace("\"", "\"\"") + '"');
				}
				out.write('\n');
			}
			rs.close();
		} finally {
			// The file is closed even when the query fails.
			out.close();
			DBUtils.closeStatement(stmt);
		}
		return true;
	}
}
