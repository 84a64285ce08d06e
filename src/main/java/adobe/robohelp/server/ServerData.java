/*
 * Holds server-wide settings for one servlet context. The constructor reads the properties file,
 * decrypts the stored credentials, fills in defaults, derives the resource path, resource URL and
 * context path, and puts all of it in a string map that getProperty serves. refresh separately
 * loads the list of areas from an XML file, URL getters prefix fixed paths with the context path,
 * browser lookups go to a BrowserPool, and the update methods write changes back to the properties
 * file and the map. projectUrlBase and maxLimitForReportResults are static, so they hold the
 * values from the most recently constructed instance.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerData implements ServerInterfaces.IPropertiesBag {
    private static final Logger LOGGER = Logger.getLogger(ServerData.class
            .getName());
    /**
     * Source of the context path, the real install path and the log that errors are reported to.
     */
    private ServletContext scServer;
    /**
     * Starts as a copy of every entry in the properties file; the explicitly handled keys are then
     * overwritten with trimmed, decrypted or defaulted values.
     */
    private HashMap<String, String> properties;
    /**
     * Empty until refresh succeeds or setAreaList is called.
     */
    private ArrayList<AreaData> m_AreaList;
    /**
     * Selects every area element directly under the rh_areas root element.
     */
    public static final String strXpathAreas = "/rh_areas/area";
    public static final String strAreaTag = "area";
    public static final String strAreaNameAttr = "name";
    public static final String strAreaProtectedAttr = "protected";
    public static final String strAreaIdAttr = "";

    /**
     * Stored as the configured limit plus one, so a configured value of 500 gives 501; it keeps
     * 100001 when the property is absent, empty or not a number.
     */
    public static int maxLimitForReportResults = 100001;

    public ServerData(ServletContext sc) {
        scServer = sc;
        properties = new HashMap<>();
        m_AreaList = new ArrayList<AreaData>();

        // Root folder of the web application, used below to locate BrowserCaps.ini under WEB-INF.
        String strInstallPath = scServer.getRealPath("");
        Properties prop = new Properties();
        // If loading fails, the error is logged and prop stays an empty Properties, so every
        // setting below falls back to its default and the two project bases are null.
        try {
            prop = loadPropertiesFile();

        } catch (Exception ioex) {
            scServer.log(ioex.toString(), ioex);
        }

        // Copying every entry first keeps keys that are not handled below available through
        // getProperty; the puts after this point override entries with the same key.
        for (Map.Entry<Object, Object> en : prop.entrySet()) {
            properties.put((String) en.getKey(), (String) en.getValue());
        }

        String strProjectsUrlBase = prop.getProperty("ProjectsUrlBase");
        String strProjectsDirBase = prop.getProperty("ProjectsDirBase");
        // The user name, password and default admin password are stored trimmed and encrypted,
        // with "," passed to the decrypt call; updateAdminPwd encrypts with the same separator, so
        // the two must stay in step.
        String strDSNUser = AuthAgent.Decrypt(prop.getProperty("dsnuser", "")
                .trim(), ",");
        String strDSNPwd = AuthAgent.Decrypt(prop.getProperty("dsnpwd", "").trim(),
                ",");
        String strDefaultAdminPwd = AuthAgent.Decrypt(prop.getProperty("DefAdminPwd", "")
                .trim(), ",");
        // From here on each missing key takes the default given in its call, for example
        // DatabaseDays becomes "90" and ServletUrl becomes "/server".
        String strServletUrl = prop.getProperty("ServletUrl", "/server");
        String strLogoOff = prop.getProperty("LogoOff", "true");
        String strDeleteSched = prop.getProperty("DatabaseSchedule", "3")
                .trim();
        String strDeleteDays = prop.getProperty("DatabaseDays", "90").trim();
        String strDeleteHr = prop.getProperty("DatabaseHr", "1").trim();
        String strDeleteMin = prop.getProperty("DatabaseMin", "0").trim();
        String strIndexRescan = prop.getProperty("IndexRescan", "1").trim();
        String strIndexSched = prop.getProperty("IndexingSchedule", "0").trim();
        String strIndexHourlyHr = prop.getProperty("IndexingHourlyHr", "12")
                .trim();
        String strIndexDailyHr = prop.getProperty("IndexingDailyHr", "0").trim();
        String strIndexDailyMin = prop.getProperty("IndexingDailyMin", "0")
                .trim();
        String strIndexWeeklyHr = prop.getProperty("IndexingWeeklyHr", "0")
                .trim();
        String strIndexWeeklyMin = prop.getProperty("IndexingWeeklyMin", "0")
                .trim();
        String strIndexWeeklyDay = prop.getProperty("IndexingWeeklyDay", "0")
                .trim();
        String strApiPageSize = prop.getProperty("ApiPageSize", "10000").trim();
        String strEnableOkta = prop.getProperty("isOkta", "").trim();
        String strOktaBaseUrl = prop.getProperty("oktaBaseURL", "").trim();
        String strOktaIssuer = prop.getProperty("oktaIssuer", "").trim();
        String strOktaRedirectUri = prop.getProperty("oktaRedirectUri", "")
                .trim();
        String strOktaResponseType = prop.getProperty("oktaResponseType", "")
                .trim();
        String strOktaClientID = prop.getProperty("oktaClientID", "").trim();
        String strOktaScope = prop.getProperty("oktaScope", "").trim();

        String strEnableMSIDP = prop.getProperty("isMSIDP", "").trim();
        String strMSIDPAuthAPI = prop.getProperty("msidpAuthAPI", "").trim();
        String strMSIDPParams = prop.getProperty("msidpParams", "").trim();
        String strMSIDPTokenAPI = prop.getProperty("msidpTokenAPI", "").trim();
        String strMSIDPRedirectUri = prop.getProperty("msidpRedirectUri", "")
                .trim();
        String strMSIDPResponseType = prop.getProperty("msidpResponseType", "")
                .trim();
        String strMSIDPClientID = prop.getProperty("msidpClientID", "").trim();
        String strMSIDPScope = prop.getProperty("msidpScope", "").trim();
        String strMSIDPPrimaryKey = prop.getProperty("msidpPrimaryKey", "")
                .trim();
        String strMSIDPRoleAttribute = prop.getProperty("msidpRoleAttribute", "")
                .trim();

        // property to enable OAuth Implicit Grant flow
        String strEnableImplicitGrantFlow = prop.getProperty(
                "isImplicitGrantFlowEnabled", "1").trim();

        // Get the UTC time zone for RH Server
        String strUtcTimeZoneForRHS = prop.getProperty("TimezoneForRHS", "")
                .trim();

        String strMaxLimitForReportResults = prop.getProperty(
                "MaxLimitForReportResults", "").trim();

        // The map still gets the raw configured string at the MaxLimitForReportResults key, not
        // the value plus one.
        if (!strMaxLimitForReportResults.equals("")) {
            try {
                maxLimitForReportResults = Integer
                        .parseInt(strMaxLimitForReportResults) + 1;
            } catch (NumberFormatException e) {
                scServer.log(e.toString(), e);
            }
        }

        // The resource folder and URL sit below the project base folder and URL, and
        // ServerCOMUtils.createGlobalResource copies files into this ResourcesPath folder.
        String strResourcePath = FileUtil.constructPath(strProjectsDirBase,
                CServerFolders.getResourceDir());
        String strResourceUrl = UrlUtil.constructUrlPath(strProjectsUrlBase,
                CServerFolders.getResourceUrl());

        // One trailing slash is dropped, so a context path of "/robo/" is stored as "/robo" at the
        // ContextPath key.
        String strCtxPath = scServer.getContextPath();
        if (strCtxPath.endsWith("/"))
            strCtxPath = strCtxPath.substring(0, strCtxPath.length() - 1);

        // Static, so it is visible through getProjectUrlBase without an instance, and each new
        // instance overwrites it.
        projectUrlBase = strProjectsUrlBase;

        properties.put("ProjectsDirBase", strProjectsDirBase);
        properties.put("ContextPath", strCtxPath);
        properties.put("RealPath", scServer.getRealPath(""));
        properties.put("ServletUrl", strServletUrl);
        properties.put("Adobe RoboHelp Server", "Adobe RoboHelp Server");
        properties.put("LogoOff", strLogoOff);
        properties.put("ResourcesPath", strResourcePath);
        properties.put("ResourcesURL", strResourceUrl);
        properties.put("dsnuser", strDSNUser);
        properties.put("dsnpwd", strDSNPwd);
        properties.put("DefAdminPwd", strDefaultAdminPwd);
        properties.put("DatabaseSchedule", strDeleteSched);
        properties.put("DatabaseDays", strDeleteDays);
        properties.put("DatabaseHr", strDeleteHr);
        properties.put("DatabaseMin", strDeleteMin);
        properties.put("IndexRescan", strIndexRescan);
        properties.put("IndexingSchedule", strIndexSched);
        properties.put("IndexingHourlyHr", strIndexHourlyHr);
        properties.put("IndexingDailyHr", strIndexDailyHr);
        properties.put("IndexingDailyMin", strIndexDailyMin);
        properties.put("IndexingWeeklyHr", strIndexWeeklyHr);
        properties.put("ApiPageSize", strApiPageSize);
        properties.put("IndexingWeeklyMin", strIndexWeeklyMin);
        properties.put("IndexingWeeklyDay", strIndexWeeklyDay);
        properties.put("isOkta", strEnableOkta);
        properties.put("oktaBaseURL", strOktaBaseUrl);
        properties.put("oktaIssuer", strOktaIssuer);
        properties.put("oktaRedirectUri", strOktaRedirectUri);
        properties.put("oktaResponseType", strOktaResponseType);
        properties.put("oktaClientID", strOktaClientID);
        properties.put("oktaScope", strOktaScope);
        properties.put("isMSIDP", strEnableMSIDP);
        properties.put("msidpAuthAPI", strMSIDPAuthAPI);
        properties.put("msidpParams", strMSIDPParams);
        properties.put("msidpTokenAPI", strMSIDPTokenAPI);
        properties.put("msidpRedirectUri", strMSIDPRedirectUri);
        properties.put("msidpResponseType", strMSIDPResponseType);
        properties.put("msidpClientID", strMSIDPClientID);
        properties.put("msidpScope", strMSIDPScope);
        properties.put("msidpPrimaryKey", strMSIDPPrimaryKey);
        properties.put("msidpRoleAttribute", strMSIDPRoleAttribute);
        properties.put("isImplicitGrantFlowEnabled",strEnableImplicitGrantFlow);
        properties.put("TimezoneForRHS", strUtcTimeZoneForRHS);
        properties.put("MaxLimitForReportResults", strMaxLimitForReportResults);

        // The pool reads browser capabilities from BrowserCaps.ini under WEB-INF in the install
        // folder and serves getBrowser.
        browPool = new BrowserPool();
        String browCapsFile = strInstallPath + File.separator + "WEB-INF"
                + File.separator + "BrowserCaps.ini";
        browPool.setBrowCapsFile(browCapsFile);
    }

    /**
     * Returns null for any name that was neither in the file nor set by the constructor or the
     * update methods.
     */
    public String getProperty(String propName) {
        return properties.get(propName);
    }

    private static String projectUrlBase = "";

    public static String getProjectUrlBase() {
        return projectUrlBase;
    }

    public static class AreaData {
        public String strAreaName;
        public boolean bIsProtected;
    }

    /**
     * Builds a new list and swaps it in only after every area has been read, so any failure, such
     * as an area element missing its name or protected attribute, leaves the previous list in
     * place and is logged as a warning.
     */
    public void refresh() {
        ArrayList<AreaData> areaList = new ArrayList<AreaData>();
        String strXmlFilePath = ServerUtils.getAreasXmlFileName(scServer);
        try {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Arealist refresh from file "
                        + strXmlFilePath);
            }

            // The string is used as the input's system ID, so the parser reads the file that the
            // areas file name points to.
            InputSource xml = new InputSource(strXmlFilePath);
            DocumentBuilderFactory dfactory = DocumentBuilderFactory
                    .newInstance();
            dfactory.setNamespaceAware(true);
            // Turning off external general and parameter entities keeps the DOM parser from
            // loading content that the document references from outside itself.
            dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document dom = dfactory.newDocumentBuilder().parse(xml);

            // now let's extract the list of areas we found...
            NodeList areasNodeList = XPathAPI.selectNodeList(dom,
                    strXpathAreas);
            for (int i = 0; i < areasNodeList.getLength(); i++) {
                Node areaNode = areasNodeList.item(i);
                AreaData area = new AreaData();
                // extract the attributes from the area root node
                NamedNodeMap attr = areaNode.getAttributes();
                area.strAreaName = attr.getNamedItem(strAreaNameAttr)
                        .getNodeValue();
                // Only the exact value "1" marks an area protected; any other value, such as
                // "true", leaves it unprotected.
                area.bIsProtected = attr.getNamedItem(strAreaProtectedAttr)
                        .getNodeValue().equals("1");

                areaList.add(area);
            }
            // The list reference is replaced in one step, so callers that already hold the old
            // list from getAreaList keep seeing it.
            setAreaList(areaList);
        } catch (Exception ex) {
            if (LOGGER.isEnabledFor(Level.WARN))
                LOGGER.warn("ServerData refresh failure ", ex);
        }
    }

    public void setAreaList(ArrayList<AreaData> areaList) {
        m_AreaList = areaList;
    }

    public ArrayList<AreaData> getAreaList() {
        return m_AreaList;
    }

    /**
     * The first area in the file counts as the default; with an empty list, get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getDefaultAreaName() {
        return m_AreaList.get(0).strAreaName;
    }

    /**
     * A context path of "/" is treated as the root so the result does not start with "//"; with
     * context "/robo" and the default setting this gives "/robo/server".
     */
    public String getServletUrl() {
        String strCtxPath = scServer.getContextPath();
        if (strCtxPath.equals("/"))
            strCtxPath = "";
        return strCtxPath + properties.get("ServletUrl");

    }

    /**
     * Built the same way as the servlet URL but with a fixed suffix, for example "/robo/secure".
     */
    public String getSecureUrl() {
        String strCtxPath = scServer.getContextPath();
        if (strCtxPath.equals("/"))
            strCtxPath = "";
        return strCtxPath + "/secure";
    }

    /**
     * For example "/robo/reports" under context "/robo", or "/reports" at the root.
     */
    public String getReportUrl() {
        String strCtxPath = scServer.getContextPath();
        if (strCtxPath.equals("/"))
            strCtxPath = "";
        return strCtxPath + "/" + "reports";
    }

    /**
     * For example "/robo/collaboration" under context "/robo", or "/collaboration" at the root.
     */
    public String getCollaborationUrl() {
        String strCtxPath = scServer.getContextPath();
        if (strCtxPath.equals("/"))
            strCtxPath = "";
        return strCtxPath + "/" + "collaboration";
    }

    /**
     * BEGIN: BrowserPool Management code
     */
    private BrowserPool browPool;

    public interface IBrowserPool {
        public BrowserPool.IBrowser getBrowser(String strUserAgent);
    }

    /**
     * Delegates to the pool built in the constructor, which reads its capabilities from
     * BrowserCaps.ini.
     */
    public BrowserPool.IBrowser getBrowser(String strUserAgent) {
        return browPool.getBrowser(strUserAgent);
    }

    /**
     * END: BrowserPool Management code
     */

    public ServletContext GetServletContext() {
        return scServer;
    }

    /**
     * Rereads the properties file from disk rather than using the in-memory map, stores the new
     * admin password encrypted, and rewrites the whole file with Properties.store, which does not
     * keep comments or ordering from the old file. The map gets the plain password only after the
     * store succeeds; a failure to open or write throws to the caller and leaves the map
     * unchanged.
     */
    public void updateAdminPwd(String strAdminPwd) throws Exception {
        Properties prop = loadPropertiesFile();
        prop.put("DefAdminPwd",
                AuthAgent.Encrypt(strAdminPwd, ","));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(ServerUtils.getPropertyFileName(
                    scServer));
            prop.store(out, "");
            properties.put("DefAdminPwd", strAdminPwd);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same file rewrite as updateAdminPwd, but the given values are written as they are, with no
     * encryption, and merged into the map only after the store succeeds, so a failure leaves the
     * map unchanged.
     */
    public void setPropertyInPropertiesFile(HashMap<String, String> props)
            throws Exception {
        Properties prop = loadPropertiesFile();
        prop.putAll(props);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(ServerUtils.getPropertyFileName(
                    scServer));
            prop.store(out, "");
            properties.putAll(props);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the file named by ServerUtils.getPropertyFileName; a missing or unreadable file throws
     * to the caller, and the stream is closed in every case, with close errors ignored.
     */
    private Properties loadPropertiesFile() throws Exception {
        FileInputStream in = null;
        Properties prop = new Properties();
        try {
            in = new FileInputStream(ServerUtils.getPropertyFileName(
                    scServer));
            prop.load(in);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return prop;
    }
}
