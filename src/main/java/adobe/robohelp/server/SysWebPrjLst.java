/*
 * Turns help-system requests into either a redirect page or a window page, drawing on a list of
 * help projects. The constructor wraps each HelpProject in a SysWebProject, reusing the previous
 * list's object when its update count is unchanged. The first instance also fills the static
 * resource map and bind list that every instance shares. createHtml parses the query into a
 * SysWebReqData and resolves project, window and topic through a chain of fallbacks in
 * ResetWindowAndTopic. It then dispatches on cmd to a bound window template, HTML or XML, or to a
 * meta-refresh redirect.
 */
package adobe.robohelp.server;

import java.io.File;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysWebPrjLst 
{
	// tags for windows js
	public static final String strTagLeft = "nLeft";
	public static final String strTagTop = "nTop";
	public static final String strTagWidth = "nWidth";
	public static final String strTagHeight = "nHeight";
	public static final String strTagLeftType = "nLeftType";
	public static final String strTagTopType = "nTopType";
	public static final String strTagWidthType = "nWidthType";
	public static final String strTagHeightType = "nHeightType";
	public static final String strTagToolbar = "bToolbar";
	public static final String strTagLocation = "bLocation";
	public static final String strTagDirectories = "bDirectories";
	public static final String strTagStatus = "bStatus";
	public static final String strTagMenubar = "bMenubar";
	public static final String strTagResizable = "bResizable";
	public static final String strTagScrollbars = "bScrollbars";
	public static final String strTagIsNewWindow = "bIsNewWindow";
	public static final String strTagWorkspaceWidth = "nWorkspaceWidth";
	public static final String strTagWorkspaceURL = "strWorkspaceURL";
	public static final String strTagNewWindowURL = "strWindowURL";
	public static final String strTagTopicURL = "strTopicURL";
	public static final String strTagBorderColor = "strBorderColor";
	public static final String strTagFrameName = "strFrameName";
	public static final String strTagUseProperty = "bUseProperty";
	public static final String strTagWindowJS = "strWindowJS";
	public static final String strTagWindowTitle = "strTitle";
	public static final String strTagRedirectURL = "strRedirectURL";

	/**
	 * Of the rtype values, only the web-service one is compared in this class; createHtml_Window
	 * then escapes values for XML and binds the XML template, and any other value gets the HTML
	 * iframe template.
	 */
	private static final String strUrlParamNameReqType = "rtype";
	private static final String strUrlParamValReqTypeIE = "iefrm";
	private static final String strUrlParamValReqTypeNS = "nswnd";
	private static final String strUrlParamValReqTypeWS = "websvc";
	/**
	 * In createHtml, newwnd builds the window page, popwnd and logtime write no body from this
	 * class, and any other cmd, including an empty one, produces the redirect page.
	 */
	private static final String strUrlParamCmdNewwnd = "newwnd";
	private static final String strUrlParamCmdEmbed = "embwnd";
	private static final String strUrlParamCmdPopup = "popwnd";
	private static final String strUrlParamCmdLogtime = "logtime";
	/**
	 * Takes three %s arguments in order: two meta contents, which every caller here passes as
	 * empty strings, and the URL the zero-delay refresh jumps to.
	 */
	private static final String strRedirectTemplate =
		"<html><head>" +
		"<meta name=\"Copyrights\" content=\"%s\">"+
		"<meta name=\"Product\" content=\"%s\">"+
		"<meta http-equiv=\"refresh\" content=\"0;url=%s\">"+
		"<title>Title</title></head><body>" +
		"<font face=\"Verdana, Arial, Helvetica\" size=\"2\">Redirected</font>" +
		"</body></html>";
	/**
	 * Each file name is paired with the numeric ID below through resFilesMap.setFileName in the
	 * constructor, and templates are later bound by ID rather than by name.
	 */
	private static final String strHTML_WND_DEF_REDIRECT = "wnd_def_redirect.asp";
	private static final String strHTML_WND_IE_IFRAME    = "wnd_ie_iframe.asp";
	private static final String strHTML_WND_IE_POPUP     = "wnd_ie_popup.asp";
	private static final String strHTML_WND_NS_WINDOW    = "wnd_ns_window.asp";
	public  static final String strXML_WEBSERVICE_ROBOWINDOW = "wnd_webservice_robowindow.xml";
	private static final String strFILE_WND_WINDOW_JS	 = "window.js";
	/**
	 * Keys into resFilesMap and resBindList; bindParams receives these IDs, never the file names.
	 */
	private static final int nID_HTML_WND_DEF_REDIRECT = 2564;
	private static final int nID_HTML_WND_IE_IFRAME    = 2565;
	private static final int nID_HTML_WND_IE_POPUP     = 2566;
	private static final int nID_HTML_WND_NS_WINDOW    = 2567;
	private static final int nID_XML_WEBSERVICE_ROBOWINDOW = 2568;
	private static final int nID_FILE_WND_WINDOW_JS	 = 2569;

	/**
	 * Static, so all instances share them; the constructor treats a null resFilesMap as "not yet
	 * built" and creates both only on the first construction.
	 */
	private static HtmlBindList resBindList = null;
	private static ResourceFileMap resFilesMap = null;

	/**
	 * Holds projects in the order of the HelpProjectList; getProject scans it linearly and the
	 * first case-insensitive name match wins.
	 */
	private Vector<SysWebProject> prjLst;
	private String servletUrl;
	/**
	 * List-wide defaults, read once at construction and applied by GetDefWndTopic as the last
	 * fallback before the welcome page.
	 */
	private String strDefPrjName;
	private String strDefTopicUrl;
	private String strDefWndID;

	/**
	 * Per-request state that initialize fills and that the resolution helpers then change in
	 * place; topic, wnd and prj are rewritten several times before output.
	 */
	private class SysWebReqData
	{
		public String cmd;
		public String wnd;
		public String prj;
		public String topic;
		public String contextId;
		public String urlQuery;
		public boolean bIsPrimary;
		public boolean bIsExplorer;
		public boolean bFoundCntxt;
		public HttpServletRequest  request;
		public HttpServletResponse response;
		public GlobalData gblData;
		public HtmlBind.HtmlBindParams bindParamList;

		public SysWebReqData()
		{
			// Set to true only when a context ID resolves to a topic; createHtml logs an error
			// when a non-empty context ID ends the request with this still false.
			bFoundCntxt = false;
			bindParamList = new HtmlBind.HtmlBindParams();
		}
		/**
		 * Copies the parsed query fields, browser flags, request and response. The copy's
		 * bFoundCntxt is false and its gblData and bindParamList are null. ResetWindowAndTopic
		 * uses such copies only for lookups that read the query fields, and copies back just
		 * topic, wnd and prj.
		 */
		public SysWebReqData(SysWebReqData other)
		{
			cmd = other.cmd;
			wnd = other.wnd;
			prj = other.prj;
			topic = other.topic;
			contextId = other.contextId;
			urlQuery = other.urlQuery;
			bIsPrimary = other.bIsPrimary;
			bIsExplorer = other.bIsExplorer;
			request = other.request;
			response = other.response;
		}
	}

	/**
	 * Reuses a project object only when the old list has a project with the same name
	 * (case-insensitive) and an equal update count. For example, old count 3 and new count 3 keeps
	 * the old object, while a new count of 4 builds a fresh SysWebProject from the base URL and
	 * directory.
	 */
	public SysWebPrjLst(HelpProjectList helpPrjLst, SysWebPrjLst oldLst, 
						String strPrjBaseUrl, String strPrjBaseDir, String servUrl, 
						GlobalData gblData)
	{
		if (resFilesMap == null)
		{
			resFilesMap = new ResourceFileMap(SysWebPrjLst.getResourcePath(gblData));
			resFilesMap.setFileName(nID_HTML_WND_DEF_REDIRECT, strHTML_WND_DEF_REDIRECT);
			resFilesMap.setFileName(nID_HTML_WND_IE_IFRAME, strHTML_WND_IE_IFRAME);
			resFilesMap.setFileName(nID_HTML_WND_IE_POPUP, strHTML_WND_IE_POPUP);
			resFilesMap.setFileName(nID_HTML_WND_NS_WINDOW, strHTML_WND_NS_WINDOW);
			resFilesMap.setFileName(nID_XML_WEBSERVICE_ROBOWINDOW, strXML_WEBSERVICE_ROBOWINDOW);
			resFilesMap.setFileName(nID_FILE_WND_WINDOW_JS, strFILE_WND_WINDOW_JS);
			resBindList = new HtmlBindList(resFilesMap);
			// Runs after all six IDs are mapped, because it looks up the window.js entry by its ID
			// in resFilesMap.
			createResources(gblData);
		}
		prjLst = new Vector<SysWebProject>();
		servletUrl = servUrl;

		strDefPrjName = helpPrjLst.getDefPrjName();
		strDefTopicUrl = helpPrjLst.getDefTopicUrl();
		strDefWndID = helpPrjLst.getDefWindowID();

		int nSize = helpPrjLst.getSize();
		SysWebProject oldPrj = null;

		for (int i = 0; i < nSize; i++) 
		{
			HelpProject helpPrj = helpPrjLst.getItem(i);

			String helpName = helpPrj.getName();
			if(oldLst != null)
				oldPrj = oldLst.getProject(helpName);

			SysWebProject newPrj;
			// oldPrj is reassigned on every pass whenever oldLst is non-null, so a match from an
			// earlier project never carries over to the next one.
			if (oldPrj != null && oldPrj.getUpdates() == helpPrj.getNumUpd())
			{
				newPrj = oldPrj;
			}
			else
			{
				newPrj = new SysWebProject(helpPrj, helpPrj.getNumUpd(), strPrjBaseUrl, strPrjBaseDir);
			}
			prjLst.add(newPrj);
		}
	}

	/**
	 * Passes the window.js name, the shared map and its ID to ServerCOMUtils.createGlobalResource;
	 * the constructor supplies its GlobalData as the property bag.
	 */
	private void createResources(ServerInterfaces.IPropertiesBag propBag)
	{
		ServerCOMUtils.createGlobalResource(propBag, strFILE_WND_WINDOW_JS, resFilesMap, nID_FILE_WND_WINDOW_JS);
	}

	/**
	 * Returns null when no name matches. A null name also yields null, since equalsIgnoreCase
	 * returns false for a null argument.
	 */
	public SysWebProject getProject(String name )
	{
		SysWebProject prjRet = null;
		SysWebProject currPrj = null;

		int nSize = prjLst.size();
		int i;
		for (i = 0; i < nSize; i++) 
		{
			currPrj = prjLst.elementAt(i);
			if( currPrj.getName().equalsIgnoreCase( name ) )
			{
				prjRet = currPrj;
				break;
			}
		}
		return prjRet;
	}

	public void createHtml(HttpServletRequest request, HttpServletResponse response, GlobalData gblData)
	{
		String html = "";
		// Everything after this point relies on the fields initialize fills, including the
		// fallbacks from alternative parameter names and the referer.
		SysWebReqData reqData = initialize(request, response, gblData);

		if(reqData.cmd.equalsIgnoreCase(strUrlParamCmdNewwnd))
		{
			createHtml_Window(reqData);
		}
		else if(reqData.cmd.equalsIgnoreCase(strUrlParamCmdPopup) || reqData.cmd.equalsIgnoreCase(strUrlParamCmdLogtime))
		{
		}
		else
		{
			html = createEmbed(reqData);
			ServerCOMUtils.WriteHtmlToResponse(response, html);
		}

		// Runs after the response has been written, so an unresolved context ID is logged
		// whichever page was produced.
		if(!reqData.contextId.isEmpty() && !reqData.bFoundCntxt)
		{
			GlobalData.LogHelpSystemError(gblData.GetServletContext(), 10, null, reqData.contextId, null, true, gblData.getAreaName());
		}
	}

	/**
	 * Builds the path from the RealPath property plus WEB-INF and the class's simple name. For
	 * example, "/srv/app" becomes "/srv/app/WEB-INF/SysWebPrjLst/" on a system whose separator is
	 * "/".
	 */
	public static String getResourcePath(ServerInterfaces.IPropertiesBag propBag)
	{
		String installPath = propBag.getProperty("RealPath");
		String resourcePath = installPath + File.separator + "WEB-INF" + File.separator;
		return resourcePath + SysWebPrjLst.class.getSimpleName() + File.separator;
	}

	private SysWebReqData initialize(HttpServletRequest request, HttpServletResponse response, GlobalData gblData)
	{
		// set up variables
		SysWebReqData reqData = new SysWebReqData();
		reqData.request = request;
		reqData.response = response;
		reqData.gblData = gblData;

		// Reads the raw query string. Each later field falls back to an alternative parameter name
		// only when the preferred one is empty: project, then prj, then pjt; ctxid, then context;
		// tpc, then url.
		CUrlQueryStr curlQuery = new CUrlQueryStr(request.getQueryString());
		reqData.wnd = curlQuery.getParamValue("wnd");
		reqData.topic = curlQuery.getParamValue("tpc");
		reqData.contextId = curlQuery.getParamValue("ctxid");
		reqData.cmd = curlQuery.getParamValue("cmd");
		reqData.prj = curlQuery.getParamValue("project");

		if (reqData.prj.isEmpty())
			reqData.prj = curlQuery.getParamValue("prj");
		if (reqData.prj.isEmpty())
			reqData.prj = curlQuery.getParamValue("pjt");

		if (reqData.contextId.isEmpty())
			reqData.contextId = curlQuery.getParamValue("context");

		if (reqData.topic.isEmpty())
			reqData.topic = curlQuery.getParamValue("url");

		// if no cxt id passed assume we have a redirect from help system
		if (reqData.contextId.isEmpty())
		{
			// When no context ID was passed, the value of this header, if present, is used as the
			// context ID instead.
			String refer = request.getHeader("HTTP_REFERER");
			if(refer != null)
				reqData.contextId = refer;
		}

		// Splits a combined value at the first '>' when no window was given. For example,
		// "42>main" gives contextId "42" and wnd "main"; a value without '>' stays whole.
		if (!reqData.contextId.isEmpty() && reqData.wnd.isEmpty())
		{
			int index = reqData.contextId.indexOf('>');
			if (index != -1) 
			{
				reqData.wnd = reqData.contextId.substring(index + 1); // window
				reqData.contextId = reqData.contextId.substring(0, index); //context id
			}
		}
		
		// a context id without a command opens a new window
		if (!reqData.contextId.isEmpty() && reqData.cmd.isEmpty())
			reqData.cmd = strUrlParamCmdNewwnd;
		
		// Writes the split context ID and window back into the query so that urlQuery carries the
		// normalized values to GetWorkspaceUrl and the window page.
		curlQuery.putParam("ctxid", reqData.contextId);
		curlQuery.putParam("wnd", reqData.wnd);
		reqData.urlQuery = curlQuery.getUrl();

		// If the User-Agent header is missing or not recognised, both browser flags stay false.
		String strUserAgent = request.getHeader("User-Agent");
		BrowserPool.IBrowser brow = null;
		if(strUserAgent != null)
			brow = gblData.getBrowser(strUserAgent);

		if(brow != null){
			reqData.bIsPrimary = brow.IsPrimaryBrowser();
			reqData.bIsExplorer = brow.IsExplorer();
		}else{
			reqData.bIsExplorer = false;
			reqData.bIsPrimary = false;
		}
		if((reqData.topic.indexOf("://") >= 0) || (reqData.topic.indexOf(":\\\\") >= 0) || UrlUtil.hasSchemeOrHost(reqData.topic))
		{
			reqData.topic = "";
		}

		return reqData;
	}

	// Create embedded HTML page
	private String createEmbed(SysWebReqData reqData)
	{
		// The sentinel window name means no project window could be resolved, so the page
		// refreshes straight to the XML-escaped topic instead of going back through the servlet.
		ResetWindowAndTopic(reqData);
		if(reqData.wnd.equals( "___defaultSystemWindow___" ))
		{
			GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 13, null, null, null, true, reqData.gblData.getAreaName());
			return String.format(strRedirectTemplate, "", "", EscapeText.forXML(reqData.topic));
		}
		else
		{
			// Must run before CreateHtml_Redirect, which reads the urlQuery that this call
			// rewrites.
			GetWorkspaceUrl(reqData);
			return CreateHtml_Redirect(reqData);
		}
	}

	// Create new opened window page
	private void createHtml_Window(SysWebReqData reqData)
	{
		CUrlQueryStr query = new CUrlQueryStr(reqData.request.getQueryString());
		String strType = query.getParamValue(strUrlParamNameReqType);
		String strHtml = "";
		ResetWindowAndTopic(reqData);

		SysWebProject webPrj = null;
		boolean bIsWebSvc = false;

		bIsWebSvc = strType.equalsIgnoreCase(strUrlParamValReqTypeWS);

		// Resolves the project in this order: the request's project name, then the project part of
		// a combined window name, then the list's default project.
		webPrj = getProject(reqData.prj);
		if (webPrj == null) 
		{
			// try to extract project from a passed window name
			String strWnd = reqData.wnd;
			String strPrj = HelpProject.getPrjFromPrjWndName(strWnd);
			if (strPrj != null)
				webPrj = getProject(strPrj);
		}

		if (webPrj == null) 
		{
			webPrj = getProject(strDefPrjName);
		}

		SysWebWnd webPrjWindow = null;
		if (webPrj != null && reqData.wnd != null) 
		{
			// Looks up only the window part of a combined name. If the project or the window is
			// not found, strHtml stays empty and the response is empty HTML or the XML error
			// document.
			String windowName = HelpProject.getWndFromPrjWndName(reqData.wnd);
			webPrjWindow = webPrj.getWindow(windowName);
		}

		// create new page window
		if (webPrjWindow != null) 
		{
			// Takes the canonical names from the window object, so the workspace URL and frame
			// name use its spelling rather than the request's.
			reqData.wnd = webPrjWindow.get_WndName(); 
			reqData.prj = webPrjWindow.get_PrjName(); 

			// Rewrites urlQuery before it is appended to the request URI for strTagWorkspaceURL
			// below.
			GetWorkspaceUrl(reqData);

			reqData.bindParamList.addParam(strTagLeft, webPrjWindow.get_CoordX());
			reqData.bindParamList.addParam(strTagTop, webPrjWindow.get_CoordY());
			reqData.bindParamList.addParam(strTagWidth, webPrjWindow.get_Width());
			reqData.bindParamList.addParam(strTagHeight, webPrjWindow.get_Height());
			// All four position types are bound as 0, whatever the window's settings are.
			reqData.bindParamList.addParam(strTagLeftType, "0");
			reqData.bindParamList.addParam(strTagTopType, "0");
			reqData.bindParamList.addParam(strTagWidthType, "0");
			reqData.bindParamList.addParam(strTagHeightType, "0");
			reqData.bindParamList.addParam(strTagToolbar, webPrjWindow.get_Toolbar());
			reqData.bindParamList.addParam(strTagLocation, webPrjWindow.get_LocBar());
			reqData.bindParamList.addParam(strTagStatus, webPrjWindow.get_StatusBar());
			reqData.bindParamList.addParam(strTagMenubar, webPrjWindow.get_Menu());
			reqData.bindParamList.addParam(strTagResizable, webPrjWindow.get_Resize());
			// Bound inverted: a window that uses default settings gets false here.
			reqData.bindParamList.addParam(strTagUseProperty, !webPrjWindow.get_UseDefSet());

			// The workspace URL is this request's own URI plus the rewritten query; it is
			// XML-escaped only for web-service output.
			String strUrl = reqData.request.getRequestURI();
			strUrl += ("?" + reqData.urlQuery);
			if(bIsWebSvc)
				strUrl = EscapeText.forXML(strUrl);
			reqData.bindParamList.addParam(strTagWorkspaceURL, strUrl);

			String strFrame = webPrjWindow.get_WndName();
			if(bIsWebSvc)
				strFrame = EscapeText.forXML(strFrame);
			reqData.bindParamList.addParam(strTagFrameName, strFrame);

			String strScript = strFILE_WND_WINDOW_JS;
			// Binds the absolute URL of window.js resolved by CServerFolders, not the bare file
			// name.
			strScript = CServerFolders.getAbsResFileUrl(reqData.gblData, strScript);
			reqData.bindParamList.addParam(strTagWindowJS, strScript);

			if(bIsWebSvc)
				strHtml = resBindList.bindParams(nID_XML_WEBSERVICE_ROBOWINDOW, reqData.bindParamList);
			else
				strHtml = resBindList.bindParams(nID_HTML_WND_IE_IFRAME, reqData.bindParamList);
		}

		if(bIsWebSvc)
		{
			// Web-service callers always get an XML body: the bound template, or a fixed error
			// element when no window was resolved.
			if(!strHtml.isEmpty())
				ServerCOMUtils.WriteXmlToResponse(reqData.response, strHtml);
			else
				ServerCOMUtils.WriteXmlToResponse(reqData.response, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>");
		}
		else
			ServerCOMUtils.WriteHtmlToResponse(reqData.response, strHtml);
	}

	private void ResetWindowAndTopic(SysWebReqData reqData)
	{
		// Captured before any lookup fills topic or context, so only requests that arrived with
		// neither a topic nor a context ID get the suffix added below.
		boolean bIsDefTopic = reqData.topic.isEmpty() && reqData.contextId.isEmpty();
		boolean bWndTopicReset = false;

		if (!reqData.wnd.isEmpty()) 
		{
			// A request window with a known project settles everything here and skips the whole
			// fallback chain.
			bWndTopicReset = ResetWindowByProject(reqData);
		}

		//do fail over, if reset was not successful
		if (!bWndTopicReset) 
		{
			//Try context ID and if it is found topic and window will be set
			if (reqData.topic.isEmpty() && reqData.wnd.isEmpty())
				GetWndTopicByCtxt(reqData);

			//at this point, we should have Prj and an empty wnd and/or topic
			if (!reqData.prj.isEmpty() && (reqData.topic.isEmpty() || reqData.wnd.isEmpty())) 
			{
				// Lookups run on a copy so values the request already has are not overwritten;
				// only the fields still empty are filled from the copy.
				SysWebReqData reqDataTemp = new SysWebReqData(reqData);

				// topic is still not found
				if (reqData.topic.isEmpty() && !reqData.contextId.isEmpty()) 
				{
					GetWndTopicByCtxt(reqDataTemp); // here just place Topic in the requestData
					reqData.topic = reqDataTemp.topic;
				}

				//Try to get the default topic and window ID of the project
				GetWndTopicByPrj(reqDataTemp);
				if (reqData.wnd.isEmpty())
					reqData.wnd = reqDataTemp.wnd;

				if (reqData.topic.isEmpty())
					reqData.topic = reqDataTemp.topic;
			}

			//Final failover - get default RoboHelp window and Project
			if (reqData.topic.isEmpty() || reqData.wnd.isEmpty()) 
			{
				SysWebReqData reqDataTemp = new SysWebReqData(reqData);

				if (reqData.topic.isEmpty() && !reqData.contextId.isEmpty()) 
				{
					GetWndTopicByCtxt(reqDataTemp);
					reqData.topic = reqDataTemp.topic;
				}

				GetDefWndTopic(reqDataTemp);
				if (reqData.topic.isEmpty())
					reqData.topic = reqDataTemp.topic;

				if (reqData.wnd.isEmpty()) 
				{
					reqData.wnd = reqDataTemp.wnd;
					if (!reqData.wnd.isEmpty()) 
					{
						if (!reqData.prj.isEmpty()) 
						{
							// Logged when the request named a project, yet the window had to come
							// from the list-wide defaults.
							GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 16, "", reqData.prj, null, true, reqData.gblData.getAreaName());
						}

						if (!reqDataTemp.prj.isEmpty())
							reqData.prj = reqDataTemp.prj;
					}
				}
			}

			// Read the default welcome page
			if (reqData.topic.isEmpty())
				reqData.topic = CServerFolders.getAbsResFileUrl(reqData.gblData, "mr_sys_welcome.htm");

			if (reqData.wnd.isEmpty())
				reqData.wnd = "___defaultSystemWindow___";

			// if we did not get a topic from context string -> add on parameters to disable logging for this topic
			if (bIsDefTopic && !reqData.topic.isEmpty()) 
			{
				// A '?' at index 0 does not count as an existing query. For example, "a.htm?x=1"
				// gets "&" and "a.htm" gets "?" before the token.
				if(reqData.topic.indexOf("?") > 0)
					reqData.topic += "&";
				else
					reqData.topic += "?";
				reqData.topic += "RINoLog28301=T";
			}
		}

		if(reqData.topic != null)
			reqData.topic = reqData.topic.replace(File.separatorChar, '/');
		if(		(reqData.prj != null) && (reqData.wnd != null)
			&&	(!reqData.prj.isEmpty()) )
		{
			// Qualifies the window with its project unless it already contains '|'. For example,
			// prj "guide" and wnd "main" become "guide|main". Nothing is prefixed when prj is
			// empty.
			int index = reqData.wnd.indexOf('|');
			if (index == -1) 
				reqData.wnd = reqData.prj + "|" + reqData.wnd;
		}
	}

	public void GetWorkspaceUrl(SysWebReqData reqData)
	{
		// Starts from the current urlQuery, so parameters not named below pass through unchanged.
		// prj is replaced by project, type is forced to webhelp, and cmd, newwnd and webservice
		// are removed, so the rewritten query carries no command.
		CUrlQueryStr curlQuery = new CUrlQueryStr(reqData.urlQuery);

		curlQuery.putParam("mgr", "agm");
		curlQuery.putParam("agt", "wsm");
		curlQuery.putParam("wnd", reqData.wnd);
		curlQuery.putParam("tpc", reqData.topic);
		curlQuery.putParam("ctxid", reqData.contextId);
		curlQuery.delParam("prj");
		curlQuery.delParam("type");
		curlQuery.putParam("type", "webhelp");
		curlQuery.putParam("project", reqData.prj);

		curlQuery.delParam("cmd");
		curlQuery.delParam("newwnd");
		curlQuery.delParam("webservice");

		reqData.urlQuery = curlQuery.getUrl();
	}

	private String CreateHtml_Redirect(SysWebReqData reqData)
	{	
		// The redirect is absolute: the server URL from CSystemManager, then servletUrl, then "?"
		// and the rewritten query.
		String serverUrl = CSystemManager.getServerUrl(reqData.request).toString();
		String redirect = serverUrl + servletUrl + "?" + reqData.urlQuery;
		return String.format(strRedirectTemplate, "", "", redirect);
	}

	// Verify if it possible to initialize from a project that exists and a Window ID
	private boolean ResetWindowByProject(SysWebReqData reqData)
	{
		// Returns true whenever the project exists, even when it has neither the requested window
		// nor a default window; it returns false only for an empty or unknown project name.
		if (!reqData.prj.isEmpty()) 
		{
			SysWebProject webPrj = getProject(reqData.prj);
			if (webPrj != null) 
			{
				SysWebWnd webWnd = webPrj.getWindow(reqData.wnd);
				if (webWnd == null) 
					webWnd = webPrj.getDefWindow();

				if (webWnd != null) 
					reqData.wnd = webWnd.getName();

				// A non-empty context ID replaces any topic from the query. When the lookup finds
				// nothing, the topic falls to the project's default topic on the next step.
				if (!StringUtil.isEmpty(reqData.contextId))
				{
					reqData.topic = webPrj.getContextTopicUrl(reqData.contextId);
					reqData.bFoundCntxt = !StringUtil.isEmpty(reqData.topic);
				}

				if (StringUtil.isEmpty(reqData.topic))
					reqData.topic = webPrj.getDefTopicUrl();

				return true;
			}
		}
		return false;
	}

	/**
	 * Initialize topic, window and project of the request from its context ID.
	 * @param reqData
	 */
	private void GetWndTopicByCtxt(SysWebReqData reqData) 
	{
		String strWindow = "";
		String strTopic = "";
		String strContextId = reqData.contextId;

		// With an unknown or empty project name, every project is tried in list order and the
		// first one that maps the ID to a non-empty topic supplies topic, project and window. If
		// none does, the request is left unchanged.
		if (!strContextId.isEmpty()) 
		{
		  SysWebProject webPrj = getProject(reqData.prj);

			if (webPrj == null) 
			{
				// try to find context in each project
				for (int i = 0; i < prjLst.size(); i++) 
				{
					webPrj = prjLst.get(i);
					strTopic = webPrj.getContextTopicUrl(strContextId);
					strWindow = webPrj.getContextWindow(strContextId);
					if (strTopic != null && !strTopic.isEmpty()) 
					{
						reqData.bFoundCntxt = true;
						reqData.topic = strTopic;
						reqData.prj = webPrj.getName();

						if (strWindow != null && !strWindow.isEmpty()) 
						{
							reqData.wnd = strWindow;
						} 
						else 
						{
							// If the context has no window and the project has no default window,
							// the current wnd value is kept.
							reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().getName() : reqData.wnd);
						}
						break;
					}
				}
			} 
			else 
			{
				strTopic = webPrj.getContextTopicUrl(strContextId);
				if (strTopic != null && !strTopic.isEmpty()) 
				{
					// -- context was found
					reqData.bFoundCntxt = true;
					reqData.topic = strTopic;
					strWindow = webPrj.getContextWindow(strContextId);
					if (strWindow != null && !strWindow.isEmpty()) 
					{
						reqData.wnd = strWindow;
					} 
					else 
					{
						reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().get_WndName() : reqData.wnd);
					}
				} 
				else
				{
					// With a known project and an unmatched ID, the project's default topic and
					// window are used, and bFoundCntxt stays false.
					reqData.topic = webPrj.getDefTopicUrl();
					reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().getName() : reqData.wnd);
				}
			}
		}
	}

	private void GetDefWndTopic(SysWebReqData reqData)
	{
		// The topic and window defaults apply only when they are non-blank after trimming, while
		// the project name only has to be non-empty. Each of the three fields is overwritten
		// independently.
		if ((strDefTopicUrl != null) && (!StringUtil.trimString(strDefTopicUrl).isEmpty()))
		{
			reqData.topic = strDefTopicUrl;
		}
		if ((strDefWndID != null) && (!StringUtil.trimString(strDefWndID).isEmpty()))
		{
			reqData.wnd = strDefWndID;
		}
		if ((strDefPrjName != null) && (!strDefPrjName.isEmpty()))
		{
			reqData.prj = strDefPrjName;
		}
	}

	private void GetWndTopicByPrj( SysWebReqData reqData )
	{
		// An unknown project changes nothing. A known project always overwrites topic with its
		// default topic URL, but keeps wnd when the project has no default window.
		SysWebProject webPrj = getProject(reqData.prj);
		if (webPrj != null)
		{
			reqData.topic = webPrj.getDefTopicUrl();
			reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().getName() : reqData.wnd);
		}
	}
};
