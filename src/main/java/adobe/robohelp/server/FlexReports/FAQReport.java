/*
 * Builds a report of the most frequently searched terms from VSolutionAction rows of one action
 * type. It counts rows per group display name within the selected areas and the optional date
 * range. When the area column is requested, grouping starts with the area, so one term searched in
 * two areas gives two rows. When the last-asked column is requested, the latest sa_Time per group
 * is shown. After binding placeholders in SQL order and reading up to max rows, it crops the term
 * labels and derives percentages and graph points, but only when some search was counted.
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

public class FAQReport extends Report
{
	public FAQReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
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
		
		int index = 0;
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++),"Term",true,false);
		columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++),"percentOfTotal",false,false);
		columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(getReportColumnName(index++),"Times Searched",false,true);
		rc3.setDataType("intCount");
		columns.add(rc3);

		// The optional area and last-asked columns follow the three fixed ones, so their position
		// index depends on which of them are requested.
		boolean bAreaColumn = isColumnRequested("area");
		boolean bLastTimeColumn = isColumnRequested("lastAsked");
		ReportColumn rc4 = null;
		if (bAreaColumn)
		{
			rc4 = new ReportColumn(getReportColumnName(index++),"area",false,false);
			columns.add(rc4);
		}
		ReportColumn rc5 = null;
		if (bLastTimeColumn)
		{
			rc5 = new ReportColumn(getReportColumnName(index++),"lastAsked",false,false);
			columns.add(rc5);
		}

		int nCountTotal = 0;
		ArrayList<Integer> countCol = new ArrayList<Integer>();

		boolean validDates = (FormatStringAsDate(dStart) != null && FormatStringAsDate(dEnd) != null);
		if (!date.isEmpty() && !validDates)
		{
			errorMessage = resources.getString("gDateFormatError");
			return;
		}

		// sa_Time is compared against the bound start and end, and both bounds are inclusive.
		String sDateQuery = "";
		if (!date.isEmpty())
		{
			sDateQuery = "AND sa_Time>=? AND sa_Time<=?";	// today inclusive
		}

		// max must be above 0 and below gMaxLimit, or the report stops with a format message.
		if (max <= 0 || max >= gMaxLimit)
		{
			errorMessage = resources.getString("gMaxFormatError");
			return;
		}

		// strSQL1 only extends the SELECT list. The area name must also join the GROUP BY through
		// strSQL2 because it is not aggregated, while MAX(sa_Time) needs no grouping.
		String strSQL1 = ""; 
		if (bLastTimeColumn)
			strSQL1 = ", MAX(sa_Time) as sTime";
		if (bAreaColumn)
			strSQL1 = strSQL1 + ", ha_AreaName";

		// MIN is applied to the display name and the sort data because grouping is on
		// sa_GroupDisplayName, and each group must yield a single value for them.
		StringBuffer strSQL = new StringBuffer("SELECT MIN(sa_GroupDisplayName) AS GroupDisplayName, MIN(sa_SortData) AS SortData, COUNT(*) AS mycount" + strSQL1 + " FROM VSolutionAction");

		strSQL.append(" WHERE at_ActionTypeID=20 AND (sa_SortData IS NOT NULL) AND (sa_DisplayName IS NOT NULL) AND (" + strAreasQuery + ") " + sDateQuery);
		String strSQL2 = "";
		if (bAreaColumn)
			strSQL2 = "ha_AreaName, ";
		strSQL.append(" GROUP BY " + strSQL2 + "sa_GroupDisplayName ORDER BY COUNT(*) DESC, MIN(sa_GroupDisplayName)" + strResultsLimitQuery);

		nCountTotal = 0;
		Connection conn = null;
		ResultSet rsSQL = null;
		PreparedStatement stmt = null;

		ArrayList<String> sortData = new ArrayList<String>();
		int j = 0;
		try
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL.toString());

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

			rsSQL = stmt.executeQuery();
			while (rsSQL.next() && j < max)
			{
				// Term and sort data are read by position 1 and 2 and the count by position 3,
				// matching the fixed start of the SELECT list; the optional columns are read by
				// name.
				rc1.getDataArray().add(rsSQL.getString(1));
				sortData.add(rsSQL.getString(2));
	
				int temp = rsSQL.getInt(3);
				nCountTotal += temp;
				countCol.add(new Integer(temp));
				
				rc3.getDataArray().add(Integer.toString(temp));

				if (bAreaColumn)
					rc4.getDataArray().add(rsSQL.getString("ha_AreaName"));
				if (bLastTimeColumn)
				{
					// The group's latest time is read through DateUtils and stored as text
					// formatted by FormatSafeDateTime.
					Date d = DateUtils.getDate(rsSQL, "sTime");
					rc5.getDataArray().add(FormatSafeDateTime(d));
				}
	
				++j;
			}
		}
		catch (Exception ex)
		{
			// An exception here is only logged; errorMessage is left as it was, and the rows read
			// so far remain in the columns.
			LogInCatalina(ex);
		}
		finally
		{
			DBUtils.closeResultSet(rsSQL);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	
		// With a zero total, the percentages, graph points, cropping and axis labels are all
		// skipped.
		if (nCountTotal > 0)
		{
			CropText(rc1.getDataArray());

			rc2.setDataArray(GetPercentages(countCol, nCountTotal));
			CalculateGraphDataPointsAndPercentageOfTotal(countCol, nCountTotal, max);

			strXAxisLabel = rc1.getColumnHead();
			strYAxisLabel = rc3.getColumnHead();
		}
	}

}
