/*
 * Counts how often each dynamic filter name was recorded, and records new ones. doPost takes a
 * JSON array of filter names from the request body and inserts one TFilter row per name for the
 * area named in the query string. SetData later groups those rows by tagDisplay within the
 * selected areas and the optional date range. It binds placeholders in SQL order, gathers all rows
 * into an ordered map and keeps the first max entries. It then computes percentages and graph
 * points and crops the names. The two sides share only the TFilter table.
 */
package adobe.robohelp.server.FlexReports;

import adobe.robohelp.server.CUrlQueryStr;
import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FilterReportManager extends Report
{
	/**
	 * Used by doPost, which is static and so cannot reach the per-report LogInCatalina.
	 */
	private static final Logger logger = Logger.getLogger(FilterReportManager.class.getName());
	
	public FilterReportManager(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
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
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++),"Dynamic Filter Name",true,false);
		columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++),"percentOfTotal",false,false);
		columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(getReportColumnName(index++),"Filter Count",false,true);
		rc3.setDataType("intCount");
		columns.add(rc3);
		ArrayList<Integer> count = new ArrayList<Integer>();

		// tagDisplay is the label and tagCount the number of rows for it; the date range, when
		// present, filters on fr_EditTime.
		strSQL = "SELECT tagDisplay, COUNT(*) AS tagCount FROM TFilter WHERE ("+ strAreasQuery + ")";
		if(!date.isEmpty())
		{
			strSQL = strSQL + " AND fr_EditTime>=? AND fr_EditTime<=?";
		}
		
		// Ties in count are ordered by tagDisplay descending, so names with equal counts appear in
		// reverse name order.
		strSQL = strSQL + " GROUP BY tagDisplay ORDER BY COUNT(*) DESC, tagDisplay DESC " + strResultsLimitQuery;
		if(max <= 0 || max >= gMaxLimit)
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
			// LinkedHashMap keeps the keys in SQL order, so iterating them preserves the
			// count-descending ranking. Every row is read into the map before the max cap is
			// applied below.
			Map<String,Integer> tagMap = new LinkedHashMap<String,Integer>();
			while(rs.next())
			{
				tagMap.put(rs.getString("tagDisplay"), rs.getInt("tagCount"));
			}
			
			Set<String> tagMapKeyIter = tagMap.keySet();
			for(String key:tagMapKeyIter)
			{
				// Stops once max entries are taken; with max 5 and 8 distinct names, only the top
				// 5 reach the columns and the total.
				if (j >= max) break;
				rc1.getDataArray().add(key);
				Integer tgCount =  tagMap.get(key);
				rc3.getDataArray().add(tgCount.toString());
				count.add(new Integer(tgCount));
				total += tgCount;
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
		// total sums only the kept counts, so percentages are relative to the names shown, not to
		// every filter in the table.
		rc2.setDataArray(GetPercentages(count, total));
		CalculateGraphDataPointsAndPercentageOfTotal(count, total, max);
		// Cropping runs after the counts are taken, so it changes only the displayed names.
		CropText(rc1.getDataArray()); 
		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
	}
	
	/**
	 * Records filter use. The area comes from the query string and the filter names come from a
	 * JSON array in the body, and each name becomes one TFilter row. SetData counts those rows
	 * with COUNT(*), so posting ["Beginner"] twice adds 2 to that name's count for the area.
	 */
	@SuppressWarnings("unchecked")
	public static void doPost(HttpServletRequest request, HttpServletResponse response, DatabaseManager dbMgr) 
	{
		
		try
		{
			String strQuery = request.getQueryString();
			CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);

			//get selected areas from ui server
			String strArea = ServerUtils.getAreaFromQuery(curlQuery);
			// With no valid area, nothing is read from the body or inserted; only a warning is
			// logged.
			if (strArea.isEmpty())
			{
				logger.warn("Selected area(s) is/are invalid. Please use a valid area on the server!");
				return;
			}

			JSONParser parser = new JSONParser();
			// The body must be a JSON array at its top level for this cast to succeed.
			JSONArray jsonObject = (JSONArray) parser.parse(request.getReader());
			List<Object> values = new ArrayList<Object>();
			// take the elements of the json array
			for(Iterator iterator = jsonObject.iterator(); iterator.hasNext();) 
			{
				// values is reused for each element: the name and the area fill the two
				// placeholders, and clear resets it so the next insert again receives exactly two
				// parameters.
				String tagDisplay = (String) iterator.next();
				values.add(tagDisplay);
				values.add(strArea);
				dbMgr.ExecuteUpdate("Insert into TFilter (tagDisplay, ha_AreaName) Values(?,?)", values);			
				values.clear();
			}	
		}
		catch (ParseException e)
		{
			// Malformed JSON or an unreadable body is logged as a warning, and no response status
			// is set here.
			logger.warn("", e);
		}
		catch (IOException e)
		{
			logger.warn("", e);
		}
	}
}
