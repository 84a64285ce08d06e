/*
 * Lists unresolved help system errors for the requested areas and optional date range, newest
 * first, as a table of date, error type and detail. If an action was given, updateDatabase is
 * called on THelpSpaceError before the query, so the SELECT reads the table after that call. Each
 * row read also stores its error ID in the inherited id list, in the same order as the table rows.
 * The query runs only when max lies strictly between zero and gMaxLimit; otherwise the columns
 * stay empty.
 */
package adobe.robohelp.server.FlexReports;

import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.DateUtils;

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

public class HelpSysErrReport extends Report 
{
	private static final Logger logger = Logger.getLogger(HelpSysErrReport.class.getName());
	/**
	 * Raw error times, turned into display strings only after all rows are read.
	 */
	private ArrayList<Date> errorTime;
    private ArrayList<String> errorName; 
    private ArrayList<String> errorData;
    
	public HelpSysErrReport(ServletContext sc, HttpServletResponse response,
							HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
	protected void SetData() 
	{
    	bIsTable = true;	
    	problemSolved =1;
		
		int index = 0;
        
	    ReportColumn rc1 = new ReportColumn(getReportColumnName(index++), "date", false, false);
	    columns.add(rc1);
	    
	    ReportColumn rc2 = new ReportColumn(getReportColumnName(index++), "error", false, false);
	    columns.add(rc2);
	    
	    ReportColumn rc3 = new ReportColumn(getReportColumnName(index++), "detail", false, false);
	    columns.add(rc3);
	    
        errorTime = new ArrayList<Date>();
        errorName = new ArrayList<String>();
        errorData = new ArrayList<String>();
        id = new ArrayList<String>();
        if (action.isEmpty() == false) updateDatabase(action, "THelpSpaceError", "hs_HelpSpaceErrorID", max,
                "hs_ProblemSolved", 1);

        // Joins each error to its type name and keeps only errors not marked solved, where a NULL
        // flag counts as unsolved.
        strSQL = "SELECT hs_ErrorTime,et_TypeName,hs_PrimaryData,hs_HelpSpaceErrorID " +
        		" FROM THelpSpaceError, TErrorType " +
        		"WHERE THelpSpaceError.et_ErrorTypeID = TErrorType.et_ErrorTypeID " +
        		"AND ( hs_ProblemSolved IS NULL OR hs_ProblemSolved =0 ) AND ("+	strAreasQuery	+")";
        if (date.isEmpty() == false)strSQL+=" AND hs_ErrorTime>=? AND hs_ErrorTime<=?";        
		strSQL += " ORDER BY hs_ErrorTime DESC"+strResultsLimitQuery;

        // Both bounds are exclusive: a max of 0 or of gMaxLimit itself skips the query without
        // setting an error here.
        if (max > 0 && max < gMaxLimit) 
        {
        	Connection conn = null;
    		ResultSet rs = null;
    		PreparedStatement stmt = null;
    		int j = 0;
    		try
    		{	
    			conn = dbMgr.GetConnection();
    			stmt = conn.prepareStatement(strSQL);
    			// Binding order matches the placeholder order in strSQL: area values, then the
    			// date pair when a range was given, then the limit.
    			int paramIx = 1;
    			try
    			{
    				paramIx = SetRequestedAreasInPStmt(stmt, paramIx);
    			}
    			catch(SQLException s)
    			{
    				errorMessage = resources.getString("gAreaFormatError");
    		    	// Returning here still runs the outer finally, so the statement and connection
    		    	// are closed.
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
    			while (rs.next() && j < max) 
    			{
    				// Each row adds one entry to all four lists, keeping them index-aligned.
    				errorTime.add(DateUtils.getDate(rs, 1));
    				errorName.add(rs.getString(2));
    				String temp = rs.getString(3);
    				// A missing detail becomes an empty string so the detail column never holds
    				// null.
    				if(temp == null) temp = "";
    				errorData.add(temp);
    				id.add(rs.getString(4));
    				j++;
    			}
    	    	rc1.setDataArray(formatDates(errorTime ));
    	    	rc2.setDataArray(errorName);
    	    	
    	    	//shorten long detail texts
    	    	CropText(errorData);
    	    	rc3.setDataArray(errorData);    	    	
    		}
            catch (Exception ex) 
            {
    	    	// Other failures are logged and reported as a connection error; the finally block
    	    	// still closes the resources.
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
}
