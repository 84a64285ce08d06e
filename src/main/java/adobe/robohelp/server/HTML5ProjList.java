/*
 * Handles help-server requests for responsive projects: createHtml parses the query into a
 * SysHTML5ReqData, resolves project, window and topic from the explicit parameters, the context
 * id, project defaults and then list defaults, and finally writes either a window page bound from
 * resource templates or a meta-refresh redirect page. Subclasses implement initProjects, which the
 * constructor calls last, along with the redirect URL, the projects folder, the head element and
 * the per-project script injection. The static resource map and bind list are shared by every
 * instance and are built by the first constructor to run. Before redirecting, the embed path
 * writes server_init.js, made from the init.js template and the server's base URLs, into the
 * project folder.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.utils.ServerUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Abstract class contains responsive projects.
 * This class is used for processing server requests from topic pages.
 * HTML5ProjList generate topic html page with window.js.
 */
public abstract class HTML5ProjList {

	/**
	 * Names of the bind parameters that the window templates receive; createHtml_Window adds
	 * values under these names to bindParamList before binding the iframe or web-service template.
	 */
	public static final String strTagLeft			= "nLeft";
	public static final String strTagTop			= "nTop";
	public static final String strTagWidth			= "nWidth";
	public static final String strTagHeight			= "nHeight";
	public static final String strTagLeftType		= "nLeftType";
	public static final String strTagTopType		= "nTopType";
	public static final String strTagWidthType		= "nWidthType";
	public static final String strTagHeightType		= "nHeightType";
	public static final String strTagToolbar		= "bToolbar";
	public static final String strTagLocation		= "bLocation";
	public static final String strTagDirectories	= "bDirectories";
	public static final String strTagStatus			= "bStatus";
	public static final String strTagMenubar		= "bMenubar";
	public static final String strTagResizable		= "bResizable";
	public static final String strTagScrollbars		= "bScrollbars";
	public static final String strTagIsNewWindow	= "bIsNewWindow";
	public static final String strTagWorkspaceWidth	= "nWorkspaceWidth";
	public static final String strTagWorkspaceURL	= "strWorkspaceURL";
	public static final String strTagNewWindowURL	= "strWindowURL";
	public static final String strTagTopicURL		= "strTopicURL";
	public static final String strTagBorderColor	= "strBorderColor";	
	public static final String strTagFrameName		= "strFrameName";
	public static final String strTagUseProperty	= "bUseProperty";
	public static final String strTagWindowJS		= "strWindowJS";
	public static final String strTagWindowTitle	= "strTitle";
	public static final String strTagRedirectURL	= "strRedirectURL";

	/**
	 * Query parameter rtype and its values; only the web-service value is tested here, and it
	 * switches createHtml_Window to XML output with escaped values.
	 */
	public static final String strUrlParamNameReqType		= "rtype";
	public static final String strUrlParamValReqTypeIE		= "iefrm";
	public static final String strUrlParamValReqTypeNS		= "nswnd";
	public static final String strUrlParamValReqTypeWS		= "websvc";
	/**
	 * createHtml dispatches on these cmd values: newwnd builds a window page, popwnd and logtime
	 * write nothing, and any other value, embwnd or empty included, takes the embed path.
	 */
	public static final String strUrlParamCmdNewwnd			= "newwnd";
	public static final String strUrlParamCmdEmbed			= "embwnd";
	public static final String strUrlParamCmdPopup			= "popwnd";
	public static final String strUrlParamCmdLogtime		= "logtime";
	public static final String strRedirectTemplate         = "<html><head><meta name=\"Copyrights\" content=\"%s\"><meta name=\"Product\" content=\"%s\"><meta http-equiv=\"refresh\" content=\"0;url=%s\"><title>Title</title></head><body><font face=\"Verdana, Arial, Helvetica\" size=\"2\">Redirected</font></body></html>";
	
    /**
     * The \Q and \E markers quote the braces for the regex used by replaceAll, so the placeholders
     * in init.js are matched literally and replaced with quoted URL strings.
     */
    public static final String strScriptVarPublishBaseUrl = "\\Q{{PUBLISH_BASE_URL}}\\E";
    public static final String strScriptVarProjectsBaseUrl = "\\Q{{PROJECTS_BASE_URL}}\\E";

	/** Resource file: HTML page with redirect script. */
	public static final String strHTML_WND_DEF_REDIRECT		= "wnd_def_redirect.asp";
	/** Resource file: Default HTML page. */
	public static final String strHTML_WND_IE_IFRAME		= "wnd_ie_iframe.asp";
	/** Resource file: HTML page with popup script. */
	public static final String strHTML_WND_IE_POPUP			= "wnd_ie_popup.asp";
	/** Resource file: HTML page with window opening script. */
	public static final String strHTML_WND_NS_WINDOW		= "wnd_ns_window.asp";
	/** Resource file: XML with WebService implementation. */
	public static final String strXML_WEBSERVICE_ROBOWINDOW = "wnd_webservice_robowindow.xml";
	/** Resource file: JavaScript which opens new window and initializes it. */
	public static final String strFILE_WND_WINDOW_JS		= "window.js";
    /**
     * A JavaScript that adds the required page initializations.
     */
    public static final String strJS_TEMPLATE_INIT          = "init.js";

