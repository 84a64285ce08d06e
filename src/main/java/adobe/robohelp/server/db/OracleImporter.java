package adobe.robohelp.server.db;

/** Imports into Oracle, whose ids come from sequences, so the rows are inserted as they are. */
public class OracleImporter extends DBImporter {
}
