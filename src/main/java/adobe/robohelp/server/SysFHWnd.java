package adobe.robohelp.server;

import java.io.File;

/**
 * The <code>SysFHWnd</code> class describes a FlashHelp window of a project
 * and builds the redirect pages and window properties for it.
 */
public class SysFHWnd {

	/**
	 * The name of the window
	 */
	private String strName;

	/**
	 * The redirect target, relative to the server address
	 */
	private String strRedirect;

	/**
	 * The template for redirect page
	 */
	private final static String strRedirectTemplate =
		"<html><head><meta name=\"Copyrights\" content=\"%s\">" +
		"<meta name=\"Product\" content=\"%s\">" +
		"<meta http-equiv=\"refresh\" content=\"0;url=%s\">" +
		"<title>FlashHelp Pro</title></head><body>" +
		"<font face=\"Verdana, Arial, Helvetica\" size=\"2\">Redirected</font>" +
		"</body></html>";
	
	/**
	 * Template for the FlashHelp Window property
	 */
	private final static String strWindowProp = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Window Name=\"<%=strFrameName%>\" UseProp=\"<%=bUseProperty%>\" URL=\"<%=strWorkspaceURL%>\">" +
										  "<Style Toolbar=\"<%=bToolbar%>\" " +
										  		 "Location=\"<%=bLocation%>\" " +
										  		 "Status=\"<%=bStatus%>\" " +
										  		 "Menubar=\"<%=bMenubar%>\" " +
										  		 "Resizable=\"<%=bResizable%>\"/>" +
										  "<Location Left=\"<%=nLeft%>\" " +
										  			"Top=\"<%=nTop%>\" " +
										  			"Width=\"<%=nWidth%>\" " +
										  			"Height=\"<%=nHeight%>\" " +
										  			"LeftType=\"<%=nLeftType%>\" " +
										  			"TopType=\"<%=nTopType%>\" " +
										  			"WidthType=\"<%=nWidthType%>\" " +
										  			"HeightType=\"<%=nHeightType%>\"/></Window>";
	
	/**
	 * Template for the redirect page to open new window
	 */
	private final static String strRedirectNewWndTemplate = "OnRequestNewWnd.html";
	
	/**
	 * Search input text box tag
	 */
	public static final String strSearchInputField = "sif";
	
	/**
	 * Print toolbar button tag
	 */
	public static final String strPrintToolbar = "prt";

	/**
	 * Tag names in the OnRequestNewWnd.html template; get_RedirectPage binds the same literal
	 * names, so renaming one side breaks the binding.
	 */
	public static final String strTagStartUrl ="sStartUrl";
	public static final String strTagFrameName="sFrameName";
	/**
	 * Window property
	 */
	private String strWndProp;
	
	/**
	 * The project window
	 */
	private ProjectWindow prjWnd;
	
	/**
	 * The HtmlBind for creating FlashHelp Window script
	 */
	private HtmlBind cshBinder;
	
	/**
	 * The type of HTTP request
	 */
	public enum ReqType {
		/**
		 * HTTP request for redirect
		 */
		Redirect,
		/**
		 * HTTP Request to open new window
		 */
		NewWnd,
		/**
		 * HTTP request for FlashHelp Window property
		 */
		WebSvc
	}
	/**
	 * Get window name
	 * @return Window name
	 */
	public String get_Name() {
		// For windows built by CreateRedirectInfo this is "project|window"; after
		// CreateDefaultWindow it is the project name alone.
		return strName;
	}
	
	/**
	 * Get target URL for the request
	 * @param strServerUrl The application server address
	 * @return The target URL
	 */
	public String get_Redirect(String strServerUrl) {
		// Plain concatenation with no separator added; strRedirect itself already starts with the
		// start URL given at creation.
		return strServerUrl + strRedirect;
	}
	