    /**
	 * A JavaScript that adds the required page initializations.
	 */
	public static final String strJS_SERVER_INIT            = "server_init.js";

    /**
     * Topic page that includes the server_init.js
     */
    public static final String strHTML_TOPIC_PAGE    = "topic.htm";
	
	/**
	 * Keys under which the constructor registers each resource file name in resFilesMap and under
	 * which resBindList later binds the matching template.
	 */
	public static final int nID_HTML_WND_DEF_REDIRECT = 2564;
	public static final int nID_HTML_WND_IE_IFRAME = 2565;
	public static final int nID_HTML_WND_IE_POPUP = 2566;
	public static final int nID_HTML_WND_NS_WINDOW = 2567;
	public static final int nID_XML_WEBSERVICE_ROBOWINDOW = 2568;
	public static final int nID_FILE_WND_WINDOW_JS = 2569;

	/** Bind list for resource files. */
	public static HtmlBindList resBindList = null;
	/** File mapping for resource files. */
	public static ResourceFileMap resFilesMap = null;

	public String servletUrl;
	/** Default help project name */
	public String strDefPrjName;
	/** Default topic URL */
	public String strDefTopicUrl;
	/** Default topic */
	public String strDefTopic;
	/** Default window ID */
	public String strDefWndID;
	/** Projects list */
	public Vector<HTML5Project> prjLst;
	
	/**
	 * Per-request state passed through the private helpers, which overwrite wnd, prj and topic in
	 * place as resolution proceeds; bFoundCntxt becomes true only when GetWndTopicByCtxt matches
	 * the context id to a topic.
	 */
	public class SysHTML5ReqData {
		public String cmd;
		public String wnd;
		public String prj;
		public String topic; 
		public String contextId;
		public String urlQuery;
		public boolean bFoundCntxt = false;
		public boolean bIsPrimary;
		public boolean bIsExplorer;
		public HttpServletRequest request;
		public HttpServletResponse response;
		public GlobalData gblData;
		public HtmlBind.HtmlBindParams bindParamList;
		
		
		/**
		 * Allocates bindParamList, which createHtml_Window fills before binding a template.
		 */
		public SysHTML5ReqData(){
			bindParamList = new HtmlBind.HtmlBindParams();
		}
		
		/**
		 * Copies the query fields, browser flags, request and response only; gblData,
		 * bindParamList and bFoundCntxt keep their defaults, so code run on a copy must not rely
		 * on them, and ResetWindowAndTopic copies back only the fields it wants.
		 */
		public SysHTML5ReqData(SysHTML5ReqData  other){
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
	};
	
	/**
	 * Reads the list-level defaults from helpPrjLst before initProjects runs, so prjLst and the
	 * defaults are set when the subclass fills the list.
	 */
	public HTML5ProjList(HelpProjectList helpPrjLst, HTML5ProjList oldLst, String strPrjBaseUrl, String strPrjBaseDir, String servUrl, GlobalData gblData) {

		// Only the first construction registers the file names, builds the bind list and writes
		// window.js; later instances reuse these statics even when given different gblData.
		if(resFilesMap == null) {
			resFilesMap = new ResourceFileMap(getResourcePath(gblData));
			resFilesMap.setFileName(nID_HTML_WND_DEF_REDIRECT, strHTML_WND_DEF_REDIRECT);
			resFilesMap.setFileName(nID_HTML_WND_IE_IFRAME, strHTML_WND_IE_IFRAME);
			resFilesMap.setFileName(nID_HTML_WND_IE_POPUP, strHTML_WND_IE_POPUP);
			resFilesMap.setFileName(nID_HTML_WND_NS_WINDOW, strHTML_WND_NS_WINDOW);
			resFilesMap.setFileName(nID_XML_WEBSERVICE_ROBOWINDOW, strXML_WEBSERVICE_ROBOWINDOW);
			resFilesMap.setFileName(nID_FILE_WND_WINDOW_JS, strFILE_WND_WINDOW_JS);
	        
			resBindList = new HtmlBindList(resFilesMap);		

			createResources(gblData);
		}
		
		prjLst = new Vector<HTML5Project>();

		servletUrl = servUrl;
		strDefPrjName = helpPrjLst.getDefPrjName();
		strDefTopicUrl = helpPrjLst.getDefTopicUrl();
		strDefTopic = helpPrjLst.getDefTopic();
		strDefWndID = helpPrjLst.getDefWindowID();

		initProjects(helpPrjLst, oldLst, strPrjBaseUrl, strPrjBaseDir);
	}

	/**
	 * Initializes the project list.
	 * @param helpPrjLst the list of help projects.
	 * @param oldLst the previous project list.
	 * @param strPrjBaseUrl the base URL of the projects.
	 * @param strPrjBaseDir the base directory of the projects.
	 */
	public abstract void initProjects(HelpProjectList helpPrjLst, HTML5ProjList oldLst, String strPrjBaseUrl, String strPrjBaseDir);

