/*
 * Manages the server's relational database: it finds a pooled DataSource through JNDI, detects
 * whether it is Derby, SQL or Oracle, and then creates or upgrades the schema according to the
 * version number stored in TSetting. SQL text comes from the ALUReSQL.xml document, parsed at
 * construction, using the section for the current database kind, with inline defaults when a node
 * is absent. After setup it seeds action, error and access types and a default admin user. It then
 * serves callers that log usage (visitors, sessions, problems, actions, errors), check group and
 * role access, keep topic titles and user preferences, and export data. No connection is held in a
 * field: methods borrow one from the pool when they need it and close it when they are done.
 */
package adobe.robohelp.server.db;

import adobe.robohelp.server.BrowserPool;
import adobe.robohelp.server.CServerConstants;
import adobe.robohelp.server.CServerFolders;
import adobe.robohelp.server.CSystemManager;
import adobe.robohelp.server.CUrlQueryStr;
import adobe.robohelp.server.EscapeText;
import adobe.robohelp.server.GlobalData;
import adobe.robohelp.server.Hash;
import adobe.robohelp.server.LocalizationManager;
import adobe.robohelp.server.Lookup;
import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.SearchIndexData;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.UrlUtil;
import adobe.robohelp.server.utils.TopicURLInfo;

import java.io.File;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One instance serves the web application. getInstance returns only what setDatabaseInstance
 * stored, because the constructor does not register itself. The caches and flags are plain fields,
 * filled during construction and by later logging calls. Only SetTitleForURL and
 * SetUserPrefrenceSetting are synchronized.
 */
public class DatabaseManager
{
	private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class.getName());
	/**
	 * The connection pool found through JNDI in CreateNewConnection. It stays null if that lookup
	 * fails, and many public helpers check it first and then return false, null or nothing instead
	 * of querying.
	 */
	private DataSource m_DS=null;
	
	/**
	 * The kind of database behind m_DS, set once in CreateNewConnection from DBUtils.getDBType.
	 * GetDSNType maps it to a DSNType section of ALUReSQL.xml, so every XML query lookup depends
	 * on it.
	 */
	private DBType m_eDBType;
	/**
	 * Cache from action type name to at_ActionTypeID, filled by GetActionIdFromType and
	 * AddActionType. Repeated logging of the same action type then skips the lookup query.
	 */
	private HashMap<String, Integer>	actionTypeIdMap;
	/**
	 * Cache from error type name to et_ErrorTypeID. AddErrorType writes it and is the only reader,
	 * using it to skip rewriting an entry already stored with the same id.
	 */
	private HashMap<String, Integer>	errorTypeIdMap;
	private	ServletContext m_sc;
	private ServerData m_svrData;
	/**
	 * These three flags mirror m_eDBType so the SQL-building code can test the kind quickly. After
	 * a successful lookup exactly one is true; if the lookup throws first, all stay false.
	 */
	private boolean isSqlDb = false;
	private boolean isOracleDb = false;
	private boolean isDerbyDb = false;
	/**
	 * Deletion statements that contain the nHoursOld token, loaded by ReadDelQueries.
	 * DeleteOldInterval works on copies with the token replaced, so this list is not changed after
	 * loading.
	 */
	private ArrayList<String> delIntervalQueries;
	/**
	 * Statements that wipe all usage data, loaded by ReadDelQueries and run unchanged by
	 * DeleteAllOldData.
	 */
	private ArrayList<String> delAllQueries;
	/**
	 * Localized string bundle whose texts become the names, descriptions and format strings stored
	 * by AddAllErrorTypes.
	 */
	private ResourceManager resources;
	
	/**
	 * Key of the TSetting row that holds the schema version. TestDatabase queries s_SettingID = 1
	 * as a literal, so the two must stay equal.
	 */
	public static final int ALURE_SETTING_ID_VERSION = 1;
	public static final int ALURE_SETTING_VALUE_VERSION8 = 8;
	public static final int ALURE_SETTING_VALUE_VERSION9 = 9;
	public static final int ALURE_SETTING_VALUE_VERSION10 = 10;
	
	public static final String SIZE = "size";
	public static final String FILE_NAME = "filename";
	public static final String PROJECT = "project";
	/**
	 * Schema version written by setCurrentVersionInDatabase after a create or upgrade.
	 * CreateNewConnection compares against the literal 10 and isConnected against
	 * ALURE_SETTING_VALUE_VERSION10, so changing this value means changing those checks and adding
	 * an upgrade branch.
	 */
	public static final int CUR_DB_VER = ALURE_SETTING_VALUE_VERSION10;
	
	/**
	 * Parsed ALUReSQL.xml. Each SQLCommands element has a DSNType attribute, and its child nodes
	 * carry a num attribute that orders the statements of a step. The field stays null if parsing
	 * fails; the constructor only logs that.
	 */
	Document docAlureSql;
	/**
	 * Real file-system path of the web application's database folder, published as
	 * derby.system.home.
	 */
	private String m_strDatabaseDir;
	/**
	 * Token in the deletion queries that DeleteOldInterval replaces with an age in hours.
	 */
	private static final String strReplaceStringDelQueries="nHoursOld";
	/**
	 * Background job created in the constructor with this manager. scheduleDbTask may start it,
	 * and the public schedule methods reset, start or cancel it.
	 */
	private Scheduler dbScheduler;

	/**
	 * Process-wide slot read by getInstance and filled only through setDatabaseInstance.
	 */
	private static DatabaseManager m_stInstnace = null;
	public static boolean isTimeZoneProvidedForDB = false;
	public static final String derbySystemProperty = "derby.system.home";

	/**
	 * Relative location of the older database file. upgardeAccessDB appends it to the
	 * ProjectsDirBase property.
	 */
	private static final String strDefaultDBFile = File.separator + "database" + File.separator + "DefaultWebSite.mdb";

	
	/**
	 * The database kinds the code branches on. GetDSNType turns them into the DSNType names used
	 * in ALUReSQL.xml.
	 */
	public enum DBType {
		Derby,
		SQL,
		Oracle
	}
	
	/**
	 * Construction does all setup in a fixed order: paths and resources, then the XML parse, then
	 * the pool lookup with create or upgrade, then loading the deletion queries, then the
	 * scheduler. ReadDelQueries must follow CreateNewConnection because GetDSNType needs the
	 * m_eDBType value set there.
	 */
	public DatabaseManager(ServletContext sc, ServerData svrData)
	{
		m_sc = sc;
		m_svrData = svrData;
		try {
			m_strDatabaseDir = m_sc.getRealPath("database");
		} catch (Exception ex) {
			logger.error("Database folder is not found in the server context.{}{}", CServerConstants.LINE_SEPARATOR, ex);
		}
		// Derby resolves its database directories relative to derby.system.home, so this property
		// is set before CreateNewConnection first opens a connection.
		System.setProperty(derbySystemProperty, m_strDatabaseDir);
		resources = LocalizationManager.getResmgrForAppLocale("DatabaseResources", m_sc);
		actionTypeIdMap = new HashMap<String, Integer>();
		errorTypeIdMap = new HashMap<String, Integer>();

		delIntervalQueries = new ArrayList<String>();
		delAllQueries = new ArrayList<String>();
		// The SQL catalog is read from the exploded web application. A failed parse is only
		// logged; construction continues with docAlureSql left null.
		String virtualPath = "/WEB-INF/ALUReSQL.xml";
		try {
			String strAlureFilePath = m_sc.getRealPath(virtualPath);
			InputSource xml = new InputSource(strAlureFilePath);
			DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
			dfactory.setNamespaceAware(true);
			docAlureSql = dfactory.newDocumentBuilder().parse(xml);
		} catch(Exception ex) {
			logger.error("Failed to read Alure SQL resource file: {}{}{}", virtualPath, CServerConstants.LINE_SEPARATOR, ex);
		}
		CreateNewConnection();
		ReadDelQueries();
		// The scheduler receives this manager. scheduleDbTask starts it only when the
		// DatabaseSchedule property asks for it.
		dbScheduler = new Scheduler(this, svrData);
		scheduleDbTask(svrData);
	}

	public boolean isDerbyDB(){
		return isDerbyDb;
	}
	
	public boolean isOracleDB(){
		return isOracleDb;
	}
	
	public boolean isSQLDB(){
		return isSqlDb;
	}
	
