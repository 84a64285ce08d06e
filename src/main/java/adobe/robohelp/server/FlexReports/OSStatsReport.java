package adobe.robohelp.server.FlexReports;

import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of the Operating Systems report.
 * 
 * <p>
 * The OS Stats report shows all top operating systems viewing solutions in the knowledge base.
 */
public class OSStatsReport extends Report
{
	/**
	 * Report constructor.
	 * 
	 * @param sc the Resource containing global servlet state
	 * @param response the Response object providing response utilities
	 * @param request the Request object providing request information
	 * @param DBMgr the Database Manager instance for this database
	 * @param strItemData The initialization data for this DB
	 * @param svrData the Server Data object providing general information about the server
	 * @param res the Resource Manager used to access internationalization strings
	 */
    public OSStatsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
    {
        super(sc, response, request, DBMgr, strItemData, svrData, res);
    }

	/**
	 * Uses information from request to fill in the report. Must be called before report is generated.
	 * 
	 * <p>
	 * This method mainly deals with constructing the SQL statement using all the information provided by the user.
	 * It is assumed that this method is called before the report is generated.
	 */
	@Override
    protected void SetData()
    {
		//For now 0 correspond to the pie chart, 1 to bar chart , 2 to line chart.
		//Display options is an array that point out which types of charts in which the report can be displayed.
		displayOptions = new int[3];
		displayOptions[0] = 1;//pie chart
		displayOptions[1] = 1;//bar chart
		displayOptions[2] = 0;//line chart
		bIsTable = true;
    	problemSolved = 0;

		boolean bBrowser = isColumnRequested("browser");

		int index = 0;
		// Column names come from getReportColumnName by position, so these three must stay in this
		// order, with index advancing once per column.
		ReportColumn rc1 = new ReportColumn(this.getReportColumnName(index++),"operatingSystem",true,false);
		this.columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(this.getReportColumnName(index++),"percentOfTotal",false,false);
		this.columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(this.getReportColumnName(index++),"sessions",false,true);
		rc3.setDataType("intCount");
		this.columns.add(rc3);
		ReportColumn rcBrowser = null;

		if (bBrowser)
		{
			// The optional browser column goes last so the positions of the first three never
			// shift.
			rcBrowser = new ReportColumn(this.getReportColumnName(index++),"browser",false,false);
			this.columns.add(rcBrowser);
		}

		ArrayList<Integer> count = new ArrayList<Integer>();

		String exculdeIPQuery = "";
		// This is a prefix match: the left part of the client IP, as long as sExclude, must equal
		// it, so "10.1" excludes every address that starts with "10.1".
		if(!sExclude.isEmpty())
			exculdeIPQuery ="AND NOT (" + this.GetLeftSubstrFunction("TUser.us_ClientIP", sExclude.length()) + " = ?)";
		String dateQuery = "";
		boolean validDates = ((Report.FormatStringAsDate(dStart) != null) && (FormatStringAsDate(dEnd) != null));
		if (!date.isEmpty())
		{
			if(!validDates)
			{
				errorMessage = resources.getString("gDateFormatError");
				return;
			}
			dateQuery+="AND se_InitiationTime>=? AND se_InitiationTime<=?";
		}

		// Qualifies the area column with TUser so the area filter applies to the user table in the
		// two-table join.
		strAreasQuery = strAreasQuery.replaceAll("ha_AreaName", "TUser.ha_AreaName");

		
		String strSQLPart = "";

		// The browser fields go into both SELECT and GROUP BY, so one operating system can appear
		// on several rows, one per browser name and version.
		if (bBrowser)
			strSQLPart = ", us_BrowserName, us_BrowserVersion";

		// Placeholder order is areas, excluded IP, start date, end date, then the limit clause;
		// the bindings below must follow the same order.
		strSQL = "SELECT us_OperatingSystem, COUNT(*)" + strSQLPart + " FROM TUser, TSession WHERE TUser.us_UserID = TSession.us_UserID AND(" + strAreasQuery + 
				") "+ exculdeIPQuery +dateQuery+" GROUP BY us_OperatingSystem" + strSQLPart + 
				" ORDER BY COUNT(*) DESC"+this.strResultsLimitQuery;
		// Accepts max from 1 to gMaxLimit minus 1; on failure the columns exist but stay empty.
		if( (max <=0) || (max >=gMaxLimit)  )
		{
			errorMessage = resources.getString("gMaxFormatError");
			return;
		}
		
		
		
		
		int total = 0;

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// j caps the rows read at max even if the limit clause lets more through.
		int j = 0; // keep track of the count ourselves rather than relying on rs.getRow
		try
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL);
			int paramIx = 1;
			try
			{
				paramIx = this.SetRequestedAreasInPStmt(stmt, paramIx);
			}
			catch (SQLException e) // has to be a format exception as passed in to function
			{
				// Returning inside try still runs the finally block, so the result set, statement
				// and connection are closed.
				errorMessage = resources.getString("gAreaFormatError");
				return;
			}
			if (!sExclude.isEmpty())
				stmt.setString(paramIx++, sExclude);
			
			if (!date.isEmpty())
				try
				{
					paramIx=this.SetSQLDateInPStmt(stmt, paramIx, dStart);
					paramIx=this.SetSQLDateInPStmt(stmt, paramIx, dEnd);
				}
				catch (SQLException e)  // has to be a format exception as passed in to function
				{
					errorMessage = resources.getString("gDateFormatError");
					return;
				}
			try
			{
				paramIx=this.SetMinMaxLimitInPStmt(stmt, paramIx);
			}
			catch (SQLException e)  // has to be a format exception as passed in to function
			{
				errorMessage = resources.getString("gMaxResultsFormatError");
				return;
			}			
			
			rs = stmt.executeQuery();
			while (rs.next() && j < max)
			{
				rc1.getDataArray().add(rs.getString(1));
				int iTemp = rs.getInt(2);
				rc3.getDataArray().add(Integer.toString(iTemp));
				if (bBrowser)
					rcBrowser.getDataArray().add(rs.getString("us_BrowserName") + " " + rs.getString("us_BrowserVersion"));
				count.add(new Integer(iTemp));
				total += iTemp;
				j++;
			}
		}
		catch (SQLException ex)
		{
			LogInCatalina(ex);
			errorMessage =  resources.getString("gConnError");
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}

		// This also runs after a connection error, using whatever rows were read before it; with
		// no rows, count is empty and total is 0.
		rc2.setDataArray(GetPercentages(count, total));
		CalculateGraphDataPointsAndPercentageOfTotal(count, total, max);
		CropText(rc1.getDataArray());

		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
	}
}
