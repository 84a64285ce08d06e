/*
 * Holds one area's state for the help server: area properties read from the area's property file,
 * and four project lists (webhelp, flashhelp, responsive, frameless) rebuilt from disk.
 * getProperty looks in the area map first and falls back to the shared ServerData, so area values
 * override server-wide ones. refresh rereads the protected flag and each project directory. It
 * builds each new list against the current one, swaps it in, and takes language ids from the first
 * project. The list fields stay null until refresh first runs. putAreaProperty and
 * saveAreaProperties write changes back to the same property file.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * This class is not synchronized, so synchronization should be done outside of it
 */
public class GlobalData implements ServerInterfaces.IPropertiesBag {
	static private final Logger logger = Logger.getLogger(GlobalData.class.getName());
	private HelpProjectList webPrjList;
	private String whLanguageId;
	private HelpProjectList flashPrjList;
	private String fhLanguageId;
	private HelpProjectList responsivePrjList;
	private HelpProjectList framelessPrjList;
	private String respLanguageId;
	private String framLanguageId;
	private String m_strAreaName;
	/**
	 * Area-level overrides, holding MergeAllProjects plus ordered project keys such as
	 * WebhelpProj0, WebhelpProj1 copied from the property file.
	 */
	private HashMap<String, String> areaProperties;
	private ServerData m_ServerData;

	/**
	 * Chooses between the protected and unprotected project directories and URLs in refresh, and
	 * is updated from the area list on each refresh.
	 */
	private boolean m_bIsProtected;

	public GlobalData(ServerData serverData, ServerData.AreaData areaData) {
		m_strAreaName = areaData.strAreaName;
		m_bIsProtected = areaData.bIsProtected;
		m_ServerData = serverData;
		areaProperties = new HashMap<String, String>();
		Properties prop = new Properties();
		try {
			// Put before the file check so the default holds when no property file exists or when
			// loading fails.
			areaProperties.put("MergeAllProjects", "true"); // default that merge indeed happens
			String strPropFilePath = ServerUtils.getPropertyFileName(m_ServerData.GetServletContext(), m_strAreaName);
			File propFile = new File(strPropFilePath);
			// A missing file leaves only the default; an IOException during load is logged below
			// and the map keeps what was put before it.
			if (propFile.isFile()) {
				prop.load(new FileInputStream(propFile));
				areaProperties.put("MergeAllProjects", prop.getProperty("MergeAllProjects", "true"));

				boolean success = true;
				int nCount = 0;
				// Copies keys with consecutive suffixes from 0 and stops at the first gap; with
				// FlashhelpProj0 and FlashhelpProj1 present and FlashhelpProj2 missing, two
				// entries are copied and a FlashhelpProj3 would be ignored.
				while (success) {
					String strOrder = prop
							.getProperty(String.format("FlashhelpProj%d", nCount));
					if (strOrder == null)
						break;
					++nCount;
					// nCount - 1 is the index just read, because the counter was incremented
					// first.
					areaProperties.put(String.format("FlashhelpProj%d", nCount - 1),
							strOrder);
				}

				nCount = 0;
				while (success) {
					String strOrder = prop
							.getProperty(String.format("WebhelpProj%d", nCount));
					if (strOrder == null)
						break;
					++nCount;
					areaProperties.put(String.format("WebhelpProj%d", nCount - 1),
							strOrder);
				}

				nCount = 0;
				while (success) {
					String strOrder = prop
							.getProperty(String.format("ResponsiveProj%d", nCount));
					if (strOrder == null)
						break;
					++nCount;
					areaProperties.put(String.format("ResponsiveProj%d", nCount - 1),
							strOrder);
				}

				nCount = 0;
				while (success) {
					String strOrder = prop
							.getProperty(String.format("FramelessProj%d", nCount));
					if (strOrder == null)
						break;
					++nCount;
					areaProperties.put(String.format("FramelessProj%d", nCount - 1),
							strOrder);
				}
			}

		} catch (IOException ioex) {
			logger.warn("", ioex);
		}
	}

	public String getServletUrl() {
		return m_ServerData.getServletUrl();
	}

