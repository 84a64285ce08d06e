/*
 * Entry servlet that builds the server's shared managers at start-up and routes each GET and POST
 * to one of them, using substrings of the servlet path and query parameters such as mgr, agt, cmd
 * and code. init creates server data, the database manager, publisher, auth, area, report,
 * collaboration and web admin managers. It also publishes server data and the publisher as servlet
 * context attributes. Area and admin commands may return a RefreshEvent, which is handed to the
 * refresh server, and that server calls back refresh() to reload server data and areas. REST
 * search and window requests are answered with redirects to this servlet's own query URLs, or with
 * XML errors converted to JSON.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.CSystemManager.RequestType;
import adobe.robohelp.server.FlexReports.FilterReportManager;
import adobe.robohelp.server.collaboration.RHCollaborationManager;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.CsrfUtils;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

/**
 * Implements RefreshInterface so the RefreshServer built in init can call refresh() on this
 * instance.
 */
public class RoboHelpServer extends HttpServlet implements RefreshInterface
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RoboHelpServer.class.getName());
    
	private static final long serialVersionUID = -3860408716145360224L;
	/**
	 * Used for identity-provider callbacks and ordinary login requests; package-private, not
	 * private.
	 */
	AuthAgent auth;
	private AreaManager areaMgr;
	private Publish cPublish;
	private ServerData svrData;
	private DatabaseManager dbMgr;
	private ReportManager reportMgr;
	private RHCollaborationManager collaborationMgr;
	
	/**
	 * Queue for refresh events; it is created with this servlet as its target, so queued events
	 * come back through refresh().
	 */
	RefreshServer <RoboHelpServer> refSrv;
	private WebAdmin webAdmin;
	private RHLicenseManager licenseManager;
	/**
	 * Public so it can be read outside the class; it serves requests with mgr=loc.
	 */
	public LocalizationManager locMgr;

    /**
     * Reloads server data first and only then passes the event to the area manager, so areas
     * refresh after server settings do.
     */
    @Override
    public void refresh(RefreshEvent r)
    {
        this.svrData.refresh();
        this.areaMgr.refresh(r);
    }
  
    
    @Override
    public void init() throws ServletException 
    {
    	// Path of the deployed web application on disk; the license manager is looked up with it.
    	String strInstallPath = this.getServletContext().getRealPath("");
    	
        this.licenseManager = RHLicenseManager.getInstance(strInstallPath);
       // With no valid license init only logs and returns, so no other manager is created; each
       // request repeats the license check before using them.
       if (!licenseManager.getLicense())
       {
    	   this.getServletContext().log("Invalid or expired license");
    	   return;
       }
       
       locMgr = new LocalizationManager(getServletContext());
       
       svrData = new ServerData(this.getServletContext());
       dbMgr = new DatabaseManager(this.getServletContext(), svrData);
       // Registers the instance statically so code without a servlet reference can reach the same
       // database manager.
       DatabaseManager.setDatabaseInstance(dbMgr);
       try
       {
           // The flag is set only when the property is exactly "UTC" (case-sensitive). Any
           // exception, such as calling equals on a null property value, is logged and start-up
           // continues.
           if (svrData.getProperty("TimezoneForRHS").equals("UTC")) {
               DatabaseManager.isTimeZoneProvidedForDB = true;
           }
       } catch (Exception e) {LOGGER.error("{}", e);}
       // The publisher is built and initialized before the other managers and is later shared
       // through the servlet context.
       cPublish = new Publish(
           this.getServletContext(),
           svrData, dbMgr
       );
       cPublish.init();
       auth = new AuthAgent(svrData, dbMgr); 
       // Built before the report manager and web admin, which both take it as a constructor
       // argument.
       areaMgr = new AreaManager(svrData, dbMgr);
     
       reportMgr = new ReportManager(getServletContext(), dbMgr, svrData, areaMgr); 
       collaborationMgr = new RHCollaborationManager(getServletContext(), dbMgr, svrData);
       webAdmin = new WebAdmin(areaMgr, svrData, dbMgr);

       //Initialize CSRF token
       CsrfUtils.initRandomTokenGenerator();
              
       //store svrData and Publish instance in servlet context attr so that they can be accessed by
       //other servlets
       ServletContext sc = this.getServletContext();
       // These attribute names are the keys other servlets use to look up the shared instances.
       sc.setAttribute("ServerData", this.svrData);
       sc.setAttribute("PublishMgr", this.cPublish);
       
      //Initialize refresh server and perform internal refresh
       this.refSrv = new RefreshServer<RoboHelpServer>(this);
       // The refresh server is initialized first; then a server-start event with an empty payload
       // is queued so the initial refresh runs through the same path as later ones.
       this.refSrv.initialize();
       RefreshEvent event = new RefreshEvent();
       event.addEvent(RefreshEvent.nRefIdSvrStart, "");
       this.refSrv.setRefresh(event);
       
       LOGGER.trace("Server initialized successfully.");    
    }
    
    /**
     * Routes in a fixed order: license, identity-provider callback, reports, collaboration, REST,
     * stored project files, and finally the mgr parameter. The first match writes the response and
     * returns.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
       throws IOException, ServletException
    {  
    	    	
    	try
	    {
    		// Checked on every request; the failure text is written to the response as an HTML
    		// fragment.
    		if(!licenseManager.getLicense())
    		{
    			this.getServletContext().log("<error>Invalid or expired license.</error>");
                ServerCOMUtils.WriteHtmlToResponse(response, "<error>Invalid or expired license.</error>");
    			return;
    		}
	        // Called for the User-Agent header; the return value is not used here.
	        svrData.getBrowser(request.getHeader("User-Agent"));
		
	        String strQuery = request.getQueryString();
	        CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);    
	        {
	        	LOGGER.trace("Server request query={}", (strQuery == null) ? "null": strQuery);
	        	String strCode = curlQuery.getParamValue("code");
	        	// A non-empty code parameter is treated as an identity-provider callback and
	        	// handled before any path routing.
	        	boolean isIDPAuthCodeRequest = (strCode != null && !strCode.isEmpty());
	        	if(isIDPAuthCodeRequest) {
                    auth.AuthenticateIDP(request, response);
                    return;
	        	}
	        		
	        }
	        
	        // Path checks are plain substring tests, so the first match wins. For example, the
	        // servlet path "/collaboration/reports" goes to the report manager.
	        boolean isReportReq = request.getServletPath().indexOf("reports") != -1;
	        if(isReportReq)
	        {
	        	this.reportMgr.doCommand(request, response);
	        	return;
	        }
	        
	        boolean isCollaborationReq = request.getServletPath().indexOf("collaboration") != -1;
	        if(isCollaborationReq)
	        {
	        	this.collaborationMgr.doGet(request, response);
	        	return;
	        }
	        
	        //Rest mgr
	        if( request.getServletPath().indexOf("rest") != -1|| 
	        		"clientindex".equalsIgnoreCase(curlQuery.getParamValue("cmd")))
	        { 
	        	RestServiceProvider(request, response);
	        	return;
	        }
	        
	        //Serve project files directly when enableCStorage is set
	        String ctxPathBase = svrData.getProperty("enableCStorage").compareToIgnoreCase("1") == 0 ? getCtxPathBase() : "";
	        if(!ctxPathBase.isEmpty() && request.getServletPath().indexOf(ctxPathBase) != -1)
	        {
		    	RemoteFileServer(request, response);
		    	return;
	        }
	        
	        String strManager = curlQuery.getParamValue("mgr");
	        // An empty mgr value defaults to sys, so a bare query goes to the area manager.
	        if(strManager.isEmpty())
	        	strManager = "sys";
	        
	        // sys, agm and area all go to the area manager with the area named in the query. A
	        // non-null returned event is queued for refresh.
	        if (strManager.compareToIgnoreCase("sys") == 0  || strManager.equalsIgnoreCase("agm") || strManager.equalsIgnoreCase("area"))
	        {
	        	String strArea = ServerUtils.getAreaFromQuery(curlQuery);
	        	
	        	RefreshEvent event = this.areaMgr.doGet(request, response, strManager, strArea);
	        	if(event != null)
	        		this.refSrv.setRefresh(event);
	        	
	        	return;
	        }
      
	        if (strManager.equalsIgnoreCase("auth")) 
	        {
	        	// When the login CSRF check flags the request, a new token is saved and a
	        	// CmdLoginCsrfCheck fault naming the admin index page is returned instead of
	        	// authenticating.
	        	if(CsrfUtils.isLoginCsrfRequest(request, response))
	        	{
	        		CsrfUtils.generateAndSaveCsrfToken(request, response);
	        		String RedirectUrl = request.getContextPath()
	        				+ CServerFolders.getAdminUrl() + "/index.html";
	        		String responseData = String.format("<CmdLoginCsrfCheck>"
	        				+ "<faultcode>%s</faultcode>"
	        				+ "<faultstring>%s</faultstring>"
	        				+ "<detail>%s</detail>"
	        				+ "</CmdLoginCsrfCheck>",
	        				String.format("%d", -1879113710),
	        				"LoginCsrfCheckFailed", RedirectUrl);
	        		ServerCOMUtils.WriteJSONtoResponseFromXML(response, responseData);
	        	}
	        	else
	        		this.auth.Authenticate(request, response);
	        	return;
	        }
	        
	        // mgr=loc goes to the localization manager. Any other mgr value falls through and
	        // nothing is written.
	        if( strManager.equalsIgnoreCase("loc") )
	        {
	        	this.locMgr.doCommand(request, response);
	        	return;
	        }
	    }
    	catch(Exception ex)
    	{
    		// Any exception from routing is only logged as a warning; the response keeps whatever
    		// was written before it.
    		LOGGER.warn("{}",ex);
    	}
    } 
    
    /**
     * The POST order differs from GET: the license check comes after the query is parsed, and rest
     * is tested before collaboration. Publishing, admin commands and forwarding to doGet come
     * last.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
    {
    	try
    	{    		
    		String strQuery = request.getQueryString();
	        CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
    		
    		if(!licenseManager.getLicense())
    		{
    			this.getServletContext().log("<error>Invalid or expired license.</error>");
                ServerCOMUtils.WriteHtmlToResponse(response, "<error>Invalid or expired license.</error>");
    			return;
    		}
    		
    		boolean isReportReq = request.getServletPath().indexOf("reports") != -1;
 	        if(isReportReq)
 	        {
 	        	this.reportMgr.doCommand(request, response);
 	        	return;
 	        }
 	        
 	        if(request.getServletPath().indexOf("rest") != -1)
	        { 
	        	RestServiceProvider(request, response);
	        	return;
	        }
 	        
 	        boolean isCollaborationReq = request.getServletPath().indexOf("collaboration") != -1;
	        if(isCollaborationReq)
	        {
	        	this.collaborationMgr.doPost(request, response);
	        	return;
	        }
	
	    	String strAgent = curlQuery.getParamValue("agt");
	    	// agt=fltRpt sends the request to the filter report manager with the shared database
	    	// manager.
	    	if(strAgent.equalsIgnoreCase("fltRpt"))
	    	{
	    		FilterReportManager.doPost(request, response, this.dbMgr);
	    		return;
	    	}
		    	
	    	// The publisher decides from the raw query string whether the request is a publish
	    	// upload.
	    	if(cPublish.isPublish(request.getQueryString()))
	    		cPublish.doPost(request, response);
	    	else
	    	{
	    		// A POST with a query string is replayed through doGet. For example,
	    		// cmd=clientindex on a path without "rest" reaches the REST handler with method
	    		// POST and is logged as a client search. A POST with no query goes to web admin.
	    		if(request.getQueryString() != null)
	    		{
	    			LOGGER.trace("Forwarding post request to get request handler because it has query param");
	    			doGet(request, response);
	    		}
	    		else
	    		{
	    			RefreshEvent event = webAdmin.doCommand(request, response);
	    			if (event != null)
	    			{
	    	        	this.refSrv.setRefresh(event);
	    			}
                }
	    	}
    	}
    	catch(Exception ex)
    	{
    		LOGGER.warn("{}", ex);
    	}
    }

   
    /**
     * Maps the request path info onto ProjectsDirBase by plain concatenation. For example, base
     * "/data/projects" and path info "/a/b.htm" read "/data/projects/a/b.htm". The content type is
     * guessed from the file, and the bytes are copied to the response.
     */
    private void RemoteFileServer (HttpServletRequest request, HttpServletResponse response) throws IOException {
	    
	    String filePath = request.getPathInfo();
        String remoteFilePath = this.svrData.getProperty("ProjectsDirBase") + filePath;         
        // Get the MIME type of the file
        Path path = new File(remoteFilePath).toPath();
        String mimeType = Files.probeContentType(path);
	    response.setContentType(mimeType);	    
	    	    
	    File srcFile = new File(remoteFilePath);	    
	    FileUtils.copyFile(srcFile, response.getOutputStream());       
	}
    
	/**
	 * Returns the text after the last slash of ProjectsUrlBase, for example "files" from
	 * "x/y/files", and "robo_files" when there is no slash. A value ending in "/" yields an empty
	 * string.
	 */
	private String getCtxPathBase() {
    	String strUrlBase = this.svrData.getProperty("ProjectsUrlBase");
    	int idx = strUrlBase.lastIndexOf("/");
    	return (idx != -1) ? strUrlBase.substring(idx + 1) : "robo_files";
	}
	
	/**
	 * Handles GET /search, GET /robowindow, POST /search and POST with cmd=clientindex. Any other
	 * method or resource writes nothing.
	 */
	private void RestServiceProvider(HttpServletRequest request, HttpServletResponse response) throws IOException    
    {
    	String resource = request.getPathInfo(); // e.g. /search, /robowindow
    	String strMethod = request.getMethod();
    	String cmd = request.getParameter("cmd");
    	
    	    	
    	if(strMethod.equalsIgnoreCase("GET"))
    	{
    		String strContextPath = request.getContextPath();
    		String strServletPath = this.svrData.getProperty("ServletUrl");
    		
    		String strType = request.getParameter("type");
    		strType = strType == null ? "" : strType;
    		
    		// GET search needs both a project from the query and a non-empty quesn. Otherwise a
    		// generic XML error is returned as JSON.
    		if(resource.equalsIgnoreCase("/search"))
    		{
    			String strProject = ServerUtils.getProjectFromQuery(ServerUtils.getQueryObjFromReq(request));
    			
    			String strQuesn = request.getParameter("quesn");
    			if(strProject == null || strQuesn == null || strQuesn.isEmpty() || strProject.isEmpty())
    			{
    				String strErrorResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>";
    				ServerCOMUtils.WriteJSONtoResponseFromXML(response, strErrorResponse);
    				return; 
    			}
    			
    			String strArea = request.getParameter("area");
    			// The help type is derived from the area's project lists. The URL formats differ:
    			// FlashHelpPro uses prj and question, while the others use project and quesn, and
    			// ResponsiveHelp and Frameless also add cmd=search.
    			HelpArea area = this.areaMgr.getArea(strArea);
    			GlobalData gblData = area.getAreaData();
    			Map<RequestType, HelpProjectList> type2Proj = CSystemManager.getType2ProjectsMap(gblData);
    			
    			RequestType reqType = CSystemManager.getRequestType(request, type2Proj);
    			String strRedirectUrl = "";
    			if(reqType == RequestType.FlashHelpPro)
    			{
    				//prj=Overview&question=some text&cmd=search&webservice=1&area=Default
    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&prj=%s&question=%s&cmd=search&webservice=1&area=%s", 
    											   strContextPath, strServletPath, strProject, strQuesn, area.getName());						
    			}
    			else if(reqType == RequestType.ResponsiveHelp)
    			{
    				//cmd=search&project=Overview&quesn=some text&webservice=1&area=Default
    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&cmd=search&project=%s&quesn=%s&webservice=1&area=%s", 
    											   strContextPath, strServletPath, strProject, strQuesn, area.getName());	
    			}
				else if(reqType == RequestType.Frameless)
				{
					//cmd=search&project=Overview&quesn=some text&webservice=1&area=Default
					strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&cmd=search&project=%s&quesn=%s&webservice=1&area=%s",
												   strContextPath, strServletPath, strProject, strQuesn, area.getName());
				}
    			else //WebHelp or WebHelpPro
    			{
    				//project=Overview&quesn=some text&webservice=1&area=Default && mgr=agm&agt=nls
    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&project=%s&quesn=%s&webservice=1&area=%s", 
		   								   		   strContextPath, strServletPath, strProject, strQuesn, area.getName());	
    			}
    			// The caller's type value is passed through unchanged so the target handler sees
    			// the same type.
    			if(!strType.isEmpty())  
    				strRedirectUrl += "&" + "type" + "=" + strType;
    			    
    			LOGGER.debug("RESTApi log for GET /search: Redirecting to URL {}",  strRedirectUrl);
    			response.sendRedirect(strRedirectUrl);
    		}
    		else if(resource.equalsIgnoreCase("/robowindow"))
    		{
    			String strWType = request.getParameter("wtype");
    			String strErr = "";
    			// Every valid window request redirects to this base, and the branches below only
    			// build the extra query.
    			String strRedirect = strContextPath + strServletPath + "?mgr=sys&cmd=newwnd&rtype=websvc&webservice=1";
    			String strQuery = "";
    			
    			if(strWType == null || strWType.isEmpty())
    				strErr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>";
    			else
    			{
    				// wtype=ctx needs project and context, sent on as ctxid. wtype=prj needs
    				// project and wnd. Any other or empty wtype is an error.
    				if(strWType.equals("ctx"))
    				{
    					//area=%s&wtype=ctx&project=%s&context=%u
    					String strContextId = request.getParameter("context");
    					String strProject = request.getParameter("project");
    					if(strContextId == null || strContextId.isEmpty() ||
    					   strProject == null || strProject.isEmpty())
    						strErr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>";
    					else
    						strQuery = "&project=" +  strProject + "&" + "ctxid" + "=" + strContextId;
    				}
    				else if(strWType.equals("prj"))
    				{
    					String strWnd = request.getParameter("wnd");
    					String strProject = request.getParameter("project");
    					if(strWnd == null || strWnd.isEmpty() ||
    					   strProject == null || strProject.isEmpty())
    						strErr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>";
    					else
    						strQuery = "&project=" +  strProject + "&" + "wnd" + "=" + strWnd;
    				}
    				else
    					strErr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>";
    			}
    				
    			// type is appended only when non-empty, and area whenever the parameter is
    			// present, even if empty.
    			if(strErr.isEmpty())
    			{
    				if(!strType.isEmpty())
        				strQuery += "&type=" + strType;
        			
        			String strArea = request.getParameter("area");
        			if(strArea != null)
        				strQuery += "&area=" + strArea;
        			    
        			LOGGER.debug("RESTApi log for /robowindow: Redirecting to URL {} and query={}",  strRedirect, strQuery);
        			response.sendRedirect(strRedirect + strQuery);
    			}
    			else
    			{
    				LOGGER.debug("RESTApi log for GET /robowindow: Error = {}",  strErr);
    				ServerCOMUtils.WriteJSONtoResponseFromXML(response, strErr);
    			}
    		}
    	}
    	else if(strMethod.equalsIgnoreCase("POST"))
    	{
    		// POST search reads a JSON body with a "rest" object. uid, pwd, prj, area and quesn
    		// are required: a missing key throws, and the catch turns it into the generic error.
    		// type is optional.
    		String errorResponse = null;
    		if(resource != null && resource.equalsIgnoreCase("/search"))
    		{
    			try
    			{
	        		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
	       			dfactory.setNamespaceAware(true);
	    			
	       			String data = StringUtil.convertStreamToString(request.getInputStream());    			
	    			JSONObject jsonObj = new JSONObject(data);   			
	    			
	    			JSONObject restData = (JSONObject)jsonObj.get("rest");
	    			
	    			String uid = restData.getString("uid");
	    			String pwd = restData.getString("pwd");
	    			String strProject = restData.getString("prj");
	    			String strArea = restData.getString("area");
	    			String strQuesn = restData.getString("quesn");
	    			String strType = "";
	    			
	    			try
	    			{
	    				strType = restData.getString("type");
	    			}
	    			catch(Exception ex)
	    			{
	    				strType = "";
	    			}
	    			
	    			// The credentials must authenticate, and the user must then pass the database
	    			// access check for the area with access code 2. Each failure gives its own XML
	    			// error message.
	    			boolean bAuthentic = AuthAgent.AuthenticateUser(request, uid, pwd, this.svrData, this.dbMgr);
	    			if(bAuthentic)
	    			{
	    				boolean bAllowed = this.dbMgr.IsUserAllowedAccess(uid, strArea, 2);
	    				if(bAllowed)
	    				{	    				
	    	    			String strContextPath = request.getContextPath();
	    	        		String strServletPath = this.svrData.getProperty("ServletUrl");
	    	        		
	    	        		HelpArea area = this.areaMgr.getArea(strArea);	    	        		
	    	        		GlobalData gblData = area.getAreaData();
	    	        		HelpProjectList fhprjList = gblData.getFlashHelpList();
	    	    			HelpProjectList respPrjList = gblData.getResponsiveList();
	    	    			HelpProjectList framPrjList = gblData.getFramelessList();
	    	    			
	    	    			RequestType reqType = RequestType.WebHelpPro;
	    	    			// With no type given, the project is looked up in the flash,
	    	    			// responsive and frameless lists in that order, and the first hit
	    	    			// decides. With no hit it stays WebHelpPro. An explicit type matches
	    	    			// those names ignoring case, so "Frameless" gives Frameless, and an
	    	    			// unknown type stays WebHelpPro.
	    	    			if(strType.isEmpty())
	    	    			{
                                if (fhprjList.getProject(strProject) != null) {
                                    reqType = RequestType.FlashHelpPro;
                                } else if (respPrjList.getProject(strProject) != null) {
                                    reqType = RequestType.ResponsiveHelp;
                                } else if (framPrjList.getProject(strProject) != null) {
                                    reqType = RequestType.Frameless;
                                }
	    	    			}
	    	    			else
	    	    			{
	    	    				if(strType.equalsIgnoreCase("flashhelp"))
	    	    					reqType = RequestType.FlashHelpPro;
	    	    				else if(strType.equalsIgnoreCase("responsivehelp"))
	    	    					reqType = RequestType.ResponsiveHelp;
	    	    				else if(strType.equalsIgnoreCase("frameless"))
	    	    					reqType = RequestType.Frameless;
	    	    			}
	    	    			
	    	    			String strRedirectUrl = "";
	    	    			if(reqType == RequestType.FlashHelpPro)
	    	    			{
	    	    				//prj=Overview&question=some text&cmd=search&webservice=1&area=Default
	    	    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&prj=%s&question=%s&cmd=search&webservice=1&area=%s", 
	    	    											   strContextPath, strServletPath, strProject, strQuesn, area.getName());						
	    	    			}
	    	    			else if(reqType == RequestType.ResponsiveHelp)
	    	    			{
	    	    				//cmd=search&project=E-Getting Started&quesn=some text&webservice=1&area=Default
	    	    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&cmd=search&project=%s&quesn=%s&webservice=1&area=%s", 
	    	    											   strContextPath, strServletPath, strProject, strQuesn, area.getName());	
	    	    			}
	    	    			else if(reqType == RequestType.Frameless)
	    	    			{
	    	    				//cmd=search&project=Overview&quesn=some text&webservice=1&area=Default
	    	    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&cmd=search&project=%s&quesn=%s&webservice=1&area=%s",
	    	    											   strContextPath, strServletPath, strProject, strQuesn, area.getName());
	    	    			}
	    	    			else //WebHelp or WebHelpPro
	    	    			{
	    	    				//project=Overview&quesn=some text&webservice=1&area=Default && mgr=agm&agt=nls
	    	    				strRedirectUrl = String.format("%s%s?mgr=agm&agt=nls&project=%s&quesn=%s&webservice=1&area=%s", 
	    	    								   		   strContextPath, strServletPath, strProject, strQuesn, area.getName());	
	    	    			}
	    	    			if(!strType.isEmpty())
	    	    				strRedirectUrl += "&" + "type" + "=" + strType;
	    	    			
	    	    			// The user is stored under the key AUTH_ followed by the area name,
	    	    			// for example "AUTH_Default", and also under USER_ID, in the session
	    	    			// before the redirect.
	    	    			HttpSession sess = request.getSession();
	    	    			sess.setAttribute(String.format("AUTH_%s",strArea), uid);
	    	    			sess.setAttribute("USER_ID", uid);
	    	    			    
	    	    			LOGGER.debug("RESTApi log for POST /search: Redirecting to URL {}",  strRedirectUrl);
	    	    			response.sendRedirect(strRedirectUrl);
	    				}
	    				else
	    				{
	    					errorResponse = String.format("<?xml version='1.0' encoding='UTF-8'?><error>%s</error>",
    		    				 					          "No access to specified area");
	    				}
	    			}
	    			else
	    			{
	    				errorResponse = String.format("<?xml version='1.0' encoding='UTF-8'?><error>%s</error>",
		    				 						  "Authentication failed due to invalid credentials. Enter your user name and password again.");
	    			}
    			}
            	catch(Exception ex)
            	{
            	    errorResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><error>Error</error>";
            	}
            	finally
            	{
            		// errorResponse stays null on the redirect path, so the finally block writes
            		// only when a check failed or an exception occurred.
            		if(errorResponse != null)
            		{
            			LOGGER.debug("RESTApi log for POST /search: Error response = {}",  errorResponse);
            			ServerCOMUtils.WriteJSONtoResponseFromXML(response, errorResponse);
            		}
            	}
            }
    		else if(cmd != null && cmd.equalsIgnoreCase("clientindex"))
    			logResponsiveSearch(request, response);
    	}
    }

    /**
     * Only ResponsiveHelp requests are logged; for other types nothing is written to the response.
     * The project comes from prj, falling back to project.
     */
    private void logResponsiveSearch(HttpServletRequest request, HttpServletResponse response)
    {
    	String strQuery = request.getQueryString();
        CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
    	String strArea = ServerUtils.getAreaFromQuery(curlQuery);
		HelpArea area = this.areaMgr.getArea(strArea);
		GlobalData gblData = area.getAreaData()	;
		Map<RequestType, HelpProjectList> type2Proj = CSystemManager.getType2ProjectsMap(gblData);
		RequestType reqType = CSystemManager.getRequestType(request, type2Proj);
		
		if(reqType == RequestType.ResponsiveHelp)
		{
			String strProject = curlQuery.getParamValue("prj");
			if(strProject.isEmpty())
				strProject = curlQuery.getParamValue("project");
			
			String strQuestion = curlQuery.getParamValue("quesn");
			
			LOGGER.debug("Responsive Client side search results log: area = {}, project = {} , question = {}",
						new Object[]{strArea, strProject, strQuestion});
			
			StringBuffer jb = new StringBuffer();
	        String line = null;
	        JSONArray searchResults = null;
	        try 
	        {
	            BufferedReader reader = request.getReader();
	            // Lines are joined without their line breaks before parsing; the body must be a
	            // JSON array of results.
	            while ((line = reader.readLine()) != null)
	              jb.append(line);
	            JSONParser parser = new JSONParser();
	            searchResults = (JSONArray) parser.parse(jb.toString());
	            
	            LOGGER.trace("Responsive Client side search results log: results = {}", searchResults);
	            
	            // After the results are stored, {"success":true} is written. Any read, parse or
	            // database error is only logged, and no response body is written.
	            this.dbMgr.LogClientSearchData(strArea, strProject, request, searchResults, strQuestion);
	            
	            JSONObject resp = new JSONObject();
	            resp.put("success", true);
	            
	            ServerCOMUtils.WriteJsonToResponse(response, resp.toString());
	        } 
	        catch (Exception e) 
	        {
	            LOGGER.error("{}", e);
	        }
		}
    }
}
