/*
 * Loads one CSV data file into a database table. The file name without its extension picks the
 * table from the schema. The first CSV record gives the columns of a parameterised INSERT, and
 * each later record is bound as strings and inserted. beforeInsert and afterInsert wrap the rows
 * for subclasses and do nothing here. readCsv keeps an empty unquoted field apart from a quoted
 * one, so a NULL comes back as null.
 */
package adobe.robohelp.server.db;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.FileUtil;

/** Reads a table's data file written by SQLExporter into the table of the same name. */
public abstract class DBImporter {
	protected DBSchema schema;

	public void InitializeDBSchema(DBSchema schema) {
		this.schema = schema;
	}

	public void importFileInTable(Connection conn, String strFilePath, ServerData svrData) throws Exception {
		// A file whose name matches no schema table is skipped without error.
		DBSchema.Table table = schema.getTable(FileUtil.getFileNameWithoutExt(new File(strFilePath)));
		if (table == null)
			return;
		List<List<String>> rows = readCsv(new String(Files.readAllBytes(new File(strFilePath).toPath()), StandardCharsets.UTF_8));
		// An empty file inserts nothing, but a header with no rows still runs both hooks.
		if (rows.isEmpty())
			return;
		List<String> cols = rows.get(0);
		StringBuilder marks = new StringBuilder();
		// One placeholder for each header column; for example, three columns give "?, ?, ?".
		for (int i = 0; i < cols.size(); i++)
			marks.append(i > 0 ? ", ?" : "?");
		beforeInsert(conn, table);
		// The column names come from the file's header, not from the schema's column list.
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + table.strName + " (" + String.join(", ", cols)
				+ ") VALUES (" + marks + ")");
		try {
			for (List<String> row : rows.subList(1, rows.size())) {
				for (int i = 0; i < cols.size(); i++)
					stmt.setString(i + 1, row.get(i));
				stmt.executeUpdate();
			}
		} finally {
			DBUtils.closeStatement(stmt);
		}
		// This is reached only when every row went in without an exception.
		afterInsert(conn, table);
	}

	/** Runs before the rows of a table are inserted. */
	protected void beforeInsert(Connection conn, DBSchema.Table table) throws Exception {
	}

	/** Runs after the rows of a table are inserted. */
	protected void afterInsert(Connection conn, DBSchema.Table table) throws Exception {
	}

	/** The records of CSV text; a quoted field may hold commas, quotes ("") and line breaks, an unquoted empty field is null. */
	static List<List<String>> readCsv(String strText) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		int i = 0, n = strText.length();
		while (i < n) {
			String strField = null;
			if (strText.charAt(i) == '"') {
				StringBuilder buf = new StringBuilder();
				for (i++; i < n; i++) {
					char c = strText.charAt(i);
					// A doubled quote inside quotes gives one quote; for example, "a""b" reads as
					// a"b.
					if (c == '"' && i + 1 < n && strText.charAt(i + 1) == '"') {
						buf.append('"');
						i++;
					} else if (c == '"') {
						// This steps past the closing quote to the comma or newline that follows
						// it.
						i++;
						break;
					} else {
						buf.append(c);
					}
				}
				strField = buf.toString();
			} else {
				int nEnd = i;
				while (nEnd < n && strText.charAt(nEnd) != ',' && strText.charAt(nEnd) != '\n')
					nEnd++;
				// Only an empty unquoted field stays null; a quoted "" becomes the empty string.
				// trim also drops a \r before the \n.
				if (nEnd > i)
					strField = strText.substring(i, nEnd).trim();
				i = nEnd;
			}
			row.add(strField);
			if (i >= n || strText.charAt(i) == '\n') {
				rows.add(row);
				row = new ArrayList<String>();
			}
			// Skips the comma or newline that ended the field.
			i++;
		}
		// This is reached only when the text ends right after a comma. For example, "a," gives one
		// record [a, null].
		if (!row.isEmpty()) {
			row.add(null);
			rows.add(row);
		}
		return rows;
	}
}