//
// get a connection from the pool
//	
	public Connection GetConnection() throws SQLException
	{
		// Borrows a connection from the pool; the caller owns it and must close it. m_DS must be
		// set, so callers that can run without a pool test it first.
		return m_DS.getConnection();
	}

	/**
	 * Runs one statement without parameters on its own connection and returns true on success. A
	 * null pool, or any exception, gives false after logging. Auto-commit is turned off only after
	 * executeUpdate, and then commit is called. On a connection in JDBC's default auto-commit
	 * mode, the change is therefore already stored when executeUpdate returns.
	 */
	public boolean ExecuteUpdate(String strQuery)
	{
		if(m_DS != null)
		{
			PreparedStatement command = null;
			Connection conn = null;
			try
			{
				conn = GetConnection();
				command =conn.prepareStatement(strQuery);
				command.executeUpdate();
				conn.setAutoCommit(false);
				conn.commit();
				return true;
			}
			catch( Exception ex)
			{
				logger.error("Failed to execute sql query: {}{}{}", strQuery, CServerConstants.LINE_SEPARATOR, ex);
			}
			finally {
				DBUtils.closeStatement(command);
				DBUtils.closeConnection(conn);	
			}
		}

		return false;
	}
	
	/**
	 * Binds the values to placeholders 1..n in list order, choosing the setter by each value's
	 * runtime type: String, Integer, Long, BigDecimal, java.sql.Date, Timestamp, or null through
	 * setObject. A value of any other type is not bound and does not advance the index, so the
	 * values after it shift one placeholder to the left. Example: [7, "x"] gives setInt(1, 7) and
	 * setString(2, "x"). Commit handling and the return value match the overload without
	 * parameters.
	 */
	public boolean ExecuteUpdate(String strQuery, List<Object> values)
	{
		if(m_DS != null)
		{
			PreparedStatement command = null;
			Connection conn = null;
			try
			{
				conn = GetConnection();
				command =conn.prepareStatement(strQuery);
				int index = 1;
				for(Object ob : values) {
					if(ob instanceof String) {
						command.setString(index++, (String)ob);
					} else if(ob instanceof Integer) {
						command.setInt(index++, (Integer)ob);
					} else if(ob instanceof Long) {
						command.setLong(index++, (Long)ob);
					} else if(ob instanceof BigDecimal) {
						command.setBigDecimal(index++, (BigDecimal)ob);
					}	else if(ob instanceof Date) {
						command.setDate(index++, (Date)ob);
					} else if(ob instanceof Timestamp) {
						command.setTimestamp(index++, (Timestamp)ob);
					} else if(ob == null) {
						command.setObject(index++, null);
					}
				}
				command.executeUpdate();
				conn.setAutoCommit(false);
				conn.commit();
				return true;
			}
			catch( Exception ex)
			{
				logger.error("Failed to execute sql query: {}{}{}", strQuery, CServerConstants.LINE_SEPARATOR, ex);
			}
			finally {
				DBUtils.closeStatement(command);
				DBUtils.closeConnection(conn);			
			}
		}

		return false;
	}
	
	/**
	 * Like ExecuteUpdate but never calls commit, so whether the change is kept depends on the
	 * pooled connection's auto-commit setting, which JDBC turns on by default. The type seeding,
	 * preference, title and visitor-update paths use this form.
	 */
	public boolean ExecuteUpdateNoCommit(String strQuery)
	{
		if(m_DS != null)
		{
			PreparedStatement command = null;
			Connection conn = null;
			try
			{
				conn = GetConnection();
				command =conn.prepareStatement(strQuery);
				command.executeUpdate();
				return true;
			}
			catch( Exception ex)
			{
				logger.error("Failed to execute sql query: {} without commit.{}{}", strQuery, CServerConstants.LINE_SEPARATOR, ex);
			}
			finally {
				DBUtils.closeStatement(command);
				DBUtils.closeConnection(conn);	
			}
		}

		return false;
	}
	
	/**
	 * Parameter binding matches ExecuteUpdate(String, List): the same type order and the same
	 * skipping of unlisted types. Only the commit step is left out.
	 */
	public boolean ExecuteUpdateNoCommit(String strQuery, List<Object> values)
	{
		if(m_DS != null)
		{
			PreparedStatement command = null;
			Connection conn = null;
			try
			{
				conn = GetConnection();
				command =conn.prepareStatement(strQuery);
				int index = 1;
				for(Object ob : values) {
					if(ob instanceof String) {
						command.setString(index++, (String)ob);
					} else if(ob instanceof Integer) {
						command.setInt(index++, (Integer)ob);
					} else if(ob instanceof Long) {
						command.setLong(index++, (Long)ob);
					} else if(ob instanceof BigDecimal) {
						command.setBigDecimal(index++, (BigDecimal)ob);
					} else if(ob instanceof Date) {
						command.setDate(index++, (Date)ob);
					} else if(ob instanceof Timestamp) {
						command.setTimestamp(index++, (Timestamp)ob);
					} else if(ob == null) {
						command.setObject(index++, null);
					}
				}
				command.executeUpdate();
				return true;
			}
			catch( Exception ex)
			{
				logger.error("Failed to execute sql query: {} without commit.{}{}", strQuery, CServerConstants.LINE_SEPARATOR, ex);
			}
			finally {
				DBUtils.closeStatement(command);
				DBUtils.closeConnection(conn);		
			}
		}

		return false;
	}

	/**
	 * Returns the instance registered through setDatabaseInstance, or null before that call.
	 */
	public static DatabaseManager getInstance()
	{
		return m_stInstnace;
	}

	public static void setDatabaseInstance(DatabaseManager dbm)
	{
		m_stInstnace = dbm;
	}

	/**
	 * A missing property becomes an empty string, so callers can call equalsIgnoreCase directly.
	 * An unset flag therefore never equals "true" or "false".
	 */
	public String getDBProperty(String propName) {
		String strPropVal = m_svrData.getProperty(propName);
		if (strPropVal == null) {
			return "";
		}
		return strPropVal;
	}
	
	/**
	 * Finds the pool, detects the database kind, reads the stored schema version, and creates,
	 * upgrades or adjusts the schema to match CUR_DB_VER. On success it optionally imports
	 * exported setup files and logs driver details. Outside the try, it then seeds the action,
	 * error and access types and the default admin. Any exception inside the try is logged and
	 * makes the result false, which skips the seeding.
	 */
	private boolean CreateNewConnection()
	{
		String strPropImportSetup = getDBProperty("ImportCSV");
		// ImportCSV asks for the data files in the import folder to be loaded once the schema is
		// ready; the reset of this flag follows further down.
		boolean bImportSetup = strPropImportSetup.equalsIgnoreCase("true");
		boolean dbCreated = false;
		InitialContext ctx = null;
		try
			{
			ctx = new InitialContext();
			String ctxPath = m_sc.getContextPath();
			// The JNDI name is built from the context path: context "/help" gives
			// "java:/comp/env/jdbc/helpDS". The container must define a resource under that name.
			String strDSName = "java:/comp/env/jdbc" + ctxPath + "DS";
			m_DS = (DataSource)ctx.lookup(strDSName);
			m_eDBType = DBUtils.getDBType(m_DS);
			isSqlDb = m_eDBType.equals(DatabaseManager.DBType.SQL);
			isOracleDb = m_eDBType.equals(DatabaseManager.DBType.Oracle);
			isDerbyDb = m_eDBType.equals(DatabaseManager.DBType.Derby);
			Connection conn = null;
			// The value stays -1 when TestDatabase cannot read the version, which also covers an
			// empty database with no TSetting table. The probe connection is closed before any
			// upgrade step, because those steps borrow their own connections.
			int dbVer = -1;
			try {
				conn = m_DS.getConnection();
				dbVer = DatabaseManager.TestDatabase(conn);
			} finally {
				DBUtils.closeConnection(conn);
			}
			// Dispatch on the stored version. Versions 8 and 9 get in-place upgrades, other older
			// versions are dropped and recreated, and -1 means nothing usable exists yet.
			if(dbVer<10)
			{
				// A version 8 database goes through upgradeRHS8Data, which ends by running
				// upgradeRHS9Data as well.
				if(dbVer == 8)
				{
					dbCreated = upgradeRHS8Data();
				}
				else if(dbVer == 9)
				{
					dbCreated = upgradeRHS9Data();
				}
				else if(dbVer != -1)
				{
					logger.debug("Upgrading from older version , delete the current db and creating a new DB.");
					DeleteOldDatabase();
					dbCreated = CreateDatabase();
				}
				else
				{
					// No readable version. On Derby with ImportAccess set to "true", the schema is
					// created and then filled from the older file-based database; in every other
					// case the schema is simply created.
					if(isDerbyDb)
					{
						String strUpgrade = getDBProperty("ImportAccess");
						if(strUpgrade.equalsIgnoreCase("true"))
						{
							dbCreated = upgardeAccessDB();
						}
						else
						{
							dbCreated = CreateDatabase();
						}
					}
					else
					{
						dbCreated = CreateDatabase();
					}
				}
			}
			else
			{
				// Version 10 or higher is accepted as it is. Only exactly CUR_DB_VER also gets the
				// role tables ensured and, except on Oracle, the id stored procedure recreated.
				if(dbVer==DatabaseManager.CUR_DB_VER)
				{
					CreateNewTableForRoles();
					if (!isOracleDb) {
						getUpdatedStoredProcedureForId();
					}	
				}
				dbCreated = true;
			}
			if (dbCreated)
			{
				// The import runs only after the schema is known to exist. On success, ImportCSV
				// is written back as "false" in the properties file, so the next start does not
				// wipe the data and import again. On failure the flag stays set and the import is
				// tried again at the next start.
				if (bImportSetup) {
					logger.debug("Importing data from imported setup into robohelp server.");
					boolean bContinue = importSetupFromFiles();
					if (!bContinue) {
						logger.error("Failed to import data from imported setup.");
					} else {
						HashMap<String, String> props = new HashMap<>();
						props.put("ImportCSV", "false");
						m_svrData.setPropertyInPropertiesFile(props);			
					}
				}
				// The local conn is reused only to log product and driver metadata, and is closed
				// again straight away.
				try {
					conn = m_DS.getConnection();
					logger.info("Got Connection.");		
					DatabaseMetaData meta = conn.getMetaData();	
					logger.info(meta.getDatabaseProductVersion());
					logger.info("Database Product Name : {}", meta.getDatabaseProductName());
		            logger.info("Driver Name : {}", meta.getDriverName());
		            logger.info("Driver Version : {}", meta.getDriverVersion());
		            logger.info("DB URL : {}", meta.getURL());
				} finally {
					DBUtils.closeConnection(conn);	
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("Failed to create new connection to server database.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			dbCreated = false;
		}

		// Seeding runs on every successful start, not only after creation. Stored type names and
		// descriptions therefore follow the current code and resources, and the default admin
		// account is reset from the properties each time.
		if (dbCreated) {
			AddAllActionTypes();
			AddAllErrorTypes();
			AddAllAccessTypes();
			AddDefaultUser();
		}
		logger.info("Successfully created new connection to server database.");
		return dbCreated;
	}
	
	/**
	 * Deletes data with each statement in CServerConstants.arrDelAllData, returning false at the
	 * first failure. It then picks an importer for the database kind, gives it the schema
	 * description, and feeds it each file that DBDataFileFilter accepts in the import folder, all
	 * over one shared connection. An exception from any file, or a missing folder (for which
	 * listFiles returns null), is caught and gives false. Rows from files already processed stay
	 * in place.
	 */
	private boolean importSetupFromFiles() {
		boolean bRetVal = false;
		Connection conn = null;
		for (String strQuery : CServerConstants.arrDelAllData) {
			if (!ExecuteUpdate(strQuery)) {
				return false; 
			}
		}
		String strDBImportPath = CServerFolders.getDatabaseImportFolder(m_sc);
		File dbDir = new File(strDBImportPath);
		DBDataFileFilter fileFilter = new DBDataFileFilter();
		File[] filelist = dbDir.listFiles(fileFilter);
		DBImporter dbImporter;
		if (isSQLDB()) {
			dbImporter= new SQLimporter();
		} else if (isOracleDB()) {
			dbImporter= new OracleImporter();
		} else {
			dbImporter= new DerbyImporter();
		}
		
		DBSchema currSchema = RHDbSchema.getInstance();
		dbImporter.InitializeDBSchema(currSchema);
		try {
			conn = GetConnection();
			for (File dataFile : filelist) {
				dbImporter.importFileInTable(conn, dataFile.getAbsolutePath(), m_svrData);
			}
		} catch (Exception ex) {
			logger.error("Failed to import setup into robohelp server.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			return bRetVal;
		} finally  {
			DBUtils.closeConnection(conn);
		}
		bRetVal = true;
		return bRetVal;
	}

	/**
	 * Returns true if the TFilter probe query runs or, failing that, if every create statement
	 * succeeds. Because of the short-circuit, the create statements run only when the probe fails.
	 */
	private boolean ConfirmFilterTable(String dsnType){
		// Inline fallbacks like this one are single strings holding several semicolon-separated
		// statements, and ExecuteUpdate sends such a string as one statement. They are used only
		// when ALUReSQL.xml has no node for this DSN type.
		ArrayList<String> queries = GetQueries(dsnType, "CreateTableFilterTag", "CREATE TABLE TFilter (tagDisplay nvarchar (255) NOT NULL, fr_EditTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ha_AreaName nvarchar (255) NOT NULL); ALTER TABLE TFilter WITH NOCHECK ADD CONSTRAINT PK_TFilter PRIMARY KEY NONCLUSTERED (tagDisplay, fr_EditTime) ; GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TFilter  TO role_RoboSiteAccess;");

		return ConfirmTable(dsnType, "ConfirmTFilter", "SELECT tagDisplay FROM TFilter") || ExecuteQueries(queries);
	}
	
	/**
	 * Brings a version 9 schema up to CUR_DB_VER. It recreates the Pr_GetIdAfterInsert procedure,
	 * optionally purges old usage or user data, ensures TFilter exists and records the new
	 * version. It always returns true, so failures in these steps appear only in the log.
	 */
	private boolean upgradeRHS9Data()
	{
		logger.debug("Upgrading from RHS9.");
		String dsnType = GetDSNType();
		ArrayList<String> queries = GetQueries(dsnType, "CreatePrGetIdAfterInsert", null);
		ExecuteQueries(queries);
		
		String strPropImportUsage = getDBProperty("ImportUsageData");
		// Only an explicit "false" purges. Example: an unset ImportUsageData reads as "", which is
		// not "false", so usage data is kept and convertUrlsForMigration runs. Likewise, an unset
		// ImportUsers keeps the users.
		boolean bPurgeUsageData = strPropImportUsage.equalsIgnoreCase("false");
		
		String strPropImportUsers = getDBProperty("ImportUsers");
		boolean bPurgeUsers = strPropImportUsers.equalsIgnoreCase("false");
		
		if (bPurgeUsageData) {
			for (String strQuery : CServerConstants.arrDelOldUsageData) {
				ExecuteUpdate(strQuery);
			}
		} else {
			convertUrlsForMigration(ALURE_SETTING_VALUE_VERSION9);
		}
		if (bPurgeUsers) {
			for (String strQuery : CServerConstants.arrDelOldUsersData) {
				ExecuteUpdate(strQuery);
			}
		}
		ConfirmFilterTable(dsnType);
		// The version row is written last, after the structural changes.
		setCurrentVersionInDatabase(dsnType);
		
		return true;
	}
	
	/**
	 * Creates a fresh schema, then copies tables from the older database file opened through
	 * AccessConnection. User and permission tables are copied only when ImportUsers is "true", and
	 * usage tables only when ImportUsageData is "true"; this is the opposite default from
	 * upgradeRHS9Data, where only "false" purges. Comment and rating tables are always copied. Any
	 * exception returns false, and by then the new schema already exists.
	 */
	private boolean upgardeAccessDB()
	{
		logger.debug("Upgrading from MS Access Database to Derby Database.");
		if(!CreateDatabase())
		{
			return false;
		}
		
		String strProjDirPath = m_svrData.getProperty("ProjectsDirBase");
		// Example: ProjectsDirBase "/srv/projects" on a system using '/' as separator gives
		// "/srv/projects/database/DefaultWebSite.mdb".
		String strOldDBFile = String.format("%s%s",strProjDirPath, strDefaultDBFile);
		Connection destConn = null;
		AccessConnection conn = null;
		boolean bRetVal;
		try
		{
			conn = new AccessConnection(strOldDBFile);
			Connection srcConn = conn.getConnection();
			// Version of the source database, read the same way as for the pool. It is -1 if
			// unreadable, and then the tables copied only for version 9 are skipped.
			int nOldDBVer = DatabaseManager.TestDatabase(srcConn);
			destConn = GetConnection();
			
			String strPropImportUsers = getDBProperty("ImportUsers");
			if (strPropImportUsers.equalsIgnoreCase("true")) {
				DBUtils.exportDataToDerby(srcConn, destConn, "TRoboGroups");
				DBUtils.exportDataToDerby(srcConn, destConn, "TRoboUser");
				DBUtils.exportDataToDerby(srcConn, destConn, "TRoboUserGroups");
				DBUtils.exportDataToDerby(srcConn, destConn, "TLDAPUserGroups");
				DBUtils.exportDataToDerby(srcConn, destConn, "TLdapGroups");
				DBUtils.exportDataToDerby(srcConn, destConn, "TGroupPermissions");
				DBUtils.exportDataToDerby(srcConn, destConn, "TRoboRoles");
				DBUtils.exportDataToDerby(srcConn, destConn, "TRolePermissions");
				if(nOldDBVer == DatabaseManager.ALURE_SETTING_VALUE_VERSION9)
				{
					DBUtils.exportDataToDerby(srcConn, destConn, "TUserPrefs");
				}
			}
			
			String strPropImportUsage = getDBProperty("ImportUsageData");
			if (strPropImportUsage.equalsIgnoreCase("true")) {
				DBUtils.exportDataToDerby(srcConn, destConn, "THelpProject");
				DBUtils.exportDataToDerby(srcConn, destConn, "TUser");
				DBUtils.exportDataToDerby(srcConn, destConn, "TProblem");
				DBUtils.exportDataToDerby(srcConn, destConn, "TSession");
				DBUtils.exportDataToDerby(srcConn, destConn, "TSolutionAction");
				DBUtils.exportDataToDerby(srcConn, destConn, "THelpSpaceError");
				if(nOldDBVer == DatabaseManager.ALURE_SETTING_VALUE_VERSION9)
				{
					DBUtils.exportDataToDerby(srcConn, destConn, "THelpTopics");
				}
				convertUrlsForMigration(nOldDBVer);
			}
			DBUtils.exportDataToDerby(srcConn, destConn, "TComments");
			DBUtils.exportDataToDerby(srcConn, destConn, "TDeletedComments");
			DBUtils.exportDataToDerby(srcConn, destConn, "TUserTopicRating");
			DBUtils.exportDataToDerby(srcConn, destConn, "TAvgTopicRating");
			bRetVal = true;
		}
		catch(Exception ex)
		{
			logger.error("Failed to upgrade from MS Access Database to Derby Database.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			bRetVal = false;
		}
		finally {
			DBUtils.closeConnection(destConn);	
			if (conn != null) {
				conn.closeConnection();
			}
		}
		return bRetVal;
	}
	
	private void convertUrlsForMigration(int nOldDbVer) {
		Connection conn = null;
		try {
			conn = GetConnection();
		} catch (Exception ex) {
			logger.error("{}", ex);
			return;
		}
		finally {
			DBUtils.closeConnection(conn);	
		}
	}
	
	/**
	 * Adds what version 8 lacks: the comments, help topics, user preferences and topic rating
	 * tables, plus the delete-user procedure, then runs the version 9 upgrade. For the first three
	 * tables, a failed create is tolerated if the probe SELECT works. The rating table has no
	 * probe, so a failed create there returns false before the version 9 step runs. Nodes with a
	 * null default that are absent from the XML give an empty list, which ExecuteQueries counts as
	 * success.
	 */
	private boolean upgradeRHS8Data()
	{
		logger.debug("Upgrading from RHS8.");
		String dsnType = this.GetDSNType();
		ArrayList<String> queries = GetQueries(dsnType, "CreateCommentsTable", null);
		boolean done = ExecuteQueries(queries);
		if(!done && !ConfirmTable(dsnType, "ConfirmTComments", "Select commentId FROM TComments"))
			return false;

		queries =GetQueries(dsnType, "CreateTableHelpTopics", null);
		done = ExecuteQueries(queries);
		if(!done && !ConfirmTable(dsnType, "ConfirmTHelpTopic", "SELECT ht_TopicURL FROM THelpTopics"))
			return false;

		queries = GetQueries(dsnType, "CreateTableUserPrefs", null);
		done = ExecuteQueries(queries);
		if(!done && !ConfirmTable(dsnType, "ConfirmTUserPrefs", "SELECT up_Preference FROM TUserPrefs"))
			return false;

		queries = GetQueries(dsnType, "CreateTableUserTopicrating", null);
		done = ExecuteQueries(queries);
		if(!done)
			return false;

		queries = GetQueries(dsnType, "CreatePrDeleteUser", null);
		ExecuteQueries(queries);
		// The result of the version 9 step is not checked; that step always returns true anyway.
		upgradeRHS9Data();
		return true;
	}

	/**
	 * True only when the pool answers and the stored version is exactly 10. A reachable database
	 * with an older version, or no version row, also reports false.
	 */
	public boolean isConnected() {
		Connection conn = null;
		try {
			conn = GetConnection();
			int ver = DatabaseManager.TestDatabase(conn);
			if (ver == DatabaseManager.ALURE_SETTING_VALUE_VERSION10) {				
				return true;
			}
		} catch (Exception ex) {
			logger.error("Checking connection to database failed.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			return false;
		}
		finally {
			DBUtils.closeConnection(conn);	
		}
		return false;
	}
	/**
	 * Returns the visitor id for a request. If oldUserId is found in TUser, the id is kept and its
	 * client details are refreshed. Otherwise Pr_AddUser creates a row, and its BIGINT output
	 * parameter becomes the new id. Returns null when the request or the pool is missing, and "0"
	 * when the procedure fails or oldUserId is not a number.
	 */
	public String GetNewUserId(String strAreaName, HttpServletRequest srvRequest, GlobalData gblData, String oldUserId)
	{
		if ((srvRequest == null) || (m_DS == null))
			return null;
		
		try {
			boolean userExists = false;
			if (oldUserId != null && !oldUserId.isEmpty()) {
				Connection conn = null;
				PreparedStatement stmt=null;
				ResultSet rs = null;
				try {
					String sqlQuery = "SELECT COUNT(*) FROM TUser WHERE us_UserID = ?";
					conn = GetConnection();
					stmt =conn.prepareStatement(sqlQuery);
					// oldUserId must be numeric. "42" works; "abc" makes BigDecimal throw
					// NumberFormatException, which reaches the outer catch and yields "0".
					stmt.setBigDecimal(1, new BigDecimal(oldUserId));
					rs = stmt.executeQuery();
					if( rs.next())
					{
						int val = rs.getInt(1);
						if(val > 0) {
							userExists = true;
						}
					}
				} finally {
					DBUtils.closeResultSet(rs);
					DBUtils.closeStatement(stmt);
					DBUtils.closeConnection(conn);
				}
			}
			String strClientIp = srvRequest.getRemoteAddr();
			BrowserPool.IBrowser brow = gblData.getBrowser(srvRequest.getHeader("User-Agent"));
			String strBrowserName = brow.GetBrowser();
			String strBrowserVer = brow.GetVersion();
			String strUserOS = brow.GetPlatform();
			// The proxy flag is stored as 1 for every visitor.
			int nProxyServer = 1;
			String strlanguage = srvRequest.getLocale().getLanguage();
			String strUserLogin =srvRequest.getRemoteUser();

			if (userExists) {
				String sqlQuery = "UPDATE TUser " +
									"SET us_ClientIP = ?, us_BrowserName = ?, us_BrowserVersion = ?, " +
									"us_OperatingSystem = ?, us_ProxyServer = ?, us_Language = ?, us_UserLogin = ?, ha_AreaName = ? " +
									"WHERE us_UserID = ?";
				List<Object> values = new ArrayList<Object>();
				values.add(strClientIp);
				values.add(strBrowserName);
				values.add(strBrowserVer);
				values.add(strUserOS);
				values.add(nProxyServer);
				values.add(strlanguage);
				values.add(strUserLogin);
				values.add(strAreaName);
				values.add(new BigDecimal(oldUserId));
				// Written without an explicit commit. The existing id is returned whether or not
				// the update succeeds.
				ExecuteUpdateNoCommit(sqlQuery, values);
				return oldUserId;
			}
			
			long newUserID = 0;
			
			Connection conn = null;
			CallableStatement stmt = null;
			try {
				conn = GetConnection();
				stmt =conn.prepareCall("{CALL Pr_AddUser(? , ? , ?, ?, ?, ?, ?, ?, ? )}");

				stmt.setString(1, strClientIp);
				stmt.setString(2, strBrowserName);
				stmt.setString(3, strBrowserVer);
				stmt.setString(4, strUserOS);
				stmt.setInt(5, nProxyServer);
				stmt.setString(6, strlanguage);
				stmt.setString(7, strUserLogin);
				stmt.setString(8, strAreaName);
				// Output parameter 9 carries the id created by the procedure. If it comes back
				// null, longValue throws, the warning is logged and "0" is returned.
				stmt.registerOutParameter(9, java.sql.Types.BIGINT);
				stmt.execute();
				BigDecimal bigdec = stmt.getBigDecimal(9);
				newUserID = bigdec.longValue();
			} catch (Exception ex) {
				logger.warn("", ex);
			} finally {
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}
			return Long.toString(newUserID);
			
		} catch (Exception ex) {
			logger.error("Failed to add/update the user and retrieve the new user id. The old user id: {} and area: {}.{}{}", oldUserId, strAreaName, CServerConstants.LINE_SEPARATOR, ex);
		}
		return "0";
	}
	
	/**
	 * Creates a session row through Pr_AddSession for the given user and area. Returns the id from
	 * output parameter 3 as a string, or "0" on any failure.
	 */
	public String GetNewSessionId(String strAreaName, String userId)
	{
		long NewSessionId = 0;
		
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = GetConnection();
			stmt =conn.prepareCall("{CALL Pr_AddSession(? , ? , ? )}");

			stmt.setString(1, userId);
			stmt.setString(2, strAreaName);
			stmt.registerOutParameter(3, java.sql.Types.BIGINT);
			stmt.execute();
			BigDecimal bigdec = stmt.getBigDecimal(3);
			NewSessionId = bigdec.longValue();
		} catch (Exception ex) {
			logger.error("Failed to retrieve the new session id. The user id: {} and area: {}.{}{}", userId, strAreaName, CServerConstants.LINE_SEPARATOR, ex);
		} finally {
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		return Long.toString(NewSessionId);
	}
	
	/**
	 * Creates a problem row through Pr_AddProblem from the request's query string and returns its
	 * id as a string, or "0" on failure. The refer parameter is split into a URL and its
	 * parameters at the first '?'. The context id comes from ctxid, or from context when ctxid is
	 * empty.
	 */
	public String GetNewProblemId(String strAreaName, HttpServletRequest request, String sessionID)
	{
		long newProbId = 0;
		
		CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
		
		String strFullUrl = query.getParamValue("refer");
		String strRefrringParams = "";
		String strRefrringUrl = "";
		String strContextID = query.getParamValue("ctxid");
		if (strContextID.isEmpty())
		{
			strContextID = query.getParamValue("context");		
		}
		if (!strContextID.isEmpty())
		{
			// Only the part before the first '>' is kept: "12>main" becomes "12".
			int index = strContextID.indexOf('>');
			if (index != -1 )
				strContextID = strContextID.substring(0,index);
		}
		if( !strFullUrl.isEmpty() )
		{
			int index = strFullUrl.indexOf('?');
			if( index != -1 )
			{
				strRefrringUrl = strFullUrl.substring(0, index);
				strRefrringParams = strFullUrl.substring(index + 1);
			}
			else
			{
				strRefrringUrl = strFullUrl;
			}
		}
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = GetConnection();
			stmt =conn.prepareCall("{CALL Pr_AddProblem(? , ? , ? , ?, ?, ?)}");

			stmt.setString(1, strAreaName);
			stmt.setString(2, sessionID);
			stmt.setString(3, strRefrringUrl);
			stmt.setString(4, strRefrringParams);
			stmt.setString(5, strContextID);
			stmt.registerOutParameter(6, java.sql.Types.BIGINT);
			stmt.execute();
			BigDecimal bigdec = stmt.getBigDecimal(6);
			newProbId = bigdec.longValue();
		} catch (Exception ex) {
			logger.error("Failed to retrieve the new problem id. The session id: {} and area: {}.{}{}", sessionID, strAreaName, CServerConstants.LINE_SEPARATOR, ex);
		} finally {
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		
		return Long.toString(newProbId);
	}
  
	/**
	 * Turns names into ids and writes one TSolutionAction row. The action type name goes through
	 * GetActionIdFromType, which creates an unknown type. The help project name goes through
	 * GetHelpProjectId, which creates an unknown project and gives 0 when the area or project name
	 * is null. The numeric value is passed on as text.
	 */
	public void LogSolutionActionByIds(String strSessionID, String strProblemID, String strSequenceID, String strActionType, String strHelpProject, String strSortData, String strDisplayName, int nNumericData, String strStringData, String strExtraData, String strAreaName)
	{
		if (m_DS == null)
			return;
		
		int iActionID = GetActionIdFromType(strActionType);
		int iHelpProjectID = GetHelpProjectId(strAreaName, strHelpProject);
		String strNumericData = Integer.toString(nNumericData);

		AddIntoSolutionAction(strSessionID, strProblemID, Integer.toString(iHelpProjectID), iActionID, strSortData, strDisplayName, strNumericData, strStringData, strExtraData, strAreaName);
	}

	/**
	 * Inserts one action row. Errors are logged, not thrown, and no commit is issued, so whether
	 * the row is kept depends on the connection's auto-commit setting. Null or empty session and
	 * problem ids are stored as SQL NULL. The project id and action id are bound as strings and
	 * converted by the driver.
	 */
	private void AddIntoSolutionAction(String strSessionID, String strProblemID, String strHelpProjectID, int iActionID, String strSortData, String strDisplayName, String strNumericData, String strStringData, String strExtraData, String strAreaName) {
		Connection conn = null;
		try {
			conn = GetConnection();
		} catch	(SQLException e) {
			logger.warn("Failed to retrieve the db connection.{}{}", CServerConstants.LINE_SEPARATOR, e);
		}

		if ( conn != null )
		{
			PreparedStatement stmt = null;
			try {
				String strInsertIntoActionTable = "INSERT INTO TSolutionAction(se_SessionID, pb_ProblemID, hp_HelpProjectID, at_ActionTypeID, sa_SortData, sa_DisplayName, sa_NumericData, sa_StringData, sa_ExtraData, ha_AreaName)"+
				                           " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
				
				// On Oracle the insert supplies the key from the Seq_SolutionActionID sequence; on
				// the other kinds the database fills that column.
				if(isOracleDb) {
					strInsertIntoActionTable = "INSERT INTO TSolutionAction(se_SessionID, pb_ProblemID, hp_HelpProjectID, at_ActionTypeID, sa_SortData, sa_DisplayName, sa_NumericData, sa_StringData, sa_ExtraData, ha_AreaName,sa_SolutionActionID)"+
				                           			" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,Seq_SolutionActionID.NEXTVAL ) ";
				}
				stmt = conn.prepareStatement(strInsertIntoActionTable);
				stmt.setString(1, (strSessionID == null || strSessionID.isEmpty()) ? null : strSessionID); // no visitor cookie: no session
				stmt.setString(2, (strProblemID == null || strProblemID.isEmpty()) ? null : strProblemID);
				stmt.setString(3, strHelpProjectID);
				stmt.setString(4, Integer.toString(iActionID));
				// Derby receives plain strings. The other kinds use setNString, so the text is
				// sent as national-character data.
				if (isDerbyDb) {
					stmt.setString(5, strSortData);
					stmt.setString(6, strDisplayName);
					stmt.setString(7, strNumericData);
					stmt.setString(8, strStringData);
				} else {
					stmt.setNString(5, strSortData);
					stmt.setNString(6, strDisplayName);
					stmt.setNString(7, strNumericData);
					stmt.setNString(8, strStringData);
				}
				stmt.setString(9, strExtraData);
				stmt.setString(10, strAreaName);
				stmt.execute();
			} catch (Exception ex) {
				logger.error("Failed to add into users' action table. The session id: {}, help project id: {} and action id: {}.{}{}", strSessionID, strHelpProjectID, iActionID, CServerConstants.LINE_SEPARATOR, ex);
			} finally {
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}
		}
	}
	
	/**
	 * Writes one THelpSpaceError row. With bPreventDuplicate, it first looks for a row with the
	 * same error type, primary data and area (and the same extra data, when that is not null) and
	 * skips the insert if one exists. A failing duplicate check leaves log true, so the error is
	 * recorded anyway. Errors during the insert are only logged.
	 */
	public void LogHelpSystemError(int errorId, String strPrjName, String strPrimaryData, String strExtraData, boolean bPreventDuplicate, String strAreaName)
	{
		if (m_DS == null)
			return;

		boolean log = true;
		if(bPreventDuplicate)
		{
			String strQuery = "SELECT * FROM THelpSpaceError WHERE et_ErrorTypeID=? AND hs_PrimaryData=? AND ha_AreaName=?";
			if(strExtraData !=null)
			{
				// On Oracle the extra-data test is a substring search with dbms_lob.instr instead
				// of an equality test. An existing row whose extra data merely contains the new
				// text therefore also counts as a duplicate.
				if (isOracleDb) {
					strQuery +=" AND (dbms_lob.instr(hs_ExtraData,?)> 0)";
				}else {
					strQuery+=" AND hs_ExtraData=?";
				}
			}
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				conn = GetConnection();
				stmt = conn.prepareStatement(strQuery);
				stmt.setInt(1, errorId);
				stmt.setString(2, strPrimaryData);
				stmt.setString(3, strAreaName);
				if(strExtraData !=null)
				{
					stmt.setString(4, strExtraData);
				}

				rs = stmt.executeQuery();
				if (rs.next())
				{
					log = false;
				}
			} catch (Exception ex) {
				log = true;
			} finally {
				DBUtils.closeConnection(conn);
				DBUtils.closeStatement(stmt);
				DBUtils.closeResultSet(rs);
			}
		}

		if (!log)
			return;

		Connection conn = null;
		try {
			conn = GetConnection();
		} catch	(SQLException e) {
			logger.warn(e.toString());
		}

		if ( conn != null )
		{
			PreparedStatement stmt = null;
			try {
				String strInsertTHelpSpaceErrorTable = "INSERT INTO THelpSpaceError (et_ErrorTypeID, hs_PrimaryData, ha_AreaName,hs_ExtraData) VALUES (?,?,?,?) ";
				// As in AddIntoSolutionAction, Oracle takes the key from a sequence, here
				// Seq_HelpProjectErrorID.
				if(isOracleDb) {
					strInsertTHelpSpaceErrorTable = "INSERT INTO THelpSpaceError (et_ErrorTypeID, hs_PrimaryData, ha_AreaName,hs_ExtraData, hs_HelpSpaceErrorID) VALUES (?,?,?,?, Seq_HelpProjectErrorID.NEXTVAL) ";
				}
				stmt = conn.prepareStatement(strInsertTHelpSpaceErrorTable);
				stmt.setInt(1, errorId);
				if (isDerbyDb) {
					stmt.setString(2, strPrimaryData);
					stmt.setString(3, strAreaName);
					stmt.setString(4, strExtraData);
				} else {
					stmt.setNString(2, strPrimaryData);
					stmt.setNString(3, strAreaName);
					stmt.setNString(4, strExtraData);
				}
				stmt.execute();
			} catch (Exception ex) {
				logger.warn(ex.toString());
			} finally {
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);		
			}
		}
	}

	/**
	 * Resolves an action type name to its id. It checks the cache first, then looks up TActionType
	 * and caches any hit; otherwise it creates a row with id MAX(at_ActionTypeID)+1 from
	 * GetUniqueId. Example: with ids up to 1000 in the table, an unknown name gets 1001. A failing
	 * lookup query is logged and falls through to the create path.
	 */
	private int GetActionIdFromType(String ActionType)
	{
		Integer id = actionTypeIdMap.get(ActionType);
		if(id == null)
		{
			String strSql = "SELECT at_ActionTypeID from TActionType where at_TypeName=?";
			Connection conn = null;
			PreparedStatement stmt=null;
			ResultSet rs = null;
			try {
				conn = GetConnection();
				stmt =conn.prepareStatement(strSql);
				stmt.setString(1, ActionType);
				rs = stmt.executeQuery();
				if(rs.next())
				{
					int actionTypeId = rs.getInt("at_ActionTypeID");
					actionTypeIdMap.put(ActionType, actionTypeId);
					return actionTypeId;
				}
			} catch (Exception ex) {
				logger.error("Failed to get action id from the action type: {}.{}{}", ActionType, CServerConstants.LINE_SEPARATOR, ex);
			} finally {
				DBUtils.closeResultSet(rs);
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}
			int uinqueID = GetUniqueId("at_ActionTypeID", "TActionType");
			strSql = "INSERT INTO TActionType (at_ActionTypeID, at_TypeName) VALUES (?, ?)";
			
			List<Object> values = new ArrayList<Object>();
			values.add(uinqueID);
			values.add(ActionType);
			ExecuteUpdateNoCommit(strSql, values );	
			actionTypeIdMap.put(ActionType, uinqueID);
			return uinqueID;
		}
		return id;
	}

	/**
	 * Returns the THelpProject id for a project name within an area. If no row exists, it inserts
	 * one and reads it back to learn the generated id, because the insert itself returns no key.
	 * Returns 0 when either argument is null, when the insert fails, or on SQLException.
	 */
	private int GetHelpProjectId(String strAreaName, String projName){
		int retVal = 0;
		if (strAreaName == null || projName == null)
			return retVal;
		String strSelectSQL = "SELECT hp_HelpProjectID FROM THelpProject WHERE hp_Name = ? AND ha_AreaName=?";
		try {
			Connection conn = null;
			PreparedStatement stmt=null;
			ResultSet rs = null;
			boolean bExist = false;
			try {
				conn = GetConnection();
				stmt =conn.prepareStatement(strSelectSQL);
				stmt.setString(1, projName);
				stmt.setString(2, strAreaName);
				rs = stmt.executeQuery();

				if( rs.next())
				{
					bExist = true;
					retVal = rs.getInt("hp_HelpProjectID");
				}
			} finally {
				DBUtils.closeResultSet(rs);
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}

			if(bExist)
			{
				return retVal;
			}

			String strInsert = "INSERT INTO THelpProject (hp_Name, ha_AreaName";
			String strValues = " VALUES (?, ?";
			// Oracle takes the id from Seq_HelpProjectID; on the other kinds the database fills
			// the column.
			if (isOracleDb) {
				strInsert+=", hp_HelpProjectID)";
				strValues+=", Seq_HelpProjectID.NEXTVAL)";
			} else {
				strInsert+=")";
				strValues+=")";
			}
			String strSQL = strInsert+strValues;
			List<Object> values = new ArrayList<Object>();
			values.add(projName);
			values.add(strAreaName);
			if(ExecuteUpdateNoCommit(strSQL, values))
			{
				try {
					conn = GetConnection();
					stmt =conn.prepareStatement(strSelectSQL);
					stmt.setString(1, projName);
					stmt.setString(2, strAreaName);
					rs = stmt.executeQuery();

					if( rs.next())
					{
						retVal = rs.getInt("hp_HelpProjectID");
					}
				} finally {
					DBUtils.closeResultSet(rs);
					DBUtils.closeStatement(stmt);
					DBUtils.closeConnection(conn);
				}
			}
		} catch (SQLException ex) {
			logger.error("Failed to get help project id for the project: {} in the area: {}.{}{}", projName, strAreaName, CServerConstants.LINE_SEPARATOR, ex);
		}

		return retVal;
	}

	/**
	 * Calls the Pr_GetIdAfterInsert stored procedure, which CreateDatabase and the upgrades
	 * install, passing the statement, column and table, and reads the id from output parameter 4.
	 * Returns 0 without a pool or on any failure.
	 */
	public long GetIdentityAfterInsert(String strSQL, String strColname, String strTableName)
	{
		long maxVal = 0;
		if(m_DS != null)
		{
			Connection conn = null;
			CallableStatement stmt = null;
			try {
				conn = GetConnection();
				stmt = conn.prepareCall("{CALL Pr_GetIdAfterInsert(? , ? , ? , ?)}");
				stmt.setString(1, strSQL);
				stmt.setString(2, strColname);
				stmt.setString(3, strTableName);
				stmt.registerOutParameter(4, java.sql.Types.BIGINT);
				stmt.execute();
				BigDecimal bigdec = stmt.getBigDecimal(4);
				maxVal = bigdec.longValue();
			} catch (Exception ex) {
				logger.error("Failed to get identity after insert statement: {} for column: {} in table: {}.{}{}", strSQL, strColname, strTableName, CServerConstants.LINE_SEPARATOR, ex);
			} finally {
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}
		}
		return maxVal;
	}

	/**
	 * Returns one more than the current maximum of a column. Example: a highest value of 7 gives
	 * 8. On an empty table MAX yields SQL NULL, which getInt maps to 0, so the result is 1.
	 * Returns 0 without a pool or on failure. The column and table names are concatenated into the
	 * SQL; the callers here pass fixed identifiers.
	 */
	public int GetUniqueId(String strColname, String strTableName)
	{
		int maxVal = 0;
		if(m_DS != null)
		{
			Connection conn = null;
			PreparedStatement stmt=null;
			ResultSet rs = null;
			try
			{
				String sqlQuery = "SELECT MAX("+strColname+") FROM "+strTableName;
				conn = GetConnection();
				stmt =conn.prepareStatement(sqlQuery);
				rs = stmt.executeQuery();
				if( rs.next())
				{
					maxVal = rs.getInt(1) + 1;
				}
			}
			catch( Exception ex)
			{
				logger.error("Failed to get unique id for column: {} in table: {} for database entry.{}{}", strColname, strTableName, CServerConstants.LINE_SEPARATOR, ex);
			}
			finally {
				DBUtils.closeResultSet(rs);
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);			
			}
		}

		return maxVal;
	}

	/**
	 * Reads the schema version from TSetting row 1 on a connection that the caller owns and
	 * closes. Any failure gives -1: a missing table, a driver error, or no row, since getInt after
	 * a false next throws. It logs only at debug level because -1 is the normal answer for an
	 * empty database.
	 */
	public static int TestDatabase(Connection conn)
	{
		String strQuery = "SELECT s_SettingValue FROM TSetting WHERE s_SettingID = 1";
		PreparedStatement stmt = null;
		ResultSet rs=null;
		int version = -1;
		try
		{
			stmt = conn.prepareStatement(strQuery);
			rs = stmt.executeQuery();
			rs.next();
			version = rs.getInt(1);
		}
		catch( Exception ex)
		{
			logger.debug("Test connection to database failed.{}{}", CServerConstants.LINE_SEPARATOR, ex);
		}
		finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
		}
		return version;
	}

	/**
	 * Runs the RemoveDatabaseVer3 statements for this DSN type to drop an older schema. Derby is
	 * skipped and returns false, as do a missing DSN section and any failing statement.
	 * CreateNewConnection ignores the result and goes on to CreateDatabase.
	 */
	private boolean DeleteOldDatabase()
	{
		if (m_DS == null)
			return false;
		
		try {
			if (isDerbyDb)
				return false;

			String dsnType = this.GetDSNType();
			Node n = XPathAPI.selectSingleNode(docAlureSql, "//SQLCommands[@DSNType='"+dsnType+"']");
			if (n == null) {
				logger.warn("Could not locate the given dsn type in AlureSQL.xml");
				return false;
			}

			// The empty default means a missing node yields one empty statement rather than an
			// empty list.
			ArrayList<String> queries = GetQueries(dsnType, "RemoveDatabaseVer3", "");

			if(ExecuteQueries(queries))
			{
				return true;
			}
		} catch (Exception ex) {
			logger.error("Failed to delete old database.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			return false;
		}
		return false;
	}

	/**
	 * Builds the full schema one table at a time. Each step runs its create statements and, if any
	 * failed, runs a probe SELECT; when the probe works, the build continues, so running it over
	 * an existing schema still succeeds. The first table that can neither be created nor probed
	 * stops the build with false. Views, procedures and the rating table are best-effort, and the
	 * version row is written last.
	 */
	private boolean CreateDatabase()
	{
		if (m_DS == null)
			return false;

		String dsnType = this.GetDSNType();
		try {
			Node n = XPathAPI.selectSingleNode(docAlureSql, "//SQLCommands[@DSNType='"+dsnType+"']");
			if (n == null) {
				logger.warn("Could not locate the given dsn type in AlureSQL.xml");
				return false;
			}
			boolean done=false;
			ArrayList<String> queries = GetQueries(dsnType, "CreateTActionType", "CREATE TABLE TActionType (at_ActionTypeID int NOT NULL , at_TypeName varchar (255) NULL , at_TypeDescription varchar (255) NULL ) ; " +
					"ALTER TABLE TActionType WITH NOCHECK ADD CONSTRAINT PK_TActionType PRIMARY KEY  NONCLUSTERED (at_ActionTypeID) ; " +
					"CREATE  INDEX IX_TActionType ON TActionType(at_TypeName) ; " +
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TActionType  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if ( !done && !ConfirmTable(dsnType, "ConfirmTActionType", "SELECT at_ActionTypeID FROM TActionType"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTErrorType",	"CREATE TABLE TErrorType (et_ErrorTypeID int NOT NULL , et_TypeName varchar (255) NULL ,\tet_TypeDescription varchar (2048) NULL , et_TypeFormatString varchar (255) NULL ) ; "+
					"ALTER TABLE TErrorType WITH NOCHECK ADD CONSTRAINT PK_TErrorType PRIMARY KEY  NONCLUSTERED (et_ErrorTypeID)  ; "+
					"CREATE  INDEX IX_TErrorType ON TErrorType(et_TypeName) ; "+
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TErrorType  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if ( !done && !ConfirmTable(dsnType, "ConfirmTErrorType", "SELECT et_ErrorTypeID FROM TErrorType"))
				return false;

			queries = GetQueries(dsnType, "CreateTHelpProject",
					"CREATE TABLE THelpProject (hp_HelpProjectID int IDENTITY (1, 1) NOT NULL , hp_Name varchar (1024) NULL , ha_AreaName nvarchar (255) NULL ) ; " +
					"ALTER TABLE THelpProject WITH NOCHECK ADD CONSTRAINT PK_THelpProject PRIMARY KEY  NONCLUSTERED (hp_HelpProjectID)   ; "+
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON THelpProject  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if ( !done && !ConfirmTable(dsnType, "ConfirmTHelpProject", "SELECT hp_HelpProjectID FROM THelpProject"))
				return false;

			queries =GetQueries(dsnType, "CreateTHelpSpaceError", "CREATE TABLE THelpSpaceError (hs_HelpSpaceErrorID numeric(18, 0) IDENTITY (1, 1) NOT NULL ,\ths_ErrorTime datetime NULL , hp_HelpProjectID int NULL , ha_AreaName nvarchar (255) NULL, hs_PrimaryData varchar (1024) NULL , hs_ExtraData text NULL , pb_ProblemID int NULL , et_ErrorTypeID int NULL , us_UserID int NULL , hs_ProblemSolved bit NOT NULL)  ; " +
					"ALTER TABLE THelpSpaceError WITH NOCHECK ADD CONSTRAINT DF_THelpSpaceError_ProblemSolved DEFAULT (0) FOR hs_ProblemSolved, CONSTRAINT DF_THelpSpaceError_ErrorTime DEFAULT (getdate()) FOR hs_ErrorTime, CONSTRAINT PK_THelpSpaceError PRIMARY KEY  NONCLUSTERED (hs_HelpSpaceErrorID) ; "+
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON THelpSpaceError  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if (!done && !ConfirmTable(dsnType, "ConfirmTHelpSpaceError", "SELECT hs_HelpSpaceErrorID FROM THelpSpaceError"))
				return false;

			queries = GetQueries(dsnType, "CreateTUser", "CREATE TABLE TUser (us_UserID numeric(18, 0) IDENTITY (1, 1) NOT NULL ,\tus_ClientIP varchar (32) NULL ,\tus_BrowserName varchar (255) NULL ,\tus_BrowserVersion varchar (32) NULL , us_OperatingSystem varchar (32) NULL , us_ProxyServer bit NOT NULL , us_Language varchar (32) NULL , us_UserLogin varchar(255) NULL, ha_AreaName nvarchar (255)) ; " +
					"ALTER TABLE TUser WITH NOCHECK ADD CONSTRAINT DF_TUser_us_ProxyServer DEFAULT (0) FOR us_ProxyServer, CONSTRAINT PK_TUser PRIMARY KEY  NONCLUSTERED (us_UserID)   ; " +
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TUser  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTUser", "SELECT us_UserID FROM TUser"))
				return false;

			queries = GetQueries(dsnType, "CreateTProblem", "CREATE TABLE TProblem (pb_ProblemID numeric(18, 0) IDENTITY (1, 1) NOT NULL , se_SessionID numeric(18, 0) NULL , pb_InitiationTime datetime NULL , pb_ReferringURL varchar (1024) NULL , pb_ReferringParams varchar (4096) NULL , pb_RequestedTopic varchar (1024) NULL , pb_ExternTransactionID varchar (255) NULL , pb_ExternUserID varchar (255) NULL , pb_ProblemSolved bit NOT NULL , pb_AppData text NULL, ha_AreaName nvarchar (255)) ; " +
					"ALTER TABLE TProblem WITH NOCHECK ADD CONSTRAINT DF_TProblem_ProblemSolved DEFAULT (0) FOR pb_ProblemSolved, CONSTRAINT DF_TProblem_pb_InitiationDate DEFAULT (getdate()) FOR pb_InitiationTime, CONSTRAINT PK_TProblem PRIMARY KEY  NONCLUSTERED (pb_ProblemID) ; " +
					"GRANT  SELECT , INSERT , DELETE , UPDATE ON TProblem TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTProblem", "SELECT pb_ProblemID FROM TProblem"))
				return false;

			queries = GetQueries(dsnType, "CreateTSolutionAction", "CREATE TABLE TSolutionAction (sa_SolutionActionID numeric(26, 0) IDENTITY (1, 1) NOT NULL , sa_Time datetime NULL ,\tse_SessionID numeric(18, 0) NULL , pb_ProblemID numeric(18, 0) NULL , sq_SequenceID numeric(18, 0) NULL , hp_HelpProjectID int NULL , at_ActionTypeID int NULL , sa_SortData varchar (255) NULL , sa_DisplayName varchar (1024) NULL , sa_NumericData int NULL , sa_StringData varchar (1024) NULL, sa_ProblemSolved bit NOT NULL , sa_ExtraData text NULL, ha_AreaName nvarchar (255) )  ; "+
					"ALTER TABLE TSolutionAction WITH NOCHECK ADD CONSTRAINT DF_TSolutionAction_ProblemSolved DEFAULT (0) FOR sa_ProblemSolved, CONSTRAINT DF_TSolutionAction_sa_Time DEFAULT (getdate()) FOR sa_Time, CONSTRAINT PK_TSolutionAction PRIMARY KEY  NONCLUSTERED (sa_SolutionActionID)   ; " +
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TSolutionAction  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTSolutionAction", "SELECT sa_SolutionActionID FROM TSolutionAction"))
				return false;

			queries = GetQueries(dsnType, "CreateTableHelpTopics", "CREATE TABLE THelpTopics (ht_TopicURL varchar (1024) NOT NULL, ht_Title varchar (255) NULL )  ; "+
					"ALTER TABLE THelpTopics WITH NOCHECK ADD CONSTRAINT PK_THelpTopics PRIMARY KEY  NONCLUSTERED (ht_TopicURL)  ; "+
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON THelpTopics TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTHelpTopic", "SELECT ht_TopicURL FROM THelpTopics"))
				return false;

			queries = GetQueries(dsnType, "CreateTableUserPrefs", "CREATE TABLE TUserPrefs (up_Preference varchar (255) NOT NULL, up_PrefValue varchar (1024) NULL )  ; "+
					"ALTER TABLE TUserPrefs WITH NOCHECK ADD CONSTRAINT PK_TUserPrefs PRIMARY KEY  NONCLUSTERED (up_Preference)  ; "+
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TUserPrefs TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTUserPrefs", "SELECT up_Preference FROM TUserPrefs"))
				return false;

			queries = GetQueries(dsnType, "CreateTSetting", "CREATE TABLE TSetting (s_SettingID int NULL , s_SettingString varchar (1024) NULL , s_SettingValue int NULL , s_ExportToViews int NULL ) ; " +
					"GRANT  SELECT ,  INSERT ,  DELETE ,  UPDATE  ON TSetting  TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTSetting", "SELECT s_SettingID FROM TSetting"))
				return false;

			queries = GetQueries(dsnType, "CreateTSession", "CREATE TABLE TSession (se_SessionID numeric(18, 0) IDENTITY (1, 1) NOT NULL , se_ExternSessionID varchar (255) NULL , us_UserID numeric(18, 0) NULL , se_InitiationTime datetime NULL, ha_AreaName nvarchar (255) ) ; "+
					"ALTER TABLE TSession WITH NOCHECK ADD CONSTRAINT DF_TSession_se_InitiationDate DEFAULT (getdate()) FOR se_InitiationTime, CONSTRAINT PK_TSession PRIMARY KEY  NONCLUSTERED (se_SessionID) ; " +
					"GRANT SELECT , INSERT , DELETE , UPDATE ON TSession TO role_RoboSiteAccess");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTSession", "SELECT se_SessionID FROM TSession"))
				return false;

			queries = GetQueries(dsnType, "CreateTAccessType", "CREATE TABLE TAccessType (ac_AccessTypeID int NOT NULL, ac_TypeName nvarchar (255) NULL, ac_TypeDescription nvarchar (255) NULL ); " +
					"ALTER TABLE TAccessType WITH NOCHECK ADD CONSTRAINT PK_TAccessType PRIMARY KEY  NONCLUSTERED (ac_AccessTypeID) ; " +
					"CREATE  INDEX IX_TAccessType ON TAccessType(ac_AccessTypeID);");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTAccessType", "SELECT ac_AccessTypeID FROM TAccessType"))
				return false;

			queries = GetQueries(dsnType, "CreateTRoboGroups", "CREATE TABLE TRoboGroups (rg_GroupID int NOT NULL, rg_GroupName nvarchar (255) NULL ); " +
					"ALTER TABLE TRoboGroups WITH NOCHECK ADD CONSTRAINT PK_TRoboGroups PRIMARY KEY  NONCLUSTERED (rg_GroupID) ; " +
					"CREATE  INDEX IX_TRoboGroups ON TRoboGroups(rg_GroupID);");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRoboGroups", "SELECT rg_GroupID FROM TRoboGroups"))
				return false;

			queries = GetQueries(dsnType, "CreateTRoboRoles", "CREATE TABLE TRoboRoles (rg_GroupID int NOT NULL, rg_GroupName nvarchar (255) NULL ); " +
					"ALTER TABLE TRoboRoles WITH NOCHECK ADD CONSTRAINT PK_TRoboRoles PRIMARY KEY  NONCLUSTERED (rg_GroupID) ; " +
					"CREATE  INDEX IX_TRoboRoles ON TRoboRoles(rg_GroupID);");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRoboRoles", "SELECT rg_GroupID FROM TRoboRoles"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTRoboUser", "CREATE TABLE TRoboUser (ru_UserID nvarchar (255) NOT NULL, ru_Password nvarchar (128) NULL ); " +
					"ALTER TABLE TRoboUser WITH NOCHECK ADD CONSTRAINT PK_TRoboUser PRIMARY KEY  NONCLUSTERED (ru_UserID) ; " +
					"CREATE  INDEX IX_TRoboUser ON TRoboUser(ru_UserID);");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRoboUser", "SELECT ru_UserID FROM TRoboUser"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTRoboUserGroups", "CREATE TABLE TRoboUserGroups (ru_UserID nvarchar (255) NOT NULL, rg_GroupID int NOT NULL ); " +
					"ALTER TABLE TRoboUserGroups WITH NOCHECK ADD CONSTRAINT PK_TRoboUserGroups PRIMARY KEY  NONCLUSTERED (ru_UserID,rg_GroupID) ; " +
					"CREATE INDEX IX_TRoboUserGroups ON TRoboUserGroups(ru_UserID,rg_GroupID);");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRoboUserGroups", "SELECT ru_UserID FROM TRoboUserGroups"))
				return false;

			queries = GetQueries(dsnType, "CreateTLDAPUserGroups", "CREATE TABLE TLDAPUserGroups (ru_UserID nvarchar (255) NOT NULL, rg_GroupID int NOT NULL ); " +
					"ALTER TABLE TLDAPUserGroups WITH NOCHECK ADD CONSTRAINT PK_TLDAPUserGroups PRIMARY KEY  NONCLUSTERED (ru_UserID,rg_GroupID) ; " +
					"CREATE INDEX IX_TLDAPUserGroups ON TLDAPUserGroups(ru_UserID,rg_GroupID);");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTLDAPUserGroups", "SELECT ru_UserID FROM TLDAPUserGroups"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTGroupPermissions", "CREATE TABLE TGroupPermissions (rg_GroupID int NOT NULL, ha_AreaName nvarchar (255) NULL, ac_AccessTypeID int NOT NULL  );");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTGroupPermissions", "SELECT rg_GroupID FROM TGroupPermissions"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTRolePermissions", "CREATE TABLE TRolePermissions (rg_GroupID int NOT NULL, ha_AreaName nvarchar (255) NULL, ac_AccessTypeID int NOT NULL  );");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRolePermissions", "SELECT rg_GroupID FROM TRolePermissions"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTLdapGroups", "CREATE TABLE TLdapGroups (lg_LdapGroup nvarchar (255) NOT NULL, rg_GroupID int NOT NULL ); " +
					"ALTER TABLE TLdapGroups WITH NOCHECK ADD CONSTRAINT PK_TLdapGroups PRIMARY KEY  NONCLUSTERED (lg_LdapGroup,rg_GroupID) ;");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTLdapGroups", "SELECT lg_LdapGroup FROM TLdapGroups"))
				return false;
			
			// A null default means there is no inline fallback. If the XML lacks the node, nothing
			// runs and the probe alone decides.
			queries = GetQueries(dsnType, "CreateCommentsTable", null);
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTComments", "Select commentId FROM TComments")) {
				return false;
			}
			
			if (!ConfirmFilterTable(dsnType)) {
				return false;
			}
			
			// The results of the view and procedure steps are ignored, so they can fail without
			// stopping creation.
			queries = GetQueries(dsnType, "CreateVProblem", "CREATE VIEW VProblem AS SELECT pb_ProblemID, se_SessionID, pb_InitiationTime, CONVERT(varchar(255), pb_ReferringURL) AS pb_GroupReferringURL, pb_ReferringURL, CONVERT(varchar(255), pb_ReferringParams) AS pb_GroupReferringParams, pb_ReferringParams, CONVERT(varchar(255), pb_RequestedTopic) AS pb_GroupRequestedTopic, pb_RequestedTopic, pb_ExternTransactionID, pb_ExternUserID, pb_AppData, pb_ProblemSolved, ha_AreaName FROM TProblem");
			ExecuteQueries(queries);
			queries = GetQueries(dsnType, "CreateVHelpProject", "CREATE VIEW VHelpProject AS SELECT hp_HelpProjectID, CONVERT(varchar(255), hp_Name) AS hp_GroupName, hp_Name, ha_AreaName FROM THelpProject");
			ExecuteQueries(queries);
			queries = GetQueries(dsnType, "CreateVSolutionAction", "CREATE VIEW VSolutionAction AS SELECT sa_SolutionActionID, sa_Time, se_SessionID, pb_ProblemID, sq_SequenceID, hp_HelpProjectID, at_ActionTypeID, sa_SortData, CONVERT(varchar(255), sa_DisplayName) AS sa_GroupDisplayName, sa_NumericData, CONVERT(varchar(255), sa_StringData) AS sa_GroupStringData, sa_ExtraData, sa_DisplayName, sa_StringData, sa_ProblemSovled, ha_AreaName FROM TSolutionAction");
			ExecuteQueries(queries);
			queries = GetQueries(dsnType, "CreatePrDeleteUser", null);
			ExecuteQueries(queries);	
			queries = GetQueries(dsnType, "CreatePrGetIdAfterInsert", null);
			ExecuteQueries(queries);	
			queries = GetQueries(dsnType, "CreateTableUserTopicrating", null);
			ExecuteQueries(queries);	
			// The version is recorded only after every required table exists. A creation that
			// stops early leaves CUR_DB_VER unrecorded, so the next start takes the create or
			// upgrade path again.
			setCurrentVersionInDatabase(dsnType);
			return true;
		}
		catch(Exception ex) {
			logger.error("Failed to create a new Database for dsn type: {}{}{}", dsnType, CServerConstants.LINE_SEPARATOR, ex);
			return false;
		}
	}
	
	/**
	 * Reruns the CreatePrGetIdAfterInsert statements on an up-to-date schema at each start;
	 * CreateNewConnection skips this on Oracle. Failures are only logged.
	 */
	private void getUpdatedStoredProcedureForId() {
		if (m_DS == null)
			return;
		String dsnType = this.GetDSNType();
		try {
			Node n = XPathAPI.selectSingleNode(docAlureSql, "//SQLCommands[@DSNType='"+dsnType+"']");
			if (n == null) {
				logger.warn("Could not locate the given dsn type in AlureSQL.xml");
				return;
			}	
			ArrayList<String> queries = GetQueries(dsnType, "CreatePrGetIdAfterInsert", null);
			ExecuteQueries(queries);
		}
		catch(Exception ex) {
			logger.error("Failed to create a new stored procedures for dsn type: {}{}{}", dsnType, CServerConstants.LINE_SEPARATOR, ex);
			return;
		}
		return;
	}
	/**
	 * Makes sure the TRoboRoles and TRolePermissions tables exist on a current schema, using the
	 * same create-then-probe rule as CreateDatabase.
	 */
	private boolean CreateNewTableForRoles() {
		if (m_DS == null)
			return false;

		String dsnType = this.GetDSNType();
		try {
			Node n = XPathAPI.selectSingleNode(docAlureSql, "//SQLCommands[@DSNType='"+dsnType+"']");
			if (n == null) {
				logger.warn("Could not locate the given dsn type in AlureSQL.xml");
				return false;
			}

			ArrayList<String> queries = GetQueries(dsnType, "CreateTRoboRoles", "CREATE TABLE TRoboRoles (rg_GroupID int NOT NULL, rg_GroupName nvarchar (255) NULL ); " +
					"ALTER TABLE TRoboRoles WITH NOCHECK ADD CONSTRAINT PK_TRoboRoles PRIMARY KEY  NONCLUSTERED (rg_GroupID) ; " +
					"CREATE  INDEX IX_TRoboRoles ON TRoboRoles(rg_GroupID);");
			boolean done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRoboRoles", "SELECT rg_GroupID FROM TRoboRoles"))
				return false;
			
			queries = GetQueries(dsnType, "CreateTRolePermissions", "CREATE TABLE TRolePermissions (rg_GroupID int NOT NULL, ha_AreaName nvarchar (255) NULL, ac_AccessTypeID int NOT NULL  );");
			done = ExecuteQueries(queries);
			if(!done && !ConfirmTable(dsnType, "ConfirmTRolePermissions", "SELECT rg_GroupID FROM TRolePermissions"))
				return false;
		}
		catch(Exception ex) {
			logger.error("Failed to create a new Tables for roles for dsn type: {}{}{}", dsnType, CServerConstants.LINE_SEPARATOR, ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes and reinserts the version row, so TSetting holds a single row for
	 * ALURE_SETTING_ID_VERSION; with the current constants the inserted pair is (1, 10). Only the
	 * first statement of each node is used, and the non-null defaults guarantee there is one. Each
	 * statement is committed separately.
	 */
	private void setCurrentVersionInDatabase(String dsnType) {
		ArrayList<String> queries = GetQueries(dsnType, "DelALUReVersion", "DELETE FROM TSetting WHERE s_SettingID = ?");
		String strSQLFormat = queries.get(0);
		List<Object> values = new ArrayList<Object>();
		values.add(ALURE_SETTING_ID_VERSION);
		ExecuteUpdate(strSQLFormat, values);
		values.clear();
		queries = GetQueries(dsnType, "SetALUReVersion", "INSERT INTO TSetting (s_SettingID, s_SettingValue) VALUES (?, ?)");
		strSQLFormat = queries.get(0);
		values.add(ALURE_SETTING_ID_VERSION);
		values.add(DatabaseManager.CUR_DB_VER);
		ExecuteUpdate(strSQLFormat, values);
	}
	
	/**
	 * Collects the text of the nodes num="0", num="1" and so on under this DSN type's SQLCommands
	 * element, stopping at the first missing number. Example: nodes numbered 0, 1 and 3 yield two
	 * queries. When nothing is found, a non-null default becomes the only entry, and a null
	 * default leaves the list empty. An XPath error is logged, keeps whatever was collected, and
	 * follows the same default rule.
	 */
	ArrayList<String> GetQueries(String dsnType, String nodeName, String defaultQuery) {
		String xpath = "//SQLCommands[@DSNType='"+dsnType+"']/"+nodeName;

		ArrayList<String> queries = new ArrayList<String>();
		try {
			int i = 0;
			boolean done = false;
			while(!done){
				Node n =XPathAPI.selectSingleNode(docAlureSql, xpath+"[@num='"+i+"']");
				if(n != null){
					queries.add(n.getTextContent());
				} else {
					done = true;
				}
				i++;
			}

		} catch (Exception ex) {
			logger.error("Failed to get queries for dsn type: {} and node name: {}.{}{}", dsnType, nodeName, CServerConstants.LINE_SEPARATOR, ex);
		}

		if (queries.size() == 0 && defaultQuery != null)
			queries.add(defaultQuery);

		return queries;
	}

	/**
	 * Runs each statement through ExecuteUpdate, each on its own connection and commit, and
	 * carries on after failures. The result is true only if all succeeded. An empty list returns
	 * true and a null pool returns false. There is no transaction across the statements, so a
	 * partial failure keeps the earlier changes.
	 */
	public boolean ExecuteQueries(ArrayList<String> queries) {
		boolean done=true;
		try {
			if (m_DS == null)
				return false;	
			for(int i=0; i < queries.size(); i++) {
				done &= ExecuteUpdate(queries.get(i));
			}
			return done;
		} catch(Exception ex) {
			logger.error("Failed to execute queries.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			return false;
		}
	}
	
	/**
	 * Pairs queries with listOfValues by index, so listOfValues must have at least as many entries
	 * as queries. A shorter list makes get throw, which is caught and returns false after the
	 * earlier statements have already run.
	 */
	public boolean ExecuteQueries(ArrayList<String> queries, ArrayList<ArrayList<Object>> listOfValues) {
		boolean done=true;
		try {
			if (m_DS == null)
				return false;
			for(int i=0; i < queries.size(); i++) {
				done &= ExecuteUpdate(queries.get(i), listOfValues.get(i));
			}
			return done;
		} catch(Exception ex) {
			logger.error("Failed to execute queries.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			return false;
		}
	}
	
	/**
	 * Runs each probe query and returns true only if all of them execute. The rows are ignored, so
	 * an existing empty table passes. Any failure is logged and gives false.
	 */
	private boolean ConfirmTable(String dsnType, String nodeName, String defaultQuery) {
		boolean done = true;
		ArrayList<String> queries = GetQueries(dsnType, nodeName, defaultQuery);
		Connection conn = null;
		try {
			conn = GetConnection();
			if(conn==null)
				return false;	
			PreparedStatement stmt = null;
			for(int i=0; i < queries.size(); i++) {
				stmt = conn.prepareStatement(queries.get(i));
				ResultSet rs = stmt.executeQuery();
				rs.close();
				stmt.close();
			}
			} catch (Exception ex) {
				logger.error("Failed to confirm if table exists for dsn type: {} and node name: {}.{}{}", dsnType, nodeName, CServerConstants.LINE_SEPARATOR, ex);
				return false;
			} finally {
				DBUtils.closeConnection(conn);			
			}
		return done;
	}
	
	/**
	 * Logs a TopicRequest action for the topic URL in the tpc parameter, then checks whether the
	 * file behind it exists. The title goes to SortData, the URL to DisplayName, and the key from
	 * GetKeyFromURL to StringData; SetTitleForURL later finds these rows by that key. cookieInfo
	 * must hold at least three entries, with entries 1 and 2 being the session and problem ids.
	 */
	public void OnLogTopicRequest( String strAreaName, HttpServletRequest request, String[] cookieInfo )
	{
		if( m_DS == null )
			return;

		String url = "";
		CUrlQueryStr query = new CUrlQueryStr( request.getQueryString() );		
		url = query.getParamValue("tpc");
		
		if( url == null )
			return;
		
		//remove the anchor if it exists.
		int index = url.indexOf( '#' );
		// Example: ".../a.htm#sec" becomes ".../a.htm".
		if( index != -1 )
			url = url.substring(0, index);
			
		url = CUrlQueryStr.unescape(url);
		url = UrlUtil.resolveCanonicalUrl(url);
		String urlKey = GetKeyFromURL(url);
		String strTitle = GetTopicTitle(url);
		// The help project name is null, so GetHelpProjectId gives project id 0.
		LogSolutionActionByIds( cookieInfo[1], cookieInfo[2], "0", "TopicRequest", null, strTitle, url, 0, urlKey, null, strAreaName );
	
		String strUrl = m_svrData.getProperty("ProjectsUrlBase");
		String strDir = m_svrData.getProperty("ProjectsDirBase");
		String strReqCtxt = request.getContextPath();
		// Only URLs containing this web application's context path are checked on disk; the part
		// from that point on is mapped under ProjectsDirBase. A missing file logs error 45, the
		// type AddAllErrorTypes registers with the FAIL_FILE_NOT_FOUND texts, with duplicates
		// suppressed.
		index = url.indexOf(strReqCtxt);
		if( index != -1 )
		{
			String strReq = url.substring( index );
			strReq = CUrlQueryStr.unescape( strReq );
			String strFile = UrlUtil.mapUrlToPath(strUrl, strDir, strReq);
			File temp = new File(strFile);
			if(temp.exists()==false)
			{
				this.LogHelpSystemError(45, "", strReq, null, true, strAreaName);
			}
		}
	}
	
	/**
	 * Same logging and file check as OnLogTopicRequest, for a URL supplied by the caller. The
	 * anchor is stripped and the text unescaped, but resolveCanonicalUrl is not applied. url must
	 * not be null.
	 */
	public void OnLogTopicRequestOnPrjLoad( String url, String strAreaName, HttpServletRequest request, String[] cookieInfo )
	{
		if( m_DS == null )
			return;
	
		//remove the anchor if it exists.
		int index = url.indexOf( '#' );
		if( index != -1 )
			url = url.substring(0, index);
		
		url = CUrlQueryStr.unescape( url );
		String urlKey = GetKeyFromURL(url);
		String strTitle = GetTopicTitle(url);
		LogSolutionActionByIds( cookieInfo[1], cookieInfo[2], "0", "TopicRequest", null, strTitle, url, 0, urlKey, null, strAreaName );
		
		String strUrl = m_svrData.getProperty("ProjectsUrlBase");
		String strDir = m_svrData.getProperty("ProjectsDirBase");
		String strReqCtxt = request.getContextPath();
		index = url.indexOf(strReqCtxt);
		if( index != -1 )
		{
			String strReq = url.substring( index );
			strReq = CUrlQueryStr.unescape( strReq );
			String strFile = UrlUtil.mapUrlToPath(strUrl, strDir, strReq);
			File temp = new File(strFile);
			if(temp.exists()==false)
			{
				this.LogHelpSystemError(45, "", strReq, null, true, strAreaName);
			}
		}
	}
	
	/**
	 * Condenses a search result list into a JSON object holding the hit count and, when there is a
	 * first hit, its file name and project, then logs it as a Questions action.
	 */
	public void LogNLSSolutionData(String strAreaName, HttpServletRequest request, SearchIndexData.SearchResultList searchResults, String strQuestion) {
		JSONObject obj = new JSONObject();
		obj.put(SIZE, searchResults.size());
		if(searchResults.size() > 0) {
			String strFirstTopic = searchResults.get(0).strFileName;
			String strProject = searchResults.get(0).strProject;
			obj.put(FILE_NAME, strFirstTopic);
			obj.put(PROJECT, strProject);
		}
		LogNLSSearchData(strAreaName, request, obj, strQuestion);
	}
	
	/**
	 * Writes one Questions action row. The question is unescaped, cut to 255 characters, escaped
	 * with EscapeText.forSql, and stored as both SortData and DisplayName. ExtraData gets a count
	 * message: 3 hits give "Number of topics found: 3". With hits, the first hit's project id, a
	 * fixed rank of 100 and the first topic are added; with none, those fields are null. Session
	 * and problem ids come from the request's cookies.
	 */
	private void LogNLSSearchData(String strAreaName, HttpServletRequest request, JSONObject searchData, String strQuestion) {
		String[] cookieInfo = new String[3];
		CSystemManager.GetCookiesInfo(strAreaName, request, cookieInfo);
		int actionId = GetActionIdFromType("Questions");
		// The cast expects SIZE to hold an Integer; both builders put it from a size() call.
		int numOfResults = (Integer)searchData.get(SIZE);
		String strMessage = "Number of topics found: " + numOfResults;

		strQuestion = EscapeText.UnescapeForXml(strQuestion);
		//Chunk only the strQuestion as the main data
		if (strQuestion.length() > 255) {
			strQuestion = strQuestion.substring(0, 255);
		}
		
		strQuestion = EscapeText.forSql(strQuestion);
		
		if (numOfResults > 0) {
			String strProject = (String)searchData.get(PROJECT);
			String strFirstTopic = (String)searchData.get(FILE_NAME);
			int helpProjectId = GetHelpProjectId(strAreaName, strProject);
			int rank = 100;
			AddIntoSolutionAction(cookieInfo[1], cookieInfo[2],	Integer.toString(helpProjectId), actionId, strQuestion, strQuestion, Integer.toString(rank), strFirstTopic, strMessage, strAreaName);
		} else {
			AddIntoSolutionAction(cookieInfo[1], cookieInfo[2],	null, actionId, strQuestion, strQuestion, null, null, strMessage, strAreaName);
		}
	}
	
	/**
	 * Same as LogNLSSolutionData but for client-side results: the count is the array size, the
	 * project is the one passed in, and the first topic is the strTitle field of the first result.
	 * If that first element is not a JSONObject, no project is set, so the logged project id
	 * becomes 0.
	 */
	public void LogClientSearchData(String strAreaName, String strProject, HttpServletRequest request, JSONArray searchResults, String strQuestion) {
		JSONObject searchObj = new JSONObject();
		searchObj.put(SIZE, searchResults.size());
		if(searchResults.size() > 0 && searchResults.get(0) instanceof JSONObject) {
			searchObj.put(PROJECT, strProject);
			JSONObject searchResult = (JSONObject) searchResults.get(0);
			String strFirstTopic = (String) searchResult.get("strTitle");
			searchObj.put(FILE_NAME, strFirstTopic);
		}
		LogNLSSearchData(strAreaName, request, searchObj, strQuestion);
	}

	/**
	 * Makes sure TActionType holds nId with this name and description. If the cache already maps
	 * the name to nId, nothing is done. Otherwise an existing row for nId is updated; when there
	 * is no such row, or the update reports failure, a row is inserted. Returns whether the last
	 * statement succeeded.
	 */
	private boolean AddActionType(int nId, String strActionTypeName, String strdescription)
	{
		Integer id = actionTypeIdMap.get(strActionTypeName);
		if(id !=null && id == nId)
		{
			return true;
		}
		boolean bReturn = false;
		String strSql = "SELECT * from TActionType where at_ActionTypeID=?";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs = null;
		boolean bExist = false;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strSql);
			stmt.setInt(1, nId);
			rs = stmt.executeQuery();
			bExist = rs.next();
		} catch(Exception ex) {
			logger.info("Failed to get action type entry in database for id: {}.{}{}", nId, CServerConstants.LINE_SEPARATOR, ex);
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		if(bExist) {
			strSql = "UPDATE TActionType SET at_TypeDescription=?, at_TypeName=? WHERE at_ActionTypeID=?";
			actionTypeIdMap.put(strActionTypeName, nId);
			List<Object> values = new ArrayList<Object>();
			values.add(strdescription);
			values.add(strActionTypeName);
			values.add(nId);
			bReturn = ExecuteUpdateNoCommit(strSql, values);
		}
		if(!bReturn) {
			strSql = "INSERT INTO TActionType (at_ActionTypeID, at_TypeName, at_TypeDescription) VALUES (?, ?, ?)";
			actionTypeIdMap.put(strActionTypeName, nId);
			List<Object> values = new ArrayList<Object>();
			values.add(nId);
			values.add(strActionTypeName);
			values.add(strdescription);
			bReturn = ExecuteUpdateNoCommit(strSql, values);
		}
		return bReturn;
	}

	/**
	 * Fixed ids for the built-in action types; running this at every start keeps stored names and
	 * descriptions in step with this list. The names must match those passed to
	 * LogSolutionActionByIds and GetActionIdFromType, such as "TopicRequest" and "Questions".
	 */
	private void AddAllActionTypes()
	{	
		AddActionType(30, "TopicRequest", "");
		AddActionType(120, "Chat", "");
		AddActionType(40, "ContextID", "The ContextID action stores information about a Help request. "+
				"ContextID (often the referring URL) is stored in SortData and DisplayName; "+
				"First Topic displayed in StringData; Window in ExtraData.");
		AddActionType(130, "GuestInitialQuestion", "");
		AddActionType(20, "Questions", "The Question action stores Natural Language Search requests from the user. "+
				"Normalized Question in SortData; Full Question in DisplayName; Rank of first hit in NumericData; "+
				"Top Topic in StringData.");		
		AddActionType(10, "Searches", "The Search action stores Full Text Search requests from the user. "+
				"Search string is stored in SortData and DisplayName; NumericData has number of topics found; "+
				"StringData has search type.");
		AddActionType(1000, "TimeTrace", "The TimeTrace action stores speed data for the server. "+
				"TotalTime is stored in NumericData; DetailTime is stored in StringData.");		
		AddActionType(110, "Tour", "");
	}
	
	/**
	 * Same cache and update-or-insert rule as AddActionType, but for TErrorType. The insert
	 * happens only when no row with nId exists, and the update's result is not checked.
	 */
	private void AddErrorType(int nId, String strName, String strDesc, String strFormat)
	{
		Integer id = errorTypeIdMap.get(strName);
		if(id!=null && id == nId)
			return;

		boolean bDone=false;
		String strSql = "SELECT * from TErrorType WHERE et_ErrorTypeID=?";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs = null;
		boolean bExist = false;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strSql);
			stmt.setInt(1, nId);
			rs = stmt.executeQuery();
			bExist = rs.next();
		} catch(Exception ex) {
			logger.info("Failed to get error type entry in database for id: {}.{}{}", nId, CServerConstants.LINE_SEPARATOR, ex);
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		if(bExist)
		{
			strSql = "UPDATE TErrorType SET et_TypeName=?, et_TypeDescription=?, et_TypeFormatString=? WHERE et_ErrorTypeID=?";
			List<Object> values = new ArrayList<Object>();
			values.add(strName);
			values.add(strDesc);
			values.add(strFormat);
			values.add(nId);
			ExecuteUpdateNoCommit(strSql, values);
			errorTypeIdMap.put(strName, nId);
			bDone = true;
		}
		if(!bDone)
		{
			strSql = "INSERT INTO TErrorType (et_ErrorTypeID, et_TypeName, et_TypeDescription, et_TypeFormatString) VALUES (?, ?, ?, ?)";
			List<Object> values = new ArrayList<Object>();
			values.add(nId);
			values.add(strName);
			values.add(strDesc);
			values.add(strFormat);
			ExecuteUpdateNoCommit(strSql, values);
			errorTypeIdMap.put(strName, nId);
		}
	}

	/**
	 * The texts come from the localized bundle, so stored names follow the application locale at
	 * each start. The second argument (a DCR2 key) is stored as the description and the third (a
	 * DESC key) as et_TypeFormatString. The ids must match those logged elsewhere, such as 45 in
	 * OnLogTopicRequest.
	 */
	private void AddAllErrorTypes()
	{	
		AddErrorType(14, resources.getString("strHSERRTYPE_TOCFILE_NOT_FOUND"), 
				resources.getString("strHSERRDCR2_TOCFILE_NOT_FOUND"), resources.getString("strHSERRDESC_TOCFILE_NOT_FOUND"));
		AddErrorType(65, resources.getString("strHSERRTYPE_GLOSSARYFILE_NOT_FOUND"),
				resources.getString("strHSERRDCR2_GLOSSARYFILE_NOT_FOUND"), resources.getString("strHSERRDESC_GLOSSARYFILE_NOT_FOUND"));
		AddErrorType(11, resources.getString("strHSERRTYPE_INDEXFILE_NOT_FOUND"),
				resources.getString("strHSERRDCR2_INDEXFILE_NOT_FOUND"), resources.getString("strHSERRDESC_INDEXFILE_NOT_FOUND"));
		AddErrorType(19, resources.getString("strHSERRTYPE_WINDOW_NOT_FOUND"),
				resources.getString("strHSERRDCR2_WINDOW_NOT_FOUND"), resources.getString("strHSERRDESC_WINDOW_NOT_FOUND"));
		AddErrorType(31, resources.getString("strHSERRTYPE_NO_DEFAULT_WINDOW_FOR_PROJECT"), 
				resources.getString("strHSERRDCR2_NO_DEFAULT_WINDOW_FOR_PROJECT"), resources.getString("strHSERRDESC_NO_DEFAULT_WINDOW_FOR_PROJECT"));
		AddErrorType(20, resources.getString("strHSERRTYPE_DEFAULT_WINDOW_MISSING"), 
				resources.getString("strHSERRDCR2_DEFAULT_WINDOW_MISSING"), resources.getString("strHSERRDESC_DEFAULT_WINDOW_MISSING"));
		AddErrorType(45, resources.getString("strHSERRTYPE_FAIL_FILE_NOT_FOUND"), 
				resources.getString("strHSERRDCR2_FAIL_FILE_NOT_FOUND"), resources.getString("strHSERRDESC_FAIL_FILE_NOT_FOUND"));
		AddErrorType(16, resources.getString("strHSERRTYPE_PROJECT_NOT_FOUND"), 
				resources.getString("strHSERRDCR2_PROJECT_NOT_FOUND"), resources.getString("strHSERRDESC_PROJECT_NOT_FOUND"));
		AddErrorType(66, resources.getString("strHSERRTYPE_FAIL_DELETE_PROJ"), 
				resources.getString("strHSERRDCR2_FAIL_DELETE_PROJ"), resources.getString("strHSERRDESC_FAIL_DELETE_PROJ"));
		AddErrorType(13, resources.getString("strHSERRTYPE_NODEFAULT_PROJECT"), 
				resources.getString("strHSERRDCR2_NODEFAULT_PROJECT"), resources.getString("strHSERRDESC_NODEFAULT_PROJECT"));
		AddErrorType(10, resources.getString("strHSERRTYPE_CTXTID_NOT_FOUND"), 
				resources.getString("strHSERRDCR2_CTXTID_NOT_FOUND"), resources.getString("strHSERRDESC_CTXTID_NOT_FOUND"));		
	}
	
	private void AddAllAccessTypes() {
		//Predefined access types
		AddAccessType(1, "admin", "User with this id has admin rights for this help server.");
		// The permission checks treat access type 1 as admin: it matches every area in
		// IsUserAllowedAccess and makes isAdminUser true. addGroupToArea and addRoleToArea store
		// it without an area.
		AddAccessType(2, "view", "User with this id has viewing rights for specified area.");
		AddAccessType(3, "publish", "User with this id has publishing rights for specified area.");
		AddAccessType(4, "reports", "User with this id has report viewing rights for specified area.");
	}
	
	/**
	 * Upserts one TAccessType row by id: it updates the name and description when the row exists
	 * and inserts the row otherwise. A failing lookup counts as absent and leads to an insert.
	 */
	private void AddAccessType(int nId, String strName, String strDesc) {
		String strQuery = "SELECT ac_TypeName,ac_TypeDescription FROM TAccessType WHERE ac_AccessTypeID=?";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		boolean bExist = false;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strQuery);
			stmt.setInt(1, nId);
			rs = stmt.executeQuery();
			bExist = rs.next();
		} catch(Exception ex) {
			logger.info("Failed to get access type entry in database for id: {}.{}{}", nId, CServerConstants.LINE_SEPARATOR, ex);
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		if(bExist) {
			strQuery = "UPDATE TAccessType set ac_TypeName=?, ac_TypeDescription=? WHERE ac_AccessTypeID=?";
			List<Object> values = new ArrayList<Object>();
			values.add(strName);
			values.add(strDesc);
			values.add(nId);
			ExecuteUpdateNoCommit(strQuery, values);
		} else {
			strQuery = "INSERT INTO TAccessType( ac_AccessTypeID, ac_TypeName, ac_TypeDescription) "+
					"VALUES (? , ?, ?)";
			List<Object> values = new ArrayList<Object>();
			values.add(nId);
			values.add(strName);
			values.add(strDesc);
			ExecuteUpdateNoCommit(strQuery, values);
		}
	}
	
	/**
	 * Makes sure the RoboAdmin group exists, creating it with global admin access if it is absent.
	 * It then recreates the default admin account from DefAdminUid and DefAdminPwd and puts it
	 * into that group. Because the user and membership rows are deleted and reinserted at each
	 * start, a changed password in the properties takes effect on restart. The membership table
	 * follows getUserGrpTable.
	 */
	private void AddDefaultUser() {
		String strQuery = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
		int nAdminGrpId = -1;
		Connection conn = null;
		ResultSet rsAdmin=null;
		PreparedStatement stmt=null;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strQuery);
			stmt.setString(1, "RoboAdmin");
			rsAdmin = stmt.executeQuery();
			if(rsAdmin.next()) {
				nAdminGrpId = rsAdmin.getInt("rg_GroupID");
			}
		} catch(Exception ex) {
			logger.info("Failed to get default group entry from database.{}{}", CServerConstants.LINE_SEPARATOR, ex);
		} finally {
			DBUtils.closeResultSet(rsAdmin);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);	
		}

		if(nAdminGrpId == -1) {
			// Admin user group not added previously so add now
			nAdminGrpId = GetUniqueId("rg_GroupID", "TRoboGroups");
			// A new group gets MAX(rg_GroupID)+1 (1 in an empty table) and is given access type 1
			// with an empty area through addGroupToArea.
			String strSqlAddGrp = "INSERT INTO TRoboGroups (rg_GroupID, rg_GroupName) VALUES (?,?)";
			List<Object> values = new ArrayList<Object>();
			values.add(nAdminGrpId);
			values.add("RoboAdmin");
			ExecuteUpdate(strSqlAddGrp, values);
			addGroupToArea(nAdminGrpId, "", Integer.toString(1));
		}

		strQuery = "DELETE FROM TRoboUser WHERE ru_UserID=?";
		String strDefaultUid = m_svrData.getProperty("DefAdminUid");
		String strDefAdminPassword = m_svrData.getProperty("DefAdminPwd");
		String strAuthType = m_svrData.getProperty("authtype");
		// Under LDAP, the admin id may be replaced by the attribute value the directory returns
		// for the configured admin. An empty value or a lookup failure keeps DefAdminUid.
		if(strAuthType.equalsIgnoreCase("ldap")) {
			String strLdapUrl = m_svrData.getProperty("ldapURL");
			String strUserSearchBase = m_svrData.getProperty("usersearchbase");
			String strRoleSearchBase = m_svrData.getProperty("rolesearchbase");
			String strLdapUidKey = m_svrData.getProperty("useridkey");
			String strRoleKey = m_svrData.getProperty("rolename");
			try {
				Lookup ldap = new Lookup(strLdapUrl, strUserSearchBase, strLdapUidKey, strRoleSearchBase, strRoleKey, strDefaultUid, strDefAdminPassword);
				String strTemp = ldap.getAdminUserIDAttribute();
				if(!strTemp.isEmpty())
				{
					strDefaultUid = strTemp;
				}
			} catch (Exception e) {
				logger.info("Failed to lookup into ldap directory.{}{}", CServerConstants.LINE_SEPARATOR, e);
			} 
		}
		List<Object> values = new ArrayList<Object>();
		// The stored password is this hash, not the plain text. AuthenticateFromDb compares it
		// with a hash the caller computes, so both sides must use Hash.getHashText.
		String strDefaultPwdHash = Hash.getHashText(strDefAdminPassword);
		// The id goes through EscapeText.forSql before binding, just as AuthenticateFromDb treats
		// the login name, so stored and looked-up ids are transformed the same way.
		values.add(EscapeText.forSql(strDefaultUid));
		ExecuteUpdate(strQuery,values);
		values.clear();
		strQuery = "DELETE FROM "+this.getUserGrpTable()+" WHERE ru_UserID=? AND rg_GroupID=?";
		values.add(EscapeText.forSql(strDefaultUid));
		values.add(nAdminGrpId);
		ExecuteUpdate(strQuery,values );
		values.clear();
		strQuery = "INSERT INTO TRoboUser (ru_UserID, ru_Password ) VALUES (?, ?) ";
		values.add(EscapeText.forSql(strDefaultUid));
		values.add(EscapeText.forSql(strDefaultPwdHash));
		ExecuteUpdate(strQuery, values );
		values.clear();
		strQuery = "INSERT INTO "+this.getUserGrpTable()+" (ru_UserID, rg_GroupID) VALUES (?, ?)";
		values.add(EscapeText.forSql(strDefaultUid));
		values.add(nAdminGrpId);
		ExecuteUpdate(strQuery, values);	
	}

	/**
	 * Runs the DeleteAllALUReData statements. Each is committed separately, and the result is true
	 * only if all succeeded.
	 */
	public boolean DeleteAllOldData() {
		return ExecuteQueries(delAllQueries);
	}

	/**
	 * Converts days to hours and puts that number in place of every nHoursOld token. Example: 7
	 * days give 168, so "> nHoursOld" becomes "> 168". The long multiplication avoids int overflow
	 * for large day counts. The stored templates are left untouched.
	 */
	public boolean DeleteOldInterval(int numOfDays){
		long interval = 24L*numOfDays;
		ArrayList<String> delQueries = new ArrayList<String>();
		//update the queries
		for(int i=0; i <delIntervalQueries.size(); i++) {
			String strTemp = delIntervalQueries.get(i).replace(strReplaceStringDelQueries, Long.toString(interval));
			delQueries.add(strTemp);
		}
		return ExecuteQueries(delQueries);
	}

	/**
	 * Loads both deletion lists for the current DSN type. If the section is missing or the lookup
	 * throws, the empty lists from the constructor remain, and the deletion methods then run
	 * nothing and return true while a pool exists.
	 */
	private void ReadDelQueries() {
		try {
			String dsnType = this.GetDSNType();
			Node n = XPathAPI.selectSingleNode(docAlureSql, "//SQLCommands[@DSNType='"+dsnType+"']");
			if (n == null) {
				logger.warn("Could not locate the given dsn type in AlureSQL.xml");
				return;
			}

			// The inline default is a single string of many statements. It is used only if the XML
			// has no DeleteOldInterval node for this type.
			delIntervalQueries = GetQueries(dsnType, "DeleteOldInterval", "DELETE FROM TSolutionAction WHERE ("+
					"pb_ProblemID IS NULL AND sq_SequenceID IS NULL AND se_SessionID IS NULL AND DATEDIFF(hour, sa_Time, GetDate()) > "+
					strReplaceStringDelQueries+"); DELETE FROM TSolutionAction FROM TSequence WHERE "+
					"(TSolutionAction.sq_SequenceID = TSequence.sq_SequenceID) AND ((DATEDIFF(hour, sq_EndTime, GetDate()) > "+strReplaceStringDelQueries+") OR (DATEDIFF(hour, sq_SequenceBegin, GetDate()) > ("+
					strReplaceStringDelQueries+" + 72))); DELETE FROM TSequence WHERE (DATEDIFF(hour, sq_EndTime, GetDate()) > "+strReplaceStringDelQueries+") OR (DATEDIFF(hour, sq_SequenceBegin, GetDate()) > ("+strReplaceStringDelQueries+
					" + 72)); DELETE FROM TSolutionAction FROM TProblem WHERE (TSolutionAction.pb_ProblemID = TProblem.pb_ProblemID) AND (DATEDIFF(hour, pb_InitiationTime, GetDate()) > "+
					strReplaceStringDelQueries+") AND (TProblem.pb_ProblemID NOT IN (SELECT TSequence.pb_ProblemID FROM TSequence WHERE TSequence.pb_ProblemID = TProblem.pb_ProblemID)); DELETE FROM TProblem WHERE "+
					"(DATEDIFF(hour, pb_InitiationTime, GetDate()) > " + strReplaceStringDelQueries+") AND (pb_ProblemID NOT IN (SELECT pb_ProblemID FROM TSequence WHERE TSequence.pb_ProblemID = TProblem.pb_ProblemID)); " +
					"DELETE FROM TSolutionAction FROM TSession WHERE (TSolutionAction.se_SessionID = TSession.se_SessionID) AND (DATEDIFF(hour, se_InitiationTime, GetDate()) > "+strReplaceStringDelQueries+
					") AND (TSolutionAction.se_SessionID NOT IN (SELECT TProblem.se_SessionID FROM TProblem WHERE TProblem.se_SessionID = TSession.se_SessionID)) AND (TSolutionAction.se_SessionID NOT IN (SELECT TSequence.se_SessionID "+
					"FROM TSequence WHERE TSequence.se_SessionID = TSession.se_SessionID)); DELETE FROM TSession WHERE (DATEDIFF(hour, se_InitiationTime, GetDate()) > "+strReplaceStringDelQueries+") AND (se_SessionID NOT IN (SELECT TProblem.se_SessionID FROM TProblem WHERE TProblem.se_SessionID = TSession.se_SessionID))"+
					" AND (se_SessionID NOT IN (SELECT TSequence.se_SessionID FROM TSequence WHERE TSequence.se_SessionID = TSession.se_SessionID));" +
					"DELETE FROM TFilter WHERE (DATEDIFF(hour, fr_EditTime, GetDate()) > "+strReplaceStringDelQueries+");");
			delAllQueries = GetQueries(dsnType, "DeleteAllALUReData", "DELETE FROM THelpSpaceError; DELETE FROM TSolutionAction; DELETE FROM TProblem; DELETE FROM TSession; "+
					"DELETE FROM TUser;DELETE FROM TFilter;");
		} catch (Exception ex) {
			logger.error("Failed to read the delete queries from AlureSQL.xml.{}{}", CServerConstants.LINE_SEPARATOR, ex);
		}
	}

	/**
	 * Starts the automatic cleanup only when DatabaseSchedule is "0", with the days, hour and
	 * minute taken from the properties. A value that does not parse as an integer is logged, and
	 * the scheduler stays unstarted.
	 */
	private void scheduleDbTask(ServerData svrData){
		String strScheduled = svrData.getProperty("DatabaseSchedule");
		if (strScheduled.equals("0")) {
			int numOfDays=0;
			int hour=0;
			int min=0;
			try {
				numOfDays = Integer.parseInt(svrData.getProperty("DatabaseDays"));
				hour = Integer.parseInt(svrData.getProperty("DatabaseHr"));
				min = Integer.parseInt(svrData.getProperty("DatabaseMin"));
				dbScheduler.ResetSchedule(numOfDays, hour, min);
				dbScheduler.start();
			} catch (NumberFormatException ex) {
				logger.error("Failed to schedule database task.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			}
		}
	}

	/**
	 * Stops the scheduled cleanup through the scheduler.
	 */
	public void cancelDeleteScehdule() {
		dbScheduler.cancel();
	}

	/**
	 * Passes a new day count and time of day to the scheduler.
	 */
	public void ResetSchedule(int numOfDays, int hour, int min) {
		dbScheduler.ResetSchedule(numOfDays, hour, min);
	}

	public void startSchedule() {
		dbScheduler.start();
	}
	
	/**
	 * Compares the stored ru_Password with the hash the caller supplies, as exact strings. The
	 * login is escaped with EscapeText.forSql, matching how AddDefaultUser stores ids. No row, a
	 * different hash or any exception gives false. A stored null password makes equals throw,
	 * which also ends in false.
	 */
	public boolean AuthenticateFromDb(String strUser, String pwdHash) {
		boolean bAuthentic = false;
		if (m_DS == null)
			bAuthentic = false;

		String strQuery = "SELECT ru_Password FROM TRoboUser WHERE ru_UserID=?";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strQuery);
			stmt.setString(1, EscapeText.forSql(strUser));
			rs = stmt.executeQuery();
			if(rs.next()) {
				String strPwd = rs.getString("ru_Password");
				
				if(strPwd.equals(pwdHash)) {
					bAuthentic = true;
				} else {
					bAuthentic = false;
				}
			} else {
				bAuthentic = false;
			}
		} catch (Exception ex) {
			logger.error("Failed to authenticate from database for the user: {}.{}{}", strUser, CServerConstants.LINE_SEPARATOR, ex);
			return false;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);	
		}
		return bAuthentic;
	}
	
	/**
	 * Checks TGroupPermissions through the user's group memberships. A match is either a row with
	 * the requested area and access type, or any row with access type 1, which allows every area.
	 * Example: the user's group 3 with the row (3, "docs", 2) allows ("docs", 2), and a row (3,
	 * "", 1) allows everything. Under LDAP the user id matches case-insensitively, and if the
	 * database grants nothing, the user's LDAP groups mapped to this area and access type are
	 * checked too.
	 */
	public boolean IsUserAllowedAccess(String strUser, String strAreaName, int nAccessType) {
		boolean bAllowed = false;
		String strAuthType = m_svrData.getProperty("authtype");
		String strUserMatch =  " WHERE "+this.getUserGrpTable()+".ru_UserID=?";
		if(strAuthType.equalsIgnoreCase("ldap")) {
			strUserMatch = " WHERE UPPER("+this.getUserGrpTable()+".ru_UserID)=UPPER(?)";
		}
		String strQuery="SELECT COUNT(*) FROM TGroupPermissions,"+this.getUserGrpTable()+strUserMatch+" AND "+this.getUserGrpTable()+".rg_GroupID=TGroupPermissions.rg_GroupID "+
				"AND ((TGroupPermissions.ha_AreaName=? AND TGroupPermissions.ac_AccessTypeID=?) OR (TGroupPermissions.ac_AccessTypeID=?))";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strQuery);
			stmt.setString(1, strUser);
			stmt.setString(2, strAreaName);
			stmt.setInt(3, nAccessType);
			// Parameter 4 is the admin access type, so admins pass for every area and every type.
			stmt.setInt(4, 1);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int count = rs.getInt(1);
				if(count > 0) {
					bAllowed = true;
				}
				if(!bAllowed && (strAuthType.equalsIgnoreCase("ldap"))) {
					//Do a check against group in ldap server
					String strLdapUrl = m_svrData.getProperty("ldapURL");
					String strUserSearchBase = m_svrData.getProperty("usersearchbase");
					String strRoleSearchBase = m_svrData.getProperty("rolesearchbase");
					String strLdapUidKey = m_svrData.getProperty("useridkey");
					String strRoleKey = m_svrData.getProperty("rolename");
					String strRoleAttr = m_svrData.getProperty("rolesearch");
					String strDefAdmin = m_svrData.getProperty("DefAdminUid");
					String strDefAdminPassword = m_svrData.getProperty("DefAdminPwd");
					Lookup ldap = new Lookup(strLdapUrl, strUserSearchBase, strLdapUidKey, strRoleSearchBase, strRoleKey, strDefAdmin, strDefAdminPassword);
					ArrayList<String> allowedLdapGrps = getAllowedLDAPGrps(strAreaName, nAccessType);
					// Stops at the first LDAP group the directory confirms for the user.
					for(int i=0; i < allowedLdapGrps.size(); i++) {
						if(ldap.verifyUserInRole(strUser, allowedLdapGrps.get(i), strRoleAttr)) {
							bAllowed = true;
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to check if the user:{} is allowed the access:{} in the area: {}.{}{}", strUser, nAccessType, strAreaName, CServerConstants.LINE_SEPARATOR, ex);
			return bAllowed;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);	
		}
		return bAllowed;
	}
	
	/**
	 * Lists the group ids in the membership table for this user. Under LDAP it adds the group id
	 * of each TLdapGroups mapping whose LDAP group the directory confirms for the user. The same
	 * id can appear twice if both sources grant it. On an exception, the ids collected so far are
	 * returned.
	 */
	public ArrayList<Integer> getRHSGroupsForUser(String strUser) {
		ArrayList<Integer> arrAllowedGrps = new ArrayList<Integer>();
		Connection conn=null;
		try {
			conn = GetConnection();
			String strUserMatch =  " WHERE ru_UserID=? ";
			if(m_svrData.getProperty("authtype").equalsIgnoreCase("ldap")) {
				strUserMatch = " WHERE UPPER(ru_UserID)=UPPER(?) ";
			}
			String strSql = "SELECT rg_GroupID FROM "+this.getUserGrpTable()+strUserMatch;
			strSql = String.format(strSql, strUser);
			PreparedStatement stmt = conn.prepareStatement(strSql);
			stmt.setString(1, strUser);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) {
				arrAllowedGrps.add(Integer.valueOf(rs.getInt("rg_GroupID")));
			}
			rs.close();
			if(m_svrData.getProperty("authtype").equalsIgnoreCase("ldap")) {
				String strLdapUrl = m_svrData.getProperty("ldapURL");
				String strUserSearchBase = m_svrData.getProperty("usersearchbase");
				String strRoleSearchBase = m_svrData.getProperty("rolesearchbase");
				String strLdapUidKey = m_svrData.getProperty("useridkey");
				String strRoleKey = m_svrData.getProperty("rolename");
				String strRoleAttr = m_svrData.getProperty("rolesearch");
				String strDefAdmin = m_svrData.getProperty("DefAdminUid");
				String strDefAdminPassword = m_svrData.getProperty("DefAdminPwd");
				Lookup ldap = new Lookup(strLdapUrl, strUserSearchBase, strLdapUidKey, strRoleSearchBase, strRoleKey, strDefAdmin, strDefAdminPassword);
				stmt.close();
				strSql = "SELECT lg_LdapGroup,rg_GroupID FROM TLdapGroups";
				stmt = conn.prepareStatement(strSql);
				rs = stmt.executeQuery();
				while(rs.next()) {
					String strLdapGrp = rs.getString("lg_LdapGroup");
					if(ldap.verifyUserInRole(strUser,strLdapGrp,strRoleAttr)) {
						arrAllowedGrps.add(Integer.valueOf(rs.getInt("rg_GroupID")));
					}
				}
			}
			stmt.close();
		} catch (Exception ex) {
			logger.error("Failed to get the groups for the user:{}.{}{}", strUser, CServerConstants.LINE_SEPARATOR, ex);
			return arrAllowedGrps;
		} finally {
			DBUtils.closeConnection(conn);	
		}
		return arrAllowedGrps;
	}
	
	/**
	 * Maps role names to TRoboRoles group ids. With isAdminFromConfigManager set, every role id is
	 * returned regardless of the names. Otherwise one placeholder is built per name, so three
	 * names give "in (?,?,?)". Errors are printed and the ids read so far are returned.
	 */
	public ArrayList<Integer> getRHSGroupsForRoles(ArrayList<String> roles, boolean isAdminFromConfigManager) {
		ArrayList<Integer> role_id = new ArrayList<Integer>();
		Connection conn = null;
		if(isAdminFromConfigManager) {
			try {
				conn = GetConnection();
				String qr = "select rg_GroupID from TRoboRoles";
				PreparedStatement ps = conn.prepareStatement(qr);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					int x = rs.getInt(1);
					role_id.add(Integer.valueOf(x));
				}
				rs.close();ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
				return role_id;
			} finally {
				DBUtils.closeConnection(conn);	
			}
			return role_id;
		}
		
		String qr = "select rg_GroupID from TRoboRoles where rg_GroupName in (%s)";
		qr = String.format(qr, String.join(",", Collections.nCopies(roles.size(), "?")));
		try {
			 conn = GetConnection();
			 PreparedStatement ps = conn.prepareStatement(qr);
			 for(int i=0;i<roles.size();i++) {
				 ps.setString((i+1), roles.get(i));
			 }
			 ResultSet rs = ps.executeQuery();
			 while(rs.next()) {
				 int x = rs.getInt(1);
				 role_id.add(Integer.valueOf(x));
			 }
			 rs.close(); ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return role_id;
		} finally {
			DBUtils.closeConnection(conn);
		}
		return role_id;
	}
	
	/**
	 * True when the given roles grant the requested access type, or type 1, for every requested
	 * area. It collects the areas of all TRolePermissions rows for the roles' group ids that have
	 * the requested type or type 1, then checks each requested area against that set. No matching
	 * roles gives false; an empty list of requested areas gives true once the query runs.
	 */
	public boolean isRoleAllowedAccess(ArrayList<String> arrRequestedAreas, ArrayList<String> roles, int nAccessType) {
		boolean bRoleAllowedAccess = false;
		ArrayList<Integer> grpIDs = getRHSGroupsForRoles(roles,false);
		if (grpIDs.isEmpty()) {
			return bRoleAllowedAccess;
		}
		Connection conn = null;
		HashMap<String,Boolean> areas = new HashMap<String,Boolean>();
		try {
		conn = GetConnection();
		String gIDs = "";
		int i=0;
		// Builds the id list as text, so [4, 7] becomes "4,7". The ids are integers read from the
		// database, and grpIDs is non-empty at this point.
		for(i=0;i<grpIDs.size()-1;i++) {
			gIDs += grpIDs.get(i).toString() + ",";
		}
		gIDs += grpIDs.get(i).toString();
		String qr = "select ha_AreaName, ac_AccessTypeID from TRolePermissions where rg_GroupID in ("+ gIDs +") and ( "
					+ "ac_AccessTypeID=? or ac_AccessTypeID=?)";
		PreparedStatement ps = conn.prepareStatement(qr);
		ps.setInt(1, nAccessType);
		ps.setInt(2, 1);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			areas.put(rs.getString(1), true);
		}
		rs.close(); ps.close();
		bRoleAllowedAccess = true;
		for(i=0;i<arrRequestedAreas.size();i++) {
			if(!areas.containsKey(arrRequestedAreas.get(i))) {
				bRoleAllowedAccess = false;
				break;
			}
			bRoleAllowedAccess &= areas.get(arrRequestedAreas.get(i));
		}
		} catch (SQLException e) {
			e.printStackTrace();
			return bRoleAllowedAccess;
		} finally {
			DBUtils.closeConnection(conn);	
		}
		return bRoleAllowedAccess;
	}

	/**
	 * True when any of the user's groups has an access type 1 row in TGroupPermissions; the loops
	 * stop at the first such row. No groups, or an exception, gives false.
	 */
	public boolean isAdminUser(String strUser) {
		boolean bAdmin = false;
		ArrayList<Integer> arrGrpIds = getRHSGroupsForUser(strUser);
		if(arrGrpIds == null || arrGrpIds.size() <= 0) {
			return bAdmin;
		}
		Connection conn = null;
		try {
			conn = GetConnection();
			PreparedStatement stmt = null;
			for(int i=0; i < arrGrpIds.size() && !bAdmin; i++) {
				String strSqlPermission = "SELECT ac_AccessTypeID FROM TGroupPermissions WHERE rg_GroupID=?";
				int nGrpId = arrGrpIds.get(i);
				stmt = conn.prepareStatement(strSqlPermission);
				stmt.setInt(1, nGrpId);
				ResultSet rsPermissions = stmt.executeQuery();
				while(rsPermissions.next()) {
					int nCurAccessType = rsPermissions.getInt("ac_AccessTypeID");
					if(nCurAccessType == 1) {
						bAdmin = true;
						break;
					}
				}
				rsPermissions.close();
				stmt.close();
			}
		} catch (Exception ex) {
			logger.error("Failed to check if the user:{} is admin or not.{}{}", strUser, CServerConstants.LINE_SEPARATOR, ex);
			return bAdmin;
		} finally {
			DBUtils.closeConnection(conn);
		}
		return bAdmin;
	}
	
	/**
	 * Works over TRolePermissions for role group ids. As soon as a group holding access type 1 is
	 * found, it returns that group's id, so a non-negative result is the id of an admin group.
	 * Otherwise it returns -1, with mapAreas filled with the areas granted exactly nAccessType.
	 * For access type 2, every unprotected area is also added after each group. An empty group
	 * list adds nothing, and entries added before an admin match stay in mapAreas.
	 */
	public int getAllowedAreasByRole(ArrayList<Integer> arrGrpIds, int nAccessType, HashMap<String, Boolean> mapAreas) {
		boolean bAdmin = false;
		Connection conn = null;
		try {
			conn = GetConnection();
			PreparedStatement stmt = null;
			for (int i = 0; i < arrGrpIds.size() && !bAdmin; i++) {
				String strSqlPermission = "SELECT ac_AccessTypeID,ha_AreaName FROM TRolePermissions WHERE rg_GroupID=?";
				int nGrpId = arrGrpIds.get(i);
				stmt = conn.prepareStatement(strSqlPermission);
				stmt.setInt(1, nGrpId);
				ResultSet rsPermissions = stmt.executeQuery();
				while (rsPermissions.next()) {
					int nCurAccessType = rsPermissions.getInt("ac_AccessTypeID");
					String strAreaName = rsPermissions.getString("ha_AreaName");
					if (nCurAccessType == 1) {
						stmt.close();
						return nGrpId;
					} else if (nAccessType == nCurAccessType && strAreaName != null) {
						mapAreas.put(strAreaName, new Boolean(true));
					}
				}
				rsPermissions.close();
				stmt.close();
				// Access type 2 is "view". Areas not marked protected are viewable by everyone, so
				// they are added for any group.
				if (nAccessType == 2) {
					ArrayList<ServerData.AreaData> areaData = m_svrData.getAreaList();
					for (int j = 0; j < areaData.size(); j++) {
						ServerData.AreaData data = areaData.get(j);
						if (!data.bIsProtected) {
							//If area is not protected all can view it
							mapAreas.put(data.strAreaName, new Boolean(true));
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to get list of allowed areas for access type: {} in the requested groups.{}{}", nAccessType, CServerConstants.LINE_SEPARATOR, ex);
			return -1;
		} finally {
			DBUtils.closeConnection(conn);
		}
		return -1;
	}
	
	/**
	 * Same as getAllowedAreasByRole but over TGroupPermissions for a user's group ids. It returns
	 * the first group id holding access type 1, or -1 after filling mapAreas with the areas
	 * granted exactly nAccessType, plus every unprotected area for type 2.
	 */
	public int getAllowedAreas(ArrayList<Integer> arrGrpIds, int nAccessType, HashMap<String, Boolean> mapAreas) {
		boolean bAdmin = false;
		Connection conn = null;
		try {
			conn = GetConnection();
			PreparedStatement stmt = null;
			for (int i = 0; i < arrGrpIds.size() && !bAdmin; i++) {
				String strSqlPermission = "SELECT ac_AccessTypeID,ha_AreaName FROM TGroupPermissions WHERE rg_GroupID=?";
				int nGrpId = arrGrpIds.get(i);
				stmt = conn.prepareStatement(strSqlPermission);
				stmt.setInt(1, nGrpId);
				ResultSet rsPermissions = stmt.executeQuery();
				while (rsPermissions.next()) {
					int nCurAccessType = rsPermissions.getInt("ac_AccessTypeID");
					String strAreaName = rsPermissions.getString("ha_AreaName");
					if (nCurAccessType == 1) {
						stmt.close();
						return nGrpId;
					} else if (nAccessType == nCurAccessType && strAreaName != null) {
						mapAreas.put(strAreaName, new Boolean(true));
					}
				}
				rsPermissions.close();
				stmt.close();
				if (nAccessType == 2) {
					ArrayList<ServerData.AreaData> areaData = m_svrData.getAreaList();
					for (int j = 0; j < areaData.size(); j++) {
						ServerData.AreaData data = areaData.get(j);
						if (!data.bIsProtected) {
							//If area is not protected all can view it
							mapAreas.put(data.strAreaName, new Boolean(true));
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to get list of allowed areas for access type: {} in the requested groups.{}{}", nAccessType, CServerConstants.LINE_SEPARATOR, ex);
			return -1;
		} finally {
			DBUtils.closeConnection(conn);
		}
		return -1;
	}
	
	/**
	 * Returns the LDAP group names mapped to groups that hold exactly nAccessId in this area. Only
	 * rows with this exact area and access type match.
	 */
	public ArrayList<String> getAllowedLDAPGrps(String strAreaName, int nAccessId){
		ArrayList<String> ldapGrps = new ArrayList<String>();
		String strSql = "SELECT lg_LdapGroup FROM TGroupPermissions,TLdapGroups WHERE TGroupPermissions.ha_AreaName=? AND TGroupPermissions.rg_GroupID=TLdapGroups.rg_GroupID AND TGroupPermissions.ac_AccessTypeID=?";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs = null;
		try {
			conn = GetConnection();
			stmt = conn.prepareStatement(strSql);
			stmt.setString(1, strAreaName);
			stmt.setInt(2, nAccessId);
			rs = stmt.executeQuery();
			while(rs.next()) {
				ldapGrps.add(rs.getString("lg_LdapGroup"));
			}
		} catch (Exception ex) {
			logger.error("Failed to get list of allowed ldap groups for access id: {} in the area: {}.{}{}", nAccessId, strAreaName, CServerConstants.LINE_SEPARATOR, ex);
			return ldapGrps;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);	
		}
		return ldapGrps;
	}
	
	/**
	 * Grants a role group an access type. A non-numeric type returns false without touching the
	 * database. Type 1 is inserted without the area column, while other types are stored for
	 * strAreaName. Existing grants are not checked first.
	 */
	public boolean addRoleToArea(int nGrpId, String strAreaName, String sAccessType) {
		String strSqlInsert = "";
		int nAccessType = -1;
		try {
			nAccessType = Integer.parseInt(sAccessType);
		} catch(NumberFormatException e) {
			return false;
		}
		List<Object> values = new ArrayList<Object>();
		values.add(nGrpId);
		values.add(nAccessType);
		
		if(nAccessType == 1) {
			strSqlInsert = "INSERT INTO TRolePermissions (rg_GroupID, ac_AccessTypeID) VALUES (?, ?)";
		} else {
			strSqlInsert = "INSERT INTO TRolePermissions (rg_GroupID, ac_AccessTypeID, ha_AreaName) VALUES (?, ?, ?)";
			values.add(strAreaName);
		}
		return ExecuteUpdate(strSqlInsert, values);
	}
	
	/**
	 * Same as addRoleToArea but for TGroupPermissions. AddDefaultUser calls it with type "1" for
	 * the RoboAdmin group.
	 */
	public boolean addGroupToArea(int nGrpId, String strAreaName, String sAccessType) {
		String strSqlInsert = "";
		int nAccessType = -1;
		try {
			nAccessType = Integer.parseInt(sAccessType);
		} catch(NumberFormatException e) {
			return false;
		}
		List<Object> values = new ArrayList<Object>();
		values.add(nGrpId);
		values.add(nAccessType);
		
		if(nAccessType == 1) {
			strSqlInsert = "INSERT INTO TGroupPermissions (rg_GroupID, ac_AccessTypeID) VALUES (?, ?)";
		} else {
			strSqlInsert = "INSERT INTO TGroupPermissions (rg_GroupID, ac_AccessTypeID, ha_AreaName) VALUES (?, ?, ?)";
			values.add(strAreaName);
		}
		return ExecuteUpdate(strSqlInsert, values);
	}
	
	public String getSQLLowerMethod() {
		return "LOWER";
	}
	
	/**
	 * Memberships are kept in TLDAPUserGroups under LDAP and in TRoboUserGroups otherwise, so
	 * switching authtype leaves the other table's memberships unused.
	 */
	public String getUserGrpTable() {
		String strAuthType = m_svrData.getProperty("authtype");
		if(strAuthType.equalsIgnoreCase("ldap")) {
			return "TLDAPUserGroups";
		}
		return "TRoboUserGroups";
	}
	
	// Specify stored procedure and set params in variable arguments.
	public void ExecuteProcedure(String strProcName, String... argsParamNameValue) throws Exception {
		// strProcName is the full call text handed to prepareCall. Unlike the other helpers, a
		// failure here is logged and then rethrown to the caller.
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = GetConnection();
			stmt =conn.prepareCall(strProcName);
			// The arguments are read as name, value pairs bound to named IN parameters. An odd
			// last element is ignored, so ("a", "1", "b") sets only a.
			for (int i=0; (i+1)<argsParamNameValue.length; i+=2) {
				stmt.setString(argsParamNameValue[i], argsParamNameValue[i+1]);
			}
			stmt.execute();
		} catch (Exception ex) {
			logger.error("Failed to execute procedure: {}.{}{}", strProcName, CServerConstants.LINE_SEPARATOR, ex);
			throw ex;
		} finally {
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}
	
	/**
	 * Maps the database kind to the DSNType attribute used in ALUReSQL.xml: SQL to "SQL", Oracle
	 * to "ORACLE", and Derby to "DefaultSQL".
	 */
	public String GetDSNType() {
		String nodeName = "DefaultSQL";
		if (m_eDBType.equals(DBType.SQL)) {
			nodeName = "SQL";
		} else if (m_eDBType.equals(DBType.Oracle)) {
			nodeName = "ORACLE";
		}
		return nodeName;
	}
	
	// To get query from the current dsn for the specified query/procedure.
	public String GetQuery(String strNodeName) {
		// Only the num="0" node is read. An absent node or an XPath error gives an empty string.
		String xpath = "//SQLCommands[@DSNType='"+this.GetDSNType()+"']/"+strNodeName;
		String strRet = "";
		try {
			Node n =XPathAPI.selectSingleNode(docAlureSql, xpath+"[@num='"+0+"']");
			if(n != null) {
				strRet = n.getTextContent();
			}
		} catch (Exception ex) {
			logger.error("Failed to get query for node: {}.{}{}", strNodeName, CServerConstants.LINE_SEPARATOR, ex);
		} 
		return strRet;
	}
	
	private String GetKeyFromURL(String strURL)
	{
		String strProjectsUrlBase = m_svrData.getProperty("ProjectsUrlBase");

		int index = strURL.indexOf( strProjectsUrlBase );

		if( index < 0 )
		{
			if( UrlUtil.isRemoteUrl( strURL ) )
			{
				strURL = UrlUtil.normalizeUrl( strURL );
				return strURL;
			}
			else
			{
				return null;
			}
		}

		return strURL.substring( index + strProjectsUrlBase.length() );
	}
	
	/**
	 * Returns the stored title for the URL's key, or null when the key is null or empty, when
	 * there is no row, or when the query fails. SetTitleForURL uses that null to choose between
	 * insert and update.
	 */
	private String GetTitleForUrlInternal(String strURL)
	{
		String strRet = null;
		strURL = GetKeyFromURL( strURL );

		if( strURL == null || strURL.isEmpty() )
			return strRet;
		
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		String strSQL = "SELECT * FROM THelpTopics WHERE ht_TopicURL = ?";
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strSQL);
			stmt.setString(1, strURL);
			rs = stmt.executeQuery();
			if (rs.next())
				strRet = rs.getString("ht_Title");
		} catch (Exception ex) {
			logger.error("Failed to get title for the url: {}.{}{}", strURL, CServerConstants.LINE_SEPARATOR, ex);
			return strRet;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		return strRet;
	}
	
	/**
	 * When nothing is stored, falls back to the page name TopicURLInfo reports for the URL. If
	 * TopicURLInfo does not accept the URL as valid, it returns an empty string.
	 */
	public String GetTopicTitle(String strURL)
	{
		String strTitle = GetTitleForUrlInternal( strURL );
		if (strTitle != null)
			return strTitle;
		
		TopicURLInfo info = new TopicURLInfo( m_svrData, strURL );
		if(info.isValid() )
			return info.getPageName();
		
		return "";
	}
	
	/**
	 * Stores the title for a URL's key, inserting or updating according to the earlier lookup. It
	 * then writes the title into SortData of every TopicRequest action whose StringData holds that
	 * key. It is synchronized so that two calls on this manager do not both decide to insert the
	 * same key. A null title is stored as empty, and the title is escaped with EscapeText.forSql
	 * first.
	 */
	public synchronized void SetTitleForURL(String strURL, String strTitle)
	{
		if (m_DS == null)
			return;

		if (strTitle == null)
			strTitle = "";
		
		strTitle = EscapeText.forSql(strTitle);	
		// The lookup takes the full URL because GetTitleForUrlInternal applies GetKeyFromURL
		// itself. Doing the lookup after the reassignment below would apply it twice.
		String strExistingTitle = GetTitleForUrlInternal( strURL );
		strURL = GetKeyFromURL( strURL );
		
		if( strURL == null || strURL.isEmpty() )
			return;
		
		Connection conn = null;
		try {
			conn = GetConnection();
		} catch	(SQLException e) {
			logger.error("Failed to get database connection.{}{}", CServerConstants.LINE_SEPARATOR, e);
		}
		if (conn != null)
		{
			PreparedStatement stmt = null;
			try {
				String strInsertUpdateHelpTopicTable = "UPDATE THelpTopics SET ht_Title = ? WHERE ht_TopicURL = ? ";
				if (strExistingTitle == null)
					strInsertUpdateHelpTopicTable = "INSERT INTO THelpTopics (ht_Title, ht_TopicURL) VALUES (?,?) ";
				stmt = conn.prepareStatement(strInsertUpdateHelpTopicTable);
				if (isDerbyDb) {
					stmt.setString(1, strTitle);
					stmt.setString(2, strURL);
				} else {
					stmt.setNString(1, strTitle);
					stmt.setNString(2, strURL);
				}
				stmt.execute();
			} catch (Exception ex) {
				logger.error("Failed to set title: {} for the url: {} in Help Topics Table.{}{}", strTitle, strURL, CServerConstants.LINE_SEPARATOR, ex);
			} finally {
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}
		}
	
		// This must be the same action type id that OnLogTopicRequest records; the id is bound as
		// text.
		int actionId = GetActionIdFromType("TopicRequest");
		conn = null;
		try {
			conn = GetConnection();
		} catch	(SQLException e) {
			logger.warn(e.toString());
		}
		if (conn != null)
		{
			PreparedStatement stmt = null;
			try {
				String strUpdateActionTable = "UPDATE TSolutionAction SET sa_SortData = ? WHERE at_ActionTypeID = ? AND sa_StringData = ?";
				stmt = conn.prepareStatement(strUpdateActionTable);
				if (isDerbyDb) {
					stmt.setString(1, strTitle);
					stmt.setString(3, strURL);
				} else {
					stmt.setNString(1, strTitle);
					stmt.setNString(3, strURL);
				}
				stmt.setString(2, Integer.toString(actionId));
				stmt.execute();
			} catch (Exception ex) {
				logger.error("Failed to set title: {} for the url: {} in Solution Action Table.{}{}", strTitle, strURL, CServerConstants.LINE_SEPARATOR, ex);
			} finally {
				DBUtils.closeStatement(stmt);
				DBUtils.closeConnection(conn);
			}
		}
	}

	/**
	 * Removes the stored title for the URL's key. Nothing happens when the URL yields no key.
	 */
	public void DeleteTitleInfo(String strURL)
	{
		if (m_DS == null)
			return;
		
		strURL = GetKeyFromURL( strURL );
		if( strURL == null || strURL.isEmpty() )
			return;
		
		String strSQL = "DELETE FROM THelpTopics WHERE ht_TopicURL = ?";
		List<Object> values = new ArrayList<Object>();
		values.add(strURL);
		ExecuteUpdateNoCommit(strSQL, values);
	}
	
	/**
	 * Removes the stored titles of every key that starts with the project's key, using LIKE with
	 * '!' as the escape character.
	 */
	public void DeleteTitleInfoForProject(String strProjectURL)
	{
		if (m_DS == null)
			return;
		
		strProjectURL = GetKeyFromURL( strProjectURL );
		
		if( strProjectURL == null || strProjectURL.isEmpty() )
			return;
		
		// '!' is doubled first so that the escapes added next are not escaped again; '%' and '_'
		// then match literally, and '[' is escaped as well. Example: "my_proj/" becomes
		// "my!_proj/", giving the pattern "my!_proj/%".
		strProjectURL = strProjectURL.replace("!", "!!").replace("%", "!%").replace("_", "!_").replace("[", "![");
		String strSQL = "DELETE FROM THelpTopics WHERE ht_TopicURL LIKE ? ESCAPE '!'";
		List<Object> values = new ArrayList<Object>();
		values.add(strProjectURL+"%");
		ExecuteUpdateNoCommit(strSQL, values );	
	}
	
	/**
	 * Per-user settings are keyed as user id, underscore, name, so ("theme", "42") gives
	 * "42_theme". A null or empty user id gives the bare name as a shared setting.
	 */
	private String ConstructSettingKey(String strSettingName, String strUSerID)
	{
		String strSetting = null;
		if (strUSerID == null || strUSerID.isEmpty())
			strSetting = strSettingName;			
		else
			strSetting = strUSerID + "_" + strSettingName;
		
		return strSetting;
	}
	
	/**
	 * Returns null when no row exists or the query fails, and "" for a row whose value is null, so
	 * callers can tell a missing setting from an empty one.
	 */
	private String GetUserPreferenceSettingInternal(String strSettingName, String strUSerID)
	{
		String strSettingKey = ConstructSettingKey(strSettingName, strUSerID);		
		String strRet = null;
		String strSQL = "SELECT * FROM TUserPrefs WHERE up_Preference = ?";
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {
			conn = GetConnection();
			stmt =conn.prepareStatement(strSQL);
			stmt.setString(1, strSettingKey);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				strRet = rs.getString("up_PrefValue");			
				if (strRet == null)
					strRet = "";
			}
		} catch (Exception ex) {
			logger.error("Failed to get user preference settings for settings name: {} and the user id: {}.{}{}", strSettingName, strUSerID, CServerConstants.LINE_SEPARATOR, ex);
			return strRet;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		return strRet;
	}

	/**
	 * Never returns null; a missing setting reads as an empty string.
	 */
	public String GetUserPreferenceSetting(String strSettingName, String strUSerID)
	{
		String strRet = GetUserPreferenceSettingInternal( strSettingName, strUSerID );
		if( strRet == null )
			strRet = "";
		return strRet;
	}
	
	/**
	 * Upserts one preference: it inserts when the lookup returns null and updates otherwise. It is
	 * synchronized so concurrent calls here do not both insert. A failing lookup also returns null
	 * and so leads to an insert attempt.
	 */
	public synchronized void SetUserPrefrenceSetting(String strSettingName, String strUSerID, String strSettingValue)
	{
		if (m_DS == null)
			return;
		
		String strExistingSetting = GetUserPreferenceSettingInternal( strSettingName, strUSerID );
		String strSettingKey = ConstructSettingKey(strSettingName, strUSerID);
		
		String strSQL = "";
		List<Object> values = new ArrayList<Object>();
		if (strExistingSetting == null)
		{
			strSQL = "INSERT INTO TUserPrefs(up_Preference, up_PrefValue) VALUES (?, ?)";
			values.add(strSettingKey);
			values.add(strSettingValue);
		}
		else
		{
			strSQL = "UPDATE TUserPrefs SET up_PrefValue = ? WHERE up_Preference = ?";
			values.add(strSettingValue);
			values.add(strSettingKey);
		}
		ExecuteUpdateNoCommit(strSQL, values);
		logger.info("Setting user preference settings for settings name: {} and the user id: {}.", strSettingName, strUSerID);
	}
	
	/**
	 * Deletes the setting under the same key rule; a missing row is not an error.
	 */
	public void DeleteUserPreferenceSetting(String strSettingName, String strUSerID)
	{
		String strSettingKey = ConstructSettingKey(strSettingName, strUSerID);
		String strSQL = "DELETE FROM TUserPrefs WHERE up_Preference = ?";		
		List<Object> values = new ArrayList<Object>();
		values.add(strSettingKey);
		ExecuteUpdateNoCommit(strSQL, values);
	}
		
	/**
	 * Writes table data files to the export folder using SQLExporter, whatever the database kind,
	 * over one connection. Users, groups, roles, permissions and preferences are always exported.
	 * Usage tables are added when bUsageData is set, and comments and ratings when bAirComments is
	 * set. Each table's result is ANDed into the return value, and the export carries on after a
	 * table returns false.
	 */
	public boolean exportDBSetup(boolean bUsageData, boolean bAirComments) throws Exception {
		String strDBExportPath = CServerFolders.getDatabaseExportFolder(m_sc);
		Connection conn = null;
		boolean bRetVal = true;
		try {
			conn = GetConnection();
			DBExporter exporter = new SQLExporter();
			exporter.InitializeDBSchema(RHDbSchema.getInstance());
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TRoboGroups");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TRoboUser");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TRoboUserGroups");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TLDAPUserGroups");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TLdapGroups");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TGroupPermissions");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TRoboRoles");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TRolePermissions");
			bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TUserPrefs");
			
			if (bUsageData) {
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "THelpProject");
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TUser");
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TProblem");
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TSession");
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TSolutionAction");
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "THelpSpaceError");
			}
			if (bAirComments) {
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TComments");
				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TDeletedComments");
  				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TUserTopicRating");
  				bRetVal &= exporter.exportTableToFile(conn, strDBExportPath, "TAvgTopicRating");
			}
		} catch (Exception ex) {
			logger.error("Failed to export database setup.{}{}", CServerConstants.LINE_SEPARATOR, ex);
			return bRetVal;
		} finally {
			DBUtils.closeConnection(conn);
		}
		return bRetVal;
	}
}
