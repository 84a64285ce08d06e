/*
 * Answers system requests for a help server: version and server information, project-info lookups,
 * publish notifications, and viewing and logging of the four help project kinds. It keeps one list
 * per project kind, each behind its own read/write lock. refresh() rebuilds those lists from
 * GlobalData and swaps them in, and the getters read them back. doCommand is the request entry
 * point: it first issues or reuses user, session and problem ID cookies, then dispatches on the
 * "cmd" query parameter. When no command matches, it works out the request type from the query,
 * renders the matching project and logs the project view through the DatabaseManager.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles system requests: version and server information,
 * project viewing and logging of project and topic views.
 */
public class CSystemManager
{
	/**
	 * Resource file names; the constructor pairs each one with the ID of the same suffix below and
	 * registers the pair in resFileMap.
	 */
	static final String strIMAGE_LOGO_SERVER = "ServerLogo.gif";
	static final String strICON_SERVER_ICON = "ServerIcon.ico";
	static final String strIMAGE_SERVER_WELCOME = "ServerWelcome.gif";
	static final String strHTML_WELCOME_PAGE = "WelcomePage.asp";
	static final String strJS_AGENT_BLANK = "AgentBlank.JS";

	/**
	 * Keys into resFileMap, used again by createResources to tie each source resource to its file
	 * name.
	 */
	static final int nID_IMAGE_LOGO_SERVER = 7801;
	static final int nID_ICON_SERVER_ICON = 7802;
	static final int nID_IMAGE_SERVER_WELCOME = 7803;
	static final int nID_HTML_WELCOME_PAGE = 7804;
	static final int nID_JS_AGENT_BLANK = 7805;

	private DatabaseManager dbMgr;
	/**
	 * Flash list starts out as an empty list, while the other three lists stay null until the
	 * first refresh() call.
	 */
	private SysFHProjectLst fhPrjLst = new SysFHProjectLst();		//Flash help projects
	/**
	 * Each list has its own lock, which guards only the swap and read of the list reference, so
	 * refreshing one kind does not block readers of another.
	 */
	private ReentrantReadWriteLock fhRWLock = new ReentrantReadWriteLock();

	/**
	 * Null before the first refresh; the OnRequest* handlers return without writing anything while
	 * their list is null.
	 */
	private SysWebPrjLst webPrjLst = null;				//Web help projects
	private ReentrantReadWriteLock webRWLock = new ReentrantReadWriteLock();

	private SysResponsiveProjList responsivePrjLst = null; //Responsive help projects
	private ReentrantReadWriteLock responsiveRWLock = new ReentrantReadWriteLock();

	private SysFramelessProjList framelessPrjLst = null; //Frameless projects
	private ReentrantReadWriteLock framelessRWLock = new ReentrantReadWriteLock();
	
	private ResourceFileMap resFileMap;

	/**
	 * Per-request bundle that doCommand fills from the request, the response and GlobalData, then
	 * passes to every handler so each reads the same URLs and objects.
	 */
	private class SysData
	{
		public String strProjectsUrlBase = "";
		public String strContextPath = "";
		public String strServletUrl = "";
		public HttpServletRequest srvRequest;
		public HttpServletResponse srvResponse;
		public GlobalData srvGlobalData;

	}

	private final static Logger LOGGER = LoggerFactory.getLogger(CSystemManager.class.getName());

	/**
	 * Builds a new map on every call from the GlobalData project lists. These are distinct from
	 * the Sys* lists kept by this manager, and they are used only to work out the request type.
	 */
	public static Map<RequestType, HelpProjectList> getType2ProjectsMap(GlobalData srvGlobalData)
	{
		Map<RequestType, HelpProjectList> type2Proj = new HashMap<RequestType, HelpProjectList>();
		type2Proj.put(RequestType.WebHelpPro, 		srvGlobalData.getWebHelpList());
		type2Proj.put(RequestType.FlashHelpPro, 	srvGlobalData.getFlashHelpList());
		type2Proj.put(RequestType.ResponsiveHelp, 	srvGlobalData.getResponsiveList());
		type2Proj.put(RequestType.Frameless, 		srvGlobalData.getFramelessList());
		return type2Proj;
	}

	public enum RequestType { WebHelpPro, FlashHelpPro, ResponsiveHelp, Frameless };

	/**
	 * Maps the numeric "typenum" value: 2 gives FlashHelpPro, 3 gives ResponsiveHelp, 4 gives
	 * Frameless, and 1 or any other number, for example 0 or 9, gives WebHelpPro.
	 */
	public static RequestType getRequestType_ParamTypeNum(int typeNum)
	{
		RequestType reqType = RequestType.WebHelpPro;
		switch(typeNum)
		{
			case 2:
				reqType = RequestType.FlashHelpPro; break;

			case 3:
				reqType = RequestType.ResponsiveHelp; break;

			case 4:
				reqType = RequestType.Frameless; break;

			case 1:
			default:
				reqType = RequestType.WebHelpPro; break;
		}
		return reqType;
	}

	/**
	 * Detect request type by the value of the "type" parameter in request
	 * @param strPrjType	value of the "type" parameter
	 * @return				request type
	 */
	public static RequestType getRequestType_ParamType(String strPrjType)
	{
		// Matching ignores case, so "FlashHelp" gives FlashHelpPro; an unrecognised value such as
		// "pdf" falls back to WebHelpPro. The argument must be non-null, which getRequestType
		// checks before calling.
		RequestType reqType = RequestType.WebHelpPro;
		if(strPrjType.equalsIgnoreCase("webhelp")) //WebHelp
			reqType = RequestType.WebHelpPro;
		else if(strPrjType.equalsIgnoreCase("flashhelp")) //FlashHelp
			reqType = RequestType.FlashHelpPro;
		else if(strPrjType.equalsIgnoreCase("responsivehelp")) //Responsive help
			reqType = RequestType.ResponsiveHelp;
		else if(strPrjType.equalsIgnoreCase("frameless")) // Frameless help
			reqType = RequestType.Frameless;
		return reqType;
	}

