/*
 * Builds a table-and-graph report of how often help was requested. It makes one row per pair of
 * requested topic and referring page from VProblem, limited to the selected areas and optionally
 * to a date range. SetData first defines the three columns, then assembles SQL whose placeholders
 * are bound in the order they appear, reads at most max rows, and finally derives percentages and
 * graph points from the collected counts. A bad date, a bad max or a failed binding stores a
 * localized message in errorMessage and returns early.
 */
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

public class AreasReqHelpReport extends Report
{
	public AreasReqHelpReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	protected void SetData()
	{
		displayOptions = new int[3];
		displayOptions[0] = 1;
		displayOptions[1] = 1;
		displayOptions[2] = 0;

		bIsTable = true;
		problemSolved = 0;

		columns = new ArrayList<ReportColumn>();
		int index = 0;

		// rc1 holds the row label and rc3 the raw counts, typed intCount; rc2 is filled only after
		// every row is read, because each percentage needs the grand total.
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++),"ctxid",true,false);
		columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++),"percentOfTotal",false,false);
		columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(getReportColumnName(index++),"helpRequest",false,true);
		rc3.setDataType("intCount");
		columns.add(rc3);



		ArrayList<Integer> countCol = new ArrayList<Integer>();
		int nCountTotal = 0;

		StringBuffer strSQL = new StringBuffer("select count(*) as fd_count, pb_RequestedTopic as fd_context, pb_ReferringURL as fd_page FROM VProblem");
		// Rows whose topic and page are both null are dropped, since the label later falls back
		// from topic to page.
		strSQL.append(" WHERE (pb_RequestedTopic IS NOT NULL OR pb_ReferringURL IS NOT NULL) AND (" + strAreasQuery + ")");
		if (!date.isEmpty())
		{
			strSQL.append(" AND pb_InitiationTime>=? AND pb_InitiationTime<=?");	// today inclusive
		}
		strSQL.append(" GROUP BY pb_RequestedTopic, pb_ReferringURL");
		strSQL.append(" ORDER BY COUNT(*) DESC, pb_RequestedTopic, pb_ReferringURL" + strResultsLimitQuery);

		// Dates are checked before any connection is opened, so a malformed start or end costs no
		// database work.
		boolean validDates = (FormatStringAsDate(dStart) != null && FormatStringAsDate(dEnd) != null);
		if (!date.isEmpty() && !validDates)
		{
			errorMessage = resources.getString("gDateFormatError");
			return;
		}
		
		// max must lie strictly between 0 and gMaxLimit; 0 and gMaxLimit itself are both rejected.
		if (max <= 0 || max >= gMaxLimit)
		{
			errorMessage = resources.getString("gMaxFormatError");
			return;
		}

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int j = 0;
		ArrayList<String> cGraphText = new ArrayList<String>();
		try
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL.toString());

			// Placeholders are numbered from 1, and each Set helper's return value is the index
			// the next binding uses. The order here must follow the SQL: areas, then the start and
			// end dates, then the result limit at the end.
			int paramIx = 1;
			try
			{
				// first set the area query
				paramIx = SetRequestedAreasInPStmt(stmt, paramIx);
			}
			catch (SQLException e)
			{
				errorMessage = resources.getString("gAreaFormatError");
				return;
			}
			if (!date.isEmpty())
			{
				try
				{
					paramIx = SetSQLDateInPStmt(stmt, paramIx, dStart);	// today inclusive
					paramIx = SetSQLDateInPStmt(stmt, paramIx, dEnd);	// today inclusive
				}
				catch (SQLException e)
				{
					errorMessage = resources.getString("gDateFormatError");
					return;
				}
			}
			try
			{
				paramIx = SetMinMaxLimitInPStmt(stmt, paramIx);
			}
			catch (SQLException e)
			{
				errorMessage = resources.getString("gMaxResultsFormatError");
				return;
			}

			rs = stmt.executeQuery();
			// The j < max guard caps the rows read even if the limit clause lets more through.
			while (rs.next() && j < max)
			{
				int temp = rs.getInt("fd_count");
				nCountTotal += temp;
				countCol.add(new Integer(temp));
	
				rc3.getDataArray().add(Integer.toString(temp));
	
				String graphText = rs.getString("fd_context");
				// A row with a null topic is labelled by its referring page instead.
				if (graphText == null) // asked from a page without a context id
					graphText = rs.getString("fd_page");
				cGraphText.add(graphText);
				++j;
			}
		}
		catch (Exception ex)
		{
			LogInCatalina(ex);
			errorMessage = resources.getString("gConnError");
		}
		finally
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}

		// The label and percentage columns are only filled when something was counted, so
		// GetPercentages never receives a zero total; rows counting 6, 3 and 1 pass a total of 10.
		if (nCountTotal > 0)
		{
			rc1.setDataArray(cGraphText);

			rc2.setDataArray(GetPercentages(countCol, nCountTotal));
			CalculateGraphDataPointsAndPercentageOfTotal(countCol, nCountTotal, max);
		}
		
		// Axis labels are set even when no rows were found.
		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
	}
}
