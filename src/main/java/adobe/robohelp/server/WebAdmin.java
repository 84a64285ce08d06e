/*
 * Runs the web admin console's JSON commands. doCommand reads the command name and its req_body
 * through getCommand, works out the caller's console group from the session user or the decrypted
 * roles cookie, and passes the request to one handler per command. The handlers read and change
 * users, groups, area permissions, projects, areas, server settings and error logs through
 * DatabaseManager, ServerData and AreaManager. Each handler leaves an XML reply in
 * m_sResponseData, which is converted to JSON and written to the response. Per-request state lives
 * in instance fields, so getCommand and the group lookup must run before any handler reads them.
 * Handlers that change areas or projects return a RefreshEvent for the caller to apply.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.db.UserManagement;
import adobe.robohelp.server.utils.Compress;
import adobe.robohelp.server.utils.CsrfUtils;
import adobe.robohelp.server.utils.DateUtils;
import adobe.robohelp.server.utils.PkceUtil;
import adobe.robohelp.server.utils.ServerUtils;
import adobe.robohelp.server.utils.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to handle webadmin request;
 */
public class WebAdmin {
	/**
	 * slf4j logger registered under RoboHelpServer's class name rather than this class. Only the
	 * static fetchRolesFromCookie uses it; every instance method logs through the log4j logger
	 * below.
	 */
	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(RoboHelpServer.class.getName());
	
	private static final Logger logger = Logger.getLogger(WebAdmin.class.getName());

	/**
	 * Command names sent by the console client. doCommand matches them with equalsIgnoreCase, so
	 * the client's casing does not matter. Apart from the auth-type, identity settings and logout
	 * commands, a command is only dispatched when the caller's WebAdminGroup lists it
	 * (IsCommandOfGroup).
	 */
	private static final String strCmdGetClientView 			= "CmdGetClientView";
	private static final String strCmdGetUserData 				= "CmdGetUserData";
	private static final String strCmdGetServerAuthType 		= "CmdGetServerAuthType";
	private static final String strCmdGetOktaSettings 			= "CmdGetOktaSettings";
	private static final String strCmdGetAreaData 				= "CmdGetAreaData";
	private static final String strCmdAddUserToGroup 			= "CmdAddUserToGroup";
	private static final String strCmdAddGroupToArea 			= "CmdAddGroupToArea";
	private static final String strCmdRemoveUserFromGroup 		= "CmdRemoveUserFromGroup";
	private static final String strCmdRemoveGroupFromArea 		= "CmdRemoveGroupFromArea";
	private static final String strCmdCreateNewUser 			= "CmdCreateNewUser";
	private static final String strCmdCreateNewArea 			= "CmdCreateNewArea";
	private static final String strCmdCreateNewGroup 			= "CmdCreateNewGroup";
	private static final String strCmdGetProjData 				= "CmdGetProjData";
	private static final String strCmdProjOrderModified 		= "CmdProjOrderModified";
	private static final String strCmdMergeViewModified 		= "CmdMergeViewModified";
	private static final String strDeleteProj 					= "CmdDelProj";
	private static final String strCmdGetDBData 				= "CmdGetDBData";
	private static final String strCmdGetSearchData 			= "CmdGetSearchData";
	private static final String strCmdGetModData 				= "CmdGetModData";
	private static final String strCmdSetDatabaseSettings 		= "CmdSetDatabaseSettings";
	private static final String strCmdSetSearchSettings 		= "CmdSetSearchSettings";
	private static final String strCmdSetModerationSettings 	= "CmdSetModerationSettings";
	private static final String strCmdExportSetup 				= "CmdExportSetup";
	private static final String strCmdGetReportsData 			= "CmdGetReportsData";
	private static final String strCmdGetTroubleData 			= "CmdGetTroubleData";
	private static final String strCmdDeleteTroubleData 		= "CmdDeleteTroubleData";
	private static final String strCmdRemoveArea 				= "CmdRemoveArea";
	private static final String strCmdDeleteGroup 				= "CmdDeleteGroup";
	private static final String strCmdAreaAccessModified 		= "CmdAreaAccessModified";
	private static final String strCmdSessionTimeout 			= "CmdSessionTimeout";
	private static final String strCmdDbNotConnected 			= "CmdDbNotConnected";
	private static final String strCmdServerNotReady 			= "CmdServerNotReady";
	private static final String strCmdLogoutUser 				= "CmdLogoutUser";
	private static final String strCmdDeleteUser 				= "CmdDeleteUser";
	private static final String strCmdEditUser 					= "CmdEditUser";

	/**
	 * Names of the pseudo-group that GetUserData adds when authentication is not LDAP; it lists
	 * every database user. The Roles label is used in role mode and the Groups label otherwise.
	 */
	private static final String AllUserGroup = "[All Groups]";
	private static final String AllUserRole = "[All Roles]";
	
	/**
	 * Reply templates with <%name%> placeholders that HtmlBind.bindParams fills. Each placeholder
	 * name must match an addParam key in doCmdGetDBData, doCmdGetSearchData or doCmdGetModData, or
	 * that value is not supplied.
	 */
	private static final String strDBSettingData = "<Database> <Schedule value=\"<%bDatabaseSchedule%>\"> <Days value=\"<%nDatabaseDays%>\" />"
		+ "<Daily hour=\"<%nDatabaseHour%>\" min=\"<%nDatabaseMin%>\" />  <DaysFromNow value=\"<%nDaysFromNow%>\" />  </Schedule></Database>";
	private static final String strSearchSettingData = "<Search><ShowSearch value=\"<%showSearch%>\" /><Rescan value=\"<%nRescan%>\" />"
		+ "<Schedule value=\"<%nSearchSchedule%>\"> <Hourly hour=\"<%nHourlyHr%>\" /><Daily hour=\"<%nDailyHour%>\" min=\"<%nDailyMin%>\" /> "
		+ " <Weekly hour=\"<%nWeeklyHour%>\" min=\"<%nWeeklyMin%>\" day=\"<%nWeeklyDay%>\"/>  </Schedule></Search>"
		+ "<Moderation><PostAnonymous value=\"<%nPostAnonymous%>\" /><ModerationOn value=\"<%nModerationOn%>\" /></Moderation>";
	private static final String strModSettingData = "<ModData><Moderation>"
		+ "<PostAnonymous value=\"<%nPostAnonymous%>\" /><ModerationOn value=\"<%nModerationOn%>\" /></Moderation></ModData>";
	/**
	 * Console group names used as keys into m_groupMap. They must match the UserGroup names loaded
	 * from WebAdmin.xml; a missing one makes GetGroupByUserAndCommand return null, and the command
	 * is refused with a not-ready or not-connected fault.
	 */
	private static final String grpAdmin = "RoboAdmin";
	private static final String grpViewReports = "RoboViewAndReport";
	private static final String grpView = "RoboView";
	private static final String grpReports = "RoboReports";
    
	/**
	 * Shared server objects handed in by the constructor and used by every handler for settings,
	 * database access and area lookups.
	 */
	private ServerData m_svrData;
	private DatabaseManager m_dbMgr;
	private AreaManager m_AreaMgr;
	private HttpServletRequest m_Request;
	/**
	 * Console groups and reports from WebAdmin.xml. The lists keep file order, and the maps give
	 * lookup by group name and report name; all four are filled only in the constructor.
	 */
	private ArrayList<WebAdminGroup> m_groups;
	private ArrayList<WebAdminReport> m_reports;
	private HashMap<String,WebAdminGroup> m_groupMap;
	private HashMap<String,WebAdminReport> m_reportMap;
	//holds the response data
	private String m_sResponseData = "";
	//holds the request body 
	private String m_requestBody = "";
	
	/**
	 *  Holds the current session authenticated admin group id.
	 */
	private int nCurAdminGrpId;
	
	/**
	 * Role mode for the current request, set in doCommand before any handler runs. When true,
	 * handlers use TRoboRoles and TRolePermissions; when false, TRoboGroups and TGroupPermissions.
	 */
	private boolean bIsUsingAdfsSSO = false;

	/**
	 * Label of the combined entry that doCmdGetReportsData adds when the caller may see reports
	 * for more than one area.
	 */
	public static final String strAllArea = "(All Area)";

	public boolean getIsUsingADFSSSO() { return bIsUsingAdfsSSO; }
	public void setIsUsingADFSSSO(boolean isUsingSSO) { bIsUsingAdfsSSO = isUsingSSO; }
	 