	/**
	 * Detect request type by "prj" name
	 * @param strPrjName	value of the "prj" parameter
	 * @param type2Proj Map with a different project lists
	 * @return				request type
	 */
	public static RequestType getRequestType_ParamProject(String strPrjName, Map<RequestType, HelpProjectList> type2Proj)
	{
		//checking type by project name
		HelpProjectList webList = null, flashList = null;
		HelpProjectList responsiveList = null;

		try
		{
			webList = type2Proj.get(RequestType.WebHelpPro);
		} catch (NumberFormatException nfe) {}

		try
		{
			flashList = type2Proj.get(RequestType.FlashHelpPro);
		} catch (NumberFormatException nfe) {}

		try
		{
			responsiveList = type2Proj.get(RequestType.ResponsiveHelp);
		} catch (NumberFormatException nfe) {}

		// Lists are searched in the order web, flash, responsive, frameless, so a name present in
		// several lists resolves to the first of them; a name found in none gives WebHelpPro.
		RequestType reqType = RequestType.WebHelpPro;
		if(webList != null && webList.getProject(strPrjName) != null)
			reqType = RequestType.WebHelpPro;
		else if(flashList != null && flashList.getProject(strPrjName) != null)
			reqType = RequestType.FlashHelpPro;
		else if (responsiveList!= null && responsiveList.getProject(strPrjName) != null)
			reqType = RequestType.ResponsiveHelp;
		else if (type2Proj.get(RequestType.Frameless) != null && type2Proj.get(RequestType.Frameless).getProject(strPrjName) != null)
			reqType = RequestType.Frameless;

		return reqType;
	}

	/**
	 * Detect request type by the value of the "ver" parameter in request
	 * @param ver	value of the "ver" parameter
	 * @return				request type
	 */
	public static RequestType getRequestType_ParamVer(int ver)
	{
		// Only ver 1 means WebHelpPro; any other value, such as 0 or 3, gives FlashHelpPro, so
		// this path can never yield ResponsiveHelp or Frameless.
		RequestType reqType = RequestType.WebHelpPro;
		if(ver == 1)
			reqType = RequestType.WebHelpPro;
		else
			reqType = RequestType.FlashHelpPro;
		return reqType;
	}

	/**
	 * Returns the first project whose PPF URL has the same parent URL as pathName, ignoring case,
	 * or null when none matches.
	 */
	public static HelpProject findProject(String pathName, HelpProjectList prjList)
	{
		int index, count = prjList.getSize();
		HelpProject prj;
		String strParentUrl = UrlUtil.getParentUrl(pathName);
		// A null parent URL for pathName stops the loop before the first item, so the method
		// returns null without looking at any project.
		for(index = 0; strParentUrl != null && index < count; ++index)
		{
			prj = prjList.getItem(index);
			if(UrlUtil.getParentUrl(prj.getPPFUrl()).compareToIgnoreCase(strParentUrl) == 0)
				return prj;
		}

		return null;
	}

	/**
	 * Returns the type of the first list holding a project for the path. HashMap iteration order
	 * is unspecified, so when the path matches in several lists the type returned depends on entry
	 * order; with no match it returns WebHelpPro.
	 */
	public static RequestType getTypeFromPath(String pathName, Map<RequestType, HelpProjectList> type2Proj)
	{
		for (Map.Entry<RequestType, HelpProjectList> entry : type2Proj.entrySet())
			if(findProject(pathName, entry.getValue()) != null)
				return entry.getKey();

		return RequestType.WebHelpPro;
	}

	/**
	 * This method detects the type of the request:
	 * 1. If there is a "type" parameter, use its value
	 * 2. Otherwise use the "typenum" or "ver" parameter
	 * 3. Otherwise detect by the project name, or by the "pathname" parameter if no project specified
	 * @param request servlet request
	 * @return reqType type of the request
	 */
	public static RequestType getRequestType(HttpServletRequest request, Map<RequestType, HelpProjectList> type2Proj)
	{
		//check request type
		String strQuery = request.getQueryString();
		// Each step returns at once, so later parameters are ignored. For example,
		// "type=frameless&typenum=2" gives Frameless, and "typenum=3&ver=1" gives ResponsiveHelp.
		RequestType reqType = null;
		String strPrjType = "";

		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		strPrjType = curlQuery.getParamValue("type");

		// A non-empty "type" value always decides the result, even when it is not recognised, in
		// which case it becomes WebHelpPro.
		if(strPrjType != null && !strPrjType.isEmpty())
			return getRequestType_ParamType(strPrjType);

		int typeNum = 1, ver;
		try
		{
			// A missing or non-numeric "typenum" makes parseInt throw NumberFormatException, which
			// falls through to "ver"; when that also fails, the project name decides.
			typeNum = Integer.parseInt(curlQuery.getParamValue("typenum"));
			return getRequestType_ParamTypeNum(typeNum);
		} catch (NumberFormatException nfe) {}

		try
		{
			ver = Integer.parseInt(curlQuery.getParamValue("ver"));
			return getRequestType_ParamVer(ver);
		} catch (NumberFormatException nfe) {}

		String strPrjName = curlQuery.getParamValue("prj");
		// "project" is accepted as an alias and is read only when "prj" is empty.
		strPrjName = strPrjName.isEmpty() ? curlQuery.getParamValue("project") : strPrjName;

		// With no project name, the "pathname" parameter decides. getTypeFromPath never returns
		// null, so the project lookup on the last line runs only when a name was given.
		if(strPrjName.isEmpty())
			reqType = getTypeFromPath(curlQuery.getParamValue("pathname"), type2Proj);

		return (reqType != null) ? reqType : getRequestType_ParamProject(strPrjName, type2Proj);

	}