	public String getSecureUrl() {
		return m_ServerData.getSecureUrl();
	}

	public String getReportUrl() {
		return m_ServerData.getReportUrl();
	}

	/**
	 * A key missing from the area map returns null there and is then looked up in the server data.
	 */
	public String getProperty(String propName) {
		String strProp = areaProperties.get(propName);
		if (strProp == null)
			return m_ServerData.getProperty(propName);
		return strProp;
	}

	public boolean isProtected() {
		return m_bIsProtected;
	}

	/***
	 * Refresh the state.
	 * @param nRefId - reason for refresh, one of RefreshEvent.nRefId_Xxx constants
	 */
	public void refresh(int nRefId) {
		// Index-schedule refreshes leave the flag and all lists unchanged.
		if (nRefId == RefreshEvent.nRefIdIndexSchedule)
			return;
		// Area names match case-insensitively; if none matches, the previous protected flag stays.
		for (ServerData.AreaData areaData : m_ServerData.getAreaList()) {
			if (areaData.strAreaName.equalsIgnoreCase(m_strAreaName))
				m_bIsProtected = areaData.bIsProtected;
		}

		HelpProjectList tempWebList = new HelpProjectList();
		String strRootDir = m_ServerData.getProperty("ProjectsDirBase");
		String strRootUrl = m_ServerData.getProperty("ProjectsUrlBase");
		// The key pattern and this property bag are passed along with the area's directory and
		// URL, each appended to the server-wide base.
		tempWebList.getProjectsFromDisk("WebhelpProj%d", this,
				strRootDir + CServerFolders.getWebHelpProProjectsDir(m_strAreaName, m_bIsProtected),
				strRootUrl + CServerFolders.getWebHelpProProjectsUrl(m_strAreaName, m_bIsProtected));
		// Built against the current list, which is still null on the first refresh.
		tempWebList.createNew(this, getWebHelpList());
		// The language comes from wh_languagetype of the first project; an empty list keeps the
		// previous id, and a null or empty id becomes en_US.
		if (tempWebList.getSize() > 0)
			this.whLanguageId = tempWebList.getItem(0).getFileNameList().get("wh_languagetype");
		if (this.whLanguageId == null || this.whLanguageId.isEmpty()) {
			this.whLanguageId = "en_US";
		}
		// The new list replaces the old one only after it is fully built, so getters see either
		// the whole old list or the whole new one.
		setWebHelpList(tempWebList);

		HelpProjectList tempFlashList = new HelpProjectList();
		tempFlashList.getProjectsFromDisk("FlashhelpProj%d", this,
				strRootDir + CServerFolders.getFlashHelpProProjectsDir(m_strAreaName, m_bIsProtected),
				strRootUrl + CServerFolders.getFlashHelpProProjectsUrl(m_strAreaName, m_bIsProtected));
		tempFlashList.createNew(this, getFlashHelpList());
		if (tempFlashList.getSize() > 0)
			this.fhLanguageId = tempFlashList.getItem(0).getFileNameList().get("wh_languagetype");
		if (this.fhLanguageId == null || this.fhLanguageId.isEmpty()) {
			this.fhLanguageId = "en_US";
		}
		setFlashHelpList(tempFlashList);

		HelpProjectList tempRespList = new HelpProjectList();
		tempRespList.getProjectsFromDisk("ResponsiveProj%d", this,
				strRootDir + CServerFolders.getResponsiveProjectsDir(m_strAreaName, m_bIsProtected),
				strRootUrl + CServerFolders.getResponsiveProjectsUrl(m_strAreaName, m_bIsProtected));
		tempRespList.createNew(this, getResponsiveList());
		if (tempRespList == null) {
			this.respLanguageId = this.framLanguageId = "en_US";
		} else if (tempRespList.getSize() > 0) {
			// The frameless language id is copied from the first responsive project, not looked up
			// in the frameless list.
			this.respLanguageId = this.framLanguageId = tempRespList.getItem(0).getFileNameList().get("wh_languagetype");
		}
		if (this.respLanguageId == null || this.respLanguageId.isEmpty()) {
			this.respLanguageId = this.framLanguageId = "en_US";
		}
		setResponsiveList(tempRespList);

		HelpProjectList tempFramList = new HelpProjectList();
		tempFramList.getProjectsFromDisk("FramelessProj%d", this,
				strRootDir + CServerFolders.getFramelessProjectsDir(m_strAreaName, m_bIsProtected), strRootUrl + CServerFolders.getFramelessProjectsUrl(m_strAreaName, m_bIsProtected));
		tempFramList.createNew(this, getFramelessList());
		// Only the list is swapped here, because the frameless language id was already set with
		// the responsive one.
		setFramelessList(tempFramList);
	}