	/**
	 * Returns the first project whose name matches case-insensitively, or null if none does; a
	 * null name matches nothing, because equalsIgnoreCase(null) is false.
	 */
	public HTML5Project getProject(String name) {
		HTML5Project prjRet = null;
		int nSize = prjLst.size();
		for (int i = 0; i < nSize; i++) {
			HTML5Project currPrj = prjLst.elementAt(i);
			if (currPrj.getName().equalsIgnoreCase(name)) {
				prjRet = currPrj;
				break;
			}
		}
		return prjRet;
	}

	/**
	 * Creates the required resources in the resource folder of the server.
	 * @param propBag the server properties.
	 */
	public void createResources(ServerInterfaces.IPropertiesBag propBag) {
		// window.js
		ServerCOMUtils.createGlobalResource(propBag, strFILE_WND_WINDOW_JS, resFilesMap, nID_FILE_WND_WINDOW_JS);
	}
	
	/**
	 * Entry point for a request: initialize parses the query, then cmd picks the window, no-output
	 * or embed branch.
	 */
	public void createHtml(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) {
		String html = "";
		SysHTML5ReqData reqData = initialize(request, response, gblData);
		
		if (reqData.cmd.equalsIgnoreCase(strUrlParamCmdNewwnd))
			createHtml_Window(reqData);
		else if (reqData.cmd.equalsIgnoreCase(strUrlParamCmdPopup) || reqData.cmd.equalsIgnoreCase(strUrlParamCmdLogtime)) {
			// Do nothing
		}
		else {
			html = createEmbed(reqData);
			ServerCOMUtils.WriteHtmlToResponse(response, html);
		}
   		// A context id that the branch did not resolve is checked once more against the resolved
   		// project; the window branch never sets bFoundCntxt, so this project lookup keeps a
   		// context id that the project does know from being logged as an error.
   		if (!reqData.contextId.isEmpty() && !reqData.bFoundCntxt) {
   			HTML5Project prj = getProject(reqData.prj); // the window page's own request gives the topic of a found context id
   			if (prj == null || StringUtil.isEmpty(prj.getContextTopic(reqData.contextId)))
   				GlobalData.LogHelpSystemError(gblData.GetServletContext(), 10,
   						null, reqData.contextId, null, true, gblData.getAreaName());
   		}
   	}
	
	/**
	 * Builds the resource folder path from the RealPath property; for a RealPath of /srv/app on a
	 * Unix server the result is /srv/app/WEB-INF/SysResponsiveProjList/ with its trailing
	 * separator, so callers append a file name directly.
	 */
	public static String getResourcePath(ServerInterfaces.IPropertiesBag propBag)
    {
        String installPath = propBag.getProperty("RealPath");
        String resourcePath = installPath + File.separator + "WEB-INF" + File.separator;
        return resourcePath + "SysResponsiveProjList" + File.separator;
    }
	
	/**
	 * Fills a SysHTML5ReqData from the query, the headers and the browser pool; each later step
	 * only fills a field that is still empty, so new-style parameters win over legacy ones.
	 */
	private SysHTML5ReqData initialize(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) 
	{
		SysHTML5ReqData reqData = new SysHTML5ReqData();
		reqData.request = request;
		reqData.response = response;
		reqData.gblData = gblData;
		
		CUrlQueryStr curlQuery = new CUrlQueryStr(request.getQueryString());
		
		reqData.wnd = curlQuery.getParamValue("wnd");
	    reqData.topic = curlQuery.getParamValue("tpc");
	    reqData.contextId = curlQuery.getParamValue("ctxid");
	    reqData.cmd = curlQuery.getParamValue("cmd");
	    
	    // New URL param handling
	    reqData.prj = ServerUtils.getProjectFromQuery(ServerUtils.getQueryObjFromReq(request));

	    // Legacy URL param handling
    	if (reqData.prj.isEmpty()) {
    		reqData.prj = curlQuery.getParamValue("pjt");
    	}
    	
    	if (reqData.contextId.isEmpty()) {
    		reqData.contextId = curlQuery.getParamValue("context");
    	}
    	
    	if (reqData.topic.isEmpty()) {
    		reqData.topic = curlQuery.getParamValue("url");
    	}
	    // Handle Context ID and HTTP_REFERER
	    if (reqData.contextId.isEmpty()) {
	        // With no context id in the query, the HTTP_REFERER header value is used as the
	        // context id.
	        String refer = request.getHeader("HTTP_REFERER");
        	if (refer != null) {
                reqData.contextId = refer;                		
        	}
	    }

	    // A context id of the form id>window carries the window when no wnd was given: abc>main
	    // gives wnd main and contextId abc.
	    if (!reqData.contextId.isEmpty() && reqData.wnd.isEmpty()) {
            int index = reqData.contextId.indexOf('>');
            if (index != -1) {
                reqData.wnd = reqData.contextId.substring(index + 1);
                reqData.contextId = reqData.contextId.substring(0, index);
            }
        }
        
        // A bare context id with no topic and no command is treated as a request for a new window.
        if (!reqData.contextId.isEmpty() && reqData.topic.isEmpty() && reqData.cmd.isEmpty()) { 
            reqData.cmd = strUrlParamCmdNewwnd;
        }

        // Reconstruct URL query from HashMap
        curlQuery.putParam("ctxid", reqData.contextId);
        reqData.urlQuery = curlQuery.getUrl();
        
        // Without a User-Agent header or a matching browser entry both browser flags stay false.
        String strUserAgent = request.getHeader("User-Agent");
        BrowserPool.IBrowser brow = null;
        if (strUserAgent != null) {
        	brow = gblData.getBrowser(strUserAgent);
        }
		if (brow != null) {
			reqData.bIsPrimary = brow.IsPrimaryBrowser();
			reqData.bIsExplorer = brow.IsExplorer();
		}
		else {
			reqData.bIsExplorer = false;
			reqData.bIsPrimary = false;
		}
		
        // If URL then drop it.
        if (reqData.topic.indexOf("://") >= 0 || reqData.topic.indexOf(":\\\\") >= 0 || UrlUtil.hasSchemeOrHost(reqData.topic))
        	reqData.topic = "";
        	
        // By this point a topic containing a scheme separator, a drive-style path or a scheme or
        // host per UrlUtil has been cleared, so only relative topic paths go on to resolution.
        return reqData;
    }

