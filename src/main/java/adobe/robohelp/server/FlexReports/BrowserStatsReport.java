/*
 * Builds a report of sessions per browser name and version by joining TUser to TSession, with
 * optional operating system and language columns when the request asks for them. The optional
 * columns extend both the SELECT list and the GROUP BY, so each one splits rows further: the same
 * browser on two systems yields two rows. Placeholders are bound in SQL order (areas, excluded IP
 * prefix, dates, limit). Rows are read up to max, and their counts then feed the percentage column
 * and the graph points.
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

public class BrowserStatsReport extends Report
{
	public BrowserStatsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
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

		// Later reads of rcOS and rcLang are guarded by these same flags, because those references
		// stay null when a column is not requested.
		boolean bOS = isColumnRequested("operatingSystem");
		boolean bLang = isColumnRequested("language");

		int index = 0;
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++),"browser",true,false);
		columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++),"percentOfTotal",false,false);
		columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(getReportColumnName(index++),"requests",false,true);
		rc3.setDataType("intCount");
		columns.add(rc3);

		ReportColumn rcOS = null;
		if (bOS)
		{
			rcOS = new ReportColumn(getReportColumnName(index++),"operatingSystem",false,false);
			columns.add(rcOS);
		}
		ReportColumn rcLang = null;
		if (bLang)
		{
			rcLang = new ReportColumn(getReportColumnName(index++),"language",false,false);
			columns.add(rcLang);
		}

		ArrayList<Integer> count = new ArrayList<Integer>();
	
		String exculdeIPQuery = "";
		if (!this.sExclude.isEmpty())
		{
			// Excludes clients whose IP starts with sExclude. The left substring of us_ClientIP,
			// as long as sExclude, is compared to it, so an sExclude of "10.1" removes a client at
			// 10.1.5.7.
			exculdeIPQuery = "AND NOT (" + GetLeftSubstrFunction("TUser.us_ClientIP", sExclude.length()) + " = ?)";
		}
		String dateQuery = "";
		boolean validDates = (FormatStringAsDate(dStart) != null && FormatStringAsDate(dEnd) != null);
		if (!date.isEmpty())
		{
			if (validDates)
			{
				// Unlike the sibling reports, this one rejects bad dates before the SQL is
				// assembled.
				dateQuery = "AND se_InitiationTime>=? AND se_InitiationTime<=?";	// today inclusive
			}
			else
			{
				errorMessage = resources.getString("gDateFormatError");
				return;
			}
		}
	
		// Both joined tables are queried, so the area column is qualified with TUser. This
		// rewrites the strAreasQuery field itself, and later readers of the field on this report
		// see the qualified form.
		strAreasQuery = strAreasQuery.replaceAll("ha_AreaName", "TUser.ha_AreaName");

		String strSQLPart = "";
		if (bOS)
		{
			strSQLPart = ", us_OperatingSystem";
		}
		if (bLang)
		{
			strSQLPart = strSQLPart + ", us_Language";
		}
		// strSQLPart is appended to both the SELECT and the GROUP BY, which keeps every
		// non-aggregated column in the grouping.
		strSQL = "SELECT us_BrowserName, us_BrowserVersion, COUNT(*)" + strSQLPart
						+ " FROM TUser, TSession"
						+ " WHERE TUser.us_UserID = TSession.us_UserID AND (" + strAreasQuery + ")"
						+ " " + exculdeIPQuery + dateQuery
						+ " GROUP BY us_BrowserName, us_BrowserVersion" + strSQLPart
						+ " ORDER BY COUNT(*) DESC" + strResultsLimitQuery;

		if (max <= 0 || max >= gMaxLimit)
		{
			errorMessage = resources.getString("gMaxFormatError");
			return;
		}

		int total = 0;
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
	
		int j = 0;
		try
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL);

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
			if (!this.sExclude.isEmpty())
			{
				// The excluded prefix is bound right after the areas because its placeholder comes
				// before the date placeholders in the WHERE clause.
				stmt.setString(paramIx++, sExclude);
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
			while (rs.next() && j < max)
			{
				// The label joins browser name and version with a space; the count is the third
				// selected column, read by position, while the optional columns are read by name.
				rc1.getDataArray().add(rs.getString(1) + " " + rs.getString(2));
				int temp = rs.getInt(3);

				rc3.getDataArray().add(Integer.toString(temp));
				if (bOS)
					rcOS.getDataArray().add(rs.getString("us_OperatingSystem"));
				if (bLang)
					rcLang.getDataArray().add(rs.getString("us_Language"));

				count.add(new Integer(temp));
				total += temp;
				j++;
			}
		}
		catch (SQLException ex)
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
		
		// Percentages and graph points are computed even when total is 0, from whatever rows were
		// collected.
		rc2.setDataArray(GetPercentages(count, total));
		CalculateGraphDataPointsAndPercentageOfTotal(count, total, max);

		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
	}
}
