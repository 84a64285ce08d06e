/*
 * Serves the reporting pages of a servlet application. doCommand reads the session user and query
 * string, answers small commands (listing areas, reading or saving a user's column choices,
 * echoing an export), and otherwise checks area access and hands the request to a report object
 * chosen by the Report parameter. When no known report is named, it builds a default page by
 * splicing the allowed areas into report.xml and running it through an XSL template bound once in
 * the constructor. CreateItemData and CreateDefaultPage store their output in instance fields that
 * doCommand reads right after calling them, so those calls must come first, and the fields are
 * shared by every request on one instance.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.FlexReports.FilterReportManager;
import adobe.robohelp.server.FlexReports.PageVisitsTrendReport;
import adobe.robohelp.server.FlexReports.PagesPerVisitTrendReport;
import adobe.robohelp.server.FlexReports.QuestionTrendsDetailedReport;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class ReportManager
{
	private static final Logger logger = Logger.getLogger(ReportManager.class.getName());
	
    /**
     * Collaborators handed in by the constructor and shared by every request served through this
     * instance.
     */
    private ServletContext m_sc;
    private DatabaseManager dbMgr;
    private ServerData m_svrData;
    private AreaManager m_areaMgr;
    
    /**
     * File name of the report list XML, looked up under the locale folder inside the resource
     * path.
     */
    final static String strReportXmlFilePath = "report.xml";
    final static String strReportXslFilePath = "report.xsl";
    final static String strItemXslFilePath = "item.xsl";
    
    /**
     * Template loaders for the two XSL files; their bound text is kept in m_strReportXsl and
     * m_strItemXsl, which the transform methods use instead of re-reading the files.
     */
    private HtmlBind m_ReportBinder;
    private HtmlBind m_ItemBinder;
    private String m_strReportXsl;
    private String m_strItemXsl;

    /**
     * Output of the most recent CreateDefaultPage and CreateItemData calls; as instance state each
     * call overwrites what an earlier request left, and a failed transform keeps the previous
     * value.
     */
    private String m_strDefaultPage = "";
    private String m_strItemData = "";
    
    // set to 1 if flex reports are to be used
    private int bFlexReports = 1;
    
    /**
     * Localized strings; doCommand replaces this with the requester's locale, so later
     * CreateDefaultPage and CreateItemData calls look up LocaleFolder in that locale.
     */
    private ResourceManager resources;
    
    /**
     * Parameter name bound into both XSL templates; its value is the report URL followed by
     * ?Report=, so the templates receive a prefix that a report code can complete.
     */
    private static final String strTagReportUrl = "strReportUrl";
    
    /**
     * Suffix of the preference key holding a user's column choice for a report, e.g. report FAQ
     * gives the key FAQ_Columns.
     */
    private static final String strColSuffix = "Columns";

    /**
     * Keeps the collaborators, loads application-locale strings and prepares both XSL templates
     * with the report URL bound in, so each later transform reuses these bound strings.
     */
    public ReportManager(ServletContext sc ,DatabaseManager DBMgr , ServerData svrData, AreaManager areaMgr)
    {
    	m_sc = sc;        
        dbMgr = DBMgr;
        m_svrData = svrData;
        m_areaMgr = areaMgr;
        
        // Starts with the application locale; doCommand later swaps in the user's locale.
        this.resources = LocalizationManager.getResmgrForAppLocale("ReportResources", m_sc);

        	        
        String strResPath = GetResourceFolderPath(sc);
        //load HtmlBind and set Param
        m_ReportBinder = new HtmlBind(strResPath + "report.xsl");
        m_ItemBinder = new HtmlBind(strResPath + "item.xsl");
        
        HtmlBind.HtmlBindParams params = new HtmlBind.HtmlBindParams();
        
        final String strReportUrl = this.m_svrData.getReportUrl();
        
        // Example: a report URL R is bound as R?Report=, the same value in both templates.
        params.addParam(strTagReportUrl, strReportUrl +"?Report=");
        m_strItemXsl = m_ItemBinder.bindParams(params);
        m_strReportXsl = m_ReportBinder.bindParams(params);
        
        
    }

    /**
     * Builds the landing page listing the areas the user may report on and stores the HTML in
     * m_strDefaultPage; any exception is only logged, leaving the field unchanged.
     */
    private void CreateDefaultPage(String strUser)
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            String strResPath = GetResourceFolderPath(this.m_sc);
            File reportXmlFile = new File(strResPath + this.resources.getString("LocaleFolder") + File.separator + strReportXmlFilePath);
            String strReportXmlData = FileUtil.loadFile(reportXmlFile);
           
            // Area entries go just before the closing reports tag; if that tag is absent the XML
            // is transformed unchanged, with no areas.
            int index = strReportXmlData.indexOf("</reports>");
            if (index != -1)
            {
            	StringBuffer buff = new StringBuffer("");
            
            	// Prepare xml from list of areas, each as <area><name>x</name><link>x</link></area>
            	
            	// check admin group id's for the user
            	ArrayList<Integer> arrGrps = dbMgr.getRHSGroupsForUser(strUser);
            	HashMap<String, Boolean> mapAreas = new HashMap<String, Boolean>();
            	// getAllowedAreas fills mapAreas for the user's groups; any return other than -1
            	// is treated as admin access, which lists every area.
            	int nGrpId = dbMgr.getAllowedAreas(arrGrps, 4, mapAreas);
            
            	boolean bAdmin = (nGrpId != -1) ? true : false;
            	
	            ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
	            String strAllAreaValue = "";
	            
	            int allowed = 0;
	            
	            // Walks areas in server order, building both the XML entries and a pipe-joined
	            // list, e.g. allowed areas A and B give A|B.
	            for (int i = 0; i < areaList.size(); i++)
	            {
	                String strAreaName = areaList.get(i).strAreaName;
	                
	                if (bAdmin || mapAreas.get(strAreaName) != null)
	                {
	                    buff.append(String.format("<area><name>%s</name><link>%s</link></area>", strAreaName, strAreaName));
	                    allowed++;
	                    
	                    if (strAllAreaValue.isEmpty())
	                        strAllAreaValue = strAreaName;
	                    else
	                        strAllAreaValue += "|" + strAreaName;
	                }
	            }
	            
	            // add all entry if user has access to atleast 2 areas 
	            if (allowed > 1)
	            	buff.append(String.format("<area><name>%s</name><link>%s</link></area>", "(All Area)", strAllAreaValue));
	            
	            // Splices the entries in front of the closing tag, keeping everything before and
	            // after it intact.
	            String strTemp = strReportXmlData.substring(0, index) + buff.toString() + strReportXmlData.substring(index);
	            strReportXmlData = strTemp;
            }
 
            StringWriter outBuff = new StringWriter();
            // The XSL bound in the constructor turns the augmented XML into the HTML fragment.
            Transformer transformer = tFactory.newTransformer(new StreamSource( new StringReader(m_strReportXsl)));            
            transformer.transform(new StreamSource(new StringReader(strReportXmlData)), new StreamResult(outBuff));
            this.m_strDefaultPage = outBuff.toString();
        }
        catch (Exception ex)
        {
        	logger.warn(ex.toString(), ex);
        }
    }

    /**
     * Builds the report-selection markup for a pipe-joined area list and stores it in
     * m_strItemData, which doCommand passes to each report it creates; exceptions are logged and
     * leave the previous value.
     */
    private void CreateItemData(String strAreaParam)
    {
        try
        {
        	StringWriter output =new StringWriter();
            TransformerFactory tFactory = TransformerFactory.newInstance();
            String strResPath = GetResourceFolderPath(this.m_sc);
            File reportXmlFile = new File(strResPath + this.resources.getString("LocaleFolder") + File.separator  + strReportXmlFilePath);
            String strReportXmlData = FileUtil.loadFile(reportXmlFile);

            int index = strReportXmlData.indexOf("</reports>");
            if (index != -1)
            {
                // Everything from the closing reports tag on is replaced by an area element whose
                // escaped text parses as &area= plus the list, e.g. A|B adds
                // <area>&amp;area=A|B</area>, readable by the item XSL.
                strReportXmlData = strReportXmlData.substring(0, index) +
                "<area>&amp;" + "area" +"="+strAreaParam+ "</area>" +
                "</reports>";
            }
            Transformer transformer = tFactory.newTransformer(new StreamSource( new StringReader(m_strItemXsl)));
            transformer.transform(new StreamSource(new StringReader(strReportXmlData)), new StreamResult(output));
            this.m_strItemData = output.toString();
            // Keeps output from one character before the first occurrence of option, so leading
            // text is dropped, e.g. xyz<option ...> becomes <option ...>.
            index = this.m_strItemData.indexOf("option");

            this.m_strItemData = this.m_strItemData.substring(index - 1);

        }
        catch (Exception ex)
        {
        	logger.warn(ex.toString(), ex);
        }
    }

    /**
     * Resolves WEB-INF/ReportManager/ under the web application's real path, ending in a separator
     * so file names can be appended directly.
     */
    public static String GetResourceFolderPath(ServletContext sc)
    {
        String strPath =  sc.getRealPath("");
        strPath += File.separator + "WEB-INF" + File.separator + "ReportManager" + File.separator;
        return strPath;
    }
    
    /*
     * Returns the url as <server url><context path>/report_images/ which is used while generating reports 
     */
    
    public static String getBaseUrlForReportsData(HttpServletRequest request, ServletContext sc) {
    	String serverUrl = CSystemManager.getServerUrl(request).toString();
    	String contextPath = sc.getContextPath();
    	// Example: server URL S and context path /app give S/app/report_images/.
    	return serverUrl + contextPath + "/" + "report_images" + "/";
    }

	/**
	 * Entry point for report requests; which of the two branches runs depends on bFlexReports,
	 * initialised to 1.
	 */
	public void doCommand(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	if (bFlexReports == 1)
    	{
    		// Sets Expires to the current time so a cached report is not reused.
    		response.setDateHeader("Expires", System.currentTimeMillis());
    		
    		adobe.robohelp.server.FlexReports.Report report = null;
    		
    		// Switches the shared resource manager to the requester's locale before any page is
    		// built.
    		resources = LocalizationManager.getResmgrForUserLocale("ReportResources", m_sc, request);
    		
        	String strUserName = (String)request.getSession().getAttribute("USER_ID");
        	
        	CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
        	String strCommand = query.getParamValue("cmd");
        	
        	String reportName = query.getParamValue("Report");
        	
        	// Without a logged-in user, an export gets 401; any other request saves its intended
        	// target in orgreq and gets code 30001 with the admin index page URL.
        	if (strUserName == null || strUserName.isEmpty())
        	{
        		// send 401 for export report action
        		if (strCommand != null && strCommand.equals("export"))
        		{
        			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        			return;
        		}
        		
        		// resolve the org url
        		String url = request.getRequestURL().toString();
        		
        		// Replaces the last path segment with fxReports/index.jsp and carries query
        		// parameters over as a fragment.
        		int index = url.lastIndexOf('/');
        		
        		if (index != -1)
        		{
        			url = url.substring(0, index);
        			url = url + "/" + "fxReports/index.jsp";
        			
        			String strQueryString = request.getQueryString();
        			
        			if (strQueryString != null && !strQueryString.isEmpty())
        			{
        				String strRedirect = "";
        				boolean bCommandPresent = true;
        				
        				// no command in the query string
        				if (strQueryString.indexOf("cmd") == -1)
        					bCommandPresent = false;
        				
        				// When cmd appears, everything after the first ampersand is kept, e.g.
        				// cmd=generate&Report=FAQ&area=A gives #Report=FAQ&area=A, while
        				// cmd=generate alone adds no fragment.
        				if (bCommandPresent) {               
	        				int afterCommand = strQueryString.indexOf('&');
	        				
	        				if (afterCommand != -1)
	        					strRedirect = strQueryString.substring(afterCommand + 1);
        				}
        				else
        					strRedirect = strQueryString;
        				
        				if (!strRedirect.isEmpty())
        					url = url + "#" + strRedirect;
        			}
        			
            		request.getSession().setAttribute("orgreq", url);
        		}
        		
        		String RedirectUrl = request.getContextPath() + CServerFolders.getAdminUrl() + "/index.html";
            	
       			ServerUtils.sendResponse(strCommand, response, 30001, RedirectUrl);
       			
        		return;
        	}
        	
        	// getAreas and getSelectedCols return XML built below with code 0; setSelectedCols
        	// stores a preference and returns an empty body; other commands fall through.
        	if (strCommand != null && !strCommand.isEmpty())
        	{
	        	if (strCommand.equals("getAreas"))
	        	{
	        		String strData = WriteAreasList(request, response, strUserName);
	        		ServerUtils.sendResponse(strCommand, response, 0, strData);
	    			return;
	        	}
	        	else if (strCommand.equals("getSelectedCols"))
	        	{
	        		String strData = WriteSelectedColumns(request, response, strUserName);
	        		ServerUtils.sendResponse(strCommand, response, 0, strData);
	    			return;
	        	}
	        	else if (strCommand.equals("setSelectedCols"))
	        	{
	        		String strReportID = query.getParamValue("reportID");
	        		String strSelectedCols = query.getParamValue("selectedCols");
	        		
	        		// settings are only updated for a non-empty report ID
	        		if (strReportID != null && strReportID.length() > 0)
	        		{
		        		if (strSelectedCols == null)
		        			strSelectedCols = "";
		        		
		        		// Key per report, e.g. reportID FAQ gives FAQ_Columns; a missing
		        		// selectedCols is stored as an empty string, so it clears the choice.
		        		String strSettingName = strReportID + "_" + strColSuffix;
		        		
		        		dbMgr.SetUserPrefrenceSetting(strSettingName, strUserName, strSelectedCols);
	        		}
	
	        		ServerUtils.sendResponse(strCommand, response, 0, "");
	    			return;
	        	}
        	}
        	
        	if (strCommand != null && strCommand.equals("export"))
        	{
        		// Echoes the posted body back: lines are read as UTF-8 and rejoined with the
        		// platform line separator, so every line, including the last, ends with that
        		// separator whatever the original endings were.
        		InputStreamReader istream = new InputStreamReader(request.getInputStream(), "UTF-8");
        		BufferedReader bfr = new BufferedReader(istream );
        		        		
        		String strLine;
        		StringBuffer buff = new StringBuffer("");
        		while((strLine = bfr.readLine()) != null)
        		{
        			buff.append(strLine);
        			buff.append(System.getProperty("line.separator"));
        		}
        		
        		buff.trimToSize();
        		
        		// UTF-8 byte order mark
        		byte[] bomBuffer = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        		
        		BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
        		// The byte order mark goes out before the text, and the flush pushes all buffered
        		// bytes to the response before returning.
        		bos.write(bomBuffer);
        		
        		bos.write(buff.toString().getBytes("UTF-8"));
        		bos.flush();
        		return;
        	}
        	
        	// Any other command, or none, is handled as generate from here, and that name is what
        	// sendResponse receives.
        	if (strCommand == null || strCommand.isEmpty())
        		strCommand ="generate";
    		
    		// get area name from url query string
    		ArrayList<String> arrRequestedAreas = new ArrayList<String>();
    		
    		// An empty area parameter means every area the user passes IsUserAllowedAccess for is
    		// used, joined with pipes; if none qualify, access is refused.
    		String value = query.getParamValue("area");
    		
    		boolean bAllowed = true;
    		
    		if (value.isEmpty())
    		{
    			bAllowed = false;
    			
    			// generate area string from database
        		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
                
                for (int i = 0; i < areaList.size(); i++)
                {
                    String strArea = areaList.get(i).strAreaName;
                    
                    if (dbMgr.IsUserAllowedAccess(strUserName, strArea, 4))
                    {
                    	arrRequestedAreas.add(strArea);
                    	
                    	if (!value.isEmpty())
                    		value += "|";
                    	
                    	value += strArea;
                    	
                    	bAllowed = true;
                    }
                }
    		}
    		else
    		{
				// check if user has access to the areas requested in url
				StringTokenizer tokens = new StringTokenizer(value, "|");
				
				while(tokens.hasMoreTokens())
				{
					arrRequestedAreas.add(tokens.nextToken());
				}
	
				// An explicit list is split on pipes, e.g. A|B gives A and B; then the user equal
				// to AuthAgent.adfsDefaultAdminUser passes outright, cookie roles are checked as a
				// group, and otherwise every listed area must be allowed.
				ArrayList<String> roles = WebAdmin.fetchRolesFromCookie(request);
				
				if (AuthAgent.adfsDefaultAdminUser.equals(strUserName))
					bAllowed = true;
				else if (roles.size() > 0)
					bAllowed = dbMgr.isRoleAllowedAccess(arrRequestedAreas, roles, 4);
				else
				{
	    			// bAllowed will be logical AND of checking each area
	    			bAllowed = true;
	    			
					for (int i = 0; i < arrRequestedAreas.size(); i++)
					{
						bAllowed &= dbMgr.IsUserAllowedAccess(strUserName, arrRequestedAreas.get(i), 4);
					}
				}
    		}
    		
			// A refusal returns code 30002 with a fixed message before any report work starts.
			if (!bAllowed)
			{
				ServerUtils.sendResponse(strCommand, response, 30002, "No access to specified area");
				return;
			}
    		
    		// Must run before a report is built, since each report constructor receives the
    		// m_strItemData it produces.
    		CreateItemData(value);
    		
    		// Report codes match ignoring case; a missing or unknown code leaves report null,
    		// which falls back to the default page.
    		if (reportName == null)
    			report = null;
    		else if (reportName.equalsIgnoreCase("FVC"))
    			report = new adobe.robohelp.server.FlexReports.FrequentlyViewedContentReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("NVT"))
    			report = new adobe.robohelp.server.FlexReports.NotViewedTopicsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources, m_areaMgr);
    		else if (reportName.equalsIgnoreCase("ARH"))
    			report = new adobe.robohelp.server.FlexReports.AreasReqHelpReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("BS"))
    			report = new adobe.robohelp.server.FlexReports.BrowserStatsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("HSE"))
    			report = new adobe.robohelp.server.FlexReports.HelpSysErrReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("FAQ"))
    			report = new adobe.robohelp.server.FlexReports.FAQReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("US"))
    			report = new adobe.robohelp.server.FlexReports.UsageStatsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("OS"))
    			report = new adobe.robohelp.server.FlexReports.OSStatsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("QT")) {
    			// QT picks the detailed variant only when detailed equals on, ignoring case.
    			final String strDetailed = query.getParamValue("detailed");
    			if (strDetailed != null && strDetailed.equalsIgnoreCase("on"))
    				report = new QuestionTrendsDetailedReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    			else
    				report = new adobe.robohelp.server.FlexReports.QuestionTrendsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		} else if (reportName.equalsIgnoreCase("UQ"))
    			report = new adobe.robohelp.server.FlexReports.UnansweredQuestReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);    		
    		else if (reportName.equalsIgnoreCase("PVT"))
    			report = new PageVisitsTrendReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("PPV"))
    			report = new PagesPerVisitTrendReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		else if (reportName.equalsIgnoreCase("FUF"))
    			report = new FilterReportManager(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
    		    		
    		String strHtml = "";
    		
    		String strErrorMessage = "";
    		
    		// The report gets the areas in both joined and split form before processing; a
    		// non-empty getError replaces the HTML with code 30002 and that message.
    		if (report != null)
    		{
    			report.SetRequestedAreas(value, arrRequestedAreas);
    			strHtml = report.ProcessReport(request, response);
    			
    			strErrorMessage = report.getError();
    			
    			if (strErrorMessage != null && !strErrorMessage.isEmpty())
    			{
    				ServerUtils.sendResponse(strCommand, response, 30002, strErrorMessage);
    				return;
    			}
    		}
    		else
    		{
    			// Default page: the BASE tag resolves relative resources against the report_images
    			// folder, and the markup from CreateDefaultPage fills the body.
    			CreateDefaultPage(strUserName);
    			StringBuffer htmlBuff = new StringBuffer("<HTML> <HEAD> <BASE href=\"");
    			htmlBuff.append( getBaseUrlForReportsData(request, m_sc));
    	        htmlBuff.append( "\" /> <title></title> </HEAD> <body>");
    	        htmlBuff.append( this.m_strDefaultPage );
    	        htmlBuff.append( "</body> </HTML>" );
    	        
    	        htmlBuff.trimToSize();
    	        
    	        strHtml = htmlBuff.toString();
    		}
    		
			// The HTML goes out with code 0 under the command name, which is generate unless cmd
			// said otherwise.
			ServerUtils.sendResponse(strCommand, response, 0, strHtml);
    	}
    	else
    	{
        // Branch that writes HTML directly: an anonymous user is redirected to the admin index
        // with the full request URL kept in orgreq, and areas are checked per user only, with no
        // role or admin shortcut.
        Report report = null;
        
        resources = LocalizationManager.getResmgrForUserLocale("ReportResources", m_sc, request);
        
        final String reportName = request.getParameter("Report");
        
        final String strUserName = (String)request.getSession().getAttribute("USER_ID");
        
        if (strUserName == null || strUserName.isEmpty())
        {
        	String url = request.getRequestURL().toString() + "?" + request.getQueryString();
        	
    		request.getSession().setAttribute("orgreq", url);
    		
    		String RedirectUrl = request.getContextPath() + CServerFolders.getAdminUrl() + "/index.html";
        	
    		response.sendRedirect(RedirectUrl);
    		
    		return;
        }
        
		// get area name from url query string
		ArrayList<String> arrRequestedAreas = new ArrayList<String>();
		
		CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
		
		String value = query.getParamValue("area");
		
		boolean bAllowed = true;
		
		if (value.isEmpty())
		{
			bAllowed = false;
			
			// generate area string from database
    		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
            
            for (int i = 0; i < areaList.size(); i++)
            {
                String strArea = areaList.get(i).strAreaName;
                
                if (dbMgr.IsUserAllowedAccess(strUserName, strArea, 4))
                {
                	arrRequestedAreas.add(strArea);
                	
                	if (!value.isEmpty())
                		value += "|";
                	
                	value += strArea;
                	
                	bAllowed = true;
                }
            }
		}
		else
		{
			// check if user has access to the areas requested in url
			StringTokenizer tokens = new StringTokenizer(value, "|");
			
			while(tokens.hasMoreTokens())
			{
				arrRequestedAreas.add(tokens.nextToken());
			}			
			
			// bAllowed will be logical AND of checking each area
			bAllowed = true;
			
			for (int i = 0; i < arrRequestedAreas.size(); i++)
			{
				bAllowed &= dbMgr.IsUserAllowedAccess(strUserName, arrRequestedAreas.get(i), 4);
			}
		}
		
		// A refusal is written as plain text rather than a coded response.
		if (!bAllowed)
		{
			ServerCOMUtils.WriteHtmlToResponse(response, "No access to specified area");
			return;
		}
        
        CreateItemData(value);

        // Same code table as the first branch, without the QT detail switch, PVT, PPV or FUF;
        // unmatched codes get the default page.
        if (reportName == null)
            report = null;
        else if (reportName.equalsIgnoreCase("FVC"))
            report = new FrequentlyViewedContentReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("NVT"))
            report = new NotViewedTopicsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("ARH"))
            report = new AreasReqHelpReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("BS"))
            report = new BrowserStatsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("HSE"))
            report = new HelpSysErrReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("FAQ"))
            report = new FAQReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("US"))
            report = new UsageStatsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("OS"))
            report = new OSStatsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("QT"))
            report = new QuestionTrendsReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);
        else if (reportName.equalsIgnoreCase("UQ"))
            report = new UnansweredQuestReport(m_sc, response, request, dbMgr, this.m_strItemData, m_svrData, resources);

        String strHtml = "";
        if (report != null)
        {
            report.SetRequestedAreas(value, arrRequestedAreas);
        	strHtml = report.ProcessReport(request, response);
        }
        else
        {
        	CreateDefaultPage(strUserName);
        	
        	StringBuffer htmlBuff = new StringBuffer("<HTML> <HEAD> <BASE href=\"");
        	htmlBuff.append( getBaseUrlForReportsData(request, m_sc));
            htmlBuff.append( "\" /> <title></title> </HEAD> <body>");
            htmlBuff.append( this.m_strDefaultPage );
            htmlBuff.append( "</body> </HTML>" );
            
            htmlBuff.trimToSize();
            
            strHtml = htmlBuff.toString();
        }

		// Written as raw HTML, with no command name or status code.
		ServerCOMUtils.WriteHtmlToResponse(response, strHtml);			
    	}
	}

	/**
	 * Returns an areas element with one area child per area the user may see, named by attribute,
	 * using the same admin rule as CreateDefaultPage; on an XML error it logs and returns an empty
	 * string.
	 */
	private String WriteAreasList(HttpServletRequest request, HttpServletResponse response, String strUser)
	{
		String strData = "";

		try
		{
			StringWriter buffer = new StringWriter(); 
		    // XMLStreamWriter escapes attribute values, so area names containing quotes or
		    // ampersands still yield well-formed XML.
		    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
			StringBuffer strXml = new StringBuffer("");
			
            // check admin group id's for the user
            ArrayList<Integer> arrGrps = dbMgr.getRHSGroupsForUser(strUser);
            HashMap<String, Boolean> mapAreas = new HashMap<String, Boolean>();
            int nGrpId = dbMgr.getAllowedAreas(arrGrps, 4, mapAreas);
            
            boolean bAdmin = (nGrpId != -1) ? true : false;
            
			writer.writeStartElement("areas");
			
			ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();
			
			for (int i = 0; i < areaList.size(); i++)
            {
                String strAreaName = areaList.get(i).strAreaName;
                
                if (bAdmin || mapAreas.get(strAreaName) != null)
                {
                	writer.writeStartElement("area");
                	writer.writeAttribute("name", strAreaName);
                	writer.writeEndElement();
                }
            }
            
			writer.writeEndElement();
	        
	        strData = buffer.toString();
	    
			writer.close();			
		}
		catch (XMLStreamException e) {
			logger.warn("", e);
		} catch (FactoryConfigurationError e) {
			logger.warn("", e);
		}

		return strData;
	}
	
	/**
	 * Report codes whose column choices getSelectedCols sends back, in this order; a choice saved
	 * under a code not listed here is never returned.
	 */
	private static final String arrReports[] = {"HSE", "US", "BS", "OS", "QT", 
        "FAQ", "ARH", "UQ", "FVC", "NVT", "FUF"};
	
    /**
     * Returns a reports element with one report child per code in arrReports, carrying the saved
     * column string, empty when none is stored; e.g. a saved FAQ_Columns of a,b gives reportID FAQ
     * with selectedCols a,b.
     */
    private String WriteSelectedColumns(HttpServletRequest request, HttpServletResponse response, String strUser)
    {
        String strData = "";

        try
        {
            StringWriter buffer = new StringWriter(); 
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
            StringBuffer strXml = new StringBuffer("");
            
            writer.writeStartElement("reports");
            
            for (int i = 0; i < arrReports.length; i++)
            {
            	String strReportID = arrReports[i];
            	
            	String strSettingName = strReportID + "_" + strColSuffix;
            	
            	// One dbMgr call per listed code, eleven in all for each request.
            	String strSelectedCols = dbMgr.GetUserPreferenceSetting(strSettingName, strUser);
            	
            	if (strSelectedCols == null)
            		strSelectedCols = "";
            	
            	writer.writeStartElement("report");
            	
       			writer.writeAttribute("reportID", strReportID);
       			writer.writeAttribute("selectedCols", strSelectedCols);
            	
       			writer.writeEndElement();
            }
            
            writer.writeEndElement();
            
            // strData is set only after the root is ended, so a stream error partway through
            // returns an empty string.
            strData = buffer.toString();        
            
            writer.close(); 
        }
        catch (XMLStreamException e) {
            logger.warn("", e);
        } catch (FactoryConfigurationError e) {
            logger.warn("", e);
        }

        return strData;
    }	
}