	/**
	 * Resolves window and topic, then either redirects straight to the topic when no window could
	 * be found, or updates the query, writes the project's server script and builds the redirect
	 * page.
	 */
	private String createEmbed(SysHTML5ReqData reqData) { 
		boolean bIsDefultTopic = ResetWindowAndTopic(reqData);
		// ResetWindowAndTopic sets this window name when no source supplied one.
		if (reqData.wnd.equals("___defaultSystemWindow___")) {
		    // Return Response to indicate Project does not have default window
		    // Provide context topic as a fallback
			GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 13, null, null, null, true, reqData.gblData.getAreaName());
			// The redirect goes to the resolved topic itself, which may be the welcome page from
			// the resource folder.
			return String.format(strRedirectTemplate, "", "", reqData.topic == null ? null : EscapeText.forXML(reqData.topic));
		}

		// Order matters: the query is rebuilt before the redirect URL is formed, and
		// server_init.js is written into the project before the browser is sent there.
		GetWorkspaceUrl(reqData);
		prepareHTML5Layout(reqData);
		return CreateHtml_Redirect(reqData, bIsDefultTopic);
    }
	
	/**
	 * Builds the page that opens a help window: it finds the project and window, binds the
	 * window's geometry, bars and URLs into a template, and writes HTML or, for rtype websvc, XML.
	 */
	private void createHtml_Window(SysHTML5ReqData reqData) {
	    
		CUrlQueryStr query = new CUrlQueryStr(reqData.request.getQueryString());
	 
		String strType = query.getParamValue(strUrlParamNameReqType);
		String strHtml = "";

    	// ResetWindowAndTopic
    	ResetWindowAndTopic(reqData);
		
		HTML5Project webPrj = null;
        boolean bIsWebSvc = false;
        
        bIsWebSvc = (strType.equalsIgnoreCase(strUrlParamValReqTypeWS));

		HTML5ProjList prjList = this;
		
		// Project lookup falls back in three steps: the resolved project name, then the project
		// part of a prj|wnd window name, then the list's default project.
		webPrj = prjList.getProject(reqData.prj);
		if (webPrj == null) {
            String strWnd = reqData.wnd;
            String strPrj = HelpProject.getPrjFromPrjWndName(strWnd);
            if (strPrj != null) {
            	webPrj = prjList.getProject(strPrj);
            }
        }
		
		// If no valid project was found above, use the default project.
		if (webPrj == null) {
			webPrj = prjList.getProject(prjList.strDefPrjName);
		}

		
		SysHTML5Wnd webPrjWindow = null;
		// ResetWindowAndTopic has prefixed wnd with the project, so only its window part is looked
		// up inside the project.
		if (webPrj != null && reqData.wnd != null) {
			String windowName = HelpProject.getWndFromPrjWndName(reqData.wnd);
			webPrjWindow = webPrj.getWindow(windowName);
		}
		
		if (webPrjWindow != null) {
			// Replaces the request's names with the window's own, so the rebuilt query and the
			// frame name use the stored spelling.
			reqData.wnd = webPrjWindow.get_WndName();
			reqData.prj = webPrjWindow.get_PrjName();
			
			// Must run before strUrl is built below, since that URL uses the rebuilt urlQuery.
			GetWorkspaceUrl(reqData); 
			
			reqData.bindParamList.addParam(strTagLeft, webPrjWindow.get_CoordX());
	    	reqData.bindParamList.addParam(strTagTop, webPrjWindow.get_CoordY());
	    	reqData.bindParamList.addParam(strTagWidth, webPrjWindow.get_Width());
	    	reqData.bindParamList.addParam(strTagHeight, webPrjWindow.get_Height());

            reqData.bindParamList.addParam(strTagLeftType, "0");
            reqData.bindParamList.addParam(strTagTopType, "0");
            reqData.bindParamList.addParam(strTagWidthType, "0");
            reqData.bindParamList.addParam(strTagHeightType, "0");

            reqData.bindParamList.addParam(strTagToolbar, webPrjWindow.get_Toolbar());
            reqData.bindParamList.addParam(strTagLocation, webPrjWindow.get_LocBar());
            reqData.bindParamList.addParam(strTagStatus, webPrjWindow.get_StatusBar());
            reqData.bindParamList.addParam(strTagMenubar, webPrjWindow.get_Menu());
            reqData.bindParamList.addParam(strTagResizable, webPrjWindow.get_Resize());
            // The template flag is the inverse of the window's use-default-settings value.
            reqData.bindParamList.addParam(strTagUseProperty, !webPrjWindow.get_UseDefSet());

            String strUrl = reqData.request.getRequestURI();

            // The workspace URL is this request's own URI plus the rebuilt query, so the opened
            // window calls the server again with the resolved project and context.
            strUrl = strUrl + "?" + reqData.urlQuery ;
            // Values bound into the XML template are escaped so the URL and frame name cannot
            // break the document.
            if (bIsWebSvc)
            	strUrl = EscapeText.forXML(strUrl);

            
            reqData.bindParamList.addParam(strTagWorkspaceURL, strUrl);
           
            String strFrame = webPrjWindow.get_WndName();
            if (bIsWebSvc)
            	strFrame = EscapeText.forXML(strFrame);

            reqData.bindParamList.addParam(strTagFrameName, strFrame);
            // strWindowJS is used to create a new window.
            String strScript = strFILE_WND_WINDOW_JS;
            // Points the template at window.js in the resource folder, the file written by
            // createResources.
            strScript = CServerFolders.getAbsResFileUrl(reqData.gblData, strScript);
            reqData.bindParamList.addParam(strTagWindowJS, strScript);
            
            // Get the Html content by binding real values from above with the template parameters
            if (bIsWebSvc)
            	strHtml = resBindList.bindParams(nID_XML_WEBSERVICE_ROBOWINDOW, reqData.bindParamList);
            else
            	strHtml = resBindList.bindParams(nID_HTML_WND_IE_IFRAME, reqData.bindParamList);
		}
		
        // strHtml stays empty when no window was resolved; the web-service branch then sends a
        // fixed error document, while the HTML branch writes the empty string.
        if (bIsWebSvc) {
	    	if (!strHtml.isEmpty())
	    		ServerCOMUtils.WriteXmlToResponse(reqData.response, strHtml);
	    	else
	    		ServerCOMUtils.WriteXmlToResponse(reqData.response,"<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>");
        }
	    else {
	    	ServerCOMUtils.WriteHtmlToResponse(reqData.response, strHtml);
	    }
 	}