	/**
	 * Class constructor.
	 */
	public CSystemManager(ServerInterfaces.IPropertiesBag propBag, DatabaseManager DBMgr)
	{
		// Registers all five ID-to-file-name pairs in the map, rooted at the SystemManager
		// resource folder, before createResources passes the same IDs along.
		dbMgr = DBMgr;
		resFileMap = new ResourceFileMap(getResourcePath(propBag));
		resFileMap.setFileName(nID_IMAGE_LOGO_SERVER, strIMAGE_LOGO_SERVER);
		resFileMap.setFileName(nID_ICON_SERVER_ICON, strICON_SERVER_ICON);
		resFileMap.setFileName(nID_IMAGE_SERVER_WELCOME, strIMAGE_SERVER_WELCOME);
		resFileMap.setFileName(nID_HTML_WELCOME_PAGE, strHTML_WELCOME_PAGE);
		resFileMap.setFileName(nID_JS_AGENT_BLANK, strJS_AGENT_BLANK);
		createResources(propBag);
	}

	/**
	 * With RealPath "/srv/app" and "/" as separator, the result is
	 * "/srv/app/WEB-INF/SystemManager/"; the trailing separator lets callers append a file name
	 * directly.
	 */
	private String getResourcePath(ServerInterfaces.IPropertiesBag propBag)
	{
		String installPath = propBag.getProperty("RealPath");
		String resourcePath = installPath + File.separator + "WEB-INF" + File.separator;
		return resourcePath + "SystemManager" + File.separator;
	}

	/**
	 * Hands each source resource name, with its matching ID and the shared resFileMap, to
	 * ServerCOMUtils.createGlobalResource.
	 */
	private void createResources(ServerInterfaces.IPropertiesBag propBag)
	{
		ServerCOMUtils.createGlobalResource(propBag, "mr_sys_logo.gif", resFileMap, nID_IMAGE_LOGO_SERVER);
		ServerCOMUtils.createGlobalResource(propBag, "mr_sys_icon.ico", resFileMap, nID_ICON_SERVER_ICON);
		ServerCOMUtils.createGlobalResource(propBag, "mr_sys_welcome.gif", resFileMap, nID_IMAGE_SERVER_WELCOME);
		ServerCOMUtils.createGlobalResource(propBag, "mr_sys_welcome.htm", resFileMap, nID_HTML_WELCOME_PAGE);
		ServerCOMUtils.createGlobalResource(propBag, "mr_sys_blank.js", resFileMap, nID_JS_AGENT_BLANK);
	}


	/**
	 * Refresh method
	 */
	public void refresh(GlobalData gblData, int nRefId)
	{
		// Index-schedule refresh events leave all four lists unchanged.
		if(nRefId == RefreshEvent.nRefIdIndexSchedule)
			return;

		//get flash help projects
		HelpProjectList helpPrjs = gblData.getFlashHelpList();
		SysFHProjectLst newPrjLst = new SysFHProjectLst();
		String strPrjBaseUrl = gblData.getProperty("ProjectsUrlBase");
		String strPrjBaseDir = gblData.getProperty("ProjectsDirBase");
		String strServletUrl = gblData.getServletUrl();

		//lock projects
		fhRWLock.readLock().lock();
		//recreate projects
		newPrjLst.CreateProjects(gblData, helpPrjs, getFlashHelpList(), strPrjBaseUrl, strPrjBaseDir, strServletUrl);
		//unlock projects
		fhRWLock.readLock().unlock();
		//lock to write
		fhRWLock.writeLock().lock();
		//replace projects
		fhPrjLst = newPrjLst;
		//unlock to write
		fhRWLock.writeLock().unlock();

		//get web help projects
		helpPrjs = gblData.getWebHelpList();
		webRWLock.readLock().lock();
		// Same build-then-swap sequence as the flash list; the constructor receives the current
		// web list, which may be null on the first refresh.
		SysWebPrjLst newWebLst = new SysWebPrjLst(helpPrjs, getWebHelpList(), strPrjBaseUrl, strPrjBaseDir, strServletUrl, gblData);

		webRWLock.readLock().unlock();
		webRWLock.writeLock().lock();
		webPrjLst = newWebLst;
		webRWLock.writeLock().unlock();

		//get responsive help projects
		helpPrjs = gblData.getResponsiveList();
		responsiveRWLock.readLock().lock();
		SysResponsiveProjList newResponsiveLst = new SysResponsiveProjList(helpPrjs, getResponsiveList(),
				strPrjBaseUrl, strPrjBaseDir, strServletUrl, gblData);

		responsiveRWLock.readLock().unlock();
		responsiveRWLock.writeLock().lock();
		responsivePrjLst = newResponsiveLst;
		responsiveRWLock.writeLock().unlock();

		//get frameless projects
		helpPrjs = gblData.getFramelessList();
		framelessRWLock.readLock().lock();
		SysFramelessProjList newFramelessLst = new SysFramelessProjList(helpPrjs, getFramelessList(),
				strPrjBaseUrl, strPrjBaseDir, strServletUrl, gblData);

		framelessRWLock.readLock().unlock();
		framelessRWLock.writeLock().lock();
		framelessPrjLst = newFramelessLst;
		framelessRWLock.writeLock().unlock();

	}

	/**
	 * Get Flash projects
	 * @return flash help projects
	 */
	public SysFHProjectLst getFlashHelpList()
	{
		// Copies the reference under the read lock; callers then use that list without holding any
		// lock, even if a refresh swaps in a newer one.
		fhRWLock.readLock().lock();
		SysFHProjectLst prjRet = fhPrjLst;
		fhRWLock.readLock().unlock();
		return prjRet;
	}

	/**
	 * Get Web projects
	 * @return web help projects
	 */
	public SysWebPrjLst getWebHelpList()
	{
		webRWLock.readLock().lock();
		SysWebPrjLst prjRet = webPrjLst;
		webRWLock.readLock().unlock();
		return prjRet;
	}
	
	/**
	 * Get responsive help projects
	 * @return responsive help projects
	 */
	public SysResponsiveProjList getResponsiveList()
	{
		responsiveRWLock.readLock().lock();
		SysResponsiveProjList prjRet = responsivePrjLst;
		responsiveRWLock.readLock().unlock();
		return prjRet;
	}

