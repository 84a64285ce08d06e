package adobe.robohelp.server.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** The tables of a database: for each, its columns in order and its identity column (null when it has none). */
public class DBSchema {
	public static class Table {
		public final String strName;
		public final ArrayList<String> columns = new ArrayList<String>();
		/**
		 * Set from the starred column; if several are starred, the last one wins.
		 */
		public String strIdentity;

		Table(String strName) {
			this.strName = strName;
		}
	}

	private LinkedHashMap<String, Table> tables = new LinkedHashMap<String, Table>();

	/** Adds a table; an identity column is marked with a trailing "*". */
	protected void addTable(String strName, String... cols) {
		Table table = new Table(strName);
		for (String strCol : cols) {
			if (strCol.endsWith("*")) {
				// "us_UserID*" adds the column us_UserID and marks it as the identity.
				strCol = strCol.substring(0, strCol.length() - 1);
				table.strIdentity = strCol;
			}
			table.columns.add(strCol);
		}
		// The lower-case key makes getTable ignore case; a second table whose name differs only in
		// case replaces the first. The map keeps the order tables were added in.
		tables.put(strName.toLowerCase(), table);
	}

	/** The table of that name in any case, or null. */
	public Table getTable(String strName) {
		return tables.get(strName.toLowerCase());
	}
}