	/**
	 * Constructor for WebAdmin, loads the user groups and reports from WebAdmin.xml
	 */
	public WebAdmin(AreaManager areaMgr, ServerData svrData, DatabaseManager dbMgr) {
		// Keeps the collaborators, then loads groups and reports from WebAdmin.xml under
		// GetResourcePath(). GetResourcePath reads m_svrData, so the assignment above must come
		// first.
		m_svrData = svrData;
		m_dbMgr = dbMgr;
		m_groups = new ArrayList<WebAdminGroup>();
		m_reports = new ArrayList<WebAdminReport>();
		m_groupMap = new HashMap<String,WebAdminGroup>();
		m_reportMap = new HashMap<String,WebAdminReport>();
		m_AreaMgr = areaMgr;
		// GetResourcePath already ends with a separator, so the file name is appended directly.
		String strSettingFile = GetResourcePath() + "WebAdmin.xml";
		InputSource xml = new InputSource(strSettingFile);
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		dfactory.setNamespaceAware(true);
		
		// If parsing fails, the fault is logged and both maps stay empty. Every later group lookup
		// then returns null, and doCommand answers each guarded command with CmdServerNotReady, or
		// CmdDbNotConnected when the database is down.
		try {
			Document settingsDom = dfactory.newDocumentBuilder().parse(xml);
			InitializeGroups(settingsDom);
			InitializeReports(settingsDom);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Level.FATAL)) {
				logger.fatal("Unable to parse webadmin.xml settings file.", ex);
			}
		}
	}
	
	/**
	 * Builds one WebAdminGroup per /WebAdmin/UserGroups/UserGroup node, keyed by the name the
	 * group reports after Initialize. An exception stops the loop, so groups already read stay
	 * loaded and later ones are lost. A duplicate name leaves both entries in m_groups, but the
	 * map keeps only the last.
	 */
	private void InitializeGroups(Document settingsDom) {
		try {
			String query = "/WebAdmin/UserGroups/UserGroup";
			NodeIterator groupIter = XPathAPI.selectNodeIterator(settingsDom,query);
			Node groupNode;
			while ((groupNode = groupIter.nextNode())!=null) {
				WebAdminGroup temp = new WebAdminGroup();
				temp.Initialize(groupNode);
				m_groups.add(temp);
				m_groupMap.put(temp.GetGroupName(), temp);
			}
		} catch (Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Unable to initialize user group(s) in web admin console.", ex);
			}
		}
	}
	
	/**
	 * Builds WebAdminReport entries from /WebAdmin/Reports/Report. Name, Description and Url are
	 * all required: getNamedItem returns null for a missing attribute, and the resulting exception
	 * ends the loop with the reports read so far kept.
	 */
	private void InitializeReports(Document settingsDom) {
		try {
			String query = "/WebAdmin/Reports/Report";
			NodeIterator reportIter = XPathAPI.selectNodeIterator(settingsDom,query);
			Node reportNode;
			while ((reportNode = reportIter.nextNode()) != null) {
				WebAdminReport newReport = new WebAdminReport();
				NamedNodeMap attributes = reportNode.getAttributes();
				newReport.m_strName = attributes.getNamedItem("Name").getTextContent();
				newReport.m_strDescription = attributes.getNamedItem("Description").getTextContent();
				newReport.m_strUrl = attributes.getNamedItem("Url").getTextContent();
				m_reports.add(newReport);
				m_reportMap.put(newReport.m_strName, newReport);
			}
		} catch (Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Unable to initialize reports in web admin console.", ex);
			}
		}
	}
	/**
	 * Returns a command name from the http request
	 * @param request  http servlet request
	 */
	public String getCommand(HttpServletRequest request) {
		// Expects a body shaped like {"CmdGetUserData":{"req_body":{...}}}. The result for that
		// body is "CmdGetUserData", and m_requestBody holds the inner req_body object as text.
		// m_requestBody is cleared first so a handler never sees the body of an earlier request.
		String cmd = "";
		m_requestBody = ""; // a command without req_body has none
		try{
			// Extract the JSON request command.
			String cmdData = StringUtil.convertStreamToString(request.getInputStream());
			JSONObject jsonObject = new JSONObject(cmdData);

			// The command is the first key from keySet. JSONObject does not define key order, so
			// the body is expected to carry exactly one top-level key.
			Set<String> s = jsonObject.keySet();
			int n = s.size();
			if (n > 0) {
				String[] keyArr = new String[n];
				int i = 0;
				for (String x : s) {
					keyArr[i++] = x;
				}
				cmd = keyArr[0];
			}

			if (!cmd.isEmpty()) {
				// Both casts and the req_body lookup throw when the shape differs. The catch then
				// logs the error and still returns the command name found, with m_requestBody left
				// empty.
				JSONObject req_data = (JSONObject) jsonObject.get(cmd);
				JSONObject req_body = (JSONObject) req_data.get("req_body");
				m_requestBody = req_body.toString();
			}
		}
		catch (Exception err) {
			logger.error("error while parsing the command" + err.toString());
		}
		return cmd;
	}

	/*
	 * Executes commands from the request
	 * @ param request  http servlet  request
	 */
	public RefreshEvent doCommand(HttpServletRequest request, HttpServletResponse response) {
		// Handles one console request from start to finish. It stores the request for handlers
		// that need it, resets the reply, reads the command, checks the session user, works out
		// the console group, checks CSRF, dispatches, and finally writes m_sResponseData as JSON.
		// The return value is the handler's RefreshEvent, or null.
		RefreshEvent event = null;
		m_Request = request;
		//reset the response
		m_sResponseData = "";
		// request.getSession() creates a session when none exists, so a new visitor reaches the
		// null-user branch below rather than failing here.
		String strUserName = (String)request.getSession().getAttribute("USER_ID");
		String strCommand = getCommand(request);

		//If command = CmdGetServerAuthType then check for MSIDP
		if(strCommand.equalsIgnoreCase(strCmdGetServerAuthType)){
			doCmdGetServerAuthType(request, response);
			ServerCOMUtils.WriteJSONtoResponseFromXML(response, m_sResponseData);
			return event;
		}

		//If command = CmdGetOktaSettings, return okta settings
		if (strCommand.equalsIgnoreCase(strCmdGetOktaSettings)) {
			doCmdGetOktaSettings(request, response);
			ServerCOMUtils.WriteJSONtoResponseFromXML(response, m_sResponseData);
			return event;
		}

		// With no logged-in user, HandleSessTimeout writes the timeout reply itself. The method
		// returns null so the final write at the end is not repeated.
		if(strUserName == null || strUserName.isEmpty()){
			if(logger.isEnabledFor(Level.WARN)) {
				logger.warn("Username is undefined or empty in the request.");
			}
			HandleSessTimeout(request, response);
			return null;
		}
		// Logout needs only the session, so it skips the group lookup and the CSRF check and goes
		// straight to the final write.
		if (strCommand.equalsIgnoreCase(strCmdLogoutUser)){
			LogoutUser(request,response,null);
		}
		else{
			/*
			 * get user group and areas according to DB
			 */
			//holds if user can view area
			HashMap<String,Boolean> mapViewArea = new HashMap<String,Boolean>();
			//holds if user can view reports of area
			HashMap<String,Boolean> mapReportAreas = new HashMap<String,Boolean>();
			
			// A non-empty role list, or the default role admin name, switches the request to role
			// mode. That flag decides the tables for the group lookup here and for every handler
			// after it.
			ArrayList<String> roles = fetchRolesFromCookie(request);
			
    	  setIsUsingADFSSSO(AuthAgent.adfsDefaultAdminUser.equals(strUserName) || roles.size() > 0);
     	
     	   // Fills mapViewArea and mapReportAreas with the areas the user may view or report on,
     	   // and updates nCurAdminGrpId. It returns null when the user's console group does not
     	   // list this command.
     	   WebAdminGroup group = GetGroupByUserAndCommand(strUserName,strCommand,mapViewArea, mapReportAreas, roles);
    			// The CSRF check runs after the group lookup, so the area maps and nCurAdminGrpId
    			// are already updated even for a blocked request. A blocked request returns null
    			// without writing any reply body.
    			if (CsrfUtils.isCsrfRequest(request, response)) {
    				logger.debug("=========================================");
    				logger.error("============ A CSRF Request was blocked. ============");
    				logger.debug("strCommand" + strCommand);
    				logger.debug("strUserName" + strUserName);
    				logger.debug("=========================================");
    				return null;
    			}
    			
                // CreateSession runs before the handler so the AUTH_ area attributes are in the
                // session for this request and later ones.
                if(group != null){
                	CreateSession(request,strUserName,mapViewArea,group);
                    // Each branch writes its reply into m_sResponseData. A command the group
                    // allows but no branch names leaves the reply empty, and an empty JSON
                    // conversion is written.
                    if(strCommand.equalsIgnoreCase(strCmdGetClientView)) {
                        doCmdGetClientView(group);
                    }else if(strCommand.equalsIgnoreCase(strCmdGetUserData)) {
                        doCmdGetUserData(group);
                    }else if(strCommand.equalsIgnoreCase(strCmdGetProjData)) {
                    	doCmdGetProjData(group,mapViewArea, roles);
                    }else if (strCommand.equalsIgnoreCase(strCmdGetReportsData)) {
						doCmdGetReportsData(group,mapReportAreas, roles);
	                }
                    else if(strCommand.equalsIgnoreCase(strCmdGetDBData)){
                    	doCmdGetDBData();
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdGetSearchData)){
                    	doCmdGetSearchData();
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdGetModData)){
                    	doCmdGetModData();
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdSetSearchSettings)){
                    	doCmdSetSearchSettings(request);
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdSetModerationSettings)){
                    	doCmdSetModerationSettings(request);
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdSetDatabaseSettings)){
                    	doCmdSetDatabaseSettings(request);
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdExportSetup)){
                    	doCmdExportSetup(request);
                    }
                    else if(strCommand.equalsIgnoreCase(strCmdGetTroubleData)){
                    	doCmdGetTroubleData(group,mapReportAreas);
                    }
					else if(strCommand.equalsIgnoreCase(strCmdDeleteTroubleData)){
                       	doCmdDeleteTroubleData(group, request,mapReportAreas);
                    }
					else if (strCommand.equalsIgnoreCase(strCmdAddUserToGroup)) {
						doCmdAddUserToGroup(request);
                    } else if (strCommand.equalsIgnoreCase(strCmdCreateNewUser)) {
                		doCmdCreateNewUser(request);
                    } else if (strCommand.equalsIgnoreCase(strCmdRemoveUserFromGroup)) {
                		doCmdRemoveUserFromGroup(request, strUserName);
                    } else if (strCommand.equalsIgnoreCase(strCmdGetAreaData)) {
                		doCmdGetAreaData(group);
                    } else if (strCommand.equalsIgnoreCase(strCmdAddGroupToArea)) {
                		doCmdAddGroupToArea(request);
                    } else if (strCommand.equalsIgnoreCase(strCmdCreateNewGroup)) {
               	    	doCmdCreateNewGroup(request);
                    } else if (strCommand.equalsIgnoreCase(strCmdRemoveGroupFromArea)) {
                	    doCmdRemoveGroupFromArea(request);
                    } else if (strCommand.equalsIgnoreCase(strCmdDeleteGroup)) {
                	    doCmdDeleteGroup(request);
					} else if (strCommand.equalsIgnoreCase(strCmdProjOrderModified)) {
						// Only these six handlers change areas or projects, so only they return a
						// RefreshEvent; every other branch leaves event null.
						event = doCmdProjOrderModified(request);
					} else if (strCommand.equalsIgnoreCase(strCmdMergeViewModified)) {
						event = doCmdMergeViewModified(request);
					} else if (strCommand.equalsIgnoreCase(strDeleteProj)) {
						event = doCmdDelProj(request);
					} else if (strCommand.equalsIgnoreCase(strCmdCreateNewArea)) {
						event = doCmdCreateNewArea(request);
					} else if (strCommand.equalsIgnoreCase(strCmdRemoveArea)) {
						event = doCmdRemoveArea(request);
					} else if (strCommand.equalsIgnoreCase(strCmdAreaAccessModified)) {
						event = doCmdAreaAccessModified(request);
                    } else if (strCommand.equalsIgnoreCase(strCmdDeleteUser)) {
                    	DeleteUser(request, strUserName);
					} else if (strCommand.equalsIgnoreCase(strCmdEditUser)) {
						EditUser(strUserName, request, response);
                    }
                }
                else{
                	// A null group has two meanings here. If the database is disconnected, that
                	// fault is written at once and the method returns. Otherwise the not-ready
                	// fault is stored and written by the shared write below.
                	if (!m_dbMgr.isConnected()){
                		m_sResponseData = String.format(
                				"<CmdDbNotConnected><faultcode>%d</faultcode><faultstring>CmdDbNotConnected</faultstring></CmdDbNotConnected>",Integer.valueOf(-1879113720));
            			ServerCOMUtils.WriteJSONtoResponseFromXML(response, m_sResponseData);
            			return null;
                	}
                	else
                	{
                		m_sResponseData = String.format(
                				"<CmdServerNotReady><faultcode>%d</faultcode><faultstring>CmdServerNotReady</faultstring></CmdServerNotReady>",Integer.valueOf(-1879113724));
                	}
                }
			}//else
		// The single write for the normal paths, whether the reply came from a handler, from
		// LogoutUser or from the not-ready fault.
		ServerCOMUtils.WriteJSONtoResponseFromXML(response, m_sResponseData);
		return event;
	}
	
	/**
	 * Ends the session and builds the logout reply with a redirect to the admin index page. A null
	 * faultCode means a plain logout: success is 1 and a fixed code is used. EditUser passes its
	 * own code and gets success 0, so the client can tell a forced logout from one the user asked
	 * for.
	 */
	private void LogoutUser(HttpServletRequest request,HttpServletResponse response,String faultCode){
		HttpSession session = request.getSession();
		session.invalidate();
		String strResult = "0"; //failure
		String RedirectUrl = request.getContextPath() + CServerFolders.getAdminUrl() + "/index.html";
		if(faultCode==null){
			strResult = "1";//success
			faultCode = String.format("%d",Integer.valueOf(-1879113712));
		}
		m_sResponseData = String.format(
			"<CmdLogoutUserResponse><Success value=\"%s\" faultcode=\"%s\" redirect=\"%s\"/></CmdLogoutUserResponse>", strResult, faultCode, RedirectUrl); 
	}

	/**
	 * Answers CmdGetServerAuthType before login with the auth settings. The implicit-grant flag is
	 * stored in the session before RedirectToIDP runs, because RedirectToIDP reads it back from
	 * the session.
	 */
	private void doCmdGetServerAuthType(HttpServletRequest request, HttpServletResponse response)
	{
		String isMSIDP = m_svrData.getProperty("isMSIDP");
		String isOkta = m_svrData.getProperty("isOkta");
		String strPrimaryKey = m_svrData.getProperty("msidpPrimaryKey");
		String isImplicitGrantFlowEnabled = m_svrData.getProperty("isImplicitGrantFlowEnabled");
		HttpSession session = request.getSession();
		session.setAttribute("sessVarIsImplicitGrantFlow", isImplicitGrantFlowEnabled);
	
		String redirectUrl = "";
		// isMSIDP must be set, since equals is called on it. Only the value "1" builds a redirect
		// URL; any other value sends an empty redirectUrl.
		if(isMSIDP.equals("1"))
			redirectUrl = RedirectToIDP(request, response);

		m_sResponseData = "<CmdGetServerAuthTypeResponse><details primaryKey=\""+strPrimaryKey + "\" isOkta=\"" + isOkta + "\" " +
			"msidp=\""+isMSIDP+"\" redirectUrl=\""+redirectUrl+"\" /></CmdGetServerAuthTypeResponse>";
	}
	
	/**
	 * Builds the identity provider's authorization URL by replacing placeholder words in a
	 * template, and returns it URL-encoded as a whole. m_requestBody must hold a JSON object,
	 * which may carry only_login. On an encoding or hashing failure it returns an empty string.
	 */
	private String RedirectToIDP(HttpServletRequest request,HttpServletResponse response){
		HttpSession sess = request.getSession();
		try {
			JSONObject jsonObject = new JSONObject(m_requestBody);
			String strLoginOnly = null;
			// A PKCE verifier and its challenge are made on every call, but only the
			// authorization-code branch sends the challenge and keeps the verifier.
			String challengeVerify = PkceUtil.generateCodeVerifier();
			String codeChallenge = PkceUtil.generateCodeChallange(challengeVerify);

			HttpSession session = request.getSession();
			String isAuthCodeGrantFlow = (String) session
					.getAttribute("sessVarIsAuthGrantFlow");
			String isImplicitGrantFlowEnabled = (String) session
					.getAttribute("sessVarIsImplicitGrantFlow");

			// only_login is read as text, so the JSON boolean true and the string "true" both
			// match the ignore-case compare.
			if (jsonObject.has("only_login"))
				strLoginOnly = jsonObject.get("only_login").toString();

			if (strLoginOnly != null
					&& strLoginOnly.compareToIgnoreCase("true") == 0) {
				session.setAttribute(
						"strSessLoginOnly",
						strLoginOnly);
			} else {
				// Once strSessLoginOnly is "true", a later request without only_login leaves it
				// "true"; "false" is only written when the attribute is absent.
				if (session
						.getAttribute("strSessLoginOnly") == null)
					session.setAttribute(
							"strSessLoginOnly", "false");
			}

			String redirectURI;
			String UrlString;
			// The implicit token flow is used only when the request is login-only and the implicit
			// flag read from the session is "1". Its redirect target is the admin index page
			// rather than the current request URI.
			if (strLoginOnly != null
					&& strLoginOnly.compareToIgnoreCase("true") == 0
					&& isImplicitGrantFlowEnabled.equals("1")) {
				redirectURI = request.getScheme() + "://"
						+ request.getServerName() + ":"
						+ request.getServerPort() + request.getContextPath() + CServerFolders.getAdminUrl() + "/index.html";
				// Placeholder words (clientId, _scope, redirectUri) are swapped for configured
				// values below. The configured msidpParams text is appended unchanged.
				UrlString = m_svrData.getProperty("msidpAuthAPI") + "?client_id=clientId&scope=_scope&redirect_uri=redirectUri&response_type=token"
						+ m_svrData.getProperty("msidpParams");
				UrlString = UrlString.replace("responseType", "token");
				UrlString = UrlString.replace("_scope", m_svrData.getProperty("msidpScope"));

			} else {
				redirectURI = request.getScheme() + "://"
						+ request.getServerName() + ":"
						+ request.getServerPort() + request.getRequestURI();
					// Authorization-code template with PKCE. response_mode=query asks for the code
					// in the query string of the redirect, which points back at the current
					// request URI.
					UrlString = m_svrData.getProperty("msidpAuthAPI") + "?response_mode=query&client_id=clientId&scope=_scope&redirect_uri=redirectUri&" 
					+ "response_type=responseType&code_challenge=codeChallenge&"
					+ "code_challenge_method=codeChallengeMethod"
					+ m_svrData.getProperty("msidpParams");
				UrlString = UrlString.replace("responseType", "code");
				UrlString = UrlString.replace("_scope", m_svrData.getProperty("msidpScope"));
				// codeChallengeMethod must be replaced before codeChallenge. "codeChallenge" is a
				// prefix of "codeChallengeMethod", so the other order would put the challenge into
				// the method placeholder and leave "Method" trailing after it.
				UrlString = UrlString.replace("codeChallengeMethod", "S256");
				UrlString = UrlString.replace("codeChallenge",  codeChallenge);
				// The verifier stays in the session because, under PKCE, it must be presented when
				// the returned code is exchanged for a token.
				sess.setAttribute("challengeVerify", challengeVerify );

			}
		
			// These replacements apply to both templates, so they run after the branch.
			UrlString = UrlString.replace("clientId", m_svrData.getProperty("msidpClientID"));
			UrlString = UrlString.replace("redirectUri", redirectURI);
			
			logger.trace("redirect uri: "+UrlString);

			// The whole URL is encoded, including its own ? and &, so the client must decode it
			// before navigating.
			return URLEncoder.encode(UrlString, "UTF-8");
		}
		catch (UnsupportedEncodingException  | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Returns the Okta settings of the server.
	 */
	private void doCmdGetOktaSettings(HttpServletRequest request, HttpServletResponse response) {

		// Copies six identity-provider settings from server properties into attributes of one
		// reply element. This command is answered before login, so it needs no session user.
		String strOktaBaseUrl = m_svrData.getProperty("oktaBaseURL");
		String strOktaIssuer = m_svrData.getProperty("oktaIssuer");
		String strOktaRedirectUri = m_svrData.getProperty("oktaRedirectUri");
		String strOktaResponseType = m_svrData.getProperty("oktaResponseType");
		String strOktaClientID = m_svrData.getProperty("oktaClientID");
		String strOktaScope = m_svrData.getProperty("oktaScope");

		m_sResponseData = String.format("<CmdGetOktaSettingsResponse oktaBaseUrl=\"%s\" oktaIssuer=\"%s\" oktaRedirectUri=\"%s\" "
				+ "oktaResponseType=\"%s\" oktaClientID=\"%s\" oktaScope=\"%s\"    />" ,strOktaBaseUrl,
				strOktaIssuer,strOktaRedirectUri,strOktaResponseType,strOktaClientID,strOktaScope);
	}
	
	
	/**
	 * Builds the session-timeout fault with a redirect to the admin index page and writes it
	 * straight to the response, because doCommand returns right after calling this.
	 * CsrfUtils.generateAndSaveCsrfToken is called after the write.
	 */
	private void HandleSessTimeout(HttpServletRequest request,HttpServletResponse response){
		@SuppressWarnings("unused")
		HttpSession session = request.getSession();
		String RedirectUrl = request.getContextPath() + CServerFolders.getAdminUrl() + "/index.html";
		m_sResponseData = String.format("<CmdSessionTimeout><faultcode>%s</faultcode><faultstring>%s</faultstring><detail>%s</detail></CmdSessionTimeout>",
				String.format("%d",Integer.valueOf(-1879113721)),"CmdSessionTimeout",RedirectUrl);
		ServerCOMUtils.WriteJSONtoResponseFromXML(response, m_sResponseData);
		CsrfUtils.generateAndSaveCsrfToken(request, response);
	}
	/**
	 * update the user session
	 * @param request   http servlet request
	 * @param strUser webadmin user name
	 * @param arrViewAreas   hashmap of allowed view areas 
	 * @param group  webadmin usergroup
	 */
	private void CreateSession(HttpServletRequest request,String strUser,HashMap<String,Boolean> arrViewAreas,WebAdminGroup group){
		// Marks each area the user may view with a session attribute AUTH_<area> holding the user
		// name. RoboAdmin gets every configured area. Others get only the keys of the view map:
		// areas Sales and HR with a view map of {HR} give only AUTH_HR. Attributes are only ever
		// added here, never removed.
		HttpSession session = request.getSession();
		if(group.GetGroupName().equals(grpAdmin)){
			ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
			for(int i=0;i < areaList.size(); i++) {
				session.setAttribute(String.format("AUTH_%s", areaList.get(i).strAreaName), strUser);
			}
		}
		else {
			Set<String> entrySet = arrViewAreas.keySet();
			Iterator<String> iter = entrySet.iterator();
			while(iter.hasNext()) {
				String curArea = iter.next();
				session.setAttribute(String.format("AUTH_%s", curArea), strUser);	
			}
		}
	}
	
	/**
	 * Deletes the user named in RemoveUserData.Remove.name. Result codes: 0 when users try to
	 * delete themselves (exact compare), 2 for the default admin id (ignore-case compare), 1 when
	 * UserManagement.deleteUser succeeds, and -1 on failure or exception. The reply always carries
	 * fresh UserData so the client can redraw its list.
	 */
	private void DeleteUser(HttpServletRequest request, String strLoginUser) {
		String strResult = "0";
		String strError = "";
		try {
			// Extract data to delete a user.
			JSONObject jsonObj = new JSONObject(m_requestBody);
			JSONObject RemoveUserData = (JSONObject) jsonObj.get("RemoveUserData");
			JSONObject Remove = (JSONObject) RemoveUserData.get("Remove");
			String strUserName = Remove.getString("name");
			String strDefaultUid = m_svrData.getProperty("DefAdminUid");
			// Make sure user doesn't delete own records
			if(strLoginUser.equals(strUserName)){
				strResult="0";
			}else if(strUserName.equalsIgnoreCase(strDefaultUid)){
				strResult="2";
			}
			else if(UserManagement.deleteUser(strUserName)){
				strResult="1";
			}else{
				strResult = "-1";
			}
		} catch(Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to delete the user: " + strLoginUser,ex);
			}
			strResult = "-1";
		}

		// GetUserData is appended inside the wrapper element, and it opens its own database
		// connection.
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<UserRemovedData>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>", strResult, strError));
		buff.append(GetUserData());
		buff.append("</UserRemovedData>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}

	/**
	 * Sets a new password for EditUserData.name. The stored value is Hash.getHashText of the
	 * password. For the default admin id, ServerData.updateAdminPwd is also given the plain
	 * password, so both copies change together.
	 */
	private void EditUser(String strLoginUser, HttpServletRequest request, HttpServletResponse response) {
		String strResult = "0";
		String strError = "";
		String strUserName = "";
		try {
			// Extract data to edit details for a user.
			JSONObject jsonObj = new JSONObject(m_requestBody);
			JSONObject UserData = (JSONObject) jsonObj.get("EditUserData");
			strUserName = UserData.getString("name");
			String strPwd = UserData.getString("password");
			String strPwdHash = Hash.getHashText(strPwd);
			if(UserManagement.editUser(strUserName,strPwdHash)){
				strResult="1";
				String strDefaultUid = m_svrData.getProperty("DefAdminUid");
				if(strUserName.equalsIgnoreCase(strDefaultUid))
					m_svrData.updateAdminPwd(strPwd);
			}
			else{
				strResult = "-1";
			}
		} catch(Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to edit details for the user: " + strLoginUser,ex);
			}
			strResult = "-1";
		}
		// When users change their own password (ignore-case match), the reply is a forced logout
		// with a specific fault code instead of UserEdited. The session is invalidated, so they
		// must sign in again with the new password.
		if (strResult.equals("1") && strLoginUser.equalsIgnoreCase(strUserName))
			LogoutUser(request,response,Integer.toString(-1879113711));
		else {
			StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			buff.append("<UserEdited>");
			buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
			buff.append(GetUserData());
			buff.append("</UserEdited>");
			buff.trimToSize();
			m_sResponseData = buff.toString();
		}
	}

	/**
	 * Returns <RealPath>/WEB-INF/WebAdmin/ with a trailing separator, so callers append a file
	 * name directly.
	 */
	public String GetResourcePath() {
		return m_svrData.getProperty("RealPath") + File.separator + "WEB-INF"
			+ File.separator + "WebAdmin" + File.separator;
	}
	
	 /**
	  * Reads the role list from the first cookie named "roles". The value goes through
	  * AuthAgent.Decrypt with "$" and the plain text is split on "####": "Editors####Viewers"
	  * gives [Editors, Viewers]. With no cookies or no roles cookie the list is empty, and
	  * doCommand then uses the user-database path.
	  */
	 public static ArrayList<String> fetchRolesFromCookie(HttpServletRequest request) {
		    String authorised_for = "";
		    ArrayList<String> roles = new ArrayList<String>();
		    javax.servlet.http.Cookie[] cookies = request.getCookies() ;

	    	if(cookies != null){
		      for(int i = 0; i < cookies.length; i++) {
		         Cookie cookie = cookies[i] ;
		         if(cookie.getName().equals("roles")) {
		        	authorised_for = cookie.getValue();
		        	String plainCookie = AuthAgent.Decrypt(authorised_for, "$");
		        	// String.split on an empty string yields one empty element, so a decrypted
		        	// empty value gives a one-element list, and that alone switches the request to
		        	// role mode.
		        	String rolesArr[] = plainCookie.split("####");
		    	    for(String role: rolesArr) {
		    	    	roles.add(role);
		    	    }
		    	    return roles;
		    	    }	
		         else {
		    	      LOGGER.debug("Name : " + cookie.getName( ) + ",  ");
		    	}
	    }
	       return roles;
	    }
	    else
	    {
	    	LOGGER.debug("No cookies founds");
	    	return roles;
	    }
	 }
	
	/**
	 * looks for the webadmin user
	 * @param strUser  webadmin user name
	 * @param strCommand  command to operate on server
	 * @param arrViewArea the hashmap of allowed view areas
	 * @param arrReportAreas the hashmap of allowed report areas
	 * @return    webadmin group
	 */
	private WebAdminGroup GetGroupByUserAndCommand(String strUser,String strCommand,HashMap<String,Boolean> arrViewArea, HashMap<String,Boolean> arrReportAreas, ArrayList<String> roles){
		// Maps the caller to one console group and checks it allows the command. One path runs for
		// database users, the other for roles or the default role admin. Both fill the view map
		// (access type 2) and the report map (type 4) and update nCurAdminGrpId when a call
		// returns an id other than -1. Any exception returns null.
		WebAdminGroup grp = null;
		try {
			ArrayList<Integer> arrGrps;
			int nGrpId = -1;
			// The user-database path: groups come from the user's memberships.
			if(roles.size() == 0 && !AuthAgent.adfsDefaultAdminUser.equals(strUser)) {
				arrGrps = m_dbMgr.getRHSGroupsForUser(strUser);
				nGrpId = m_dbMgr.getAllowedAreas(arrGrps,2,arrViewArea);
				if(nGrpId != -1)
					nCurAdminGrpId = nGrpId;
					
				// nGrpId is overwritten here, so the admin choice below rests only on the id
				// returned by the report-area call; the view call's id only feeds nCurAdminGrpId.
				nGrpId = m_dbMgr.getAllowedAreas(arrGrps, 4, arrReportAreas);
				if (nGrpId != -1) {
					nCurAdminGrpId = nGrpId;
				}
	                
				// Group choice: any id gives RoboAdmin; view and report areas give
				// RoboViewAndReport; view only gives RoboView; report only gives RoboReports; none
				// gives null. Example: view map {Sales}, report map empty, report call -1, so the
				// group is RoboView.
				if(nGrpId != -1) {
					grp = m_groupMap.get(grpAdmin);
				}else if(arrViewArea.size() > 0){
					if (arrReportAreas.size() > 0) {
						grp = m_groupMap.get(grpViewReports);
					} else {
						grp = m_groupMap.get(grpView);
					}
	                } else if (arrReportAreas.size() > 0) {
					grp = m_groupMap.get(grpReports);
				}
				// Even with a group chosen, a command not listed for it in WebAdmin.xml returns
				// null. doCommand then replies with a not-ready or not-connected fault rather than
				// running the command.
				if (grp != null && grp.IsCommandOfGroup(strCommand)){
					return grp;
				}
				return null;
			} else {
				// The role path: the second argument tells the lookup whether this is the default
				// role admin. That user always gets RoboAdmin at the check below, whatever the
				// area maps hold.
				arrGrps = m_dbMgr.getRHSGroupsForRoles(roles, AuthAgent.adfsDefaultAdminUser.equals(strUser));
				nGrpId = m_dbMgr.getAllowedAreasByRole(arrGrps, 2, arrViewArea);
				if(nGrpId != -1)
					nCurAdminGrpId = nGrpId;
				
				nGrpId = m_dbMgr.getAllowedAreasByRole(arrGrps, 4, arrReportAreas);
				if (nGrpId != -1) {
					nCurAdminGrpId = nGrpId;
				}
			
				if(nGrpId != -1 || AuthAgent.adfsDefaultAdminUser.equals(strUser)) {
					grp = m_groupMap.get(grpAdmin);
				} else if(arrViewArea.size() > 0){
					if (arrReportAreas.size() > 0) {
						grp = m_groupMap.get(grpViewReports);
					} else {
						grp = m_groupMap.get(grpView);
					}
				} else if (arrReportAreas.size() > 0) {
					grp = m_groupMap.get(grpReports);
				}
				if (grp != null && grp.IsCommandOfGroup(strCommand)){
					return grp;
				} else {
					return null;
				}
			}
		} catch(Exception ex){
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to retrieve details for the user: " + strUser + " and command: " + strCommand,ex);
			}
			return null;
		}
		
	}
	
	/**
	 * The reply is the XML declaration followed by the group's view markup as it came from
	 * WebAdmin.xml.
	 */
	private void doCmdGetClientView(WebAdminGroup group){
		String sView = group.GetView();
		StringBuffer buff = new StringBuffer("");
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append(sView);
		buff.trimToSize();		
		m_sResponseData = buff.toString();
	}
		
	/**
	 * Unlike the other getters, this reply has no XML declaration in front of the UserData
	 * element.
	 */
	private void doCmdGetUserData(WebAdminGroup group){
		StringBuffer buff = new StringBuffer("");
		buff.append(GetUserData());
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Returns the AreaData document for every configured area, for the client's permission editor.
	 */
	private void doCmdGetAreaData(WebAdminGroup group){
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append(GetAreaData(m_svrData.getAreaList()));
		m_sResponseData = buff.toString();
	}
	/**
	 * Returns the AreaData XML: one areasArray per area with the groups and their access types,
	 * followed by groupsData listing all groups.
	 */
	private String GetAreaData(ArrayList<ServerData.AreaData> areaList) {
		// Builds AreaData in two parts. First, one areasArray per area, holding groupsArray
		// children whose protected attribute lists the group's access types as comma-separated
		// numbers. Then a groupsData list of all group names. One connection serves every query.
		// Any failure outside the per-query catches returns an empty string.
		Connection conn = null;
		HashMap<String,String> groups = new HashMap<String, String>(); 
		try {
			XMLUtil.XMLWriter writer = XMLUtil.getXMLWriter(false);
			writer.createStartElement("AreaData");

			conn = m_dbMgr.GetConnection(); 
			String strSqlArea = "";
			// Rows with type 1 match every area, because the OR ignores ha_AreaName for them. A
			// group with type 1 anywhere therefore shows under every area. The same statement is
			// prepared again for each area.
			if (getIsUsingADFSSSO()) {
				strSqlArea += "SELECT TRoboRoles.rg_GroupName as rg_GroupName, ac_AccessTypeID FROM TRoboRoles, TRolePermissions"
				                               + " WHERE TRolePermissions.rg_GroupID=TRoboRoles.rg_GroupID AND ((ac_AccessTypeID<>1 AND ha_AreaName=?) OR (ac_AccessTypeID=1))"
				                               + " ORDER BY TRoboRoles.rg_GroupName";	
			} else {
				strSqlArea += "SELECT TRoboGroups.rg_GroupName as rg_GroupName, ac_AccessTypeID FROM TRoboGroups, TGroupPermissions"
				                               + " WHERE TGroupPermissions.rg_GroupID=TRoboGroups.rg_GroupID AND ((ac_AccessTypeID<>1 AND ha_AreaName=?) OR (ac_AccessTypeID=1))"
				                               + " ORDER BY TRoboGroups.rg_GroupName";					
			}
			// The numbers follow the mapping in doCmdAddGroupToArea: 1 admin, 2 view, 3 publish, 4
			// report. Example rows for Sales, (Editors,2), (Editors,4) and (Admins,1), give
			// Editors "2,4" and Admins "1".
			if(areaList != null) {
				for(int i = 0; i < areaList.size(); i++) {
					String strAreaName = areaList.get(i).strAreaName;
					boolean bIsProtected = areaList.get(i).bIsProtected;
					String strProtected = (bIsProtected)?"1":"0";
					writer.createStartElement("areasArray").addAttribute("name", strAreaName).addAttribute("protected", strProtected);
					
					PreparedStatement areaStmt = null;
					ResultSet rsArea = null;
					try {
						areaStmt = conn.prepareStatement(strSqlArea);
						areaStmt.setString(1, strAreaName);
						rsArea = areaStmt.executeQuery();
						
						while(rsArea.next()){
							String strGrp = rsArea.getString("rg_GroupName");
							int nAccessid = rsArea.getInt("ac_AccessTypeID");
							if(strGrp!=null)
							{
								if(groups.containsKey(strGrp))
								{
									//a group can have more than one access type for the area, collect them all
									String val = groups.get(strGrp);
									val = val +","+new Integer(nAccessid).toString();
									groups.put(strGrp, val);
								}
								else
									groups.put(strGrp,new Integer(nAccessid).toString());
							}
						}
						//iterate over the group, write the group names and the corresponding accesstype
						//access types are comma separated (1,2)
						for (Map.Entry<String,String> entry : groups.entrySet()) 
						{
							// The groups are written in HashMap order, so the group-name order
							// from the SQL ORDER BY is not kept in the output; only the order of
							// types within one group's list follows the rows.
							String grp = entry.getKey();
							String val= entry.getValue();
							writer.createStartElement("groupsArray").addAttribute("name", grp).addAttribute("protected", val).closeElement();
						}
						// The map is cleared after each area so the next area's access lists start
						// empty.
						groups.clear();
					} catch (SQLException ex) {
						if (logger.isEnabledFor(Level.ERROR)) {
							logger.error("Failed to retrieve data for the area: " + strAreaName,ex);
						}
					}  finally {
						DBUtils.closeResultSet(rsArea);
						DBUtils.closeStatement(areaStmt);
					}
					writer.closeElement(); //areasArray for this specific area                             
				}
			}
			// groupsData lists every group or role, including those without any permission, so the
			// client can offer them for assignment.
			String strSqlAllGrps = "";
			if (getIsUsingADFSSSO()) {
				strSqlAllGrps += "SELECT rg_GroupName FROM TRoboRoles";
			} else {
				strSqlAllGrps += "SELECT rg_GroupName FROM TRoboGroups";
			}
			writer.createStartElement("groupsData");
			PreparedStatement grpStmt = null;
			ResultSet rsAllGrps = null;
			try {
				grpStmt = conn.prepareStatement(strSqlAllGrps);
				rsAllGrps = grpStmt.executeQuery();
				while(rsAllGrps.next()){
					writer.createStartElement("groupsArray").addAttribute("name", rsAllGrps.getString("rg_GroupName")).closeElement();
	            }
			}catch (Exception ex){
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error("Failed to retrieve groups data.",ex);
				}
			}  finally {
				DBUtils.closeResultSet(rsAllGrps);
				DBUtils.closeStatement(grpStmt);
			}	
			writer.closeElement(); //groupsData
			writer.closeElement(); //areadata
			// writer.close() returns the finished XML text that becomes the result.
			return writer.close();
			
		} catch(Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to retrieve database connection from database manager.",e);
			}
		} finally {
			DBUtils.closeConnection(conn);
		}
		return "";
	}
	
	/**
	 * Returns the UserData XML with the groups and their users
	 * @return UserData string
	 */
	private String GetUserData() {
		// Builds UserData: one GroupsArray per group with its UsersArray members, plus its
		// LdapGroupArray entries when authtype is ldap. For other auth types, a final pseudo-group
		// with allusers="1" lists every database user. authtype must be set, since
		// equalsIgnoreCase is called on it.
		String strAuthType = m_svrData.getProperty("authtype");
		
		String strLdap = "0";
		if(strAuthType.equalsIgnoreCase("ldap"))
			strLdap = "1";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringWriter buffer = new StringWriter();
		try {
			conn = m_dbMgr.GetConnection();
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
			writer.writeStartElement("UserData");
			writer.writeAttribute( "ldap", strLdap );
			String strSql = "";
			// Groups come from the roles table in role mode and from the groups table otherwise.
			// Members are read from m_dbMgr.getUserGrpTable() in both modes.
			if (getIsUsingADFSSSO()) {
				strSql += "SELECT rg_GroupID,rg_GroupName FROM TRoboRoles";		                
			} else {
				strSql += "SELECT rg_GroupID,rg_GroupName FROM TRoboGroups";
			}
			stmt = conn.prepareStatement(strSql);
			rs = stmt.executeQuery();
			
			
			// Rows with a null name are skipped. For each other group, the nested helpers each
			// open their own connection while this result set is still open.
			while (rs.next() ) {				
				int nGrpId = rs.getInt("rg_GroupID");
				String strGrpName = rs.getString("rg_GroupName");
				if (strGrpName != null ) {
					writer.writeStartElement("GroupsArray");
					writer.writeAttribute( "name", strGrpName  );
					addUsersForGroup(writer,nGrpId,strLdap.equals("1"));
					if(strLdap.equals("1")){
						addLDAPGrpForGrp(writer,nGrpId);
					}
					writer.writeEndElement();
				}								
			}
			
			// The pseudo-group appears only for non-LDAP authentication, because only then are
			// users held in the local user table that getAllDBUsers reads.
			if(strLdap.equals("0")) {
				writer.writeStartElement("GroupsArray");
				if (getIsUsingADFSSSO()) {
					writer.writeAttribute( "name", AllUserRole  );
				} else {
					writer.writeAttribute( "name", AllUserGroup  );
				}
				writer.writeAttribute( "allusers", "1" );
				ArrayList<String> dbUsers = UserManagement.getAllDBUsers();
				if(dbUsers!=null){
					Iterator<String> iter = dbUsers.iterator();
					while(iter.hasNext()) {
						String usr = iter.next();
						writer.writeStartElement("UsersArray");
						writer.writeAttribute( "name", usr );
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
			//close userdata node
			writer.writeEndElement();
			
		} catch(Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to retrieve user(s) data for the authentication type: " + strAuthType,e);
			}
		}  finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		// Returns the text in the buffer, including when the try block failed part way.
		return buffer.toString();
	}
	
	/**
	 * Adds all the users of a group to the xmlstream
	 * @param writer XMLStreamwriter
	 * @param nGrpId group ID
	 */
	private void addUsersForGroup(XMLStreamWriter writer,int nGrpId,boolean bLdap) {
		// Writes one UsersArray per member of the group, ordered by user id, using a connection of
		// its own so the caller's open result set is left alone. Errors are logged and leave the
		// members written so far.
		String strSqlUsers = "SELECT ru_UserID FROM " + m_dbMgr.getUserGrpTable() + " WHERE rg_GroupID=? ORDER BY ru_UserID";
		
		Connection connUsers = null;
		PreparedStatement stmtUsers  = null;
		ResultSet rsUsers = null;
		try {
			connUsers = m_dbMgr.GetConnection();
			stmtUsers = connUsers.prepareStatement(strSqlUsers);
			// The numeric group id is bound as a string parameter.
			stmtUsers.setString(1, Integer.toString(nGrpId));
			rsUsers = stmtUsers.executeQuery();
			while(rsUsers.next()) {
				String strUserName = rsUsers.getString("ru_UserID");
				writer.writeStartElement("UsersArray");
				writer.writeAttribute( "name", strUserName  );
				writer.writeEndElement();
			}
		} catch(Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to add user(s) for the group id: " + nGrpId,ex);
			}
		} finally {
			DBUtils.closeResultSet(rsUsers);
			DBUtils.closeStatement(stmtUsers);
			DBUtils.closeConnection(connUsers);
		}
	}
	
	/**
	 * Writes the LDAP group names mapped to this console group, one LdapGroupArray each, on a
	 * separate connection. GetUserData calls it only when authtype is ldap.
	 */
	private void addLDAPGrpForGrp(XMLStreamWriter writer,int nGrpId){
		Connection connUsers = null;
		PreparedStatement stmtLdap  = null;
		ResultSet rsLdap = null;
		try {
			connUsers = m_dbMgr.GetConnection();
			String strSqlLdapRoles = "SELECT lg_LdapGroup FROM TLdapGroups WHERE rg_GroupID=?";
			stmtLdap = connUsers.prepareStatement(strSqlLdapRoles);
			stmtLdap.setInt(1, nGrpId);
			rsLdap = stmtLdap.executeQuery();
			while(rsLdap.next()) {
				writer.writeStartElement("LdapGroupArray");
				writer.writeAttribute("name",rsLdap.getString("lg_LdapGroup"));
				writer.writeEndElement();
			}
			
		} catch(Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to add ldap group for the group id: " + nGrpId,ex);
			}
		} finally {
			DBUtils.closeResultSet(rsLdap);
			DBUtils.closeStatement(stmtLdap);
			DBUtils.closeConnection(connUsers);
		}
	}
	
	/**
	 * An empty string from GetProjectData, whether from an error or a missing area, becomes an
	 * empty reply.
	 */
	private void doCmdGetProjData(WebAdminGroup group,HashMap<String,Boolean> arrViewArea, ArrayList<String> roles) {

		String strPrjData = GetProjectData(group,arrViewArea, roles);
		if(strPrjData.isEmpty()){
			m_sResponseData = "";
		}
		else{
			m_sResponseData = strPrjData;
		}
	}
	
	/**
	 * Returns the ProjectData XML of the areas the group may view, with a ProjectsArray
	 * element (name, size, publisher, date, url, type) for each project.
	 */
	private String GetProjectData(WebAdminGroup group,HashMap<String,Boolean> arrViewArea, ArrayList<String> roles) {
		// Builds ProjectData with one areasArray per visible area, marked merge 1 or 0 from the
		// area's MergeAllProjects property, holding that area's projects. It reads m_Request for
		// the base URL and the User-Agent, so it only works inside doCommand after m_Request is
		// set.
		StringWriter buffer = new StringWriter();
		try {
			// Create an XMLStreamWriter
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
			writer.writeStartElement("ProjectData");
			//Construct server url
			String strServerURL = m_Request.getRequestURL().toString() + "?project=";
			
			// Project links start from the admin request URL plus ?project=; GetPrjInfo appends
			// the name, type and area.
			ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
			for(int i = 0; i < areaList.size(); i++) {
				String strAreaName = areaList.get(i).strAreaName;
				boolean bView = false;
				// RoboAdmin sees every area; any other group sees only areas that are keys of the
				// view map.
				if(group.GetGroupName().equalsIgnoreCase(grpAdmin))
					bView = true;
				else 
					bView = arrViewArea.get(strAreaName) != null;
				if(bView) 
				{
					writer.writeStartElement("areasArray");
					writer.writeAttribute( "name", strAreaName );
					
					HelpArea area = m_AreaMgr.getArea(strAreaName);
					// An area on the server list that AreaManager does not know makes the whole
					// result empty, not just that area; the caller's empty check then sends an
					// empty reply.
					if(area == null) {
						m_sResponseData = String.format(
								"",Integer.valueOf(-1879113719));
						return "";
					}
						
					GlobalData gblData = area.getAreaData();
					if(gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true"))
						writer.writeAttribute( "merge", "1" );
					else 
						writer.writeAttribute( "merge", "0" );
					
					// The browser detected from User-Agent decides whether project names are
					// escaped in URLs (see GetPrjInfo).
					BrowserPool.IBrowser brow = gblData.getBrowser(m_Request.getHeader("User-Agent"));
	
					// Projects go out in a fixed order: FlashHelp, WebHelp (type ""), responsive
					// root projects, then frameless root projects. The type strings passed here
					// are the ones GetPrjInfo turns into type codes 2, 1, 3 and 4.
					HelpProjectList flashPrjs = gblData.getFlashHelpList();
					GetPrjInfo(writer,flashPrjs,"flashhelp",strServerURL, strAreaName, brow.IsExplorer());
					HelpProjectList webPrjs = gblData.getWebHelpList();
					GetPrjInfo(writer,webPrjs,"", strServerURL, strAreaName, brow.IsExplorer());
					HelpProjectList responsivePrjs = gblData.getResponsiveList().getRootProjects();
					GetPrjInfo(writer,responsivePrjs,"responsivehelp", strServerURL, strAreaName, brow.IsExplorer());
				    HelpProjectList framelessPrjs = gblData.getFramelessList().getRootProjects();
					GetPrjInfo(writer,framelessPrjs,"frameless", strServerURL, strAreaName, brow.IsExplorer());
	
					writer.writeEndElement();
				}
	         }
			writer.writeEndElement();
			// flush pushes the writer's pending output into the StringWriter before its text is
			// read.
			writer.flush();
			return buffer.toString();
		} catch(Exception ex) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to get projects data for the group: " + group.GetGroupName(),ex);
			}
			//return empty string
			return "";
		} 
	} 
	
	/**
	 * Writes one ProjectsArray per project in list order, delegating each to the per-project
	 * overload below.
	 */
	private void GetPrjInfo(XMLStreamWriter writer ,HelpProjectList prjList,String strType, String strServerURL, String strAreaName, boolean bIE) throws Exception {
		for(int i = 0; i < prjList.getSize(); i++){
			HelpProject prj = prjList.getItem(i);
			GetPrjInfo(writer, prj, strType, strServerURL, strAreaName, bIE);
		}
	}

	/**
	 * Builds ReportsData: one ReportsArray per report the group lists, the areas the group may
	 * report on, an "(All Area)" entry when there is more than one, and a chunk element with the
	 * ApiPageSize setting. Any exception, such as a report name not defined in WebAdmin.xml,
	 * leaves the reply empty.
	 */
	private void doCmdGetReportsData(WebAdminGroup group, HashMap<String, Boolean> mapReportAreas, ArrayList<String> roles) {
		
		try {
			XMLUtil.XMLWriter writer = XMLUtil.getXMLWriter(true);
			writer.createStartElement("ReportsData");	
			//Construct server url
			String strServerUrl = m_svrData.getProperty("ContextPath");
				
			//get the user reports
			ArrayList<String> arrReports = group.GetGroupReports();
				
			//create array of reports
			for (int i = 0; i < arrReports.size(); ++i) {
				// A report name listed for the group but missing from /WebAdmin/Reports gives null
				// here, and reading its fields throws, ending the whole reply.
				WebAdminReport report = m_reportMap.get(arrReports.get(i));
				String strUrl = EscapeText.forXML(strServerUrl + report.m_strUrl);
				writer.createStartElement("ReportsArray").addAttribute("name", report.m_strName).
					addAttribute("url", strUrl).addAttribute("description", report.m_strDescription).closeElement();
			}
			//create areas array
			ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
			// Collects the allowed area names joined by "|": Sales and HR give "Sales|HR". That
			// joined value becomes the value of the combined entry.
			String strAllAreaValue = "";
			int allowed = 0;
			for(int i = 0; i < areaList.size(); i++) {
				String strAreaName = areaList.get(i).strAreaName;
					
				boolean bViewReport = false;
				if(group.GetGroupName().equalsIgnoreCase(grpAdmin))
					bViewReport = true;
				else 
					bViewReport = mapReportAreas.get(strAreaName) != null;
	
				if (bViewReport) {
					writer.createStartElement("areasArray").addAttribute("name", strAreaName).addAttribute("value", strAreaName).closeElement();
					++allowed;
					if (strAllAreaValue.isEmpty()) {
						strAllAreaValue = strAreaName;
					} else {
						strAllAreaValue = strAllAreaValue + "|" + strAreaName;
					}
				}
			}
			// The combined entry is added only when two or more areas are allowed; with one area
			// it would only repeat that area.
			if (allowed > 1) {
				writer.createStartElement("areasArray").addAttribute("name", strAllArea).addAttribute("value", strAllAreaValue).closeElement();
			}
			//Get api page size.
			writer.createStartElement("chunk").addAttribute("recSize", m_svrData.getProperty("ApiPageSize")).closeElement();
			writer.closeElement();
			m_sResponseData = writer.close();
		} catch(Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to doCmdGetReportsData: ",e);
			}
		}
	}

	/**
	 * Fills the moderation template from the PostAnonymous and ModerationOn server properties and
	 * prefixes the XML declaration.
	 */
	private void doCmdGetModData() {
		HtmlBind.HtmlBindParams cParams = new HtmlBind.HtmlBindParams();
		cParams = new HtmlBind.HtmlBindParams();
		cParams.addParam("nPostAnonymous", m_svrData.getProperty("PostAnonymous"));
		cParams.addParam("nModerationOn", m_svrData.getProperty("ModerationOn"));
        
		HtmlBind bind = new HtmlBind(strModSettingData,true);
        String strModSettings = bind.bindParams(cParams);		
        String strBuff = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + strModSettings;
        
		m_sResponseData = strBuff;          
	}
	
	/**
	 * Builds SearchData from the search template. When reindex is "true", showSearch is 1 and all
	 * rescan and schedule values are bound from the Indexing* properties. Otherwise showSearch is
	 * 0 and no other value is supplied. reindex must be set.
	 */
	private void doCmdGetSearchData() {
		 
		HtmlBind.HtmlBindParams cParams = new HtmlBind.HtmlBindParams();
		cParams = new HtmlBind.HtmlBindParams();
		
		String strReIndex = m_svrData.getProperty("reindex");
        String strShowSearchSettings = "0";
        if (strReIndex.equalsIgnoreCase("true")) {
        	strShowSearchSettings = "1";
        	cParams.addParam("nRescan", m_svrData.getProperty("IndexRescan"));
        	cParams.addParam("nSearchSchedule", m_svrData.getProperty("IndexingSchedule"));
        	cParams.addParam("nHourlyHr", m_svrData.getProperty("IndexingHourlyHr"));
        	cParams.addParam("nDailyHour",  m_svrData.getProperty("IndexingDailyHr"));
         	cParams.addParam("nDailyMin", m_svrData.getProperty("IndexingDailyMin"));
            cParams.addParam("nWeeklyHour", m_svrData.getProperty("IndexingWeeklyHr"));
         	cParams.addParam("nWeeklyMin", m_svrData.getProperty("IndexingWeeklyMin"));
        	cParams.addParam("nWeeklyDay", m_svrData.getProperty("IndexingWeeklyDay"));
        }
        cParams.addParam("showSearch", strShowSearchSettings);
		
        HtmlBind bind = new HtmlBind(strSearchSettingData,true);
        String strSearchSettings = bind.bindParams(cParams);
        String strBuff = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<SearchData>" +
			 strSearchSettings  + "</SearchData>";
        
		m_sResponseData = strBuff;          
	}
	
	/**
	 * Builds DBData from the cleanup-schedule properties, using defaults for unset ones: schedule
	 * 3, days 90, hour 1, minute 0. DaysFromNow is always sent as 90 and is not read from a
	 * property.
	 */
	private void doCmdGetDBData() {
		HtmlBind.HtmlBindParams cParams = new HtmlBind.HtmlBindParams();
		String strDatabaseSchedule = m_svrData.getProperty("DatabaseSchedule");
		if(strDatabaseSchedule == null)
			strDatabaseSchedule = "3";
		
		String strDatabaseDays = m_svrData.getProperty("DatabaseDays");
		if(strDatabaseDays == null)
			strDatabaseDays = "90";

		String strDatabaseHr = m_svrData.getProperty("DatabaseHr");
		if(strDatabaseHr == null){
			strDatabaseHr = "1";
		}
		
		String strDatabaseMin = m_svrData.getProperty("DatabaseMin");
		if(strDatabaseMin == null){
			strDatabaseMin = "0";
		}
		
		String strdaysFromNow = "90";
			
		cParams.addParam("bDatabaseSchedule", strDatabaseSchedule);
		cParams.addParam("nDatabaseDays", strDatabaseDays);
		cParams.addParam("nDatabaseHour", strDatabaseHr);
		cParams.addParam("nDatabaseMin", strDatabaseMin);
		cParams.addParam("nDaysFromNow", strdaysFromNow);
        
		HtmlBind bind = new HtmlBind(strDBSettingData,true);
        String strDBSettings = bind.bindParams(cParams);
        String strBuff = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<DBData>" +
			 strDBSettings  + "</DBData>";
        
		m_sResponseData = strBuff;          
	}
	
	/**
	 * Exports the server setup to a zip. It empties and recreates the export folder, exports
	 * database usage and comments, copies the settings files, and optionally copies the projects
	 * folder. It then deletes the old zip, zips the folder and removes the folder. The reply
	 * always carries the zip path; success is 1 only if every step completed.
	 */
	private void doCmdExportSetup(HttpServletRequest request){
		String strSuccess = "0";
		String strErr = "";
		File setupZipFile = new File(CServerFolders.getSetupExportZipPath(m_svrData.GetServletContext()));
		
		try {
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject ExportSetupData = (JSONObject) jsonObj.get("ExportSetupData");
	         
	        // getString throws when a key is absent, so each of projects, comments and, when
	        // projects is "1", usage must be present, or the catch leaves success 0.
	        boolean bProjects = false;
	        String strProjects = ExportSetupData.getString("projects");
	        if(strProjects != null)
	        	bProjects = strProjects.equalsIgnoreCase("1");
	        
	        // Usage data is exported only together with projects; usage is not even read when
	        // projects is not "1".
	        boolean bUsage = false;
	        if(bProjects){
	        	String strUsage = ExportSetupData.getString("usage");
    	        if(strUsage != null)
    	        	bUsage = strUsage.equalsIgnoreCase("1");
	        }
	        boolean bAirComments = false;
	        String strAirComments = ExportSetupData.getString("comments");
    	    if(strAirComments != null)
    	    	bAirComments = strAirComments.equalsIgnoreCase("1");
	        
			//create empty export folder
			File setupExportFolder =  new File(CServerFolders.getSetupExportFolderPath(m_svrData.GetServletContext()));
			// Clearing the folder first keeps files from an earlier export out of this zip.
			FileUtil.deleteDirectory(setupExportFolder);
			setupExportFolder.mkdirs();
			//export database usage and comments
			m_dbMgr.exportDBSetup(bUsage,bAirComments);
			//copy server settings files to the settings export folder
			ArrayList<String> arrSettingsFiles = ServerUtils.getServerSettingsFiles(m_svrData);
			// Each settings file keeps its file name in the settings export folder, so two source
			// paths with the same name would leave only the last copy.
			String strSettingExportPath = CServerFolders.getSettingsExportFolder(m_svrData.GetServletContext());
			for(String strPath: arrSettingsFiles) {
				File settingsFile = new File(strPath);
				FileUtil.copyFile(settingsFile, new File(strSettingExportPath,settingsFile.getName()));
			}
			//projects folder, excluding the resources, context index and reserved folders
			if(bProjects) {
				//copy Projects folder to the projects export folder
				String strPrjPath = m_svrData.getProperty("ProjectsDirBase");
				// The resources path, the context index path and the reserved folder are skipped
				// when the projects tree is copied.
				ArrayList<String> arrIgnPaths = new ArrayList<String>();
				arrIgnPaths.add(m_svrData.getProperty("ResourcesPath"));
				arrIgnPaths.add(CServerFolders.getContextIndexPath(m_svrData));
				arrIgnPaths.add(CServerFolders.getReservedFolder(strPrjPath));
				
				File srcPrjDir = new File(strPrjPath);
				File targetPrjDir = new File(CServerFolders.getProjectsExportFolder(m_svrData.GetServletContext()));
				FileUtil.copyDirectory(srcPrjDir, targetPrjDir, arrIgnPaths);
			}
			// The old zip is deleted before zipping so the result holds only this export.
			setupZipFile.delete();
			Compress.zipDirectoryContents(setupExportFolder, setupZipFile);
			//Now delete temp export setup folder
			FileUtil.deleteDirectory(setupExportFolder);
			strSuccess = "1";
			
		} catch (Exception ex) {
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to export server data.",ex);
	    	}
	    }
		// The path is escaped with EscapeText.forFlashXML before it goes into the path attribute.
		String strSetupZipPath = EscapeText.forFlashXML(setupZipFile.getAbsolutePath());
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<ExportSetupResponse>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\" path=\"%s\"/>",strSuccess,strErr,strSetupZipPath));
		buff.append("</ExportSetupResponse>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Applies the database cleanup setting from Schedule.value. "0" saves days, hour and minute,
	 * resets the schedule and starts it. "1" deletes all old data now. "2" deletes data older than
	 * DaysFromNow days. The chosen value is always saved as DatabaseSchedule.
	 */
	private void doCmdSetDatabaseSettings(HttpServletRequest request){
		String strSuccess ="0";
		String strErr = "";        
		try {
			
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject Schedule = (JSONObject) jsonObj.get("Schedule");
	        JSONObject Daily = (JSONObject) Schedule.get("Daily");
	         
	        String strSched = Schedule.getString("value");
	        // The existing schedule is cancelled for every choice, so after "1" or "2" no cleanup
	        // schedule runs until "0" is chosen again.
	        m_dbMgr.cancelDeleteScehdule();
	        HashMap<String,String> svrProps = new HashMap<String,String>();
	        // Daily is read before this branch, so the request needs a Daily object even for
	        // choices "1" and "2". The text values must parse as integers, or parseInt throws into
	        // the catch.
	        if(strSched.equalsIgnoreCase("0")) {
	        	 String strDays = Schedule.getString("Days");
	        	 svrProps.put("DatabaseDays", strDays);
	        	 String strHr = Daily.getString("hour");
	             svrProps.put("DatabaseHr", strHr);
	             String strMin = Daily.getString("min");
	             svrProps.put("DatabaseMin", strMin);
	             m_dbMgr.ResetSchedule(Integer.parseInt(strDays),Integer.parseInt(strHr),Integer.parseInt(strMin));
	             m_dbMgr.startSchedule();
	        }
	        else if(strSched.equalsIgnoreCase("1")) {
	        	// A failed delete adds text to strErr, which keeps success at 0 while the settings
	        	// are still saved below.
	        	if(!m_dbMgr.DeleteAllOldData()){
				   strErr += "Could not delete old data.Check tomcat log for details.";
	        	}
	        }
	        else if(strSched.equalsIgnoreCase("2")) {
	        	String strDays = Schedule.getString("DaysFromNow");
				 if(!m_dbMgr.DeleteOldInterval(Integer.parseInt(strDays))){
					   strErr += "Could not delete old data.Check tomcat log for details.";
				 }
			}
			// The schedule value is saved even when the immediate delete failed.
			svrProps.put("DatabaseSchedule", strSched);
			m_svrData.setPropertyInPropertiesFile(svrProps);
			if (strErr.isEmpty()) {
				strSuccess = "1";
            }
		}catch (Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to save server settings.",ex);
	    		strErr += "Failed to save server settings";
	    	}            	
		}

		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<CmdSetDatabaseSettingsResponse>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\" />",strSuccess,strErr));
		buff.append("</CmdSetDatabaseSettingsResponse>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Saves the search indexing settings only when reindex is "true"; the JSON body is not read
	 * otherwise. Rescan and the hourly, daily and weekly schedule fields map one-to-one onto
	 * Indexing* server properties.
	 */
	private void doCmdSetSearchSettings(HttpServletRequest request){
		String strSuccess ="0";
		String strErr = "";
		
		
		try {
			HashMap<String,String> svrProps = new HashMap<String,String>();
			String strReIndex = m_svrData.getProperty("reindex");
			//search settings are saved only when reindexing is enabled
			if (strReIndex.equalsIgnoreCase("true")) {
				JSONObject jsonObj = new JSONObject(m_requestBody);
				JSONObject Search = (JSONObject) jsonObj.get("Search");
				JSONObject Schedule = (JSONObject) Search.get("Schedule");
				JSONObject Daily = (JSONObject) Schedule.get("Daily");
				JSONObject Weekly = (JSONObject) Schedule.get("Weekly");
					
				String strRescan = Search.getString("Rescan");
				svrProps.put("IndexRescan", strRescan);
					
				String strSearchSchedule = Schedule.getString("value");
				svrProps.put("IndexingSchedule", strSearchSchedule);
					
				String strHourlyHr = Schedule.getString("Hourly");
				svrProps.put("IndexingHourlyHr", strHourlyHr);
					
				String strDailyHr = Daily.getString("hour");
				svrProps.put("IndexingDailyHr", strDailyHr);
					
				String strDailyMin = Daily.getString("min");
				svrProps.put("IndexingDailyMin", strDailyMin);
					
				String strWeeklyHr = Weekly.getString("hour");
				svrProps.put("IndexingWeeklyHr", strWeeklyHr);

				String strWeeklyMin = Weekly.getString("min");
				svrProps.put("IndexingWeeklyMin", strWeeklyMin);
					
				String strWeeklyDay = Weekly.getString("day");
				svrProps.put("IndexingWeeklyDay", strWeeklyDay);
			}
			
	        // With reindex off, an empty map is passed here and the indexing schedule is not
	        // reset, yet the reply still reports success 1.
	        m_svrData.setPropertyInPropertiesFile(svrProps);
	        // resetIndexingSchedule runs only after the new properties are stored, so the schedule
	        // it builds uses the new values.
	        if (!svrProps.isEmpty()) m_AreaMgr.resetIndexingSchedule();
            if (strErr.isEmpty()) {
            	strSuccess = "1";
            }            	
        }catch (Exception ex){
        	if(logger.isEnabledFor(Level.ERROR)){
        		logger.error("Failed to save server settings.",ex);
        		strErr += "Failed to save server settings";
        	}            	
        }
        StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<CmdSetSearchSettingsResponse>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\" />",strSuccess,strErr));
		buff.append("</CmdSetSearchSettingsResponse>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
           
	}
	
	/**
	 * Stores the Moderation.PostAnonymous and Moderation.ModerationOn values as the server
	 * properties of the same names; both keys are required.
	 */
	private void doCmdSetModerationSettings(HttpServletRequest request){
		String strSuccess ="0";
		String strErr = "";
		try {
			HashMap<String,String> svrProps = new HashMap<String,String>();
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject Moderation = (JSONObject) jsonObj.get("Moderation");
	         
	        String strPostAnonymous = Moderation.getString("PostAnonymous");
        	svrProps.put("PostAnonymous", strPostAnonymous);
        	
       		String strModerationOn = Moderation.getString("ModerationOn");
       		svrProps.put("ModerationOn", strModerationOn);
	             
	        m_svrData.setPropertyInPropertiesFile(svrProps);
	                
            if (strErr.isEmpty()) {
            	strSuccess = "1";
            }            	
        }catch (Exception ex){
        	if(logger.isEnabledFor(Level.ERROR)){
        		logger.error("Failed to save server settings.",ex);
        		strErr += "Failed to save server settings";
        	}            	
           }
    
        StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<CmdSetModerationSettingsResponse>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\" />",strSuccess,strErr));
		buff.append("</CmdSetModerationSettingsResponse>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	/**
	 * The reply is the TroubleData document from GetHelpSpaceErrors.
	 */
	private void doCmdGetTroubleData(WebAdminGroup group, HashMap<String,Boolean> mapReportAreas) {
		String buff = GetHelpSpaceErrors(group, mapReportAreas);
		m_sResponseData = buff;
	}
	
	/**
	 * Lists recent help-system errors for each area the group may report on: RoboAdmin gets every
	 * area, others only keys of the report map. One prepared statement is reused for each area,
	 * with rows newest first and at most 50 per area.
	 */
	private String GetHelpSpaceErrors(WebAdminGroup group, HashMap<String,Boolean> mapReportAreas) {
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+"<TroubleData >");
		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = m_dbMgr.GetConnection();
			// Each error row is joined to its type, whose format string turns the row's primary
			// and extra data into the message text.
			String strSql = "SELECT hs_HelpSpaceErrorID, hs_ErrorTime, hs_PrimaryData, hs_ExtraData, et_TypeName, et_TypeDescription, et_TypeFormatString  "
				+ "FROM THelpSpaceError, TErrorType"
				+ " WHERE THelpSpaceError.et_ErrorTypeID=TErrorType.et_ErrorTypeID AND ha_AreaName"
				+ "=? ORDER BY hs_ErrorTime DESC";

			stmt = conn.prepareStatement(strSql);
			for(int j = 0; j < areaList.size(); j++) {
				String strAreaName = areaList.get(j).strAreaName;
				boolean bViewReport = false;
				if(group.GetGroupName().equalsIgnoreCase(grpAdmin))
					bViewReport = true;
				else 
					bViewReport = mapReportAreas.get(strAreaName) != null;

				if(bViewReport) {
					buff.append(String.format("<areasArray name=\"%s\"  >",strAreaName));
					stmt.setString(1, strAreaName);
					rs = stmt.executeQuery();

					//at most 50 errors per area
					for(int i=0;rs.next() && i<50;i++) {

						// The loop checks rs.next() before the count, so after 50 rows it moves
						// one row further without reading it.
						String strId = rs.getString(1);
						String strErrorTime = DateUtils.getDate( rs, 2 ).toString();
						String strPrimary = rs.getString(3);
						String strExtra = rs.getString(4);
						String strTypeName = rs.getString(5);
						String strDesc = rs.getString(6);
						String strFormat = rs.getString(7);
						
						String strErrorDate = "";
						// The error time is split at its first space. The part before is parsed as
						// yyyy-MM-dd and rewritten as MM/dd/yyyy for the date attribute, and the
						// rest becomes the time. Text without a space becomes the time unchanged,
						// with an empty date.
						int index = strErrorTime.indexOf(' ');
						if (index >= 0) {
							strErrorDate = strErrorTime.substring(0, index);
							SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
							Date errorDate = parser.parse(strErrorDate, new ParsePosition(0));
							Format formatter = new SimpleDateFormat("MM/dd/yyyy");
							strErrorDate = formatter.format(errorDate);
							strErrorTime = strErrorTime.substring(index+1);
						}
						
						// The type's format string gets the primary and extra data as two
						// arguments. A format with more specifiers throws, and the outer catch
						// stops the listing.
						String strMessage = String.format(strFormat,strPrimary,strExtra);
						strTypeName = EscapeText.forXML(strTypeName);
						strMessage = EscapeText.forXML(strMessage);
						strDesc =  EscapeText.forXML(strDesc);
						strErrorDate =  EscapeText.forXML(strErrorDate);
						strErrorTime =  EscapeText.forXML(strErrorTime);
						strPrimary =  EscapeText.forXML(strPrimary);
						strExtra =  EscapeText.forXML(strExtra);

						String strLine = String.format("<ErrorsArray rid=\"%s\" type=\"%s\" message=\"%s\" description=\"%s\" date=\"%s\" time=\"%s\" "
							+ "primary=\"%s\" extra=\"%s\"/>",strId,strTypeName,strMessage,strDesc,strErrorDate,strErrorTime,strPrimary,strExtra);
						buff.append(strLine);
					}
					buff.append("</areasArray>");
				}
			}
		} catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
				logger.error("Failed to retrieve help errors for the group: " + group.GetGroupName(), ex);
			}
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		buff.append("</TroubleData>");
		buff.trimToSize();
		return buff.toString();
	}
	
	/**
	 * Deletes help-system error rows from TroubleDelete. DeleteItem removes one row by id; without
	 * it, DeleteAll gives an area whose rows are all removed. Success becomes 1 once the update
	 * call returns without throwing.
	 */
	private void doCmdDeleteTroubleData(WebAdminGroup group,HttpServletRequest request, HashMap<String,Boolean> mapViewReports) {
            
			String strError ="";
			String strSuccess = "0";
			String strId = null;
			String strAreaName = null;
			
			try {
				JSONObject jsonObj = new JSONObject(m_requestBody);
		        JSONObject TroubleDelete = (JSONObject) jsonObj.get("TroubleDelete");
		        	
		        // getString throws when DeleteItem is absent, and that exception is what selects
		        // the DeleteAll form. If both are absent, the second throw reaches the outer catch
		        // and success stays 0.
		        try {
		        	strId = TroubleDelete.getString("DeleteItem");
		        }catch(Exception ex2)	{
		        	strAreaName = TroubleDelete.getString("DeleteAll");
		        }
		        if (strId != null){
		        	String strSql = "Delete from THelpSpaceError where hs_HelpSpaceErrorID=?";
					List<Object> values = new ArrayList<Object>();
					// The id text is parsed as a BigDecimal for the parameter; non-numeric text
					// throws into the catch.
					values.add(new BigDecimal(strId));
					m_dbMgr.ExecuteUpdateNoCommit(strSql, values);
		        	strSuccess = "1";
		        }
		        else if(strAreaName != null){
		        	List<Object> values = new ArrayList<Object>();
					values.add(strAreaName);
		        	m_dbMgr.ExecuteUpdateNoCommit("Delete from THelpSpaceError WHERE ha_AreaName=?", values);
		        	strSuccess = "1";
		        }
		    
		    } catch(Exception ex) {
				if (logger.isEnabledFor(Level.WARN)) {
					logger.warn("Failed to delete trouble data for a particular item in the group: " + group.GetGroupName(),ex);
				}
			}
			StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			buff.append("<TroubleDeleted>");
			buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>", strSuccess,strError));
			buff.append("</TroubleDeleted>");
			buff.trimToSize();
			m_sResponseData = buff.toString();
		}
	
	/**
	 * Adds either an LDAP group (isgroup "1") or a user to a console group in TRoboGroups. Result
	 * codes: 1 added; -5 LDAP group already mapped; -6 LDAP role not found; -2 user already a
	 * member; -4 LDAP user not found; -1 local user not found. The default 0 covers an unknown
	 * console group or an exception.
	 */
	private void doCmdAddUserToGroup(HttpServletRequest request) {
		String strResult = "0";
		String strError = "";
		String strGrptableName;

		Connection conn = null;
		try{
			conn = m_dbMgr.GetConnection();

			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject AddUserData = (JSONObject) jsonObj.get("AddUserData");
	         
	        //Extract data to add a user to a group.
	        String strUserName = AddUserData.getString("name");
	        String strGrpName = AddUserData.getString("group");
	        boolean bIsGrpAdd = AddUserData.getString("isgroup").equals("1");
	        if(bIsGrpAdd){
	        	// Membership checks compare the lowercased name against a lowercased column, so
	        	// membership is found whatever the casing.
	        	String strSqlExists = "SELECT COUNT(*) FROM TLdapGroups,TRoboGroups WHERE TRoboGroups.rg_GroupID = TLdapGroups.rg_GroupID AND LOWER(TLdapGroups.lg_LdapGroup)=? AND TRoboGroups.rg_GroupName=?";
				PreparedStatement stmtUserInGrp = conn.prepareStatement(strSqlExists);
				stmtUserInGrp.setString(1, EscapeText.forSql(strUserName.toLowerCase()));
				stmtUserInGrp.setString(2, strGrpName);
				ResultSet rsUserInGrp = stmtUserInGrp.executeQuery();
				boolean bUserInGrp = false;
				if(rsUserInGrp.next()) 
					bUserInGrp = rsUserInGrp.getInt(1) > 0;
				stmtUserInGrp.close();
				if(bUserInGrp)
					strResult = "-5";//user exist in group
				else {
					//check if role exists in ldap
					String strLdapUrl =  m_svrData.getProperty("ldapURL");
					String strUserSearchBase =  m_svrData.getProperty("usersearchbase");
					String strRoleSearchBase =  m_svrData.getProperty("rolesearchbase");
					String strLdapUidKey =  m_svrData.getProperty("useridkey");
					String strRoleKey =  m_svrData.getProperty("rolename");
					String strDefAdmin =  m_svrData.getProperty("DefAdminUid");
					String strDefAdminPassword =  m_svrData.getProperty("DefAdminPwd");
					 
					// The LDAP lookup binds with the configured default admin id and password from
					// server properties.
					Lookup ldap = new Lookup(strLdapUrl, strUserSearchBase, strLdapUidKey,strRoleSearchBase,strRoleKey,strDefAdmin,strDefAdminPassword);
					if(!ldap.roleExists(strUserName))
						strResult = "-6";
					else {
						//Add group
						
						String strSQLGetGrpId = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
						PreparedStatement stmtGrpId = conn.prepareStatement(strSQLGetGrpId);
						stmtGrpId.setString(1, strGrpName);
						ResultSet rsGetGrpId = stmtGrpId.executeQuery();
						if(rsGetGrpId.next()) {
							int nGrpId = rsGetGrpId.getInt("rg_GroupID");
							rsGetGrpId.close();
							String strSqlAddGrp = "INSERT INTO TLdapGroups (lg_LdapGroup,rg_GroupID) VALUES (? ," 
							+ " ?)";
							List<Object> values = new ArrayList<Object>();
							values.add(EscapeText.forSql(strUserName));
							values.add(Integer.valueOf(nGrpId));
							if(m_dbMgr.ExecuteUpdate(strSqlAddGrp, values))
								strResult = "1";
						}
						stmtGrpId.close();	
					}
				}	
	        }
	        else {
	        	// The membership table name comes from DatabaseManager and is built into the SQL
	        	// text; only the values are bound as parameters.
	        	strGrptableName = m_dbMgr.getUserGrpTable();
		        String strSqlExists = "SELECT COUNT(*) FROM " +  strGrptableName + ",TRoboGroups WHERE TRoboGroups.rg_GroupID = " +  strGrptableName + ".rg_GroupID AND " + m_dbMgr.getSQLLowerMethod()  + "(" + strGrptableName + ".ru_UserID)=? AND TRoboGroups.rg_GroupName=?";
		        PreparedStatement stmtUser = conn.prepareStatement(strSqlExists);
		        stmtUser.setString(1, EscapeText.forSql(strUserName.toLowerCase()));
				stmtUser.setString(2, strGrpName);
				ResultSet rsUserInGrp = stmtUser.executeQuery();
				boolean bUserInGrp = false;
				if(rsUserInGrp.next()) 
					bUserInGrp = rsUserInGrp.getInt(1) > 0;
				stmtUser.close();
				if(bUserInGrp) 
					strResult = "-2";//user exists
			    else {
			    	boolean bExists = true;
			    	String strAuthType =  m_svrData.getProperty("authtype");
			        
			        // LDAP authentication only checks that the user exists in LDAP; the name is
			        // inserted as typed.
			        if(strAuthType.equalsIgnoreCase("ldap")) {
			        	String strLdapUrl =  m_svrData.getProperty("ldapURL");
			            String strUserSearchBase =  m_svrData.getProperty("usersearchbase");
			            String strRoleSearchBase =  m_svrData.getProperty("rolesearchbase");
			            String strLdapUidKey =  m_svrData.getProperty("useridkey");
			            String strRoleKey =  m_svrData.getProperty("rolename");
			            String strDefAdmin =  m_svrData.getProperty("DefAdminUid");
			            String strDefAdminPassword =  m_svrData.getProperty("DefAdminPwd");
		
						
			            Lookup ldap = new Lookup(strLdapUrl, strUserSearchBase, strLdapUidKey,strRoleSearchBase,strRoleKey,strDefAdmin,strDefAdminPassword);
			            if(!ldap.userExists(strUserName)) {
				            bExists = false;
				            strResult = "-4";
			            }
			        }
			        else {
			        	bExists = false;
			        	// For local users the lookup ignores case, and the stored ru_UserID then
			        	// replaces the typed name. A request for "ALICE" therefore links the
			        	// stored "alice".
			        	String strSqlCheckUser = "SELECT ru_UserID FROM TRoboUser WHERE " + m_dbMgr.getSQLLowerMethod() + "(ru_UserID)=?";
						PreparedStatement stmtUserExist = conn.prepareStatement(strSqlCheckUser);
						stmtUserExist.setString(1, EscapeText.forSql(strUserName.toLowerCase()));
						ResultSet rsUserExists = stmtUserExist.executeQuery();
						if(rsUserExists.next())	{
							strUserName = rsUserExists.getString(("ru_UserID"));
							bExists = strUserName != null;
						}
			            if(!bExists)
			            	strResult = "-1";
			            stmtUserExist.close();
			        }
			        if(bExists) {
			        	//Add group
			        	
						String strSQLGetGrpId = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
						// Both branches read the group id from TRoboGroups; a missing group leaves
						// the result at its default.
						PreparedStatement stmtGrpId = conn.prepareStatement(strSQLGetGrpId);
						stmtGrpId.setString(1, strGrpName);
						ResultSet rsGetGrpId = stmtGrpId.executeQuery();
						if(rsGetGrpId.next()) {
							int nGrpId = rsGetGrpId.getInt("rg_GroupID");
							rsGetGrpId.close();
							
							String strSqlAddUser 		= "INSERT INTO " + m_dbMgr.getUserGrpTable() 
							+ " (ru_UserID,rg_GroupID) VALUES (? ," 
							+ " ?)";
							List<Object> values = new ArrayList<Object>();
							values.add(EscapeText.forSql(strUserName));
							values.add(Integer.valueOf(nGrpId));
							if(m_dbMgr.ExecuteUpdate(strSqlAddUser, values))
								strResult = "1";
						}
						stmtGrpId.close();	
			        }
			    }
	        }
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to add user to the group.",ex);
	    	}
		}finally{
			DBUtils.closeConnection(conn);
		}
		//create ret xml
		   StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		   buff.append("<UserAddedData>");
		   buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>", strResult, strError));
		   buff.append("</UserAddedData>");
		   buff.trimToSize();
		   m_sResponseData = buff.toString();
           
		
	}
	
	/**
	 * Grants a group or role access to one area for each flag that is true: admin (type 1),
	 * publish (3), report (4) and view (2). It refuses with -2 when access exists already and
	 * returns -1 for an unknown group. The reply includes fresh AreaData.
	 */
	private void doCmdAddGroupToArea(HttpServletRequest request) {
		String strResult = "0";
		String strError = "";
		
		Connection conn = null;
		try{
			conn = m_dbMgr.GetConnection();
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject AddGroupData = (JSONObject) jsonObj.get("AddGroupData");
	         
	        //Extract data to add a group to an area.
	        String strAreaName = AddGroupData.getString("area");
	        String strGrpName = AddGroupData.getString("group");
	        String strView = AddGroupData.getString("view");
	        String strAdmin = AddGroupData.getString("admin");
	        String strPublish = AddGroupData.getString("publish");
	        String strReport = AddGroupData.getString("report");
	        boolean bAdminAdd = strAdmin.equalsIgnoreCase("true");
	        boolean bPublish = strPublish.equalsIgnoreCase("true");
	        boolean bReport = strReport.equalsIgnoreCase("true");
	        boolean bView = strView.equalsIgnoreCase("true");
	        
	        String strSqlGrpExists = "";
	        if (getIsUsingADFSSSO()) {
	        	strSqlGrpExists += "SELECT rg_GroupID FROM TRoboRoles WHERE rg_GroupName=?";
	        } else {
	        	strSqlGrpExists += "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
	        }
	        PreparedStatement stmt = conn.prepareStatement(strSqlGrpExists);
	        stmt.setString(1, strGrpName);
	        ResultSet rsGrpExists = stmt.executeQuery();
	        // nGrpId stays -1 when no row matches, which selects the "no group" result below.
	        int nGrpId = -1;
	        if(rsGrpExists.next())  {
	        	nGrpId = rsGrpExists.getInt("rg_GroupID");
	        }
	        rsGrpExists.close();
	        if (nGrpId > -1) {
	        	String strSqlGrpInArea = "";
	        	// With the admin flag, the check looks for a type 1 row in any area, because admin
	        	// access is not tied to one area. Without it, any existing row for this group and
	        	// area counts as already assigned.
	        	if (getIsUsingADFSSSO()) {
			        if(bAdminAdd) {
			        	stmt.close();
			        	strSqlGrpInArea = "SELECT COUNT(*) FROM TRolePermissions WHERE ac_AccessTypeID=? AND rg_GroupID=?";
			        	stmt= conn.prepareStatement(strSqlGrpInArea);
				        stmt.setInt(1, 1);
				        stmt.setInt(2, nGrpId);
			        }
			        else {
			        	stmt.close();
				        strSqlGrpInArea = "SELECT COUNT(*) FROM TRolePermissions WHERE rg_GroupID=? AND ha_AreaName=?";
				        stmt= conn.prepareStatement(strSqlGrpInArea);
				        stmt.setInt(1, nGrpId);
				        stmt.setString(2, strAreaName);
			        }
			        ResultSet rsGrpInArea = stmt.executeQuery();
			        boolean bGrpInArea = false;
			        if(rsGrpInArea.next() && rsGrpInArea.getInt(1)>0)
			        	bGrpInArea = true;
			        rsGrpInArea.close();
			        if(bGrpInArea)
			        	strResult = "-2"; // group belongs to the area
			        else {
			        	// Access types are added in the order 1, 3, 4, 2, and &= combines the
			        	// results. The reply is 1 only if every requested add succeeded, though
			        	// earlier adds stay in place when a later one fails.
			        	boolean bSuccess = true;
			        	if (bAdminAdd) 
			        		bSuccess &= m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(1));
			        	if (bPublish) 
					        bSuccess &= m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(3));
						if (bReport) 
							bSuccess &= m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(4));
			        	if (bView)
			        		bSuccess &= m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(2));
			        	if(bSuccess)
			        		strResult = "1";
			        }
	        	} else {
	        		if(bAdminAdd) {
			        	stmt.close();
			        	strSqlGrpInArea = "SELECT COUNT(*) FROM TGroupPermissions WHERE ac_AccessTypeID=? AND rg_GroupID=?";
			        	stmt= conn.prepareStatement(strSqlGrpInArea);
				        stmt.setInt(1, 1);
				        stmt.setInt(2, nGrpId);
			        }
			        else {
			        	stmt.close();
				        strSqlGrpInArea = "SELECT COUNT(*) FROM TGroupPermissions WHERE rg_GroupID=? AND ha_AreaName=?";
				        stmt= conn.prepareStatement(strSqlGrpInArea);
				        stmt.setInt(1, nGrpId);
				        stmt.setString(2, strAreaName);
			        }
			        ResultSet rsGrpInArea = stmt.executeQuery();
			        boolean bGrpInArea = false;
			        if(rsGrpInArea.next() && rsGrpInArea.getInt(1)>0)
			        	bGrpInArea = true;
			        rsGrpInArea.close();
			        if(bGrpInArea)
			        	strResult = "-2"; // group belongs to the area
			        else {
			        	boolean bSuccess = true;
				        if (bAdminAdd) 
				        	bSuccess &= m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(1));
						if (bPublish) 
							bSuccess &= m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(3));
						if (bReport) 
							bSuccess &= m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(4));
						if (bView) 
							bSuccess &= m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(2));
						if(bSuccess)
				        	strResult = "1";
			        }
	        	}
	        }
	        else 
	        	strResult = "-1"; // no Group
	        stmt.close();	
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to add group to the area.",ex);
	    	}
		}finally{
			DBUtils.closeConnection(conn);
		}
		//create ret xml
		   StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		   buff.append("<GroupAddedResult>");
		   buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>", strResult, strError));
		   buff.append(GetAreaData(m_svrData.getAreaList()));
		   buff.append("</GroupAddedResult>");
		   buff.trimToSize();
		   m_sResponseData = buff.toString();
	}
	
	/**
	 * Creates a local user with a hashed password, then links it to the named group. If the group
	 * is missing or the link fails, the user row stays without membership and the result is 0.
	 */
	private void doCmdCreateNewUser(HttpServletRequest request) {
		String strResult = "0";
		String strError = "";
		Connection conn = null;
		try {
			conn = m_dbMgr.GetConnection();
			JSONObject jsonObj = new JSONObject(m_requestBody);
		    JSONObject NewUserData = (JSONObject) jsonObj.get("NewUserData");
	         
	        //Extract data to create a user.
	        String strUserName = NewUserData.getString("name");
		    String strGrpName = NewUserData.getString("group");
		    String strPwd = NewUserData.getString("password");
	        String strPwdHash =  Hash.getHashText(strPwd); 
	        //add to user table and user/group link
	        String strSqlAddUser = "INSERT INTO TRoboUser (ru_UserID, ru_Password) VALUES (?,?)";
	        List<Object> values = new ArrayList<Object>();
			values.add(strUserName);
			values.add(strPwdHash);
	        // The group lookup and membership insert run only after the user insert succeeds, so
	        // an existing user id stops here with result 0.
	        if(m_dbMgr.ExecuteUpdate(strSqlAddUser, values)) {
	        	String strSQLGetGrpId = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
				PreparedStatement stmt = conn.prepareStatement(strSQLGetGrpId);
				stmt.setString(1, strGrpName);
				ResultSet rsGetGrpId = stmt.executeQuery();
				if(rsGetGrpId.next()) {
					int nGrpId = rsGetGrpId.getInt("rg_GroupID");
					rsGetGrpId.close();
					values.clear();
		        	strSqlAddUser = "INSERT INTO " + m_dbMgr.getUserGrpTable() + " (ru_UserID,rg_GroupID) VALUES (? ,?)";
		        	values.add(strUserName);
					values.add(Integer.valueOf(nGrpId));
		        	if(m_dbMgr.ExecuteUpdate(strSqlAddUser, values)) 
						strResult = "1";
				}
				stmt.close();
	        } 
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to create new user.",ex);
	    	}
		}finally{
			DBUtils.closeConnection(conn);
		}
		 //create ret xml
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<NewUserAdded>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>", strResult, strError));
		buff.append("</NewUserAdded>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Creates a group, or a role in role mode, with an id from GetUniqueId on that table. Result 1
	 * only when the insert succeeds.
	 */
	private void doCmdCreateNewGroup(HttpServletRequest request) {
		String strResult = "0";
		String strError = "";
		try {
			JSONObject jsonObj = new JSONObject(m_requestBody);
		    JSONObject NewGroupData = (JSONObject) jsonObj.get("NewGroupData");
	         
	        //Extract data to create a group.
	        String strGrpName = NewGroupData.getString("name");
	        
	        if (getIsUsingADFSSSO()) {
				//get a new unique id for the role
		        int NewGrpId = m_dbMgr.GetUniqueId("rg_GroupID", "TRoboRoles");
				//insert the group into table
		        String strSqlAddGrp = "INSERT INTO TRoboRoles (rg_GroupID, rg_GroupName) VALUES (?,?)";
		        List<Object> values = new ArrayList<Object>();
				values.add(Integer.valueOf(NewGrpId));
				values.add(strGrpName);
				if(m_dbMgr.ExecuteUpdate(strSqlAddGrp, values))
					strResult = "1";
	        } else {
				//get a new unique id for the group
				int NewGrpId = m_dbMgr.GetUniqueId("rg_GroupID", "TRoboGroups");
				//insert the group into table
				String strSqlAddGrp = "INSERT INTO TRoboGroups (rg_GroupID, rg_GroupName) VALUES (?,?)";
				List<Object> values = new ArrayList<Object>();
				values.add(Integer.valueOf(NewGrpId));
				values.add(strGrpName);
				if(m_dbMgr.ExecuteUpdate(strSqlAddGrp, values))
					strResult = "1";
	        }
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to create new group.",ex);
	    	}
		}
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<NewGroupAdded>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append("</NewGroupAdded>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Removes a user, or an LDAP group when isgroup is "1", from a group looked up in TRoboGroups.
	 * It returns 0 for protected cases, 1 on success, -1 when the delete fails and -3 for an
	 * unknown group.
	 */
	private void doCmdRemoveUserFromGroup(HttpServletRequest request, String strLoginUser) {
		
		String strResult = "0";
		String strError = "";
		Connection conn = null;
		try{
			conn = m_dbMgr.GetConnection();
			JSONObject jsonObj = new JSONObject(m_requestBody);
		    JSONObject RemoveUserData = (JSONObject) jsonObj.get("RemoveUserData");
	         
	        
	        String strUserName = RemoveUserData.getString("name");
	        String strGrpName = RemoveUserData.getString("group");
	        String strDefaultAdminUid = m_svrData.getProperty("DefAdminUid");
	        
	        String strSqlGetGrpId = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
			boolean bIsGrpDelete = RemoveUserData.getString("isgroup").equals("1");
			PreparedStatement stmt = conn.prepareStatement(strSqlGetGrpId);
			stmt.setString(1, strGrpName);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				// Two guards keep the console reachable. Users cannot remove themselves from the
				// group recorded as this session's admin group, and the default admin cannot be
				// removed from RoboAdmin.
				int nGrpId = rs.getInt("rg_GroupID");
				//Make sure user doesn't delete own records nor RoboAdmin/[defaultuid]
				if(strLoginUser.equals(strUserName) && nGrpId==nCurAdminGrpId)
					strResult="0";
				else if(strGrpName.equalsIgnoreCase(grpAdmin) && strUserName.equalsIgnoreCase(strDefaultAdminUid))
					strResult = "0";
				else {
					List<Object> values = new ArrayList<Object>();
					values.add(strUserName);
				    values.add(Integer.valueOf(nGrpId));
				    String strSqlRemoveUser = "";
					if(bIsGrpDelete) 
						strSqlRemoveUser = "DELETE FROM TLdapGroups WHERE lg_LdapGroup=? AND rg_GroupID=?";
				    else 
						strSqlRemoveUser = "DELETE FROM " + m_dbMgr.getUserGrpTable() + " WHERE ru_UserID=? AND rg_GroupID=?";
					if(m_dbMgr.ExecuteUpdate(strSqlRemoveUser, values))
						strResult = "1";
					else
						strResult = "-1";
				}
			}
			else 
				strResult = "-3";
			stmt.close();
		} catch(Exception ex) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to delete user: " + strLoginUser + " from the group.",ex);
			}
		} finally {
			DBUtils.closeConnection(conn);
		}
		 //create ret xml
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<UserRemovedData>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append("</UserRemovedData>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Removes all of a group's permission rows for one area. In role mode the rows are deleted
	 * directly. The reply includes fresh AreaData; an unknown group leaves the result at 0.
	 */
	private void doCmdRemoveGroupFromArea(HttpServletRequest request) {
		
		String strResult = "0";
		String strError = "";
		Connection conn = null;
		try{
			conn = m_dbMgr.GetConnection();
			JSONObject jsonObj = new JSONObject(m_requestBody);
		    JSONObject RemoveGroupData = (JSONObject) jsonObj.get("RemoveGroupData");
	         
		    String strAreaName = RemoveGroupData.getString("area");
		    String strGrpName = RemoveGroupData.getString("group");
		    String strSqlGetGrpId = "";
		    if (getIsUsingADFSSSO()) {
		    	strSqlGetGrpId += "SELECT rg_GroupID FROM TRoboRoles WHERE rg_GroupName=?";
		    } else {
		    	strSqlGetGrpId = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
		    }
			PreparedStatement stmt = conn.prepareStatement(strSqlGetGrpId);
			stmt.setString(1, strGrpName);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				int nGrpId = rs.getInt("rg_GroupID");
				String strSqlRemoveGrp = "";
				// In group mode, RoboAdmin and the session's current admin group id set result -1,
				// and the delete statement is built only when neither applies.
				if (getIsUsingADFSSSO()) {
					strSqlRemoveGrp += "DELETE FROM TRolePermissions WHERE rg_GroupID=? AND ha_AreaName=?";
					List<Object> values = new ArrayList<Object>();
					values.add(Integer.valueOf(nGrpId));
					values.add(strAreaName);
					if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values))
						strResult = "1";
					else
						strResult = "-1";
				} else {
					//Make sure user doesn't delete it's own records or remove RoboAdmin from admin area
					if(strGrpName.equals(grpAdmin))
						strResult = "-1";
					else if(nGrpId==nCurAdminGrpId)
						strResult = "-1";
					else 
						strSqlRemoveGrp += "DELETE FROM TGroupPermissions WHERE rg_GroupID=? AND ha_AreaName=?";
					List<Object> values = new ArrayList<Object>();
					values.add(Integer.valueOf(nGrpId));
					values.add(strAreaName);
					if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values))
						strResult = "1";
					else
						strResult = "-1";
				}
			}
			stmt.close();
		} catch(Exception ex) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to delete group from the area.",ex);
			}
		} finally {
			DBUtils.closeConnection(conn);
		}
		
	    StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<GroupRemovedData>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append(GetAreaData(m_svrData.getAreaList()));
		buff.append("</GroupRemovedData>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Deletes a group or role together with its dependent rows. An unknown group leaves result 0.
	 */
	private void doCmdDeleteGroup(HttpServletRequest request) {
		String strResult = "0";
		String strError = "";
		Connection conn = null;
		try {
			conn = m_dbMgr.GetConnection();
			JSONObject jsonObj = new JSONObject(m_requestBody);
		    JSONObject DeleteGroupData = (JSONObject) jsonObj.get("DeleteGroupData");
	        
		    String strGrpName = DeleteGroupData.getString("group");
		    String strSqlGetGrpId = "";
		    if (getIsUsingADFSSSO()) {
		    	strSqlGetGrpId = "SELECT rg_GroupID FROM TRoboRoles WHERE rg_GroupName=?";
		    } else {
		    	strSqlGetGrpId = "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
		    }
		    PreparedStatement stmt = conn.prepareStatement(strSqlGetGrpId);
		    stmt.setString(1, strGrpName);
		    ResultSet rs = stmt.executeQuery();
		    if(rs.next()) {
		    	int nGrpId = rs.getInt("rg_GroupID");
		    	// In role mode, permissions are deleted before the role row. The && stops at the
		    	// first failed statement, so the role is kept when its permissions could not be
		    	// removed.
		    	if (getIsUsingADFSSSO()) {
					String strSqlDeleteGP = "DELETE FROM TRolePermissions WHERE rg_GroupID=?";
				    String strSqlDeleteRG 	= "DELETE FROM TRoboRoles WHERE rg_GroupID=?";
				    List<Object> values = new ArrayList<Object>();
					values.add(Integer.valueOf(nGrpId));
				    if(m_dbMgr.ExecuteUpdate(strSqlDeleteGP, values) && m_dbMgr.ExecuteUpdate(strSqlDeleteRG, values))
				        strResult = "1";
		    	} else {
				    // In group mode, RoboAdmin gives -1 and the session's own admin group gives
				    // -2, so the console always keeps an admin group.
				    if (strGrpName.equals(grpAdmin))
		    		strResult = "-1";
				    else if (nGrpId==nCurAdminGrpId)
		    		strResult = "-2";
		    		else {
		    			// Deletion order is memberships, permissions, the group row, then LDAP
		    			// mappings. The && chain stops at the first failure and leaves the later
		    			// rows in place.
		    			String strSqlDeleteUG 	= "DELETE FROM " + m_dbMgr.getUserGrpTable() + " WHERE rg_GroupID=?";
				        String strSqlDeleteGP = "DELETE FROM TGroupPermissions WHERE rg_GroupID=?";
					    String strSqlDeleteRG 	= "DELETE FROM TRoboGroups WHERE rg_GroupID=?";
					    String strSqlDeleteLG 	= "DELETE FROM TLdapGroups WHERE rg_GroupID=?";
					    List<Object> values = new ArrayList<Object>();
						values.add(Integer.valueOf(nGrpId));
					    if(m_dbMgr.ExecuteUpdate(strSqlDeleteUG, values) && m_dbMgr.ExecuteUpdate(strSqlDeleteGP, values)
				        	&& m_dbMgr.ExecuteUpdate(strSqlDeleteRG, values) && m_dbMgr.ExecuteUpdate(strSqlDeleteLG, values))
				    	 strResult = "1";
		    		}
				}
		    }
		    stmt.close();	
		} catch(Exception ex) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to delete the group.",ex);
			}
		} finally {
			DBUtils.closeConnection(conn);
		}
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<GroupDeletedData>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append("</GroupDeletedData>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
	}
	
	/**
	 * Removes an area by exact name. It deletes the area folder, and only if that works, removes
	 * the area from the areas XML file, deletes its rows in eight tables, drops it from the server
	 * area list and deletes its property file. A failed folder delete or an unknown name leaves
	 * result 0.
	 */
	private RefreshEvent doCmdRemoveArea(HttpServletRequest request) {
    	
		RefreshEvent event = null;
		String strResult = "0";
		String strError = "";
		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
		try {
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject RemoveAreaData = (JSONObject) jsonObj.get("RemoveAreaData");
	        
	        String strAreaName = RemoveAreaData.getString("name");
	        for (int i = 0; i < areaList.size(); i++ ) {
	        	if (areaList.get(i).strAreaName.equals(strAreaName)) {
				//delete project folder
					String strRootDir = m_svrData.getProperty("ProjectsDirBase");						
					// The folder path depends on whether the area is protected, so the area's
					// current flag must be used.
					String strAreaDir = strRootDir + CServerFolders.getAreaDir(strAreaName,areaList.get(i).bIsProtected);
					File areaDir = new File(strAreaDir);
					//FileUtil delete recursive
					if(FileUtil.deleteDirectory(areaDir)) {
						//Area removing from xml file														
						String strXmlFilePath = ServerUtils.getAreasXmlFileName(m_svrData.GetServletContext());
						InputSource xml = new InputSource(strXmlFilePath);
						DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
						dfactory.setNamespaceAware(true);
						Document dom = dfactory.newDocumentBuilder().parse(xml);
						// The name is placed inside double quotes in the XPath expression to
						// select the area element.
						String query = "/rh_areas/area[@name=\"" + strAreaName + "\"]";
						Node areaNode = XPathAPI.selectSingleNode(dom,query);
						areaNode.getParentNode().removeChild(areaNode);
						//serialize dom to xml
						XMLSerializer serializer = new XMLSerializer();
						FileWriter out = new FileWriter(strXmlFilePath);
						serializer.setOutputCharStream(out);
						serializer.serialize(dom);
						out.close();

						//remove area table entries
						String strDeleteFormat = "DELETE FROM %s WHERE ha_AreaName=?";
						// The same area name is bound for each table's delete; the return values
						// are not checked, so result 1 does not depend on them.
						List<Object> values = new ArrayList<Object>();
						values.add(strAreaName);
						String strDelete = String.format(strDeleteFormat,"THelpProject");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"TGroupPermissions");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"TRolePermissions");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"THelpSpaceError");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"TUser");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"TSession");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"TSolutionAction");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strDelete = String.format(strDeleteFormat,"TProblem");
						m_dbMgr.ExecuteUpdate(strDelete, values);
						strResult = "1";
								
						//remove area from server area list and refresh global data
						event = new RefreshEvent();
						// The refresh event lets the caller drop the area's loaded data.
						event.addEvent(RefreshEvent.nRefIdDeleteArea, strAreaName);
						// Removing from the list while looping is fine here only because the loop
						// breaks right after.
						areaList.remove(i);
	                
						//remove area property file
						String strPropPath = ServerUtils.getPropertyFileName(m_svrData.GetServletContext(), strAreaName);
						File propFile = new File(strPropPath);
						propFile.delete();
					}
					break;
				}
	        }
	        
		} catch(Exception ex) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to delete the area.",ex);
			}
		}
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<AreaRemovedData>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append("</AreaRemovedData>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
		return event;
	}
	
	
	/**
	 * Deletes one published project. It clears the project's title info in the database, deletes
	 * its folder and, when reindexing is on, its search index folder, then returns a refresh event
	 * for the area. Result is 1 unless an error text was collected.
	 */
	private RefreshEvent doCmdDelProj(HttpServletRequest request) {
		RefreshEvent event = null;
		String strError = "";
		String strResult = "1";
		try {
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject ProjectData = (JSONObject) jsonObj.get("Project");
	         
	        String strAreaName = ProjectData.getString("area");
	        String strName = ProjectData.getString("name");
	        String strType = ProjectData.getString("type");
       
	        // An unknown area makes getArea return null. The exception is caught and its text is
	        // returned in the error attribute.
	        GlobalData gblData = m_AreaMgr.getArea(strAreaName).getAreaData();
	        CSystemManager.RequestType type = CSystemManager.RequestType.WebHelpPro;
	        HelpProject deleteProj;
	        // The client's type labels choose the project list and the request type used to find
	        // the index folder. Anything other than the three labels is treated as WebHelp.
	        if (strType.equalsIgnoreCase("FlashHelp")) {
		        deleteProj = gblData.getFlashHelpList().getProject(strName);
	        	type = CSystemManager.RequestType.FlashHelpPro;
	        } else if (strType.equalsIgnoreCase("Responsive HTML5")) {
	        	deleteProj = gblData.getResponsiveList().getProject(strName);
	        	type = CSystemManager.RequestType.ResponsiveHelp;
	        } else if (strType.equalsIgnoreCase("Frameless")) {
	        	deleteProj = gblData.getFramelessList().getProject(strName);
	        	type = CSystemManager.RequestType.Frameless;
	        } else {
		        deleteProj = gblData.getWebHelpList().getProject(strName);
	        }
	        if(deleteProj!=null) {
	        	String strProjectURL = deleteProj.getProjectUrl(gblData.getProperty("ProjectsUrlBase"),gblData.getProperty("ProjectsDirBase"));
	        	String strFolderPath = deleteProj.getProjectPath();
	        	m_dbMgr.DeleteTitleInfoForProject(strProjectURL);
	        	// A failed folder delete is logged as a help-system error for that folder, and the
	        	// index folder is then left alone.
	        	if(!FileUtil.deleteDirectory(new File(strFolderPath)))
	        		m_dbMgr.LogHelpSystemError(66, "", strFolderPath, null,true, strAreaName);
	        	else {
		            String strReIndex = gblData.getProperty("reindex");
		            boolean bReIndex = strReIndex.equals("true");
		            if (bReIndex) {
		            	String strIndexPath = CServerFolders.getProjectIndexPath(gblData, strName, type);
		            	File indexDir = new File(strIndexPath);
		            	if (indexDir.exists())
		    				FileUtil.deleteDirectory(indexDir);
		            }
	        	}
					
	        	// The refresh event is added even when the folder could not be deleted, because
	        	// the title info was already removed.
	        	if(event==null)
	        		event = new RefreshEvent();
	        	event.addEvent(RefreshEvent.nRefIdDeleteProj, strAreaName);
	        }
	        else {
	        	 // A missing project adds error text, which turns the result to 0 below.
	        	 strError+="Tried to delete non existant project: "+" "+strName;
	        }
	    } catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to delete the project.",ex);
	    	}
	    	 strError+="Failed to delete Project"+ex;         
	    }
        StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<CmdDelProjResponse>");
		if(!strError.isEmpty()) {
			strResult = "0";
			if(logger.isEnabledFor(Level.WARN)) {
				logger.warn("Web admin project view update error:"+strError);
			}
		}
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append("</CmdDelProjResponse>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
		return event;
	}
	
    
	/**
	 * Saves the display order of an area's projects as numbered area properties per type. A
	 * refresh event is raised and the properties saved only when an existing slot changes. With an
	 * empty error the result is 1; on an exception the reply stays empty.
	 */
	private RefreshEvent doCmdProjOrderModified(HttpServletRequest request) {


		RefreshEvent event = null;
		String strError = "";
		String strResult = "1";

		try {
			int nRefId = 0;
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject ProjectModData = (JSONObject) jsonObj.get("ProjectModData");
	         
	        String strAreaName = ProjectModData.getString("area");
	        GlobalData gblData = m_AreaMgr.getArea(strAreaName).getAreaData();
	       
	        JSONArray ProjOrder = ProjectModData.getJSONArray("ProjectOrder");

			// Each type has its own counter. [A WebHelp, B FlashHelp, C WebHelp] sets
			// WebhelpProj0=A, FlashhelpProj0=B and WebhelpProj1=C.
			int fhIndex = 0;
			int whIndex = 0;
			int respIndex = 0;
			int framIndex = 0;
			for (int i = 0; i < ProjOrder.length(); i++) {
				// Names arrive escaped and are unescaped with CUrlQueryStr before they are
				// compared and stored.
				String strName = CUrlQueryStr.unescape(ProjOrder.getJSONObject(i).getString("name"));
				String strType = ProjOrder.getJSONObject(i).getString("type");
				String strPropName = "";
				if(strType.equalsIgnoreCase("FlashHelp")) {
					strPropName = String.format("FlashhelpProj%d",Integer.valueOf(fhIndex));
					fhIndex++;
				} else if (strType.equalsIgnoreCase("Responsive HTML5")) {
					strPropName = String.format("ResponsiveProj%d",Integer.valueOf(respIndex));
					respIndex++;
				} else if (strType.equalsIgnoreCase("Frameless")) {
					strPropName = String.format("FramelessProj%d",Integer.valueOf(framIndex));
					framIndex++;
				} else {
					strPropName = String.format("WebhelpProj%d",Integer.valueOf(whIndex));
					whIndex++;
				}
					// Only a slot that already holds a different name (ignore-case) marks a
					// change. Filling a slot that had no value does not, so it is kept in memory
					// but not saved unless another slot changed.
					String strExistingProj = gblData.getProperty(strPropName);
					if(strExistingProj != null) {
						if(!strExistingProj.equalsIgnoreCase(strName))
							nRefId |= RefreshEvent.nRefIdChangeProjOrder;
					}
				
				// The property is set in memory for every entry, whether or not it changed.
				gblData.putAreaProperty(strPropName,strName);
			}

	        // saveAreaProperties returns error text, and any text turns the result to 0.
	        if(nRefId != 0) {
	        	if(event==null)
	        		event = new RefreshEvent();
	        	event.addEvent(nRefId, strAreaName);
	        	strError += gblData.saveAreaProperties();
	        } 
			
	        //create return xml
	        StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			buff.append("<ProjOrderResponse>");
			if(!strError.isEmpty()) {
				strResult = "0";
				if(logger.isEnabledFor(Level.WARN)){
					logger.warn("Web admin project view update error:"+strError);
				}
			}
			buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
			buff.append("</ProjOrderResponse>");
			buff.trimToSize();
			m_sResponseData = buff.toString();
	            
			
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to update the project with modified data.",ex);
	    	}            	
	    }
		return event;
    }
	

    /**
     * Sets an area's MergeAllProjects property from ProjectModData.value: "0" turns it off and "1"
     * on. It raises a refresh event and saves only when the value actually changes; the current
     * property must be set.
     */
    private RefreshEvent doCmdMergeViewModified(HttpServletRequest request){
    	RefreshEvent event = null;
		String strError = "";
		String strResult = "1";

		try {
			int nRefId = 0;
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject ProjectModData = (JSONObject) jsonObj.get("ProjectModData");
	         
	        String strAreaName = ProjectModData.getString("area");
	        GlobalData gblData = m_AreaMgr.getArea(strAreaName).getAreaData();
	        

	        String merge = ProjectModData.getString("value");
			String strCurrMergeProp = gblData.getProperty("MergeAllProjects");
			// Only real flips count: "1" when the property is already "true" changes nothing and
			// returns no event.
			if(merge.equals("0") && strCurrMergeProp.equalsIgnoreCase("true")) {
				gblData.putAreaProperty("MergeAllProjects", "false");
				nRefId |= RefreshEvent.nRefIdToggleMergeProp;
			}
			else if (merge.equals("1") && strCurrMergeProp.equalsIgnoreCase("false")) {
				gblData.putAreaProperty("MergeAllProjects", "true");
				nRefId |= RefreshEvent.nRefIdToggleMergeProp;
			}
			
	        if(nRefId != 0) {
	        	if(event==null)
	        		event = new RefreshEvent();
	        	event.addEvent(nRefId, strAreaName);
	        	strError += gblData.saveAreaProperties();
	        } 
			

	        //create return xml
	        StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			buff.append("<MergeModResponse>");
			if(!strError.isEmpty()) {
				strResult = "0";
				if(logger.isEnabledFor(Level.WARN)){
					logger.warn("Web admin project view update error:"+strError);
				}
			}
			buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
			buff.append("</MergeModResponse>");
			buff.trimToSize();
			m_sResponseData = buff.toString();
	            
			
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to update the project with modified data.",ex);
	    	}            	
	    }
		return event;
    	
    }
	
	
	/**
	 * Applies one group's access edit for one area. It first moves the area's folder when the
	 * protected flag changes, then syncs each access type to the request: admin (1) across all
	 * areas, then publish (3), report (4) and view (2) for this area. The reply includes AreaData
	 * for the updated list.
	 */
	private RefreshEvent doCmdAreaAccessModified(HttpServletRequest request) {
		
		RefreshEvent event = null;
		String strError = "";
		String strResult = "1";
		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
		Connection conn = null;
		try {
			conn = m_dbMgr.GetConnection();
			JSONObject jsonObj = new JSONObject(m_requestBody);
		    JSONObject AreaModData = (JSONObject) jsonObj.get("AreaModData");
	        
		    JSONObject area = (JSONObject) AreaModData.get("area");
		    JSONObject group = (JSONObject) area.get("group");
		    
		    String strAreaName = area.getString("name");
		    String strProtected = area.getString("protected");
		    boolean bProtected = strProtected.equals("1");
		       
		    // An area name not on the server list skips the protection change but still applies
		    // the group's access changes.
		    ServerData.AreaData areaData = null;
		    for (int j = 0; j < areaList.size(); j++ ) {
				if (areaList.get(j).strAreaName.equals(strAreaName)) {
					areaData = areaList.get(j);
					break;
				}
		    }
			if(areaData != null && bProtected != areaData.bIsProtected) {
				// A protection change moves the folder by copying the old tree to the new path and
				// deleting the old one. It then updates the in-memory flag and the protected
				// attribute in the areas XML file, so both agree on the new path.
				String strRootDir = m_svrData.getProperty("ProjectsDirBase");
				String strOldAreaDir = strRootDir + CServerFolders.getAreaDir(strAreaName,areaData.bIsProtected);
				File areaOldDir = new File(strOldAreaDir);
				String strNewAreaDir = strRootDir + CServerFolders.getAreaDir(strAreaName,bProtected);
				File areaNewDir = new File(strNewAreaDir);
				//move projects from the old folder to the new area directory and delete the old folder
				
				FileUtil.copyDirectory(areaOldDir,areaNewDir,null);
				FileUtil.deleteDirectory(areaOldDir);
				
				if(event==null)
					event = new RefreshEvent();
				event.addEvent(RefreshEvent.nRefIdToggleAccess, strAreaName);
				//update the area data and the areas xml file
				areaData.bIsProtected = bProtected;
				String strXmlFilePath = ServerUtils.getAreasXmlFileName(m_svrData.GetServletContext());
				InputSource xml = new InputSource(strXmlFilePath);
				DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
				dfactory.setNamespaceAware(true);
				Document dom = dfactory.newDocumentBuilder().parse(xml);
				Node temp;
				// The area element must already have a protected attribute; its value is
				// overwritten in place.
				temp = XPathAPI.selectSingleNode(dom,"/rh_areas/area[@name='" + strAreaName + "']");
				NamedNodeMap areaAttrs = temp.getAttributes();
				Node attrProtected = areaAttrs.getNamedItem("protected");
				attrProtected.setNodeValue(strProtected);
				//serialize dom to xml
				XMLSerializer serializer = new XMLSerializer();
				FileWriter out = new FileWriter(strXmlFilePath);
				serializer.setOutputCharStream(out);
				serializer.serialize(dom);
				out.close();
			}
				
			String strGrpName = group.getString("name");
			String strView = group.getString("view");
			String strAdmin = group.getString("admin");
			String strPublish = group.getString("publish");
	        String strReport = group.getString("report");
			// Each flag counts as set only for the text "true" (ignore case); any other value
			// removes that access if present.
			boolean bAdmin = strAdmin.equalsIgnoreCase("true");
			boolean bPublish = strPublish.equalsIgnoreCase("true");
			boolean bReport = strReport.equalsIgnoreCase("true");
			boolean bView = strView.equalsIgnoreCase("true");
		    
			String strSqlGrpExists = "";
			if (getIsUsingADFSSSO()) {
				strSqlGrpExists += "SELECT rg_GroupID FROM TRoboRoles WHERE rg_GroupName=?";
			} else {
				strSqlGrpExists += "SELECT rg_GroupID FROM TRoboGroups WHERE rg_GroupName=?";
			}
		    PreparedStatement stmt = conn.prepareStatement(strSqlGrpExists);
		    stmt.setString(1, strGrpName);
		    ResultSet rsGrpExists = stmt.executeQuery();
		    int nGrpId = -1;
		    if(rsGrpExists.next())  {
		    	nGrpId = rsGrpExists.getInt("rg_GroupID");
		    }
		        rsGrpExists.close();
		    	// An unknown group skips every change, and the result keeps its starting value.
		    	if( nGrpId > -1) {
		        stmt.close();
		        String strExist = "";
		        if (getIsUsingADFSSSO()) {
			        // Admin access is checked by group id alone, without the area, matching the
			        // area-independent type 1 rows.
			        strExist += "SELECT COUNT(*) FROM TRolePermissions WHERE ac_AccessTypeID";
			        strExist += "=1 AND rg_GroupID=" + nGrpId;
		        } else {
			        strExist += "SELECT COUNT(*) FROM TGroupPermissions WHERE ac_AccessTypeID";
			        strExist += "=1 AND rg_GroupID=" + nGrpId;
		        }
		        
		        stmt = conn.prepareStatement(strExist);
		        ResultSet rsExist = stmt.executeQuery();
		        boolean bExist = false;
		        if(rsExist.next() && rsExist.getInt(1)>0)
		        	bExist = true;
		        // Each type is added when wanted and missing, and removed when present and not
		        // wanted. Adds ignore their return values, so the result reflects only the last
		        // removal run.
		        if(bAdmin && !bExist) {
		        	if (getIsUsingADFSSSO()) {
		        		m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(1));
		        	} else {
		        		m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(1));
		        	}
		        }
		        else if(!bAdmin && bExist) {						
		        	String strSqlRemoveGrp = "";
		        	if (getIsUsingADFSSSO()) {
				        strSqlRemoveGrp += "DELETE FROM TRolePermissions WHERE rg_GroupID=? AND ac_AccessTypeID=?";
				        List<Object> values = new ArrayList<Object>();
						values.add(Integer.valueOf(nGrpId));
						values.add(Integer.valueOf(1));
			            if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values))
			            	strResult = "1";
			            else
			            	strResult = "-1";
		        	} else {
		        		if(strGrpName.equals(grpAdmin))
		        			strResult = "-1";
		        		else if(nGrpId==nCurAdminGrpId) 
		        			strResult = "-1";
		        		else 
		        			strSqlRemoveGrp += "DELETE FROM TGroupPermissions WHERE rg_GroupID=? AND ac_AccessTypeID=?";
			            List<Object> values = new ArrayList<Object>();
						values.add(Integer.valueOf(nGrpId));
						values.add(Integer.valueOf(1));
						if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values))
		            		strResult = "1";
		            	else
		            		strResult = "-1";
		        	}
		       	 }
		        // CheckGroupAccess opens its own connection for each type and checks this area
		        // only.
		        bExist = CheckGroupAccess(strAreaName, nGrpId, 3);
		        if(bPublish && !bExist) {
		        	if (getIsUsingADFSSSO()) {
		        		m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(3));
		            } else {
		        		m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(3));
		            }
				}
		        else if(!bPublish && bExist) {						
					String strSqlRemoveGrp = "";
					if (getIsUsingADFSSSO()) {
						strSqlRemoveGrp += "DELETE FROM TRolePermissions WHERE rg_GroupID=? AND ac_AccessTypeID=? AND  ha_AreaName=?";
					} else {
					    strSqlRemoveGrp += "DELETE FROM TGroupPermissions WHERE rg_GroupID=? AND ac_AccessTypeID=? AND  ha_AreaName=?";
					}
				    List<Object> values = new ArrayList<Object>();
					values.add(Integer.valueOf(nGrpId));
					values.add(Integer.valueOf(3));
					values.add(strAreaName);
					if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values)) 
					strResult = "1";
		            else
			        strResult = "-1";
		       	 }
		        bExist = CheckGroupAccess(strAreaName, nGrpId, 4);
				if (bReport && !bExist) {
					if (getIsUsingADFSSSO()) {
			        	m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(4));
					} else {
						m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(4));
					}
				}
				else if(!bReport && bExist) {						
					String strSqlRemoveGrp = "";
					if (getIsUsingADFSSSO()) {
						strSqlRemoveGrp += "DELETE FROM TRolePermissions WHERE rg_GroupID=? AND ac_AccessTypeID=? AND  ha_AreaName=?";
					} else {
						strSqlRemoveGrp += "DELETE FROM TGroupPermissions WHERE rg_GroupID=? AND ac_AccessTypeID=? AND  ha_AreaName=?";
					}
				    List<Object> values = new ArrayList<Object>();
					values.add(Integer.valueOf(nGrpId));
					values.add(Integer.valueOf(4));
					values.add(strAreaName);
					if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values)) 
						strResult = "1";
					else
						strResult = "-1";
	       		 }
		        // View is handled last, so a failed view removal decides the final result even
		        // after earlier removals succeeded.
		        bExist = CheckGroupAccess(strAreaName, nGrpId, 2);
		        if(bView && !bExist) {
		        	if (getIsUsingADFSSSO()) {
		        		m_dbMgr.addRoleToArea(nGrpId, strAreaName, Integer.toString(2));
		        	} else {
		        		m_dbMgr.addGroupToArea(nGrpId, strAreaName, Integer.toString(2));
		       	 	}
		        }
		        else if(!bView && bExist) {						
		        	String strSqlRemoveGrp = "";
		        	if (getIsUsingADFSSSO()) {
		        		strSqlRemoveGrp += "DELETE FROM TRolePermissions WHERE rg_GroupID=? AND ac_AccessTypeID=? AND  ha_AreaName=?";
		        	} else {
		            	strSqlRemoveGrp += "DELETE FROM TGroupPermissions WHERE rg_GroupID=? AND ac_AccessTypeID=? AND  ha_AreaName=?";
		        	}
		            List<Object> values = new ArrayList<Object>();
					values.add(Integer.valueOf(nGrpId));
					values.add(Integer.valueOf(2));
					values.add(strAreaName);
					if(m_dbMgr.ExecuteUpdate(strSqlRemoveGrp, values)) 
						strResult = "1";
					else
						strResult = "-1";
		       	 }
		        
		    }
		        
		    stmt.close();
		}catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to update the area with modified access data.",ex);
	    	}
			// Any exception, including a failed folder move or XML update, sets the result to 0.
			strResult = "0";
		}finally{
			DBUtils.closeConnection(conn);
		}
		//create ret xml
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<AreaModResponse>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		// The same areaList object is passed on, so a protection change made above shows in this
		// AreaData.
		buff.append(GetAreaData(areaList));
		buff.append("</AreaModResponse>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
		return event;
		
	}
	
	/**
	 * Returns true when at least one permission row exists for the group, area and access type in
	 * the current mode's table. Errors are logged and count as no access.
	 */
	private boolean CheckGroupAccess(String strAreaName,int nGrpId,int nAccessType) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rsExist = null;
		boolean bExist = false;
		try {
			conn = m_dbMgr.GetConnection();
			String strExist = "";
			if (getIsUsingADFSSSO()) {
				strExist += "SELECT COUNT(*) FROM TRolePermissions WHERE rg_GroupID=? AND ";
				strExist += "ha_AreaName=? AND ac_AccessTypeID=?";
			} else {
				strExist += "SELECT COUNT(*) FROM TGroupPermissions WHERE rg_GroupID=? AND ";
				strExist += "ha_AreaName=? AND ac_AccessTypeID=?";
			}
			stmt = conn.prepareStatement(strExist);
			int index = 1;
			stmt.setInt(index++, nGrpId);
			stmt.setString(index++, strAreaName);
			stmt.setInt(index++,nAccessType);
			rsExist = stmt.executeQuery();
			if(rsExist.next() && rsExist.getInt(1)>0){
				bExist = true;
			}
		} catch(Exception ex) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error("Failed to retrieve the group id: " + nGrpId + " access for the area: " + strAreaName,ex);
			}
			bExist = false;
		} finally {
			DBUtils.closeResultSet(rsExist);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		return bExist;
	}
	
	/**
	 * Writes one ProjectsArray for a project: name, size, publisher, publish time, link and
	 * numeric type. The type codes are "" to 1, flashhelp to 2, responsivehelp to 3 and frameless
	 * to 4; any other type string is copied unchanged.
	 */
	private void GetPrjInfo(XMLStreamWriter writer ,HelpProject helpPrj,String strType, String strServerURL, String strAreaName, boolean bIE) throws Exception {
		String strTypeNum = strType;
		if(strType.equalsIgnoreCase(""))
			strTypeNum = Integer.toString(1);
		else if(strType.equalsIgnoreCase("flashhelp"))
			strTypeNum = Integer.toString(2);
		else if(strType.equalsIgnoreCase("responsivehelp"))
			strTypeNum = Integer.toString(3);
		else if(strType.equalsIgnoreCase("frameless"))
			strTypeNum = Integer.toString(4);
		String strName = helpPrj.getName();
		// Internet Explorer gets the raw name and other browsers get CUrlQueryStr.escape of it.
		// WebHelp links carry no type parameter. For a responsive project "My Help" in area Sales,
		// the URL is the base, the escaped name, then &type=responsivehelp&area=Sales.
		String strUrl = strServerURL;
		if(bIE)
			strUrl += strName;
		else {
			strUrl += CUrlQueryStr.escape(strName);
		}
		if(strType.equalsIgnoreCase("flashhelp") || strType.equalsIgnoreCase("responsivehelp") || strType.equalsIgnoreCase("frameless") )
			strUrl += "&type=" + strType;
		strUrl += "&area=" + strAreaName;
		String strPubDate = helpPrj.GetPublishTime();
		String strPublisher = helpPrj.GetAuthor();
		long size = helpPrj.GetSize();
		String strSize = size + "";
        
		writer.writeStartElement("ProjectsArray");
		writer.writeAttribute("name", strName);
		writer.writeAttribute("size", strSize);
		writer.writeAttribute("publisher", strPublisher);
		writer.writeAttribute("date", strPubDate);
		writer.writeAttribute("url", strUrl);
		writer.writeAttribute("type", strTypeNum);
		writer.writeEndElement();
	}
	
	/**
	 * Adds an area. It rejects a name already on the list (ignore case) with -1, then appends an
	 * area element to the areas XML file and creates the area folder. After that it writes a
	 * property file with MergeAllProjects=true, adds the area to the server list and returns a
	 * refresh event. Result 1 only when every step completed.
	 */
	private RefreshEvent doCmdCreateNewArea(HttpServletRequest request) {
		String strError = "";
		String strResult = "0";
		RefreshEvent event = null;
		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
		try {
			JSONObject jsonObj = new JSONObject(m_requestBody);
	        JSONObject NewAreaData = (JSONObject) jsonObj.get("NewAreaData");
			
			String strAreaName = NewAreaData.getString("name");
			String sProtected = NewAreaData.getString("protected");
			boolean bIsProtected = sProtected.equals("1");
			boolean bExists = false;
			// The duplicate check ignores case, so "Sales" blocks "sales". Removal and the access
			// update match names exactly.
			for(int  i = 0; i< areaList.size(); i++)
				if(areaList.get(i).strAreaName.equalsIgnoreCase(strAreaName)){
					bExists = true;
					break;
				}
			if(bExists)
				strResult = "-1";
			else {
				String strXmlFilePath = ServerUtils.getAreasXmlFileName(m_svrData.GetServletContext());
				InputSource xml = new InputSource(strXmlFilePath);
				DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
				dfactory.setNamespaceAware(true);
				Document dom = dfactory.newDocumentBuilder().parse(xml);
				// The new element gets name and protected attributes in the same form the other
				// area methods read.
				Node newAreaNode = dom.createElement("area");
				NamedNodeMap newAreaAttributes = newAreaNode.getAttributes();

				Attr attrAreaName = dom.createAttribute("name");
				attrAreaName.setValue(strAreaName);
				newAreaAttributes.setNamedItem(attrAreaName);

				Attr attrProtected = dom.createAttribute("protected");
				attrProtected.setValue(sProtected);
				newAreaAttributes.setNamedItem(attrProtected);
				// The new element is appended to the document's first child, so the areas file's
				// root element must come first, before any comment or processing instruction.
				Node areasNode = dom.getFirstChild();
				areasNode.appendChild(newAreaNode);
				//serialize dom to xml
				XMLSerializer serializer = new XMLSerializer();
				FileWriter out = new FileWriter(strXmlFilePath);
				serializer.setOutputCharStream(out);
				serializer.serialize(dom);

				out.close();					
				String strRootDir = m_svrData.getProperty("ProjectsDirBase");
				String strAreaDir = strRootDir + CServerFolders.getAreaDir(strAreaName,bIsProtected);
				File areaDir = new File(strAreaDir);
				// An existing folder is accepted, so a folder left on disk is reused.
				if(areaDir.isDirectory() || areaDir.mkdirs()) {
					String strPropPath = ServerUtils.getPropertyFileName(m_svrData.GetServletContext(), strAreaName);
					Properties prop = new Properties();
					// New areas start with all projects merged, matching the merge flag that
					// GetProjectData reports.
					prop.put("MergeAllProjects", "true");
					prop.store(new FileOutputStream(strPropPath), "");	
					strResult = "1";
					
					event = new RefreshEvent();
					event.addEvent(RefreshEvent.nRefIdAddArea, strAreaName);
					ServerData.AreaData area = new ServerData.AreaData();
					area.strAreaName = strAreaName;
					area.bIsProtected = bIsProtected;
					// The area joins the shared server list only after its folder and property
					// file exist, so getAreaList callers see it together with its files.
					areaList.add(area);
				}
			}

		}	catch(Exception ex){
			if(logger.isEnabledFor(Level.ERROR)){
	    		logger.error("Failed to create a new area.",ex);
	    	}
		}
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<NewAreaAdded>");
		buff.append(String.format("<Success value=\"%s\" error=\"%s\"/>",strResult,strError));
		buff.append("</NewAreaAdded>");
		buff.trimToSize();
		m_sResponseData = buff.toString();
		return event;
	}
}
