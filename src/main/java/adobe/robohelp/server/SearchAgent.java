package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

//Performs 3 key actions:
//1. Handle requests related to search of the type 'nls'
//2. Indexes a project whenever the Refresh() method is called 
//3. Implements logic for determining the type of the project and in turn the search technology to be used for indexing / searching
//   (based on the request parameters) 
public class SearchAgent implements AgentManager.IServerAgent 
{
	/** Output stream for logging data */
	private static final Logger logger = Logger.getLogger(SearchAgent.class.getName());
	
	/**
	 * One handler per supported project type; refresh runs all four, and doCommand hands each
	 * request to just one of them.
	 */
	WebHelpSearch webSearch;
	FlashHelpSearch flashSearch;
	ResponsiveSearch respSearch;
	FramelessSearch framSearch;
	
	/**
	 * Constructor.
	 * @param gblData		Global Data block
	 */
	public SearchAgent(GlobalData gblData, DatabaseManager dbMgr)
	{
		//Initialize the 4 search technologies supported in RHP
		webSearch = new WebHelpSearch(gblData, dbMgr);
		flashSearch = new FlashHelpSearch(gblData, dbMgr);
		respSearch = new ResponsiveSearch(gblData, dbMgr);
		framSearch = new FramelessSearch(gblData, dbMgr);
	}
	
	/**
	 * Returns moniker to be used in the frame tag
	 */
	public String getMoniker() 
    {
		// The moniker is also the token by which search requests are recognised as belonging to
		// this agent.
		return "nls";
	}    
    
    /**
     * Returns label.
     */ 	
    public String getLabel()
	{
    	return "Search";
	}

    /**
     * Returns display name.
     */    
    public String getDisplayName()
	{
    	return getLabel();
	}
    
    /**
     * This method can be used to get various attributes about an Agent. 
     * If no special atttributes are needed it must return null or empty.
     * @param strAttribute	Specific attribute to get
     * @param request		HttpServletRequest
     * @param brow			Browser that will be accessing this agent.
     * @return				String containing attribute value.
     */
    public String getAttribute(HttpServletRequest request, BrowserPool.IBrowser brow, String strAttribute)
	{
    	// Without a browser every attribute comes back empty; with one, strAttribute must be
    	// non-null because it is compared directly.
    	if (brow != null)
    	{
    		//Return values for well-known attributes used in the project template
    		if(strAttribute.equalsIgnoreCase("FrameBorder"))
    		{
    			//return no border on the nls frame
	    		return "0";
    		}
	    	else if(strAttribute.equalsIgnoreCase("FrameScrolling"))
	    	{
	    		// Javascript based navigation is set to false by default 
		    	boolean bJScript = false;
		    	CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
		    	String strJScript = query.getParamValue("js");
		    	// Only the exact value "1" turns javascript navigation on; any other value, or an
		    	// empty one, leaves it off.
		    	if (!strJScript.isEmpty())
		    	{
		    		bJScript = strJScript.equals("1") ? true : false;
		    	}
		    	
		    	//Explorer as primary browser with javascript navigation gets no scrolling
		    	if (brow.IsExplorer() && brow.IsPrimaryBrowser() && bJScript)
	    		{	
	    			return "no";
	    		}
	    		else
	    		{
	    			// An empty value leaves the frame's scrolling attribute to the template or
	    			// browser default.
	    			return "";
	    		}
	    	}
    	}
    	
    	//By default return empty string
    	return "";
	}    
    
    /**
     * This method is called during refresh. The refresh is issued as a result of various events like:
     * 1. change in area
     * 2. change in contents
     * 3. toggling of PROD/DEV mode
     * 
     * This method has to initialize the prefetch Object that wraps the indexer of different search technologies
     * so as to be able to index the RHP according to the search technology the corresponding project might be using
     * 
     * @param gblData
     * @param nRefId
     */
    public void refresh(GlobalData gblData, int nRefId)
	{
    	String strReIndex = gblData.getProperty("reindex");
		// Only the exact, case-sensitive value "true" allows the old index to be deleted; any
		// other value refreshes without cleaning.
		boolean bReIndex = strReIndex.equals("true");
		if (bReIndex)
		{
			// For these refresh events the existing index folder is deleted
			boolean bClean = false;
			// nRefId is a bit set that can carry several events at once; any one of these five
			// flags is enough to force a clean rebuild.
			if ((nRefId & RefreshEvent.nRefIdToggleMergeProp) != 0 || (nRefId & RefreshEvent.nRefIdIndexSchedule) != 0 
					|| (nRefId & RefreshEvent.nRefIdSvrStart) != 0 || (nRefId & RefreshEvent.nRefIdDeleteArea) != 0 
							|| (nRefId & RefreshEvent.nRefIdAddArea) != 0)
			{
				bClean = true;
			}
			
			if (bClean)
			{
				//remove the old index so that it gets regenerated
				File indexDir = new File(CServerFolders.getAreaIndexPath(gblData));
				if (indexDir.exists()) 
				{
					// The folder is deleted before the four refresh calls below, so they
					// regenerate the index from nothing instead of updating stale files.
					FileUtil.deleteDirectory(indexDir);
				}
			}
		}

		// Refresh Indices
		logger.info(String.format(".........Generation of search index for area %s begins.............", gblData.getAreaName()));
	    	
		//(a)Refresh WebHelp Indices	
		webSearch.refresh(gblData, nRefId);
	    	
		//(b)Refresh Flash Help Indices
		flashSearch.refresh(nRefId);
		
		//(c)Refresh Responsive Help Indices
		respSearch.refresh(nRefId);
		
		//(d)Refresh Frameless Help Indices
		framSearch.refresh(nRefId);
		
		logger.info(String.format(".........Generation of search index for area %s completed.............", gblData.getAreaName()));
	    	
	}
    
    /**
     * This method is called when request for the search agent has been received. Typically one of the query parameters 
     * is the nls token. The idea is to detect project type for the corresponding request and call the appropriate
     * prefetch object execute method to prepare search result and stream it to the client browser.
     * 
     * @param request		HttpServletRequest
     * @param response		HttpServletResponse
     * @param gblData		Global Data block
     * @throws IOException if client output stream cannot be opened
     */
    public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) throws IOException
    {
    	Map<CSystemManager.RequestType, HelpProjectList> type2Proj = CSystemManager.getType2ProjectsMap(gblData);
    	CSystemManager.RequestType reqType = CSystemManager.getRequestType(request, type2Proj);
    	
    	// A request type with no branch below writes nothing to the response.
    	if (reqType == CSystemManager.RequestType.WebHelpPro)
    	{
    		//WebHelp Pro Project
    		webSearch.doCommand(request, response, gblData);
    	}
    	else if (reqType == CSystemManager.RequestType.FlashHelpPro)
    	{
    		//Flash Help Pro Project
    		flashSearch.doCommand(request, response);
    	}
    	else if (reqType == CSystemManager.RequestType.ResponsiveHelp)
    	{
    		//Responsive Pro Project
    		respSearch.doCommand(request, response);
    	}
    	else if (reqType == CSystemManager.RequestType.Frameless)
    	{
    		//Frameless Pro Project
    		framSearch.doCommand(request, response);
    	}
    	
    	return;
    }  
}
