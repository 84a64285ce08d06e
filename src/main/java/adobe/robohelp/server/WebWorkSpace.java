/*
 * Renders a help window page for one request. doCommand builds a per-request WebWkspData from a
 * snapshot of the project list and resolves the requested project and window. When that window is
 * two-pane and has a selectable skin template, it writes the bound page to the response. The page
 * comes from three template passes: the agent template once per active agent, then the server
 * template with the window and request settings plus the joined agent text, then the skin template
 * with the server text. refresh rebuilds the project list from the global help list and swaps it
 * in under a read-write lock, reusing project objects whose update count has not changed.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.utils.ServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebWorkSpace
{

	/**
	 * Resource file names resolved against the server resource folder by
	 * WebWkspWindow.SetImageProp; the welcome page is the fallback topic in getDefTpcWnd.
	 */
	static final String fileImgDot = "mr_wsm_dot.gif";
	static final String fileImgLogo = "mr_sys_logo.gif";
	static final String fileHtmBlank = "mr_wkswhp_blank.htm";

	static final String polarisServerIcon = "mr_sys_icon.ico";
	static final String polarisPageWelcome = "mr_sys_welcome.htm";

	/**
	 * Parameter names bound into the agent template, once for each active agent in getServerInfo.
	 */
	static final String strTagIndex    = "nIndex";
	static final String strTagMoniker  = "strMoniker";
	static final String strTagURL      = "strURL";
	static final String strTagLabel    = "strLabel";
	static final String strTagFrameAttr= "strFrameAttr";

	/**
	 * Parameter names bound into the server template in getServerInfo.
	 */
	static final String strTagVersion  = "MRServer.strVersion";
	static final String strTagDefaultAgent = "MRServer.strDefaultAgent";
    static final String strTagAgentList= "MRServer.strAgentList";
    static final String strTagTrial    = "MRServer.bTrial";
    static final String strTagShowSync = "MRServer.bShowSync";
    static final String strTagShowBrowSeq = "MRServer.bShowBrowseSequences";
    static final String strTagShowSearchInput = "MRServer.bShowSearchInput";
    static final String strTagExpired  = "MRServer.bExpired";
    static final String strTagSinglePane = "MRServer.bSinglePane";
    static final String strTagProduct  = "MRServer.strProduct";
	static final String strTagWindow   = "MRServer.strWindow";
	static final String strTagProject  = "MRServer.strProject";
	static final String strTagContextID= "MRServer.strContextID";
	static final String strTagCaption  = "MRServer.strCaption";
	static final String strTagURLSkinFile = "MRServer.strURLSkinFile";
	static final String strTagURLResource = "MRServer.strURLResource";
	static final String strTagURLLogoImg = "MRServer.strURLLogoImg";
	static final String strTagURLServerIcon = "MRServer.strURLServerIcon";
	static final String strTagURLTopic = "MRServer.strURLTopic";
	static final String strTagURLBase  = "MRServer.strURLBase";
	static final String strTagURLDefWorkspace = "MRServer.strURLDefWorkspace";
	static final String strTagURLBlank = "MRServer.strURLBlank";

	/**
	 * strTagAgents carries the joined agent text into the server template; strTagServerData
	 * carries the bound server text into the skin template.
	 */
	static final String strTagAgents   = "MRServer.strAgents";
	static final String strTagServerData   = "MRServer.strServerData";
	/**
	 * Per-request state, created fresh by doCommand, so nothing here is shared between requests.
	 * Call order matters: Initialize fills the request fields, createHtml sets window, and only
	 * then can getServerInfo and write_webhelp run.
	 */
	private class WebWkspData
	{
		GlobalData gblData = null;

		WebWkspPrjLst webPrjs = null;
		/**
		 * These four vectors are the caller's own objects and are kept index-aligned;
		 * getActivedAgents removes entries from them in place.
		 */
		Vector<String> agtMonikers = null;
		Vector<String> agtLabels = null;
		Vector<String> agtFrameAttrs = null;
		Vector<String> agtDepends = null;
		/**
		 * Filled by getActivedAgents with one URL per remaining moniker, at the same index, which
		 * getServerInfo relies on.
		 */
		Vector<String> agtUrls = new Vector<String>();

		String strURLTopic;
	    String strContextID;
	    String strSkinTemplate;

		String reqUrl;
		String reqQuery;
	    String prjName;
		String wndName;

	    WebWkspWindow window;
		
		/**
		 * One parameter set shared by getServerInfo and write_webhelp, so the skin template is
		 * bound with every key already added for the server and agent templates.
		 */
		HtmlBind.HtmlBindParams params = new HtmlBind.HtmlBindParams();
		StringBuffer buffer = new StringBuffer();
		
		boolean bShowSync;
		boolean bUseIE;
		
		String strDefaultAgent;

        public WebWkspData()
        {
        }

        public void Initialize(HttpServletRequest request,
        		HttpServletResponse response)
        {
        	this.reqUrl = request.getRequestURL().toString();
        	this.reqQuery = request.getQueryString();
         	// resolve query string
    		CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
    		strURLTopic = query.getParamValue("tpc");
    		this.strContextID = query.getParamValue("ctxid");
    		if(this.strContextID.isEmpty())
    		{
    			this.strContextID = query.getParamValue("context");
    		}
    		this.strSkinTemplate = query.getParamValue("skintemplate");
    		this.strDefaultAgent = query.getParamValue("defagt");

    		// get prj and window
    		String strProject = ServerUtils.getProjectFromQuery(ServerUtils.getQueryObjFromReq(request));
    		String strWindow = query.getParamValue("wnd");
    		// The snapshot project list is passed to ResetProjectWindow as the lookup source, and
    		// the project and window names it writes back into data replace the requested ones.
    		ServerCOMUtils.IProjectsList prjList = this.webPrjs;
    		ServerCOMUtils.PrjWndData data = new ServerCOMUtils.PrjWndData();
    		data.prjName = strProject;
    		data.wndName = strWindow;
    		ServerCOMUtils.ResetProjectWindow(prjList, data);
    		this.prjName = data.prjName;
    		this.wndName = data.wndName;

  		    // get the browser and show sync
  	        String strUserAgent = request.getHeader("User-Agent");
  	        BrowserPool.IBrowser browser = this.gblData.getBrowser(strUserAgent);
  		    // Both flags are true only for an Explorer browser that is also the primary browser.
  		    bShowSync = (browser.IsExplorer() && browser.IsPrimaryBrowser());
			bUseIE = (browser.IsExplorer() && browser.IsPrimaryBrowser());
        }

        /**
         * Requires createHtml to have set window. It first filters agents and builds their URLs,
         * then binds the agent template once per agent (index, moniker, URL, label, frame
         * attributes) and joins the trimmed results. Those are bound with the window, request and
         * default-agent values into the server template.
         */
        public String getServerInfo(HttpServletRequest request, HtmlBind serverBind, HtmlBind agentBind)
		{
			String strRet = "";
			
			StringBuffer strbufAgts = new StringBuffer();
	        getActivedAgents();

	        for(int i = 0; i < this.agtMonikers.size(); i++)
		    {
	        	params.addParam(strTagIndex, i);
	        	params.addParam(strTagMoniker, this.agtMonikers.elementAt(i));
	        	params.addParam(strTagURL, this.agtUrls.elementAt(i));
	        	params.addParam(strTagLabel, this.agtLabels.elementAt(i));
	        	params.addParam(strTagFrameAttr, this.agtFrameAttrs.elementAt(i));
	    		String strAgtBind = agentBind.bindParams(params).trim();
	   			strbufAgts.append(strAgtBind);
		    }
            String strAgents = strbufAgts.toString();

    		String strDefAgent = getDefAgent();

    		// Single pane when the window is not two-pane or no agents survived filtering. For
    		// example, a two-pane window whose agents were all removed by dependency checks still
    		// reports single pane.
    		boolean bSinglePane =	!this.window.bDoublePane || this.agtMonikers.size() <= 0;
    		String strUrlBase = getTemplateUrlBase(request);
    		String strDefWkspUrl = getDefaultWkspUrl();

    		boolean bSearchInput =	this.window.bShowSearchInput;

    		// Names, skin URL, context id and topic are escaped because the template places them
    		// into URLs or query strings; the remaining window strings are passed as stored.
    		String strWindow = CUrlQueryStr.escape(this.window.strWindow);
    		String strProject = CUrlQueryStr.escape(this.window.strPrjName);
    		String strURLSkinDefine = CUrlQueryStr.escape(this.window.strURLSkinDefine);
    		String strContextIDEsc = CUrlQueryStr.escape(this.strContextID);
    		String strURLTopicEsc = CUrlQueryStr.escape(this.strURLTopic);

    		params.addParam(WebWorkSpace.strTagAgents, strAgents);
    		params.addParam(WebWorkSpace.strTagVersion, 10);          
    		params.addParam(WebWorkSpace.strTagDefaultAgent, strDefAgent);     
    		params.addParam(WebWorkSpace.strTagAgentList, this.window.agentList.toString());     
    		params.addParam(WebWorkSpace.strTagTrial, this.window.bTrial);                  
    		params.addParam(WebWorkSpace.strTagExpired, this.window.bExpired);             
    		params.addParam(WebWorkSpace.strTagSinglePane, bSinglePane);          
    		params.addParam(WebWorkSpace.strTagProduct, this.window.strProduct);           
    		params.addParam(WebWorkSpace.strTagWindow, strWindow);              
    		params.addParam(WebWorkSpace.strTagProject, strProject);            
    		params.addParam(WebWorkSpace.strTagContextID, strContextIDEsc);          
    		params.addParam(WebWorkSpace.strTagCaption, this.window.strCaption);            
    		params.addParam(WebWorkSpace.strTagURLSkinFile, strURLSkinDefine); 
    		params.addParam(WebWorkSpace.strTagURLResource, this.window.strURLResource);       
    		params.addParam(WebWorkSpace.strTagURLLogoImg, this.window.strImageLogo);        
    		params.addParam(WebWorkSpace.strTagURLServerIcon, this.window.strServerIcon);      
    		params.addParam(WebWorkSpace.strTagURLTopic, strURLTopicEsc);          
    		params.addParam(WebWorkSpace.strTagURLDefWorkspace, strDefWkspUrl);     
    		params.addParam(WebWorkSpace.strTagURLBlank, this.window.strURLBlank);      
    		params.addParam(WebWorkSpace.strTagShowSync, this.bShowSync);    
    		params.addParam(WebWorkSpace.strTagShowBrowSeq, this.window.bShowBrowSeq);    
    		params.addParam(WebWorkSpace.strTagShowSearchInput, bSearchInput); 
    		params.addParam(WebWorkSpace.strTagURLBase, strUrlBase);       
    		
    		strRet = serverBind.bindParams(params);
    		return strRet;
		}
        
        /**
         * Binds the skin template with the shared params plus the server text. It relies on the
         * server and agent keys that getServerInfo has already added.
         */
        public String write_webhelp(SkinTemplate skTemp,String strServerInfo)
        {
    		params.addParam(WebWorkSpace.strTagServerData, strServerInfo);
    		return skTemp.bind.bindParams(params);
        }
        
        /**
         * Copies the original query, sets wks to wksdef, and appends it to the request URL, so
         * every other request parameter carries over to the default-workspace link.
         */
        private String getDefaultWkspUrl()
		{
			CUrlQueryStr query = new CUrlQueryStr(this.reqQuery);
			query.putParam("wks", "wksdef");
			return reqUrl + "?" + query.getUrl();
		}
        
        /**
         * Returns the server URL followed by the escaped URL of the selected skin template, or an
         * empty string when the window has no template to select.
         */
        private String getTemplateUrlBase(HttpServletRequest request)
        {
        	String baseUrl = "";
        	SkinTemplate skTemp = this.window.mapTemplates.selectTemplate(this.strSkinTemplate);
        	if(skTemp != null)
        	{
        		String strServerUrl = CSystemManager.getServerUrl(request).toString();
        		baseUrl = strServerUrl + CUrlQueryStr.escape(skTemp.url, true);
        	}
        	return baseUrl;
        }
////////////////////////////////////////////////////////////////////////
////    GETTING AGENT'S DEFAULT

        private String getDefAgent()
        {
        	boolean bFound = false;
    		String strDefAgt = this.strDefaultAgent;
        	if(!strDefAgt.isEmpty())
        	{
        		bFound = false;
    		    for (int i = 0; i < this.agtMonikers.size(); i++)
        		{
    		    	if (strDefAgt.equalsIgnoreCase(this.agtMonikers.elementAt(i)))
    		    	{
    		    		bFound = true;
    		    		break;
    		    	}
        		}
        		// An unmatched request value is cleared so the window default is tried next.
        		if (!bFound)
        		    strDefAgt = "";
        	}
        	if(strDefAgt.isEmpty())
        	{
        		bFound = false;
        		strDefAgt = this.window.strDefAgent;
        		if(strDefAgt != null)
        		{
	        		for(int i = 0; i < this.agtMonikers.size(); i++)
	        		{
	        			if(strDefAgt.equalsIgnoreCase(this.agtMonikers.elementAt(i)))
		        		{
	        				bFound = true;
		                    break;
		        		}
	        		}
        		}
        		// The first moniker replaces the candidate only when an agent exists. Otherwise
        		// the unmatched window default is returned as is.
        		if(!bFound && this.agtMonikers.size() > 0)
        		{
        			strDefAgt = this.agtMonikers.elementAt(0);
        		}
        	}
        	return strDefAgt;
        }
        
        /**
         * Removes each agent whose non-empty dependency DefWorkSpace.ChkAgtDepend does not find
         * among the monikers. It removes that agent from all four vectors at once to keep them
         * aligned, then restarts the scan. After that it builds the agent URLs from a copy of the
         * request query with mgr=agm and js=1 set and nosup removed.
         */
        public void getActivedAgents()
        {
    		int nSize = this.agtMonikers.size();
    		for(int index = 0; index < nSize; index++)
    		{
	    		String depend = this.agtDepends.elementAt(index);
	    		if(!depend.isEmpty())
	    		{
		    		boolean bFound = DefWorkSpace.ChkAgtDepend(this.agtMonikers, depend);
		            if(!bFound)
		            {
		            	this.agtMonikers.remove(index);
		            	this.agtLabels.remove(index);
		            	this.agtFrameAttrs.remove(index);
		            	this.agtDepends.remove(index);
		    			// The vectors have shrunk by one, so the bound and the scan position are
		    			// reset before the loop continues.
		    			nSize--;
		    			index = 0;
		            }
	    		}
    		}

    		CUrlQueryStr query = new CUrlQueryStr(this.reqQuery);
    		query.putParam("mgr", "agm");
    		query.putParam("js", "1");
    		query.delParam("nosup");
    		
    		for(int i = 0; i < this.agtMonikers.size(); i++)
    		{
    			// Each URL is reqUrl, then "?", then the shared query with agt set to that
    			// moniker.
    			String strAgtUrl = this.reqUrl + "?" + getAgentQuery(query, this.agtMonikers.elementAt(i));
		        this.agtUrls.add(strAgtUrl);
    		}
        }
        
        /**
         * Mutates the query object passed in. Because getActivedAgents reuses one object, the agt
         * value set here remains in it until the next call overwrites it.
         */
        public String getAgentQuery(CUrlQueryStr query, String agtMoniker)
        {
			query.putParam("agt", agtMoniker);
			return query.getUrl();
        }
    }
	
	/**
	 * Case-insensitive map of projects: names are upper-cased on insert and on lookup. If two
	 * names differ only in case, the later one replaces the earlier.
	 */
	private class WebWkspPrjLst implements ServerCOMUtils.IProjectsList
	{
		HashMap<String, WebWkspProject> prjLst = new HashMap<String, WebWkspProject>();
		String defPrjName;
		
		// load workspace project list and data from helpProjectList
		public WebWkspPrjLst(GlobalData gblData, HelpProjectList helpPrjs, WebWkspPrjLst oldList)
		{
			this.defPrjName = helpPrjs.getDefPrjName();
			WebWkspProject oldPrj = null;
			WebWkspProject newPrj = null;
			int nSize = helpPrjs.getSize();
			for(int i = 0; i < nSize; i++)
			{
				HelpProject currPrj = helpPrjs.getItem(i);
				if(oldList != null)
				{
					oldPrj = oldList.getProject(currPrj.getName());
				}
				// A project is reused only when the old list has one with the same name and the
				// same update count. Otherwise it is rebuilt, which reloads its windows and skin
				// templates.
				if(oldPrj != null && 
						oldPrj.getNumUpd() == currPrj.getNumUpd())
				{
					newPrj = oldPrj;
				}
				else
				{
					newPrj = new WebWkspProject(gblData, currPrj);
				}
				this.prjLst.put(currPrj.getName().toUpperCase(), newPrj);
			}
		}
		
		@Override
		public WebWkspProject getProject(String prjName)
		{
			return this.prjLst.get(prjName.toUpperCase());
		}

		/**
		 * Falls back in two ways: an unknown project is replaced by the default project, and an
		 * unknown window by that project's default window. For example, asking for project "X"
		 * with window "main" when X is absent looks up "main" in the default project, then that
		 * project's default window. It returns null only if neither lookup succeeds.
		 */
		@Override
		public WebWkspWindow getWindow(String prjName, String wndName)
		{
			WebWkspWindow wndRet = null;
		
			WebWkspProject prj = this.getProject(prjName);
			if(prj != null)
			{
				wndRet = prj.getWindow(wndName);
				if(wndRet == null)
					wndRet = prj.getWindow(prj.getDefWndName());
			}
			else
			{
				prj = this.getProject(this.defPrjName);
				if(prj != null)
				{
					wndRet = prj.getWindow(wndName);
					if(wndRet == null)
						wndRet = prj.getWindow(prj.getDefWndName());
				}
			}
			return wndRet;
		}

		 /**
		  * Splits a combined project-and-window name with HelpProject's helpers and resolves it
		  * through the two-argument getWindow, with the same fallbacks.
		  */
		 public WebWkspWindow getWindow(String prjWndName)
		 {
				String wndName = HelpProject.getWndFromPrjWndName(prjWndName);
				String prjName = HelpProject.getPrjFromPrjWndName(prjWndName);
				return getWindow(prjName, wndName);
		 }
		 
		 public boolean projectExists(String prjName)
		 {
			 return getProject(prjName) != null;
		 }
		
		@Override
		public WebWkspProject getDefaultPrj()
		{
			WebWkspProject prjRet = null;
		
			if(this.prjLst != null && !this.prjLst.isEmpty())
			{
				prjRet = this.getProject(this.defPrjName);
			}
			return prjRet;
		}

		@Override
		public boolean isEmpty() {
			return this.prjLst.isEmpty();
		}

		/**
		 * Fills data with the project's default window and topic. It keeps the incoming window
		 * name when the project is unknown or has no default window, and uses the welcome page
		 * when the topic ends up empty. data.topicUrl must be non-null on entry when the project
		 * is unknown, since it is not set then.
		 */
		@Override
		public void getDefTpcWnd(ServerCOMUtils.PrjWndData data){
			String defWndName = null;
			WebWkspProject prj = this.getProject(data.prjName);
			if (prj != null){
				defWndName = prj.getDefWndName();
				data.topicUrl = prj.getDefTopic();
			}
			 
		    if(defWndName != null)
		      data.wndName = defWndName;    
			 
			 if(data.topicUrl.isEmpty())
				 data.topicUrl    = WebWorkSpace.polarisPageWelcome;
		}
	}
	
	/**
	 * Snapshot of one help project: its default window, default topic, update count and windows,
	 * with window names upper-cased as keys for case-insensitive lookup.
	 */
	private class WebWkspProject implements ServerCOMUtils.IProject
	{
		private String defWndName;
		private String defTopic;
		private long nTimestamp;
		private String prjName;
		HashMap<String, WebWkspWindow> wndLst = new HashMap<String, WebWkspWindow>();
		
		// load workspace project and window data from ProjectWindowList
		WebWkspProject(GlobalData gblData, HelpProject prj)
		{
			// The update count stored here is what WebWkspPrjLst compares on refresh to decide
			// whether this object can be reused.
			this.nTimestamp = prj.getNumUpd();
			this.prjName = prj.getName();
			this.defWndName = prj.getDefWndName();
			this.defTopic = prj.getDefTopic();
			ProjectWindowList prjWndLst = prj.getWndList();
			ProjectWindow prjWnd = null;
			WebWkspWindow newWkspWnd = null;
 			int nSize = prjWndLst.getSize();
			for(int i = 0; i < nSize; i++)
			{
				prjWnd = prjWndLst.elementAt(i);
				newWkspWnd = new WebWkspWindow(gblData, prj, prjWnd);
				this.wndLst.put(prjWnd.get_WndName().toUpperCase(), newWkspWnd);
			}
		}
		
		long getNumUpd()
		{
			return this.nTimestamp;
		}
		
		WebWkspWindow getWindow(String wndName)
		{
			return this.wndLst.get(wndName.toUpperCase());
		}

		@Override
		public String getName() 
		{
			return this.prjName;
		}
		
		public String getDefWndName() {
			return this.defWndName;
		}

		public String getDefTopic() {
			return this.defTopic;
		}
	}
	
	private class WebWkspWindow implements ServerCOMUtils.IPrjWindow
	{
		String strPrjName;
	    String strWindow;
	    String strDefAgent;
	    StringBuffer agentList;
	    String strPrjAgtData;
	    String strCaption;
	    String strURLSkinDefine;
	    String strURLSkinInstruct;
	    String strURLResource;
	    String strImageDot;
	    String strImageLogo;
	    String strServerIcon;
	    String strURLBlank;
	    String strProduct;
	    boolean bShowBrowSeq;
	    boolean bShowSearchInput;
	    boolean bTrial;
	    boolean bExpired;
	    boolean bDoublePane;
		SkinTemplateMap	mapTemplates;
	    Vector<String> aryAgents;
	
	    /**
	     * The three setters must run in this order. SetWindowProp may set the project favicon as
	     * the server icon, which SetImageProp keeps instead of the default. It also stores the
	     * skin file URLs that SetSkinProp resolves.
	     */
	    public WebWkspWindow(GlobalData gblData, HelpProject prj, ProjectWindow prjWnd)
	    {
	   	    this.mapTemplates = new SkinTemplateMap();
	        this.aryAgents = new Vector<String>();
	        this.agentList = new StringBuffer();
		    this.strPrjName = prj.getName();
		    this.strWindow = prjWnd.get_WndName();
		    SetWindowProp(gblData, prj, prjWnd);
	        SetImageProp(gblData, prjWnd);
	        SetSkinProp(gblData, prj, prjWnd);
	    }
	    
		public void SetWindowProp(GlobalData gblData, HelpProject prj, ProjectWindow prjWnd)
	    {
	        this.bShowBrowSeq = false;
	        this.bShowSearchInput = false;
	
	        if(prjWnd != null)
	        {
	        	// Only a twoPane view type makes the window eligible for output in createHtml.
	        	this.bDoublePane = prjWnd.get_ViewTyp() == ProjectWindow.ViewType.twoPane;
	        	this.strDefAgent = prjWnd.get_DefAgent();
	        	this.strCaption = prjWnd.get_WndCap();
	        	this.strPrjAgtData = prjWnd.get_AgtPrjName();
	            int nSize = prjWnd.get_AgtLstSize();
	            for(int i = 0; i < nSize;i++)
	            {
	                String agt = prjWnd.get_AgtLstItem(i);
	                // Empty agent names are skipped, and the rest are joined with semicolons. For
	                // example, the items toc, "", idx give aryAgents [toc, idx] and agentList
	                // "toc;idx".
	                if(!agt.isEmpty())
	                {
	                    this.aryAgents.add(agt);
	                    if(agentList.length() > 0)
	                    	agentList.append(";");
	                    agentList.append(agt);
	                }
	            }
	            this.bShowBrowSeq = prjWnd.get_BrowseSeq();
	            this.bShowSearchInput = prjWnd.get_SearchInp();

	            this.strURLSkinDefine = prjWnd.get_skin();
	            this.strURLSkinInstruct = prjWnd.get_skinInst();

				this.strProduct =   gblData.getProperty("Adobe RoboHelp Server");
				this.strURLResource = CServerFolders.getAbsResourceUrl(gblData);

				// favicon file
				String faviconRelPath = prj.GetRelativeFilePathFromMoniker("favicon");
				// The project favicon, when present, is resolved to a project file URL. Otherwise
				// strServerIcon stays null and SetImageProp supplies the default icon.
				if(faviconRelPath != null && !faviconRelPath.isEmpty())
				{
					String strPrjBaseUrl = gblData.getProperty("ProjectsUrlBase");
					String strPrjBaseDir = gblData.getProperty("ProjectsDirBase");
					this.strServerIcon = prj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, faviconRelPath);
				}
	        }
	    }
	    
	    private void SetImageProp(GlobalData gblData, ProjectWindow prjWnd)
	    {
		    // get absolute single files
	        this.strImageDot		 = CServerFolders.getAbsResFileUrl(gblData, fileImgDot);
	        this.strImageLogo	     = CServerFolders.getAbsResFileUrl(gblData, fileImgLogo);
	        if(this.strServerIcon == null ||
	        		this.strServerIcon.isEmpty())
	        	this.strServerIcon   = CServerFolders.getAbsResFileUrl(gblData, polarisServerIcon);
	        this.strURLBlank         = CServerFolders.getAbsResFileUrl(gblData, fileHtmBlank);

	        // get LogoOff flag
			String strLogoOff = gblData.getProperty("LogoOff");
	    		
	        // override image logo
	    	boolean bLogoOff = Boolean.valueOf(strLogoOff).booleanValue();
	    	if(bLogoOff)
	    	{
	    		this.strImageLogo = this.strImageDot;
	    	}
	     }
	    
		/**
		 * Resolves the skin definition and skin instructions URLs to file paths under the projects
		 * folder. Only when both files exist does it load templates from the instructions file.
		 * Otherwise mapTemplates stays empty, selectTemplate returns null, and createHtml writes
		 * nothing for this window.
		 */
		private void	SetSkinProp(GlobalData gblData, HelpProject prj, ProjectWindow prjWnd)
		{
			// Get project files base path
			String strPrjBaseUrl    = gblData.getProperty("ProjectsUrlBase");
			String strPrjBaseDir    = gblData.getProperty("ProjectsDirBase");
			
			String skinDefineUrl = prj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, this.strURLSkinDefine);
			String skinInstUrl = prj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, this.strURLSkinInstruct);
			
			String strPrjUrlNorm = UrlUtil.normalizeUrl(strPrjBaseUrl);
			String strPrjDirNorm = FileUtil.normalizePath(strPrjBaseDir);
	     
			String skinDefinePath = UrlUtil.mapUrlToPath(
					strPrjUrlNorm, 
					strPrjDirNorm,
					skinDefineUrl);
			
			String skinInstPath = UrlUtil.mapUrlToPath(
					strPrjUrlNorm, 
					strPrjDirNorm,
					skinInstUrl);
			
			File fileSkinDef = new File(skinDefinePath);
			File fileSkinInst = new File(skinInstPath);
			
			if(fileSkinDef.exists() && fileSkinInst.exists())
			{
				this.mapTemplates.create(gblData, prj, skinInstPath);
			}
		}
		
		@Override
		public String getPrjNameForAgt() {
		  
			return this.strPrjAgtData;
		}
	}
	
	/**
	 * Templates keyed by lower-cased moniker, with the first loaded moniker as the fallback
	 * default.
	 */
	private class SkinTemplateMap
	{
		HashMap<String, SkinTemplate> skinMap;
		String defaultTemplate;

		public SkinTemplateMap()
		{
			skinMap = new HashMap<String, SkinTemplate>();
			defaultTemplate = "";
		}
		
		/**
		 * Reads each Template element's Moniker, URL and Type attributes, matching names
		 * case-insensitively. A template without a moniker is keyed by its position, so the third
		 * one becomes "2". A repeated moniker keeps its first template. Any exception ends
		 * parsing, keeping the templates added before it.
		 */
		public void create(GlobalData gblData, HelpProject prj, String templateFile)
		{
			try
			{
				XmlUtil xmlEval = new XmlUtil(templateFile);
				NodeList nodes = xmlEval.getNodeList("/SkinInstructions/Templates/Template");
				int nCount = nodes.getLength();
				for(int i = 0; i < nCount; i++)
				{
					Node fileNode = nodes.item(i);
					NamedNodeMap attrMap = fileNode.getAttributes();
				    String strType = "";
				    String strUrl = "";
				    String strMoniker = "";
					int nSize = attrMap.getLength();
					for(int j = 0; j < nSize; j++)
					{
						String currNodeName = attrMap.item(j).getNodeName();
						String currNodeVal = attrMap.item(j).getNodeValue();
						if(currNodeName.equalsIgnoreCase("Moniker"))
							strMoniker = currNodeVal;
						else if(currNodeName.equalsIgnoreCase("URL"))
							strUrl = currNodeVal;
						else if(currNodeName.equalsIgnoreCase("Type"))
							strType = currNodeVal;
					}
					if(strMoniker.isEmpty())
						strMoniker = String.format("%d", i);
					strMoniker = strMoniker.toLowerCase();
					if(!skinMap.containsKey(strMoniker))
					{
						SkinTemplate skTemp = new SkinTemplate(gblData, prj, strUrl);
						this.skinMap.put(strMoniker, skTemp);
						if(defaultTemplate.isEmpty())
							defaultTemplate = strMoniker;
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		/**
		 * Looks up the lower-cased name and falls back to the default template. It returns null
		 * only when the map is empty; the name must be non-null.
		 */
		public SkinTemplate selectTemplate(String templName)
		{
			templName = templName.toLowerCase();
			SkinTemplate skTemp = this.skinMap.get(templName);
			if(skTemp == null) skTemp = this.skinMap.get(defaultTemplate);
			return skTemp;
		}
		
	}
	
	private class SkinTemplate
	{
		HtmlBind bind = null;
		String url;
		/**
		 * Converts the URL's slashes to the platform separator, then resolves it to a project file
		 * URL and a file path. The URL is always stored, but bind is created only when the file
		 * exists; otherwise bind stays null.
		 */
		public SkinTemplate(GlobalData gblData, HelpProject prj, String strUrl)
		{
			// template file
			String strPrjBaseUrl = gblData.getProperty("ProjectsUrlBase");
			String strPrjBaseDir = gblData.getProperty("ProjectsDirBase");
			String strFilePath = strUrl.replace("/", File.separator);
			String strAbsResUrl = prj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, strFilePath);
			String strAbsResFile = UrlUtil.mapUrlToPath(strPrjBaseUrl, strPrjBaseDir, strAbsResUrl);
			this.url = strAbsResUrl;

			File resFile = new File(strAbsResFile);
			if(resFile.exists())
			{
				this.bind = new HtmlBind(strAbsResFile);
			}
		}
	}

	/**
	 * Current project list, replaced as a whole by refresh. Readers take it through getPrjLst, so
	 * each request keeps the list it started with.
	 */
	WebWkspPrjLst webPrjs = null;
	java.util.concurrent.locks.ReentrantReadWriteLock webRWLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
	/**
	 * Server and agent templates, loaded on the first doCommand that finds either one unset.
	 */
	HtmlBind serverBind = null;
	HtmlBind agentBind = null;
	
	public void setPrjLst(WebWkspPrjLst newPrjs)
	{
		webRWLock.writeLock().lock();
		this.webPrjs = newPrjs;
		webRWLock.writeLock().unlock();
	}
	
	public WebWkspPrjLst getPrjLst()
	{
		WebWkspPrjLst prjs = null;
		webRWLock.readLock().lock();
		prjs = this.webPrjs;
		webRWLock.readLock().unlock();
		return prjs;
	}
	
	// Rebuild this workspace's help projects list
	public void refresh(GlobalData gblData, int nRefId)
	{
		// Refresh events carrying the index-schedule id leave the project list unchanged. Any
		// other id rebuilds it, passing the current list so unchanged projects are reused.
		if(nRefId == RefreshEvent.nRefIdIndexSchedule)
			return;
		    WebWkspPrjLst newPrjs = new WebWkspPrjLst(gblData, gblData.getWebHelpList(), getPrjLst());
			setPrjLst(newPrjs);
	}
	
	public boolean doCommand(    
			HttpServletRequest request,
			HttpServletResponse response, 
			GlobalData gblData,
			Vector<String> agtMonikers,
			Vector<String> agtLabels,
			Vector<String> agtFrameAttrs,
			Vector<String> agtDepends)
	{
		// Both templates are loaded from the WEB-INF/WebWorkSpace folder under the servlet
		// context's real path.
		if(this.serverBind == null || this.agentBind == null)
		{
				String installPath = gblData.GetServletContext().getRealPath("");
				String resourcePath = installPath + File.separator + "WEB-INF" + File.separator;
				
				resourcePath = resourcePath + "WebWorkSpace" + File.separator;
				this.serverBind = new HtmlBind(resourcePath + "MRServer.Js");
				this.agentBind = new HtmlBind(resourcePath + "MRAgent.Js");
		}
		
		WebWkspData wkspData = new WebWkspData();
		wkspData.gblData = gblData;
		wkspData.webPrjs = this.getPrjLst();
		wkspData.agtMonikers = agtMonikers;
		wkspData.agtLabels = agtLabels;
		wkspData.agtFrameAttrs = agtFrameAttrs;
		wkspData.agtDepends = agtDepends;
		
		return createHtml(request, response, wkspData);
	}
	
    /**
     * Returns true only when it wrote a page. That requires the resolved window to exist, be
     * two-pane and have a selectable skin template; otherwise it returns false and writes nothing.
     */
    public boolean createHtml(HttpServletRequest  request,
			HttpServletResponse response,
			WebWkspData wkspData)
    {
		wkspData.Initialize(request, response);

	    // The stored window name is passed through getWndFromPrjWndName, so a combined
	    // project-and-window value is reduced to its window part before lookup.
	    wkspData.window = wkspData.webPrjs.getWindow(wkspData.prjName, HelpProject.getWndFromPrjWndName(wkspData.wndName));
	
	    if(wkspData.window != null && wkspData.window.bDoublePane
	    		&& wkspData.window.mapTemplates.selectTemplate(wkspData.strSkinTemplate) != null)
	    {
	    	createHtml_webhelp(request, response, wkspData);
	        return true;
	    }
	    return false;
    }
    
	public void createHtml_webhelp(HttpServletRequest request,
			HttpServletResponse response,
			WebWkspData wkspData)
	{
		SkinTemplate skTemp = wkspData.window.mapTemplates.selectTemplate(wkspData.strSkinTemplate);
		if(skTemp != null)
		{
			// The server text is bound first and trimmed, then inserted into the skin template,
			// and the result is written as the response.
			String strServerInfo = wkspData.getServerInfo(request, this.serverBind, this.agentBind).trim();
			String strWebhelp = wkspData.write_webhelp(skTemp, strServerInfo);	    
			ServerCOMUtils.WriteHtmlToResponse(response, strWebhelp);
		}
	}
}
