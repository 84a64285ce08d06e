/*
 * Reports the topics of the requested areas that have no recorded view in the chosen period.
 * SetData first gathers every topic URL from each area's Flash, WebHelp, Responsive and Frameless
 * project lists into allTopics. It then runs the same grouped view query as the frequently viewed
 * report, without a result limit, and removes each viewed URL from that list. What remains becomes
 * the rows of the file name, area, project and URL columns. With a date range, a topic viewed only
 * outside it is still listed.
 */
package adobe.robohelp.server.FlexReports;

import adobe.robohelp.server.AreaManager;
import adobe.robohelp.server.GlobalData;
import adobe.robohelp.server.HelpArea;
import adobe.robohelp.server.HelpProject;
import adobe.robohelp.server.HelpProjectList;
import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.TopicURLInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NotViewedTopicsReport extends Report 
{
	private static final Logger logger = Logger.getLogger(NotViewedTopicsReport.class.getName());
    /**
     * Resolves area names to their project data; supplied by the constructor.
     */
    private AreaManager areaMgr;		    
    /**
     * Candidate rows, one per topic found in the project lists; viewed topics are removed from it
     * as the query results are read.
     */
    private ArrayList<Row> allTopics = new ArrayList<Row>();
	
	public NotViewedTopicsReport(ServletContext sc, HttpServletResponse response,
			HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res, AreaManager m_areaMgr) {
		super(sc, response, request, DBMgr, strItemData, svrData, res);
		areaMgr= m_areaMgr;
	}
	
	/**
	 * Appends one Row per topic of every project in the list, with the URL built by the project's
	 * getPrjFileUrl from the projects base directory and the topic path, plus the project and area
	 * name.
	 */
	private void addToAllTopicsList(HelpProjectList Prjs, String area, String strPrjBaseUrl, String strPrjBaseDir)
	{
		for (int i = 0; i < Prjs.getSize(); i++) 
	    {

	    	HelpProject currPrj = Prjs.getItem(i);
	    	Vector<String> topics = currPrj.getTopicList();
	    	Iterator<String> value = topics.iterator(); 
	        while ( value.hasNext() )
	        {	        	
	        	Row row = new Row();
	        	row.topicUrl = currPrj.getPrjFileUrl("", strPrjBaseDir,value.next().toString());
	        	row.project = currPrj.getName();
	        	row.area = area;
				
	            allTopics.add(row);
	        }
	    }
	}
	
	/**
	 * Linear search for the first Row whose URL equals strUrl exactly, returning its index or -1;
	 * String.equals is case-sensitive, so a viewed topic is only matched when the query's URL
	 * string is identical to the one getPrjFileUrl built.
	 */
	private int getIndexofTopicUrlString(String strUrl)
	{
		for(int i=0; i < allTopics.size();i++)
		{
			if(allTopics.get(i).topicUrl.equals(strUrl))
			{
				return i;
			}
		}
		return -1; //not found
	}

	@Override
	protected void SetData() 
	{
    	displayOptions = new int[3];
    	displayOptions[0] = 0; //false
    	displayOptions[1] = 0; //false
    	displayOptions[2] = 0; //false
    	bIsTable = true;	
    	problemSolved =0;
	
    	//getTopic list from each area
    	for (int i=0;i <strAreasArray.size();i++)
    	{
    		String areaName = strAreasArray.get(i);
    		HelpArea area = areaMgr.getArea(areaName);	
    		GlobalData gblData = area.getAreaData();
			String strPrjBaseUrl = gblData.getProperty("ProjectsUrlBase");
			String strPrjBaseDir = gblData.getProperty("ProjectsDirBase");

			HelpProjectList flashPrjs = gblData.getFlashHelpList();
    		addToAllTopicsList(flashPrjs, areaName, strPrjBaseUrl, strPrjBaseDir);

    		HelpProjectList webPrjs = gblData.getWebHelpList();
    		addToAllTopicsList(webPrjs, areaName, strPrjBaseUrl, strPrjBaseDir);
    		
    		// For Responsive and Frameless outputs only the root projects of each list are
    		// scanned.
    		HelpProjectList responsivePrjs = gblData.getResponsiveList().getRootProjects();
    		addToAllTopicsList(responsivePrjs, areaName, strPrjBaseUrl, strPrjBaseDir);
    		
    		HelpProjectList framelessPrjs = gblData.getFramelessList().getRootProjects();
    		addToAllTopicsList(framelessPrjs, areaName, strPrjBaseUrl, strPrjBaseDir);
    	}
		
    	//fill in columns of report (File Name, Area, Project, URL)
    	
	    int index = 0;
		   
	    ReportColumn rcFileName = new ReportColumn(getReportColumnName(index++), "fileName", false, false);
	    columns.add(rcFileName);	    
	    
	    ReportColumn rcArea = new ReportColumn(getReportColumnName(index++), "area", false, false);
	    columns.add(rcArea);
	    
	    ReportColumn rcProject = new ReportColumn(getReportColumnName(index++), "project", false, false);
	    columns.add(rcProject);
	    
	    ReportColumn rcURL = new ReportColumn(getReportColumnName(index++), "url", false, false);
		columns.add(rcURL);
	    
	    String strSQL1="";

	    strSQL = "SELECT MIN(sa_SortData) AS TopicTitle, MIN(sa_GroupStringData) as URL,  COUNT(*) AS mycount"+strSQL1+" FROM VSolutionAction "+
	    		"WHERE at_ActionTypeID=30 AND ("+strAreasQuery+")";
		if(!date.isEmpty())	strSQL+=" AND sa_Time>=? AND sa_Time<=?";		
		// No limit is appended: every viewed topic must be read so that none of them is left in
		// the not-viewed list.
		strSQL+=" GROUP BY sa_GroupStringData ORDER BY COUNT(*) DESC, MIN(sa_SortData)";
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL);
			// Binding order follows strSQL: area values first, then the start and end dates when a
			// range was given.
			int paramIx = 1;
			try 
			{
				paramIx = SetRequestedAreasInPStmt(stmt, paramIx);
			} catch (SQLException e) {
				errorMessage = resources.getString("gAreaFormatError");
		    	return;
			}
			if(!date.isEmpty())
			{
				try
				{
					paramIx = SetSQLDateInPStmt(stmt, paramIx, dStart);
					paramIx = SetSQLDateInPStmt(stmt, paramIx, dEnd);
				}
				catch(SQLException s)
				{
					errorMessage = resources.getString("gDateFormatError");
					return;
				}	
			}
						
			rs = stmt.executeQuery();
			while (rs.next()) 
			{
				String topic, topicUrl;
				
				topic = rs.getString(1);									    				
				topicUrl = rs.getString(2);
				
				// Results are grouped by URL, so each viewed URL is looked up once and removes
				// only the first matching entry; a URL not among the collected topics is ignored.
				int idx = getIndexofTopicUrlString(topicUrl);
				if(idx != -1)
				{
					//remove from list; this was found
					allTopics.remove(idx);
				}
			}
			
			//create the rset
			for(int i=0; i < allTopics.size(); i++)
			{
				String topicUrl;
				topicUrl = allTopics.get(i).topicUrl;
				// Each remaining URL is parsed; one that TopicURLInfo rejects adds nothing to any
				// column, so the four columns stay the same length.
				TopicURLInfo info = new TopicURLInfo(m_svrData, topicUrl, true);
				if (info.isValid()) 
				{ 
					rcURL.getDataArray().add(topicUrl);
					rcFileName.getDataArray().add(info.getPageName());
					rcArea.getDataArray().add(info.getArea());
					rcProject.getDataArray().add(info.getProjectName());					
				}
			}
			
			strXAxisLabel = rcFileName.getColumnHead();
			// There is no count column, so the Y axis gets an empty label.
			strYAxisLabel = "";
		}
		catch(Exception ex)		
		{
	    	// Database failures are logged and shown as a connection error; the resources are
	    	// still closed in finally.
	    	logger.warn(ex.toString(), ex);
			errorMessage = resources.getString("gConnError");
			return;
		}
		finally
		{
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
		}
	}		
}