	/**
	 * Fills wnd and topic, and possibly prj, in place, and returns whether the request originally
	 * named neither a topic nor a context id; a window known to a named project ends resolution
	 * early, otherwise context, project defaults, list defaults and fixed fallbacks are tried in
	 * that order.
	 */
	private boolean ResetWindowAndTopic(SysHTML5ReqData reqData) {
		
		// Computed before any lookup, so the result reflects what the caller asked for and not
		// what was filled in.
		boolean bIsDefTopic = (reqData.topic.isEmpty() && reqData.contextId.isEmpty());
		
		boolean bWndTopicReset = false;
		
		if (!reqData.wnd.isEmpty())
			bWndTopicReset = ResetWindowByProject(reqData);
		
		if (!bWndTopicReset) {
			
	    	// Get window & topic if only context id and project is given
			if (reqData.topic.isEmpty() && reqData.wnd.isEmpty())
	    		GetWndTopicByCtxt(reqData);
	    		    	
	    	// Then calculate based on Project and Context ID
	    	if (!reqData.prj.isEmpty() && (reqData.topic.isEmpty() || reqData.wnd.isEmpty())) {
	    		// The lookups run on a copy so that fields the caller already set are not
	    		// overwritten; only the fields still empty are copied back.
	    		SysHTML5ReqData reqDataTemp = new SysHTML5ReqData(reqData);
		    	
	    		if (reqData.topic.isEmpty() && !reqData.contextId.isEmpty()) {
		    		GetWndTopicByCtxt(reqDataTemp);
		    		reqData.topic = reqDataTemp.topic;
	    		}
		    	
		    	GetWndTopicByPrj(reqDataTemp);
		    	// A window given by the caller is kept even if the project defines a different
		    	// default.
		    	if (reqData.wnd.isEmpty()) // Window will not be changed.
		    		reqData.wnd = reqDataTemp.wnd;
		    	if (reqData.topic.isEmpty())
		    		reqData.topic = reqDataTemp.topic;
	    	}
	    	// Then set project window topic from default project.
	    	if (reqData.topic.isEmpty() || reqData.wnd.isEmpty()) {
	    		// Second fallback: the list-level default topic, window and project, with the
	    		// context topic tried once more.
	    		SysHTML5ReqData reqDataTemp = new SysHTML5ReqData(reqData);

	    		if (reqData.topic.isEmpty() && !reqData.contextId.isEmpty()) {
		    		GetWndTopicByCtxt(reqDataTemp);
		    		reqData.topic = reqDataTemp.topic;
	    		}
	    		
	    		GetDefWndTopic(reqDataTemp);
		    	if (reqData.topic.isEmpty())
		    		reqData.topic = reqDataTemp.topic;
		    	
		    	if (reqData.wnd.isEmpty()) {
		    		reqData.wnd = reqDataTemp.wnd;
		    		// When the window had to come from the list defaults although a project was
		    		// named, an error is logged for that project and prj switches to the default
		    		// project name, if there is one.
		    		if (!reqData.wnd.isEmpty()) {
		    			// Report problem if there is no default window in the project.
		    			if (!reqData.prj.isEmpty())
		        			GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 16, "", reqData.prj, null, true, reqData.gblData.getAreaName());
		    			if (!reqDataTemp.prj.isEmpty())
		    				reqData.prj = reqDataTemp.prj;
		    		}
		    	}
	    	}
	    	// Nothing found, set empty content
	    	if (reqData.topic.isEmpty())
	    		reqData.topic = CServerFolders.getAbsResFileUrl(reqData.gblData, "mr_sys_welcome.htm");
	    	// Last resort: the welcome page from the resource folder and the sentinel window name
	    	// that createEmbed checks for.
	    	if (reqData.wnd.isEmpty()) {
	    		reqData.wnd = "___defaultSystemWindow___";
	    	}
	    	    	
		}
		