	/**
	 * Get page with redirect to the target URL for the request
	 * @param strServerUrl The application server address
	 * @param rType Type of the HTTP request
	 * @return The page with redirect to the target URL
	 */
	public String get_RedirectPage(String strServerUrl, ReqType rType) {
		
		// Bound per request from the template file, using plain width and height, unlike the right
		// and bottom edges stored for WebSvc.
		if (rType == ReqType.NewWnd) {
			HtmlBind.HtmlBindParams bindParamList = new HtmlBind.HtmlBindParams();

			bindParamList.addParam("nLeft", prjWnd.get_CoordX());
			bindParamList.addParam("nTop", prjWnd.get_CoordY());
			bindParamList.addParam("nWidth", prjWnd.get_Width());
			bindParamList.addParam("nHeight", prjWnd.get_Height());
			bindParamList.addParam("nLeftType", "0");
			bindParamList.addParam("nTopType", "0");
			bindParamList.addParam("nWidthType", "0");
			bindParamList.addParam("nHeightType", "0");

			bindParamList.addParam("bToolbar", prjWnd.get_Toolbar() );
			bindParamList.addParam("bLocation", prjWnd.get_LocBar() );
			bindParamList.addParam("bMenubar", prjWnd.get_Menu() );
			bindParamList.addParam("bResizable", prjWnd.get_Resize() );
			// The property flag is the inverse of "use default settings".
			bindParamList.addParam("bUseProperty", !prjWnd.get_UseDefSet() );
			bindParamList.addParam("bStatus", prjWnd.get_StatusBar() );
			bindParamList.addParam("sStartUrl", get_Redirect(strServerUrl) );
			bindParamList.addParam("sFrameName", prjWnd.get_WndName() );

			return cshBinder.bindParams(bindParamList);
		}
		
		// strWndProp has exactly one format slot left, the workspace URL, filled here with the
		// XML-escaped redirect URL.
		if (rType == ReqType.WebSvc)
			return String.format(strWndProp, EscapeText.forXML(get_Redirect(strServerUrl)));

		return String.format(strRedirectTemplate, "" , "" ,get_Redirect(strServerUrl));
	}
	
	/**
	 * Checks if the FlashHelp Window has the given name
	 * @param strName The name with which the FlashHelp Window is requested
	 * @return True when the name matches, False otherwise
	 */
	public boolean equalsName(String strName) {
		// Matches case-insensitively, either the full "project|window" name or only the part after
		// the first '|'. Example: "Proj|Main" matches "proj|MAIN" and "main".
		if (this.strName.equalsIgnoreCase(strName))
			return true;
		
		int nIdx = this.strName.indexOf("|");

		// A '|' at index 0 or no '|' at all skips the suffix match.
		if (nIdx > 0)
			return this.strName.substring(nIdx+1).equalsIgnoreCase(strName); 
		
		return false;
	}

	/**
	 * Creates the redirect for the project window
	 * @param gblData System level data
	 * @param prjWnd The project window
	 * @param strStartUrl The application server address
	 * @param strPrjName The name of the project
	 * @param prj The HelpProject object that this resource belongs to
	 */
	public void CreateRedirectInfo(GlobalData gblData, ProjectWindow prjWnd, String strStartUrl, String strPrjName, HelpProject prj) {
		
		this.prjWnd = prjWnd;
		
		strName = prjWnd.get_WndName();
		// The "project|window" form is what equalsName splits on.
		strName = strPrjName + "|" + strName;

		String strCap = prjWnd.get_WndCap();
		String strDefAgt =  prjWnd.get_DefAgent();
		
		StringBuffer strbufAgts = new StringBuffer("");
		
		int nAgtLstSize = prjWnd.get_AgtLstSize();
		String strCurrAgt;
		
		
		for (int nIdx = 0; nIdx < nAgtLstSize; ++nIdx) {
			strCurrAgt = prjWnd.get_AgtLstItem(nIdx);

			// With no default agent set, the first agent in the list becomes the default; an empty
			// list leaves it null or empty.
			if (strDefAgt == null || strDefAgt.isEmpty())
				strDefAgt = strCurrAgt;
			// Agents are '|'-separated with no leading separator, e.g. "toc|ndx|sif".
			if (strbufAgts.length() > 0)
				strbufAgts.append("|");

			strbufAgts.append(strCurrAgt);
		}
		
		if (prjWnd.get_SearchInp()) {
			if (strbufAgts.length() > 0)
				strbufAgts.append("|");
			strbufAgts.append(strSearchInputField);
		}
		
		// The print button is added only when the moniker value is exactly "1"; null means the
		// moniker is absent.
		String strShowPrintButton = prj.GetRelativeFilePathFromMoniker("showprintbutton");
		boolean bShowPrintButton = false;
		if( strShowPrintButton != null ) {
			bShowPrintButton = strShowPrintButton.equals("1");
			if(bShowPrintButton) {
				if (strbufAgts.length() > 0)
					strbufAgts.append("|");
				strbufAgts.append(strPrintToolbar);
			}
		}
		
		String strAgts = strbufAgts.toString();
		String strPotType = "";
		
		// pot is "2" with a browse sequence, empty otherwise.
		if (prjWnd.get_BrowseSeq())
			strPotType = "2";
		String strArea;
		if (prjWnd.get_ViewTyp() == ProjectWindow.ViewType.onePane)
			strArea = "1";
		else
			strArea = "0";
		
		// Example: start "s/", project "P", caption "C", agents "toc|ndx", default "toc", no
		// browse sequence, two panes give
		// "s/#about:blank>>prj=P>>cap=C>>pbs=toc|ndx>>pdb=toc>>pot=>>pan=0".
		this.strRedirect = String.format("%s#about:blank>>prj=%s>>cap=%s>>pbs=%s>>pdb=%s>>pot=%s>>pan=%s",
										 strStartUrl, strPrjName, strCap, strAgts, strDefAgt, strPotType, strArea);
		CreateWebServiceInfo(prjWnd);

		// get_RedirectPage needs prjWnd, strRedirect, strWndProp and cshBinder, so this method or
		// CreateDefaultWindow must run first.
		cshBinder = new HtmlBind(getResourcePath(gblData) + strRedirectNewWndTemplate);
	}