	/**
	 * The master project is the first entry in the list and is null when the list is empty;
	 * refresh must run first because the list field starts as null.
	 */
	public HelpProject GetMasterFlashHelpProject() {
		if (flashPrjList.getSize() > 0)
			return flashPrjList.getItem(0);
		return null;
	}

	public HelpProject GetMasterWebHelpProject() {
		if (webPrjList.getSize() > 0)
			return webPrjList.getItem(0);
		return null;
	}

	public HelpProject GetMasterResponsiveProject() {
		if (responsivePrjList.getSize() > 0)
			return responsivePrjList.getItem(0);
		return null;
	}

	public String GetFlashHelpLangId() {
		return this.fhLanguageId;
	}

	public String GetWebHelpLangId() {
		return this.whLanguageId;
	}

	public String GetResponsiveLangId() {
		return this.respLanguageId;
	}

	public String GetFramelessLangId() {
		return this.framLanguageId;
	}

	public HelpProjectList getWebHelpList() {
		return webPrjList;
	}

	public HelpProjectList getFlashHelpList() {
		return flashPrjList;
	}

	public HelpProjectList getResponsiveList() {
		return responsivePrjList;
	}

	public HelpProjectList getFramelessList() {
		return framelessPrjList;
	}

	private void setWebHelpList(HelpProjectList prjLst) {
		webPrjList = prjLst;
	}

	private void setFlashHelpList(HelpProjectList prjLst) {
		flashPrjList = prjLst;
	}

	private void setResponsiveList(HelpProjectList prjLst) {
		responsivePrjList = prjLst;
	}

	private void setFramelessList(HelpProjectList prjLst) {
		framelessPrjList = prjLst;
	}

	public ServletContext GetServletContext() {
		return m_ServerData.GetServletContext();
	}

	public String getAreaName()
	{
		return m_strAreaName;
	}

	public BrowserPool.IBrowser getBrowser(String strUserAgent) {
		return m_ServerData.getBrowser(strUserAgent);
	}

	/**
	 * Static, so it uses no area state and hands the error straight to the DatabaseManager
	 * singleton.
	 */
	public static void LogHelpSystemError(ServletContext sc, int errorId, String strPrjName, String strPrimaryData,
			String strExtraData, boolean bPreventDuplicate, String strAreaName) {
		DatabaseManager dbMgr = DatabaseManager.getInstance();
		dbMgr.LogHelpSystemError(errorId, strPrjName, strPrimaryData, strExtraData, bPreventDuplicate,strAreaName);
	}

	/**
	 * Changes stay in memory until saveAreaProperties is called, but getProperty sees them at
	 * once.
	 */
	public void putAreaProperty(String strPropName, String strPropValue) {
		this.areaProperties.put(strPropName, strPropValue);
	}

	/**
	 * Writes only the area map, not server-wide values, and returns an empty string on success or
	 * the exception text after logging a failure.
	 */
	public String saveAreaProperties() {
		Properties prop = new Properties();

		try {
			// Opening the stream truncates the existing file before the properties are stored.
			FileOutputStream out = new FileOutputStream(
					ServerUtils.getPropertyFileName(m_ServerData.GetServletContext(), m_strAreaName));
			prop.putAll(areaProperties);
			prop.store(out, "");
			out.close();
		} catch (Exception ex) {
			logger.warn("", ex);
			return ex.toString();
		}
		return "";
	}

}