		// Use forward slashes in the topic path.
		if (reqData.topic != null)
			reqData.topic = reqData.topic.replace(File.separatorChar, '/');
			
		// If not prefixed with project then prefix it.
		if ( (reqData.prj != null && reqData.wnd != null) && ! reqData.prj.isEmpty()) {
			// Window names are stored as project|window; with prj docs and wnd main the result is
			// docs|main, and a name that already contains the bar is left as is.
			int index = reqData.wnd.indexOf('|');
			if (index == -1)
				reqData.wnd = reqData.prj + "|" + reqData.wnd;
		}
		// The returned flag is passed by createEmbed to getRedirectUrl as bIsDefultTopic.
		return bIsDefTopic;
	}

	/**
	 * Rebuilds the URL query of the request with the context id, topic and project parameters.
	 */
	public void GetWorkspaceUrl(SysHTML5ReqData reqData) {
	
        // Reconstruct URL query from HashMap
        CUrlQueryStr curlQuery = new CUrlQueryStr(reqData.urlQuery);

        // Rewrites the query for the window or redirect: ctxid is always set, tpc is kept only
        // with a context id, prj is replaced by project, and cmd, newwnd and webservice are
        // removed so the next request does not repeat the command.
        curlQuery.putParam("ctxid", reqData.contextId);
        if (reqData.contextId.isEmpty())
        	curlQuery.delParam("tpc");
        else
        	curlQuery.putParam("tpc", reqData.topic);
        curlQuery.delParam("prj");
        curlQuery.putParam("project", reqData.prj);
		            	
    	curlQuery.delParam("cmd");
    	curlQuery.delParam("newwnd");
    	
    	curlQuery.delParam("webservice");
    	reqData.urlQuery = curlQuery.getUrl();
	}

    public abstract String getRedirectUrl(SysHTML5ReqData reqData, boolean bIsDefultTopic, String aReferer, HTML5Project latestPrj);

    /**
     * Asks the subclass for the target URL using the server's base URL as referer, and wraps it in
     * the refresh template.
     */
    private String CreateHtml_Redirect(SysHTML5ReqData reqData, boolean bIsDefultTopic) {
		
        String referer = CSystemManager.getServerUrl(reqData.request).toString();
        HTML5Project latestPrj = getProject(reqData.prj);

		String redirectUrl = getRedirectUrl(reqData, bIsDefultTopic, referer, latestPrj);
		
        // In protected areas the URL is also saved under session attribute orgreq and sent as a
        // Location header.
        if ((reqData.gblData).isProtected()) {
            // For protected areas keep the redirect URL in the session
            // and send it as the Location header.
            HttpSession httpSess = reqData.request.getSession();	
            httpSess.setAttribute("orgreq", redirectUrl);
            reqData.response.addHeader( "Location", redirectUrl ); 
        }

           
	    // The URL is XML-escaped because it is placed inside the content attribute of the meta
	    // tag.
	    return String.format(strRedirectTemplate, "", "", redirectUrl == null ? null : EscapeText.forXML(redirectUrl));
	}
	
    /**
     * Returns false only when the folder is missing or createNewFile throws; the boolean from
     * createNewFile is not checked, so an existing file also gives true and the caller writes over
     * it.
     */
    private boolean createFile(String folder, String file) {
    	
    	Path destinationDir = Paths.get(folder);
        if (!Files.exists(destinationDir)) 
        {
     	   return false;
        }
        
    	File newfile = new File(folder, file);
        try {
            newfile.createNewFile();
         } catch (IOException e) {
           return false;
        }
        
    	return true;
	}


    public abstract String getProjectsFolder(SysHTML5ReqData reqData);
	
    /**
     * Adds server_init.js file to the project if it doesn't already exist
     * @param reqData info for processing server's request from a topic.
     * @param projDir the source project directory
     * @param prj the current project.
     */
    public abstract void addServerJS(SysHTML5ReqData reqData, String projDir, HTML5Project prj);

    /**
     * Writes server_init.js into the project folder from the init.js template and then lets the
     * subclass add it to pages; any failure, a missing project among them, is logged as a project
     * error and the redirect still goes ahead.
     */
    private void prepareHTML5Layout(SysHTML5ReqData reqData) {
    	try {
        	HTML5Project prj = getProject(reqData.prj);
        	
        	String server = CSystemManager.getServerUrl(reqData.request).toString();
        	
            String projDir = prj.getProjectPath();

            // Projects URL built from the ProjectsUrlBase property followed by the subclass's
            // projects folder.
            String strRootUrl = reqData.gblData.getProperty("ProjectsUrlBase");
            strRootUrl = strRootUrl + getProjectsFolder(reqData);
            
            try {
	        	String script = getResourcePath(reqData.gblData) + strJS_TEMPLATE_INIT;
	        	String textScript = new String (Files.readAllBytes( Paths.get(script)), StandardCharsets.UTF_8);
	        	
	        	String publishBaseUrl = server + reqData.gblData.getServletUrl();
	        	textScript = textScript.replaceAll(strScriptVarPublishBaseUrl, "\"" + publishBaseUrl + "\"");
	
	        	String projectsBaseUrl = server + strRootUrl;
	        	textScript = textScript.replaceAll(strScriptVarProjectsBaseUrl, "\"" + projectsBaseUrl + "\"");
	        	
	        	// The file is written only when the project folder exists.
	        	if (createFile(projDir, strJS_SERVER_INIT)) {    	
		        	Path file = Paths.get(projDir, strJS_SERVER_INIT);
		        	Files.write(file, textScript.getBytes(StandardCharsets.UTF_8));
	        	}
	        	
	        	// Called even when the folder check failed, so the subclass sees every request.
	        	addServerJS(reqData, projDir, prj);
            }
            catch(Exception ex) {
            	// Failures while reading the template, writing the file or injecting the script
            	// are logged with the same code as failures before that.
            	GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 67, null, reqData.prj, null, true, reqData.gblData.getAreaName());
            }
        }
        catch(Exception fileEx) {
        	GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 67, null, reqData.prj, null, true, reqData.gblData.getAreaName());
        }
    }
	
	/**
	 * Returns true only when prj names a known project, after setting wnd to the named window or
	 * the project default and topic to the context topic or the project default topic.
	 */
	private boolean ResetWindowByProject(SysHTML5ReqData reqData) {
		if (!reqData.prj.isEmpty()) {
    		HTML5Project webPrj = getProject(reqData.prj);
	    	if (webPrj != null) {
	     	   SysHTML5Wnd webWnd = webPrj.getWindow(reqData.wnd);
	    	   if (webWnd == null)
	    		   webWnd = webPrj.getDefWindow();
	    	   if (webWnd != null) {
	    		   reqData.wnd = webWnd.getName();
	    	   }
	    	   // With a context id the topic is taken from the context even if the caller gave
	    	   // one, and may come back empty before the default-topic step.
	    	   if (!StringUtil.isEmpty(reqData.contextId)) {
		    	   reqData.topic = webPrj.getContextTopic(reqData.contextId);
	    	   }
	    	   if (StringUtil.isEmpty(reqData.topic)) {
	    		   reqData.topic = webPrj.getDefTopic();
	    	   }
	    	   
	    	   return true;
	    	}
		}
		return false;
	}

	/**
	 * Maps the context id to a topic and window; with no known project it searches every project,
	 * otherwise it falls back to the project's defaults when the id is unknown.
	 */
	private void GetWndTopicByCtxt(SysHTML5ReqData reqData) {
		String strWindow = "";
		String strTopic = "";
		String strContextId = reqData.contextId;
		if (!strContextId.isEmpty()) {
			HTML5ProjList prjList = this;
			HTML5Project webPrj = getProject(reqData.prj);
			
			// If project not specified, then search the context id in all projects.
			if (webPrj == null) {
				// Projects are scanned in list order and the first with a non-empty context topic
				// wins; that project's name, topic and window are copied into reqData.
				int sz = prjList.prjLst.size();
				for (int i = 0; i < sz; i++) {
					webPrj = prjList.prjLst.get(i);
					
					strTopic = webPrj.getContextTopic(strContextId);
					strWindow = webPrj.getContextWindow(strContextId);
					
					// If we cannot find topic in this project then move to next one.
					if (strTopic == null || strTopic.isEmpty())
						continue;
					
					reqData.bFoundCntxt = true;
					reqData.topic = strTopic;
					reqData.prj = webPrj.getName();
					
					if (strWindow == null || strWindow.isEmpty()) {
						reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().getName() : reqData.wnd);
					}
					else
						reqData.wnd = strWindow;
					break;
				}
				// If no project knows the id, reqData is left unchanged and bFoundCntxt stays
				// false.
				return;
			}
			
			// Try the context topic; otherwise use the project's default topic and window
			strTopic = webPrj.getContextTopic(strContextId);
			// An unknown id in a known project gives the project's default topic and window,
			// without marking the context as found.
			if (strTopic == null ||  strTopic.isEmpty()) {
				reqData.topic = webPrj.getDefTopic();
				reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().getName() : reqData.wnd);
				return;
			}
			reqData.bFoundCntxt = true;
			reqData.topic = strTopic;
			strWindow = webPrj.getContextWindow(strContextId);
			if (strWindow == null ||  strWindow.isEmpty()) {
				reqData.wnd = (webPrj.getDefWindow() != null ? webPrj.getDefWindow().get_WndName() : reqData.wnd);
			}
			else
				reqData.wnd = strWindow;
		}
	}

	/**
	 * Takes the list-level defaults; blank topic or window defaults after trimming, and an empty
	 * project name, leave the matching field unchanged.
	 */
	private void GetDefWndTopic(SysHTML5ReqData reqData) {
		if (strDefTopic != null && !StringUtil.trimString(strDefTopic).isEmpty())
			reqData.topic = strDefTopic;
		if (strDefWndID != null && !StringUtil.trimString(strDefWndID).isEmpty())
			reqData.wnd = strDefWndID;
		if (strDefPrjName != null && !strDefPrjName.isEmpty())
			reqData.prj = strDefPrjName;
	}

	/**
	 * Takes the project's default topic and window; with no default window the name falls back to
	 * prj|NewWindow.
	 */
	private void GetWndTopicByPrj(SysHTML5ReqData reqData) {
		HTML5Project respPrj = getProject(reqData.prj);	
		if (respPrj != null) {
			reqData.topic = respPrj.getDefTopic();
			reqData.wnd = (respPrj.getDefWindow() != null ? respPrj.getDefWindow().getName() : reqData.prj + "|NewWindow");
		}
		
	}

	/**
	 * @param doc the Jsoup document of the topic page
	 * @return the header element of the document
	 */
	public abstract Element getDocElement(final Document doc);

	/**
	 * Adds server_init.js to the page with no prefix on the script path.
	 */
	protected void addServerJSToPage(SysHTML5ReqData reqData, String projDir, String page)
	{
		addServerJSToPage(reqData, projDir, page, null);
	}

	/**
	 * Add server_init.js to the html page (specified by startPage relative to projDir).
	 * If it is already present, skip it...
	 * @param reqData info for processing server's request from a topic.
	 * @param projDir the source project path
	 * @param startPage the relative path and name of the page.
	 * @param relPath is added to the start of the relative path of the JS file
	 */
	protected void addServerJSToPage(SysHTML5ReqData reqData, String projDir, String startPage, String relPath)
	{
		// Reads the page as UTF-8, adds a script tag for server_init.js if none with the same src
		// exists, and writes the page back; read, parse or write errors are logged and not
		// rethrown.
		try {
			startPage = ServerUtils.appendPathSeparator(projDir) + startPage;
			
			String textStartPage = new String(Files.readAllBytes(Paths.get(startPage)), StandardCharsets.UTF_8);
			
			Document doc = Jsoup.parse(textStartPage);
			
			// The src is the file name, with relPath placed in front when given; pages in
			// subfolders pass a path back to the project root as relPath.
			String filePath = (relPath == null) ? strJS_SERVER_INIT : relPath + strJS_SERVER_INIT;
			Element head = getDocElement(doc);
			// The match is on the exact src text, so a tag with a different prefix for the same
			// file is not recognised and a second tag is added.
			Elements scriptNodes = doc.select("script[src=\"" + filePath + "\"]");
			
			// if the script element is not already found...
			if (scriptNodes.size() <= 0)
			{
				Element scriptInit = doc.createElement("script");
				scriptInit.attr("src", filePath);
				scriptInit.attr("type", "text/javascript");
				
				// The tag goes into whatever element the subclass returns, which is documented as
				// the header.
				head.appendChild(scriptInit);
				
		        // The whole document is reserialised by Jsoup, so the rewritten page may differ in
		        // formatting from the original.
		        String html = doc.html();
		        
	        	BufferedWriter writer = null;
	        	try{
		    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(startPage), "UTF-8") );
		    		writer.write(html);
		      		writer.close();
	        	}
	        	catch(Exception ex){
	        		GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 67, null, reqData.prj, null, true, reqData.gblData.getAreaName());
	        	}			
			}
        }
        catch(Exception ex) {
        	GlobalData.LogHelpSystemError(reqData.gblData.GetServletContext(), 67, null, reqData.prj, null, true, reqData.gblData.getAreaName());
        }
	}
}