	/**
	 * Creates the FlashHelp Window properties XML for the web service request
	 * @param prjWnd The project window
	 */
	private void CreateWebServiceInfo(ProjectWindow prjWnd) {
		
		HtmlBind.HtmlBindParams bindParamList = new HtmlBind.HtmlBindParams();

		bindParamList.addParam( "nLeft", prjWnd.get_CoordX() );
		bindParamList.addParam( "nTop", prjWnd.get_CoordY() );
		// Width and height here are right and bottom edges. Example: X 100 and width 400 give 500.
		bindParamList.addParam( "nWidth", prjWnd.get_CoordX() + prjWnd.get_Width() );
		bindParamList.addParam( "nHeight", prjWnd.get_CoordY() + prjWnd.get_Height() );
		bindParamList.addParam( "nLeftType", "0" );
		bindParamList.addParam( "nTopType", "0" );
		bindParamList.addParam( "nWidthType", "0" );
		bindParamList.addParam( "nHeightType", "0" );
		bindParamList.addParam( "bToolbar", prjWnd.get_Toolbar() );
		bindParamList.addParam( "bLocation", prjWnd.get_LocBar() );
		bindParamList.addParam( "bStatus", prjWnd.get_StatusBar() );
		bindParamList.addParam( "bMenubar", prjWnd.get_Menu() );
		bindParamList.addParam( "bResizable", prjWnd.get_Resize() );
		// strWndProp is later used as a String.format pattern, so '%' is doubled. Example: "50%"
		// is stored as "50%%" and printed as "50%".
		bindParamList.addParam("strFrameName", EscapeText.forXML(prjWnd.get_WndName()).replace("%", "%%"));

		// placeholder filled in later with the redirect URL
		String strNeedEscape = "%s";

		// Leaves a "%s" slot in the XML that get_RedirectPage fills per request with the
		// server-specific URL.
		bindParamList.addParam("strWorkspaceURL", strNeedEscape);
		HtmlBind xmlBinder = new HtmlBind(strWindowProp, true);
		
		strWndProp = xmlBinder.bindParams(bindParamList);
	}
	
	/**
	 * Builds a window named after the project alone, so equalsName only matches the project name.
	 * It uses a fixed agent list, "toc" as default, no browse sequence and area "0".
	 */
	public void CreateDefaultWindow(GlobalData gblData, String strStartUrl, String strPrjName, HelpProject prj) {
		strName = strPrjName;
		prjWnd = new ProjectWindow();
		prjWnd.put_WndName(strPrjName);
		prjWnd.put_UseDefSet(true);
		CreateWebServiceInfo(prjWnd);
		cshBinder = new HtmlBind(getResourcePath(gblData) + strRedirectNewWndTemplate);

		String strCap = strName;
		String strDefAgt ="toc";
		
		String strShowPrintButton = prj.GetRelativeFilePathFromMoniker("showprintbutton");
		boolean bShowPrintButton = false;
		if( strShowPrintButton != null ) {
			bShowPrintButton = strShowPrintButton.equals("1");
		}

		String strAgts = "toc|gls|ndx|nls|sif";
		if(bShowPrintButton) {
			strAgts += "|" + strPrintToolbar;
		}
		
		String strPotType = "";
		
		String strArea = "0";//default area
		
		this.strRedirect = String.format("%s#about:blank>>prj=%s>>cap=%s>>pbs=%s>>pdb=%s>>pot=%s>>pan=%s",
										 strStartUrl, strPrjName, strCap, strAgts, strDefAgt, strPotType, strArea);
	}
	

	
	/**
	 * Get the resource path for the system
	 * @param propBag The properties manager that uses the path
	 * @return The resource path
	 */
	public static String getResourcePath(ServerInterfaces.IPropertiesBag propBag) {
		// Example: RealPath "/srv/app" gives "/srv/app/WEB-INF/SysFHWnd/". A null RealPath yields
		// the text "null" in the path.
		String realPath = propBag.getProperty("RealPath");
		String webInfPath = realPath + File.separator + "WEB-INF" + File.separator;
		return webInfPath + "SysFHWnd" + File.separator;
	}
}