	/**
	 * Get frameless projects
	 * @return frameless projects
	 */
	public SysFramelessProjList getFramelessList()
	{
		framelessRWLock.readLock().lock();
		SysFramelessProjList prjRet = framelessPrjLst;
		framelessRWLock.readLock().unlock();
		return prjRet;
	}

	/**
	 * Execute command.
	 * @param request Servlet request.
	 * @param response Servlet response.
	 * @param gblData Servlet global data.
	 * @param svrData Server data.
	 * @return RefreshEvent or null.
	 */
	public RefreshEvent doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData, ServerData svrData) throws java.io.IOException
	{
		// Each call gets a new SysData holding the URLs from GlobalData, so handlers do not read
		// shared mutable request state.
		SysData sysdata = new SysData();
		sysdata.srvRequest = request;
		sysdata.srvResponse = response;
		sysdata.srvGlobalData = gblData;
		sysdata.strServletUrl = sysdata.srvGlobalData.getServletUrl();
		sysdata.strProjectsUrlBase = sysdata.srvGlobalData.getProperty("ProjectsUrlBase");
		sysdata.strContextPath = sysdata.srvGlobalData.getProperty("ContextPath");

		//Creates cookies and gets user Id, session Id, problem Id
		String[] cookieInfo = new String[3];
		boolean bCreateCookies = true;
		String strUserAgent = request.getHeader("User-Agent");
		// Requests with a missing or empty User-Agent, or with the API agent string checked here,
		// get no cookies and are never logged.
		if (strUserAgent == null || strUserAgent.isEmpty() || strUserAgent.equalsIgnoreCase("MindReaderServerAPI"))
			bCreateCookies = false;
		if(bCreateCookies)
		{
			CreateCookies(sysdata, cookieInfo);
		}

		//check command
		String strQuery = request.getQueryString();
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		String strCommand = curlQuery.getParamValue("cmd");
		// Commands are matched ignoring case, and the first match handles the request and returns.
		if(strCommand.equalsIgnoreCase("ver"))	//not case-sensitive
		{
			getVersionInfo(request, response, sysdata);
			return null;
		}

		if(strCommand.equalsIgnoreCase("svr"))
		{
			getServerInfo(request, response, sysdata, svrData);
			return null;
		}

		if(strCommand.equalsIgnoreCase("psh"))
		{
			// Only the "psh" command returns an event: it asks the caller to run a publish refresh
			// for this area.
			RefreshEvent event = new RefreshEvent();
			event.addEvent(RefreshEvent.nRefIdPublishProj, sysdata.srvGlobalData.getAreaName());
			return event;
		}

		if(strCommand.equalsIgnoreCase("prjinf"))
		{
			OnFlashProjectInfo(sysdata);
			return null;
		}

		if(strCommand.equalsIgnoreCase("logtpc"))
		{
			// Only if cookies were created
			if(bCreateCookies)
			{
				dbMgr.OnLogTopicRequest(sysdata.srvGlobalData.getAreaName(), sysdata.srvRequest, cookieInfo);
			}
			return null;
		}

		// With no known command, the project output is written first and the view is logged
		// afterwards.
		OnRequestProject(sysdata);
		OnLogProjectView(sysdata, cookieInfo, bCreateCookies);

		return null;
	}

	/**
	 * Sends version information on the output stream.
	 * @param request Servlet request parameters.
	 * @param response Servlet response ouput stream.
	 */
	private void getVersionInfo(HttpServletRequest request, HttpServletResponse response, SysData sysdata)
			throws java.io.IOException {
		// Builds a fixed XML document that uses none of the request data and writes it as the
		// response.
		StringBuffer buff = new StringBuffer("");
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<mrs xmlns=\"http://www.adobe.com/products/robohelp/mrs/xml/serverversion/\">");
		buff.append("<head>");
		buff.append("<title>server version information</title>");
		buff.append("<serverversion>10.00.002</serverversion>");
		buff.append("<builddate>11/11/1111</builddate>");
		buff.append("<copyrights>Copyright \u00ef\u00bf\u00bd 2001 - 2017 Adobe Systems Incorporated and its licensors. All rights reserved.</copyrights> ");
		buff.append("<companyname>Adobe Systems Incorporated.</companyname>");
		buff.append("<legaltrademarks>Adobe, the Adobe logo, and RoboHelp are either registered trademarks or trademarks of Adobe Systems Incorporated in the United States and/or other countries.</legaltrademarks>");
		buff.append("<productname>Adobe RoboHelp Server</productname>");
		buff.append("<productversion>10</productversion> ");
		buff.append("</head>");
		buff.append("</mrs>");
		buff.trimToSize();
		ServerCOMUtils.WriteXmlToResponse(response, buff.toString());
	}

	private void getServerInfo(HttpServletRequest request, HttpServletResponse response, SysData sysdata, ServerData svrData)
			throws java.io.IOException {
		//get parameters
		CUrlQueryStr curlQuery = new CUrlQueryStr(request.getQueryString());
		// The type comes from "typenum", then from "ver", and otherwise defaults to WebHelpPro.
		// Unlike getRequestType, the "type" and "prj" parameters are ignored here.
		RequestType reqType = RequestType.WebHelpPro;
		int typeNum = 1, ver;
		try
		{
			typeNum = Integer.parseInt(curlQuery.getParamValue("typenum"));
			reqType = getRequestType_ParamTypeNum(typeNum);
		}
		catch (NumberFormatException nfe)
		{
			ver = 1;
			try
			{
				ver = Integer.parseInt(curlQuery.getParamValue("ver"));
				reqType = getRequestType_ParamVer(ver);
			}
			catch (NumberFormatException e) {}
		}

		//create string
		StringBuffer buff = new StringBuffer("");
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		buff.append("<mrs>");
		buff.append("<head>");
		buff.append("<support webhelppro=\"1\" flashhelppro=\"1\" responsivehelp=\"1\" />");
		// Host, port and local IP come from the request, so the reply describes the address the
		// client actually used.
		buff.append("<url host=\"" + request.getServerName() + ":" + request.getServerPort() + "\" ip=\"" + request.getLocalAddr() + "\" version=\"" + "10.00.002" + "\" />");

		String strPublishScript = sysdata.strServletUrl + "?PUBLISH";
		buff.append("<publish type=\"httppost\" script=\"" + strPublishScript + "\" />");

		StringBuffer strbufServerUrl = getServerUrl(request);
		buff.append("<serverapi url=\"" + strbufServerUrl + sysdata.strServletUrl + "\" />");
		buff.append("<admin url=\"" + strbufServerUrl + sysdata.strContextPath + CServerFolders.getAdminUrl() + "/" + "\" />");

		String strProjectsUrl;
		// Only the projects URL depends on the request type; every other element is the same for
		// all types.
		if (reqType == RequestType.ResponsiveHelp)
			strProjectsUrl = CServerFolders.getResponsiveProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
		else if (reqType == RequestType.Frameless)
			strProjectsUrl = CServerFolders.getFramelessProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
		else if(reqType == RequestType.FlashHelpPro)
			strProjectsUrl = CServerFolders.getFlashHelpProProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
		else
			strProjectsUrl = CServerFolders.getWebHelpProProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
		buff.append("<projects url=\"" + strbufServerUrl + sysdata.strProjectsUrlBase + strProjectsUrl + "/\" type=\"httppost\" script=\"" + strPublishScript + "\" />");
		buff.append("<documents url=\"" + strbufServerUrl + sysdata.strContextPath + CServerFolders.getDocumentsUrl() + "/" + "\" />");
		buff.append("<reports url=\"" + strbufServerUrl + sysdata.strContextPath + CServerFolders.getReportsUrl() + "/" + "\" />");
		buff.append(String.format("<area name=\"%s\" />", sysdata.srvGlobalData.getAreaName()));
		//unprotected API for communication between the agent and server
		//works the same as the public servlet
		//additional allows linking sessions and users whithout cookies
		buff.append("<serverapi url=\"" + strbufServerUrl + sysdata.srvGlobalData.getSecureUrl() + "\" />");
		buff.append("</head>");
		buff.append("</mrs>");
		buff.trimToSize();
		// set expires
		response.setDateHeader("Expires", System.currentTimeMillis());
		ServerCOMUtils.WriteXmlToResponse(response, buff.toString());
	}

	/**
	 * Returns server URL for the specified request as follows:
	 * protocol://hostname:port
	 * @param request Servlet request parameters.
	 * @return Server URL.
	 */
	public static StringBuffer getServerUrl(HttpServletRequest request)
	{
		StringBuffer strbufUrl = new StringBuffer();
		strbufUrl.append(request.getScheme()).append("://");
		strbufUrl.append(request.getServerName());
		int nPort = request.getServerPort();
		if(80 != nPort)
		{
			strbufUrl.append(":").append(new Integer(nPort).toString());
		}

		return strbufUrl;
	}

	/**
	 * Log project view information.
	 * @param sysdata Request data.
	 * @param cookieInfo User ID, session ID and problem ID.
	 * @param bCreateCookies Whether cookies were created for this request.
	 */
	private void OnLogProjectView(SysData sysdata, String[] cookieInfo, boolean bCreateCookies)
	{
		// Works out the full URL of the topic being opened and passes it to the database log; when
		// no URL can be formed, nothing is logged.
		String strQuery = sysdata.srvRequest.getQueryString();
		String serverName = sysdata.srvRequest.getServerName();
		String port = Integer.toString(sysdata.srvRequest.getServerPort());
		//get project and topic information
		//check request type
		Map<RequestType, HelpProjectList> type2Proj = getType2ProjectsMap(sysdata.srvGlobalData);
		RequestType reqType = getRequestType(sysdata.srvRequest, type2Proj);
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		String strPrjName = curlQuery.getParamValue("prj");
		strPrjName = strPrjName.isEmpty() ? curlQuery.getParamValue("project") : strPrjName;
		String topicUrl = curlQuery.getParamValue("tpc");

		// For WebHelp with no "tpc", the default topic comes from this manager's refreshed web
		// list. An unknown project gives an empty URL and so no log entry.
		if(reqType == RequestType.WebHelpPro) //WebHelp
		{
			if (topicUrl.isEmpty())
			{
				//works only with real pulished project
				SysWebPrjLst webPrjLstTemp = getWebHelpList();
				SysWebProject webProject = webPrjLstTemp.getProject(strPrjName);
				//get default project topic
				topicUrl = (webProject == null) ? "" : webProject.getDefTopicUrl();
			}
			else
			{
				String strProjectsUrl = CServerFolders.getWebHelpProProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
				String strPrjBaseUrl = sysdata.srvGlobalData.getProperty("ProjectsUrlBase");
				// With ProjectsUrlBase "/rh", a projects URL of "/projects", prj "Guide" and tpc
				// "a.htm", the result is "/rh/projects/Guide/a.htm".
				topicUrl = strPrjBaseUrl + strProjectsUrl + "/" + strPrjName + "/" + topicUrl;
			}
		}
		else if(reqType == RequestType.FlashHelpPro) //FlashHelp
		{
			if (topicUrl.isEmpty())
			{
				// The Flash default topic is looked up in the GlobalData flash list and resolved
				// to a file URL using the project base URL and directory.
				HelpProjectList fhPrjs = sysdata.srvGlobalData.getFlashHelpList();
				HelpProject prj = fhPrjs.getProject(strPrjName);
				//get default project topic
				topicUrl = (prj == null) ? "" : prj.getPrjFileUrl(sysdata.srvGlobalData.getProperty("ProjectsUrlBase"),
						sysdata.srvGlobalData.getProperty("ProjectsDirBase"), prj.getDefTopic());
			}
			else
			{
				String strProjectsUrl = CServerFolders.getFlashHelpProProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
				String strPrjBaseUrl = sysdata.srvGlobalData.getProperty("ProjectsUrlBase");

				topicUrl = strPrjBaseUrl + strProjectsUrl + "/" + strPrjName + "/" + topicUrl;
			}
		}
		else if (reqType == RequestType.ResponsiveHelp)
		{
			return; // logging doesn't work for Responsive help project
		}
		else if (reqType == RequestType.Frameless && !topicUrl.isEmpty())
		{
			String strProjectsUrl = CServerFolders.getFramelessProjectsUrl(sysdata.srvGlobalData.getAreaName(), sysdata.srvGlobalData.isProtected());
			topicUrl = sysdata.srvGlobalData.getProperty("ProjectsUrlBase") + strProjectsUrl + "/" + strPrjName + "/" + topicUrl;
		}

		//create full url
		if (!topicUrl.isEmpty())
		{
			topicUrl = "http://" + serverName + ":" + port + topicUrl;
			//Only if cookies were created
			if(bCreateCookies)
			{
				dbMgr.OnLogTopicRequestOnPrjLoad(topicUrl, sysdata.srvGlobalData.getAreaName(), sysdata.srvRequest, cookieInfo);
			}
		}
	}

	/**
	 * Detects the type of the request and call the appropriate method
	 * @param sysdata request data
	 */
	private void OnRequestProject(SysData sysdata)
	{
		// Resolves the request type the same way OnLogProjectView does, then hands the parsed
		// query to the renderer for that type.
		String strQuery = sysdata.srvRequest.getQueryString();
		//check request type
		Map<RequestType, HelpProjectList> type2Proj = getType2ProjectsMap(sysdata.srvGlobalData);
		RequestType reqType = getRequestType(sysdata.srvRequest, type2Proj);
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);

		//prepare project
		if(reqType == RequestType.WebHelpPro)
		{
			LOGGER.debug("CSystemManager log: Opening WebHelp project output");
			OnRequestWebProject(curlQuery, sysdata);
		}
		else if(reqType == RequestType.FlashHelpPro)
		{
			LOGGER.debug("CSystemManager log: Opening Flashhelp project");
			OnRequestFlashProject(curlQuery, sysdata);
		}
		else if (reqType == RequestType.ResponsiveHelp)
		{
			LOGGER.debug("CSystemManager log: Opening Responsive project");
			OnRequestResponsiveHelpProject(curlQuery, sysdata);
		}
		else if (reqType == RequestType.Frameless)
		{
			LOGGER.debug("CSystemManager log: Opening Frameless project");
			OnRequestFramelessProject(curlQuery, sysdata);
		}
	}

	//"header version compatibility" method
	public void OnFlashProjectInfo(SysData sysdata)
	{
		//get project
		SysFHProjectLst fhPrjLstTemp = getFlashHelpList();
		// Without a flash list, nothing is written to the response.
		if(fhPrjLstTemp == null)
		{
			return;
		}

		//get parameters
		CUrlQueryStr query = new CUrlQueryStr(sysdata.srvRequest.getQueryString());
		String strPrjName = query.getParamValue("prj");

		//delete extra data
		int index = strPrjName.indexOf(">>");
		// Anything from the first ">>" onward is dropped, so "Guide>>main" looks up "Guide".
		if(index != -1)
			strPrjName = strPrjName.substring(0, index);

		//get project info string
		String strPrjInfo = fhPrjLstTemp.getProjectInfo(strPrjName);

		// An unknown project writes nothing to the response.
		if(strPrjInfo != null)
		{
			ServerCOMUtils.WriteXmlToResponse(sysdata.srvResponse, strPrjInfo);
		}
	}

	/**
	 * Prepare project for viewing.
	 * @param curlQuery Parsed request query.
	 * @param sysdata Request data.
	 */
	private void OnRequestFlashProject(CUrlQueryStr curlQuery, SysData sysdata)
	{
		//get project
		SysFHProjectLst fhPrjLstTemp = getFlashHelpList();

		// "project" and "context" are aliases, read only when "prj" or "ctxid" is empty.
		String strPrjName = curlQuery.getParamValue("prj");
		strPrjName = strPrjName.isEmpty() ? curlQuery.getParamValue("project") : strPrjName;
		String strWndName = curlQuery.getParamValue("wnd");
		String strCmd = curlQuery.getParamValue("cmd");
		String strContext = curlQuery.getParamValue("ctxid");
		strContext = strContext.isEmpty() ? curlQuery.getParamValue("context") : strContext;

		if (!strContext.isEmpty() && strWndName.isEmpty())
		{
			// For example, "ctxid=100>main" with no "wnd" parameter becomes context "100" and
			// window "main"; an explicit "wnd" leaves the context string untouched.
			int index = strContext.indexOf('>'); //Window name follows the context ID after a '>' symbol
			if (index != -1)
			{
				strWndName = strContext.substring(index + 1);
				strContext = strContext.substring(0, index);
			}
		}

		// Parameters are parsed before this check, but with no flash list the method returns
		// without writing a response.
		if(fhPrjLstTemp == null)
		{
			return;
		}

		String strServerUrl = getServerUrl(sysdata.srvRequest).toString();

		//FIND TOPIC BY CONTEXT
		String strTopic = "";
		SysFHWnd.ReqType eReqType = SysFHWnd.ReqType.Redirect;
		// A context ID is resolved to a topic file URL. When the named project is unknown, every
		// flash project is searched, and the first one that knows the context also replaces the
		// project name.
		if(!strContext.isEmpty())
		{
			HelpProjectList fhPrjs = sysdata.srvGlobalData.getFlashHelpList();
			HelpProject prj = fhPrjs.getProject(strPrjName);
			if (prj == null)
			{
				for (int i = 0; i < fhPrjs.getSize(); i++)
				{
					prj = fhPrjs.getItem(i);

					strTopic = prj.getContextTopic(strContext);
					if (strTopic != null && !strTopic.isEmpty())
					{
						String strPrjBaseUrl = sysdata.srvGlobalData.getProperty("ProjectsUrlBase");
						String strPrjBaseDir = sysdata.srvGlobalData.getProperty("ProjectsDirBase");
						strTopic = prj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, strTopic);
						strPrjName = prj.getName();
						break;
					}
					else
					{
						strTopic = "";
						// The not-found error is logged only on the last project; with an empty
						// project list the loop never runs and nothing is logged.
						if (i == fhPrjs.getSize() - 1) // no project has it
							GlobalData.LogHelpSystemError(sysdata.srvGlobalData.GetServletContext(), 10, null,
									strContext, null, true, sysdata.srvGlobalData.getAreaName());
					}
				}
			}
			else
			{
				strTopic = prj.getContextTopic(strContext);
				if(strTopic != null && !strTopic.isEmpty())
				{
					String strPrjBaseUrl = sysdata.srvGlobalData.getProperty("ProjectsUrlBase");
					String strPrjBaseDir = sysdata.srvGlobalData.getProperty("ProjectsDirBase");
					strTopic = prj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, strTopic);
				}
				else
				{
					strTopic = "";
					GlobalData.LogHelpSystemError(sysdata.srvGlobalData.GetServletContext(), 10, null,
							strContext, null, true, sysdata.srvGlobalData.getAreaName());
				}
			}
			// A context request with no explicit command is treated as "newwnd".
			if (strCmd.isEmpty ()) strCmd = "newwnd";
		}

		// "newwnd" with "webservice=1" selects WebSvc, "newwnd" alone selects NewWnd, and any
		// other command keeps Redirect.
		if(strCmd.equalsIgnoreCase("newwnd"))
		{
			if(curlQuery.getParamValue("webservice").equalsIgnoreCase("1"))
			{
				eReqType = SysFHWnd.ReqType.WebSvc;
			}
			else
			{
				eReqType = SysFHWnd.ReqType.NewWnd;
			}
		}

		//redirect URL
		String redirectUrl;
		// Falls back from the requested window to the project's default window, logging error 19.
		// Without a window, it falls back from the project's default window to the default
		// project, logging error 16.
		if(strWndName != null && !strWndName.isEmpty())
		{
			redirectUrl = fhPrjLstTemp.getWndRedUrl(strPrjName, strWndName, strServerUrl);
			if (redirectUrl == null || redirectUrl.isEmpty())
			{
				GlobalData.LogHelpSystemError(sysdata.srvGlobalData.GetServletContext(), 19, "", strWndName,
						null, true, sysdata.srvGlobalData.getAreaName());
				redirectUrl = fhPrjLstTemp.getDefWndRedUrl(strPrjName, strServerUrl);
			}
		}
		else
		{
			redirectUrl = fhPrjLstTemp.getDefWndRedUrl(strPrjName, strServerUrl);
			if(redirectUrl == null || redirectUrl.isEmpty())
			{
				GlobalData.LogHelpSystemError(sysdata.srvGlobalData.GetServletContext(), 16, "", strPrjName,
						null, true, sysdata.srvGlobalData.getAreaName());
				redirectUrl = fhPrjLstTemp.getDefWndRedUrl(fhPrjLstTemp.getDefProjName(), strServerUrl);
			}
		}

		//redirect page
		String redirectPage;
		// The page uses the same fallback chain as the URL but logs nothing.
		if(strWndName != null && !strWndName.isEmpty())
		{
			redirectPage = fhPrjLstTemp.getWndRedPg(strPrjName, strWndName, strServerUrl, eReqType);
			if (redirectPage == null || redirectPage.isEmpty())
			{
				redirectPage = fhPrjLstTemp.getDefWndRedPg(strPrjName, strServerUrl, eReqType);
			}
		}
		else
		{
			redirectPage = fhPrjLstTemp.getDefWndRedPg(strPrjName, strServerUrl, eReqType);
			if(redirectPage == null || redirectPage.isEmpty())
			{
				redirectPage = fhPrjLstTemp.getDefWndRedPg(fhPrjLstTemp.getDefProjName(), strServerUrl, eReqType);
			}
		}

		//display results
		if(redirectUrl == null || redirectPage == null)
		{
			GlobalData.LogHelpSystemError(sysdata.srvGlobalData.GetServletContext(), 13, null, null, null,
					true, sysdata.srvGlobalData.getAreaName());
			return;
		}
		int index = redirectUrl.indexOf('?');
		if (index != -1)
		{
			redirectUrl = redirectUrl.substring(0, index) + '#' + redirectUrl.substring(index + 1);
		}
		// "about:blank" marks where the topic goes. Without a resolved context topic, strTopic is
		// empty and the marker is simply removed.
		redirectUrl = redirectUrl.replace("about:blank", strTopic);
		redirectPage = redirectPage.replace("about:blank", strTopic);

		// In protected areas, the target URL is kept in the session under "orgreq".
		if(sysdata.srvGlobalData.isProtected())
		{
			HttpSession session = sysdata.srvRequest.getSession();
			session.setAttribute("orgreq", redirectUrl);
		}
		// WebSvc writes the page as XML, NewWnd as HTML, and Redirect adds a Location header and
		// also writes the page as HTML.
		if(eReqType == SysFHWnd.ReqType.WebSvc )
		{
			ServerCOMUtils.WriteXmlToResponse(sysdata.srvResponse, redirectPage);
		}
		else if(eReqType == SysFHWnd.ReqType.NewWnd )
		{
			ServerCOMUtils.WriteHtmlToResponse(sysdata.srvResponse, redirectPage);
		}
		else
		{
			sysdata.srvResponse.addHeader("Location", redirectUrl);
			ServerCOMUtils.WriteHtmlToResponse(sysdata.srvResponse, redirectPage);
		}

	}

	/**
	 * Prepare project for viewing.
	 * @param curlQuery Parsed request query.
	 * @param sysdata Request data.
	 */
	private void OnRequestWebProject(CUrlQueryStr curlQuery, SysData sysdata)
	{
		//get project
		SysWebPrjLst webPrjLstTemp = getWebHelpList();
		// Null only before the first refresh; in that case no response body is written.
		if(webPrjLstTemp == null)
		{
			return;
		}

		// The web list builds and writes the whole response from the request itself; curlQuery is
		// not passed on.
		webPrjLstTemp.createHtml(sysdata.srvRequest, sysdata.srvResponse, sysdata.srvGlobalData);
	}

	
	/**
	 * Prepares Responsive Help project for viewing
	 * @param curlQuery
	 * @param sysdata
	 */
	private void OnRequestResponsiveHelpProject(CUrlQueryStr curlQuery, SysData sysdata)
	{
		// Same delegation as the web case: a null list writes nothing, otherwise the responsive
		// list renders from the request.
		SysResponsiveProjList respPrjLstTemp = getResponsiveList();
		if(respPrjLstTemp == null)
			return;

		respPrjLstTemp.createHtml(sysdata.srvRequest, sysdata.srvResponse, sysdata.srvGlobalData);
	}

	// Renders a frameless project
	private void OnRequestFramelessProject(CUrlQueryStr curlQuery, SysData sysdata)
	{
		// Same delegation again, using the current frameless list.
		SysFramelessProjList framPrjLstTemp = getFramelessList();

		if(framPrjLstTemp == null)
			return;

		framPrjLstTemp.createHtml(sysdata.srvRequest, sysdata.srvResponse, sysdata.srvGlobalData);
	}

	/**
	 * Create cookies and fill in the user ID, session ID and problem ID.
	 * @param sysdata Request data.
	 * @param cookieInfo Receives user ID, session ID and problem ID.
	 */
	private void CreateCookies(SysData sysdata, String[] cookieInfo)
	{
		// Reads any existing ID cookies, then creates each missing ID through the DatabaseManager
		// and sets a cookie for it, so that cookieInfo ends up with all three IDs.
		String strAreaName = sysdata.srvGlobalData.getAreaName();
		GetCookiesInfo(strAreaName, sysdata.srvRequest, cookieInfo);

		CUrlQueryStr query = new CUrlQueryStr(sysdata.srvRequest.getQueryString());
		String strMgr = query.getParamValue("mgr");
		// Without a non-empty "mgr" parameter the values read from cookies are discarded, so a new
		// user, session and problem ID is issued on every such request.
		if((strMgr == null || strMgr.isEmpty()))
		{
			cookieInfo[0] = "";
			cookieInfo[1] = "";
			cookieInfo[2] = "";
		}

		//var for User ID cookie
		String strUserID = "";
		if(cookieInfo[0] != null)
		{
			strUserID = cookieInfo[0];
		}
		//var for Session ID cookie
		String strSessionID = "";
		if(cookieInfo[1] != null)
		{
			strSessionID = cookieInfo[1];
		}
		//var for Problem ID cookie
		String strProbID = "";
		if(cookieInfo[2] != null)
		{
			strProbID = cookieInfo[2];
		}

		//User ID
		if(strUserID.isEmpty())
		{
			strUserID = dbMgr.GetNewUserId(strAreaName, sysdata.srvRequest, sysdata.srvGlobalData, strUserID);
			cookieInfo[0] = strUserID;
			// Cookie names are a fixed prefix plus the area name; area "Sales" gives
			// "ckiusridSales". Only this cookie carries HttpOnly and SameSite=strict.
			sysdata.srvResponse.addHeader("Set-Cookie", "ckiusrid"+strAreaName+"="+strUserID+"; HttpOnly; SameSite=strict");
		}

		//Session ID
		if(strSessionID.isEmpty())
		{
			strSessionID = dbMgr.GetNewSessionId(strAreaName, strUserID);
			cookieInfo[1] = strSessionID;
			sysdata.srvResponse.addHeader("Set-Cookie", "ckisesid"+strAreaName+"="+strSessionID+";");
		}

		//Problem ID
		if(strProbID.isEmpty())
		{
			strProbID = dbMgr.GetNewProblemId(strAreaName, sysdata.srvRequest, strSessionID);
			cookieInfo[2] = strProbID;
			sysdata.srvResponse.addHeader("Set-Cookie", "ckiplmid"+strAreaName+"="+strProbID+";");
		}

	}

	/**
	 * Get User ID, Session ID and Problem ID cookies information.
	 * @param strAreaName Area name.
	 * @param srvRequest Servlet request parameters.
	 * @param arr Receives user ID, session ID and problem ID.
	 */
	public static void GetCookiesInfo(String strAreaName, HttpServletRequest srvRequest, String[] arr)
	{
		// Fills arr[0..2] with the user, session and problem IDs from this area's cookies; arr
		// must have at least three slots.
		Cookie[] cookies = srvRequest.getCookies();
		//cookies have not been created yet
		if(cookies == null || cookies.length == 0)
		{
			// With no cookies, the array is left untouched, so fresh entries stay null rather than
			// becoming "".
			return;
		}

		// Names are compared ignoring case, and a later cookie with the same name overwrites an
		// earlier one.
		for(int i = 0; i < cookies.length; i++)
		{
			//User ID
			if(cookies[i].getName().equalsIgnoreCase("ckiusrid"+strAreaName))
			{
				arr[0] = cookies[i].getValue();
			}
			//Session ID
			else if(cookies[i].getName().equalsIgnoreCase("ckisesid"+strAreaName))
			{
				arr[1] = cookies[i].getValue();
			}
			//Problem ID
			else if(cookies[i].getName().equalsIgnoreCase("ckiplmid"+strAreaName))
			{
				arr[2] = cookies[i].getValue();
			}
		}

		// Only values that parse as an int are kept. Integer.parseInt throws NumberFormatException
		// for null, so a missing cookie, "abc" or "3000000000" all become "", while "42" is kept.
		try
		{
			Integer.parseInt(arr[0]);
		}
		catch(NumberFormatException ex)
		{
			arr[0] = "";
		}

		try
		{
			Integer.parseInt(arr[1]);
		}
		catch(NumberFormatException ex)
		{
			arr[1] = "";
		}

		try
		{
			Integer.parseInt(arr[2]);
		}
		catch(NumberFormatException ex)
		{
			arr[2] = "";
		}
	}

}
