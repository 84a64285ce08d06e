/*
 * Builds the table of most viewed topics for the requested areas and optional date range. SetData
 * first lays out the three fixed columns and then each optional column the request asks for. It
 * then runs one grouped query over view actions and fills every column row by row, so all column
 * arrays grow in step. Counts are summed while reading, so the percentage column and graph data
 * can be derived after the loop. A binding or database failure sets errorMessage and ends the
 * method, and the result set, statement and connection are handed to DBUtils for closing on every
 * exit path.
 */
package adobe.robohelp.server.FlexReports;

import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.DateUtils;
import adobe.robohelp.server.utils.TopicURLInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FrequentlyViewedContentReport extends Report 
{
	private static final Logger logger = Logger.getLogger(FrequentlyViewedContentReport.class.getName());
	/**
	 * URL of each row in result order; the same list is handed to rcURL below, so it also serves
	 * as the url column's data when that column is requested.
	 */
	private ArrayList<String> topicList;
	/**
	 * View count per row, kept as integers for the percentage and graph calculations done after
	 * the loop.
	 */
	private ArrayList<Integer> topicCount;	
	private ArrayList<String> topicNames;
	
	public FrequentlyViewedContentReport(ServletContext sc, HttpServletResponse response,
			HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
	protected void SetData() 
	{
    	displayOptions = new int[3];
    	displayOptions[0] = 1;
    	displayOptions[1] = 1;
    	displayOptions[2] = 0;
    	bIsTable = true;	
    	problemSolved =0;
		
    	//check to see what is requested in the columns
		boolean bFileName = isColumnRequested("fileName");
		boolean bAreaColumn= isColumnRequested("area");
		boolean bLastTimeColumn = isColumnRequested("lastViewed");
		boolean bHelpProjectColumn = isColumnRequested("project");
		boolean bURLColumns = isColumnRequested("url");
		boolean bRelativePath = isColumnRequested("relPath");
		boolean bAnonymousAccess = isColumnRequested("anonymousAccess");
		boolean bSSLType = isColumnRequested("sslType");
	
		//fill in columns of report - default 3 columns (Topic Title, % of total, Times Viewed)
		
	    int index = 0;
	    ReportColumn rcPage = new ReportColumn(getReportColumnName(index++), "Topic Title", true, false);
	    columns.add(rcPage);
	    
	    ReportColumn rcPercentOftotal = new ReportColumn(getReportColumnName(index++), "percentOfTotal", false, false);
	    columns.add(rcPercentOftotal);
	
	    ReportColumn rcTimesviewed = new ReportColumn(getReportColumnName(index++), "Times Viewed", false, true);
	    rcTimesviewed.setDataType("intCount");
	    columns.add(rcTimesviewed);
	    
	    ReportColumn rcLastTime = null;
	    if(bLastTimeColumn)
	    {
	    	rcLastTime = new ReportColumn(getReportColumnName(index++), "lastViewed", false, false);
	    	columns.add(rcLastTime);
	    }
	    
	    ReportColumn rcFileName = null;
	    if(bFileName)
	    {
	    	rcFileName = new ReportColumn(getReportColumnName(index++), "fileName", false, false);
	    	columns.add(rcFileName);
	    }
	    
	    ReportColumn rcArea = null;
	    if(bAreaColumn)
	    {
	    	rcArea = new ReportColumn(getReportColumnName(index++), "area", false, false);
	    	columns.add(rcArea);	    	
	    }
	    
	    ReportColumn rcProject = null;
	    if(bHelpProjectColumn)
	    {
	    	rcProject = new ReportColumn(getReportColumnName(index++), "project", false, false);
	    	columns.add(rcProject);	    	
	    }
	    	    	    
	    ReportColumn rcURL = null;
	    if(bURLColumns)
	    {
	    	rcURL = new ReportColumn(getReportColumnName(index++), "url", false, false);
	    	columns.add(rcURL);	    	
	    }	    
	    
	    ReportColumn rcRelativePath = null;
	    if(bRelativePath)
	    {
	    	rcRelativePath = new ReportColumn(getReportColumnName(index++), "relPath", false, false);
	    	columns.add(rcRelativePath);	    	
	    }
	    
	    ReportColumn rcAnonymousAccess = null;
	    if(bAnonymousAccess)
	    {
	    	rcAnonymousAccess = new ReportColumn(getReportColumnName(index++), "anonymousAccess", false, false);
	    	rcAnonymousAccess.setDataType("boolean");
	    	columns.add(rcAnonymousAccess);	    	
	    }
	    
	    ReportColumn rcSSLType = null;
	    if(bSSLType)
	    {
	    	rcSSLType = new ReportColumn(getReportColumnName(index++), "sslType", false, false);
	    	rcSSLType.setDataType("boolean");
	    	columns.add(rcSSLType);	    	
	    }
	    

	    int total = 0;
	    topicList = new ArrayList<String>();
	    topicCount = new ArrayList<Integer>();
	    topicNames = new ArrayList<String>();    	
	    // The title column reads straight from topicNames, so adding to that list in the loop
	    // fills the column.
	    rcPage.setDataArray(topicNames);
	    
	    if(bURLColumns)
	    {
	    	 rcURL.setDataArray(topicList);	
	    }
	    
		// The last-viewed time is selected only when its column is requested, so the sTime alias
		// exists in the result set only then and must be read under the same flag.
		String strSQL1="";
	    if(bLastTimeColumn)
	    {
	    	strSQL1 = ", MAX(sa_Time) as sTime";
	    }
	    // Groups view actions of type 30 by URL so each row is one topic with its number of views;
	    // MIN picks a single title per group, and equal counts are ordered by title.
	    strSQL = "SELECT MIN(sa_SortData) AS TopicTitle, MIN(sa_GroupStringData) as URL,  COUNT(*) AS mycount"+strSQL1+" FROM VSolutionAction "+
	    		"WHERE at_ActionTypeID=30 AND ("+strAreasQuery+")";
		if(!date.isEmpty())	strSQL+=" AND sa_Time>=? AND sa_Time<=?";		
		strSQL+=" GROUP BY sa_GroupStringData ORDER BY COUNT(*) DESC, MIN(sa_SortData)"+strResultsLimitQuery;
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int j = 0;
		try
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL);
			// Placeholders are bound in the order they appear in strSQL: the area values first,
			// then the start and end dates if a range was given, then the result limit; each
			// setter returns the next free index.
			int paramIx = 1;
			try 
			{
				paramIx = SetRequestedAreasInPStmt(stmt, paramIx);
			} catch (SQLException e) {
				// An early return here still passes through the outer finally, so the statement
				// and connection are closed.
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
			
			try
			{
				paramIx = this.SetMinMaxLimitInPStmt(stmt, paramIx);
			}
			catch(SQLException s)
			{                            	
				errorMessage = resources.getString("gMaxResultsFormatError");
				return;
			}
			
			
			rs = stmt.executeQuery();
			// The j < max check caps the rows taken at max even if the query returns more.
			while (rs.next() && j < max) 
			{
				String topic, topicUrl;
				
				//get the most viewed pages, up to the requested maximum
				topic = rs.getString(1);
				topicNames.add(topic);
									    				
				topicUrl = rs.getString(2);
				topicList.add(topicUrl);
			
				// also, for the percentage of views calculations
				int count = rs.getInt(3);				
				rcTimesviewed.getDataArray().add(Integer.toString(count));
				// total sums only the rows read, so percentages are relative to the listed topics,
				// not all views; e.g. counts 5, 3 and 2 give a total of 10.
				total += count;
				
				topicCount.add(count);
				
				
				if(bLastTimeColumn)
				{
					Date d = DateUtils.getDate(rs, "sTime");
					rcLastTime.getDataArray().add(FormatSafeDateTime(d));
				}
				
				// TopicURLInfo parses the URL only when at least one requested column needs data
				// from it.
				if(bFileName || bAreaColumn || bHelpProjectColumn || bAnonymousAccess || bSSLType || bRelativePath)
				{
					TopicURLInfo info = new TopicURLInfo(m_svrData, topicUrl, true);
					// Both branches add exactly one value to every requested optional column, so
					// rows stay aligned across columns whether the URL is valid or not.
					if (info.isValid()) 
					{ 
						//if valid place it in columns if requested
						if(bFileName)
							rcFileName.getDataArray().add(info.getPageName());
						
						if(bAreaColumn)
							rcArea.getDataArray().add(info.getArea());
						
						if(bHelpProjectColumn)
							rcProject.getDataArray().add(info.getProjectName());
						
						if(bAnonymousAccess)
						{
							if(!info.isConfidential())					
								rcAnonymousAccess.getDataArray().add("1"); //not confidential - anonymous
							else
								rcAnonymousAccess.getDataArray().add("0"); //not anonymous
						}
						
						if(bSSLType)
						{
							// sslType holds 1 for a WebHelp topic and 0 for any other kind.
							if(info.isWebHelp())
								rcSSLType.getDataArray().add("1");
							else
								rcSSLType.getDataArray().add("0");
						}
						
						if(bRelativePath) rcRelativePath.getDataArray().add(info.getRelPath());
					}
					else
					{
						// a topic outside the projects keeps its row, with these columns empty
						ReportColumn[] optional = { rcFileName, rcArea, rcProject, rcAnonymousAccess, rcSSLType, rcRelativePath };
						for (ReportColumn rc : optional)
							if (rc != null) rc.getDataArray().add("");
					}
				}
					
				j++;
			}
			// Percentages and graph points are computed after the loop because both need the final
			// total.
			rcPercentOftotal.setDataArray(GetPercentages(topicCount, total));
			
	    	CalculateGraphDataPointsAndPercentageOfTotal(topicCount, total, max);
	    	
			// The graph axes reuse the column heads of the title and count columns.
			strXAxisLabel = rcPage.getColumnHead();
			strYAxisLabel = rcTimesviewed.getColumnHead();			
		}
		catch(Exception ex)		
		{
	    	// Any other failure, such as a failed connection or query, is logged with its stack
	    	// trace and reported as a connection error.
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
