/*
 * Builds a usage report that counts TProblem rows per time period, either returning only the row
 * count or filling a three-column table and graph data. Both paths build SQL with the area filter
 * from strAreasQuery and an optional inclusive pb_InitiationTime range. They bind parameters in
 * the order their placeholders appear: areas, then start and end dates, then, for the table, the
 * results limit. SetData groups the fetched times into bins with GetDataGroupedByDate, then walks
 * a Calendar from the start date to build one caption per bin, optionally skipping Saturdays and
 * Sundays. Errors are reported by setting errorMessage from resources rather than by throwing.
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
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UsageStatsReport extends Report
{
	ArrayList<Integer> dataArray; // will be converted to string when passed to column object
	/**
	 * Full caption for each bin, such as "start - end" for hour, week and month bins; it becomes
	 * the data of the time column.
	 */
	ArrayList<String> captionArray;
	/**
	 * Axis labels, one per used bin but blank for most bins when there are many, followed by an
	 * "Instances Per" label and the string "1".
	 */
	ArrayList<String> axisCaptions;
	/**
	 * Three slots; captions[2] starts as the Time resource, and after grouping captions[0] is read
	 * as the formatted start date and captions[2] as the period name.
	 */
	String []captions;

	public UsageStatsReport(ServletContext sc, HttpServletResponse response,
			HttpServletRequest request, DatabaseManager DBMgr,
			String strItemData, ServerData svrData, ResourceManager res) 
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}
	
	/**
	 * Returns the number of rows matching the area and date filters. It returns -1 with
	 * errorMessage set when the dates or area parameters cannot be used, and 0 when the query
	 * itself fails and is logged.
	 */
	protected int countNumRows()
	{
		int count = 0;
		
		if (date.isEmpty())
		{
			dStart = "";
			dEnd = "";
		}
		
        // validDates is only consulted when a date filter is requested; otherwise no date
        // placeholders are added or bound.
        boolean validDates = (FormatStringAsDate(dStart) != null) && (FormatStringAsDate(dEnd) != null);
		String countSQL = "SELECT count(*) FROM TProblem";
		
		if (!date.isEmpty())
		{
			if (validDates)
				countSQL = countSQL + " WHERE (" + strAreasQuery + ") AND pb_InitiationTime>=? AND pb_InitiationTime<=?";
			else
			{
				errorMessage = resources.getString("gDateFormatError");
				return -1;
			}
		}
		else
			countSQL = countSQL + " WHERE (" + strAreasQuery + ")";
	
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try 
		{
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(countSQL);

		    int paramIx = 1;

		    try
		    {
		    	// Area placeholders come first in the WHERE clause, so they must be bound before
		    	// the dates; paramIx carries the next free position from one helper to the next.
		    	paramIx = SetRequestedAreasInPStmt(stmt, paramIx);
		    }
		    catch (SQLException e)
			{
				errorMessage = resources.getString("gAreaFormatError"); 
				return -1;
			}
		    
		    if (!date.isEmpty())
			{
				try
				{
		            paramIx = SetSQLDateInPStmt(stmt, paramIx, dStart);
		            paramIx = SetSQLDateInPStmt(stmt, paramIx, dEnd);
				}
				catch (SQLException e)
				{
					errorMessage = resources.getString("gDateFormatError");
					return -1;
				}
			}
			rs = stmt.executeQuery();
			if (rs.next())
				count =  rs.getInt(1);
		} 
		catch (Exception ex) 
		{
			LogInCatalina(ex);
			// count is still 0 here, so a failed query reads as an empty result, not as an error.
			return count;
		}
		finally 
		{
			// This finally block also runs on the early returns above, so the connection is
			// released on every path.
			DBUtils.closeStatement(stmt);
			DBUtils.closeResultSet(rs);
			DBUtils.closeConnection(conn);
		}
		
		return count;
	}
	
	@Override
	protected void SetData()
	{
		// A count request sets only errorMessage and builds no columns; a -1 from countNumRows is
		// below gMaxLimit, so the errorMessage it set is kept.
		if (operation.equals("fetchReportResultCount"))
		{
			int count = countNumRows();
			if (count >= gMaxLimit)
			{
				errorMessage = resources.getString("gLargeDataError");
			}
			return;
		}
		
		displayOptions = new int[3];
		displayOptions[0] = 0;
		displayOptions[1] = 0;
		displayOptions[2] = 1;
		bIsTable = true;
		problemSolved = 0;
		int index = 0;
		
		// index advances once per column, so the heads from getReportColumnName follow the order
		// time, percentOfTotal, requests in which the columns are added.
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++), "time", true, false);
		columns.add(rc1);
		
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++), "percentOfTotal", false, false);
		columns.add(rc2);
		
		ReportColumn rc3 = new ReportColumn(getReportColumnName(index++), "requests", false, true);
		rc3.setDataType("intCount");
		columns.add(rc3);

		dataArray = new ArrayList<Integer>();
		captionArray = new ArrayList<String>();
		axisCaptions = new ArrayList<String>();
		
		captions = new String[3];
		captions[2] = resources.getString("Time");
		
		if (date.isEmpty())
		{
			dStart = "";
			dEnd = "";
		}
		boolean validDates = (FormatStringAsDate(dStart) != null) && (FormatStringAsDate(dEnd) != null);
		strSQL = "SELECT pb_InitiationTime AS sDate FROM TProblem";
		
		if (!date.isEmpty())
		{
			if (validDates)
				strSQL = strSQL + " WHERE (" + strAreasQuery + ") AND pb_InitiationTime>=? AND pb_InitiationTime<=?";
			else
			{
				errorMessage = resources.getString("gDateFormatError");
				return;
			}
		}
		else
			strSQL = strSQL + " WHERE (" + strAreasQuery + ")";
	
		// strResultsLimitQuery goes after ORDER BY, and its placeholders are bound last by
		// SetMinMaxLimitInPStmt.
		strSQL = strSQL + " ORDER BY pb_InitiationTime" + strResultsLimitQuery;
		
		// Only a max strictly between 0 and gMaxLimit runs the query; otherwise the columns below
		// are still set, but from empty lists.
		if (max > 0 && max < gMaxLimit)
		{
			boolean bExcludeWeekends = false;
			if (weekend.equalsIgnoreCase("on"))
				bExcludeWeekends = true;
			
			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement stmt = null;
			
			try 
			{
				conn = dbMgr.GetConnection();
				// Requests a scrollable, read-only result set, unlike the default forward-only one
				// in countNumRows.
				stmt = conn.prepareStatement(strSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			    int paramIx = 1;

			    try
			    {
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
			            paramIx = SetSQLDateInPStmt(stmt, paramIx, dStart);
			            paramIx = SetSQLDateInPStmt(stmt, paramIx, dEnd);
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
				
				// The loop below relies on this call having filled dataArray with one count per
				// bin and set captions[0] and captions[2].
				boolean bResult = GetDataGroupedByDate(rs, 100, "sDate", dataArray, captions, dStart, dEnd, bExcludeWeekends);
				// week and month bins hold whole weeks: no day of them is left out
				bExcludeWeekends &= captions[2].equalsIgnoreCase(resources.getString("Hour")) || captions[2].equalsIgnoreCase(resources.getString("Day"));
				String axisCaption = "";
				String arrayCaption = "";
				boolean bUseDate;
				String todayString;
				
				if(bResult)
				{
					// d starts at the first bin and moves forward one bin per pass, whether or not
					// that date is used.
					Calendar d = Calendar.getInstance();
					d.setTime(FormatStringAsDate(captions[0])); //formatted start date
						
					// i only advances for dates that are used, so skipped weekend dates take no data slot
					for(int i = 0; i < dataArray.size(); )
					{
						// With weekends excluded only DAY_OF_WEEK values 2 to 6 pass; for Day bins
						// starting on a Friday, Friday takes slot 0, Saturday and Sunday are
						// skipped, and Monday takes slot 1.
						bUseDate = (bExcludeWeekends) ? (d.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY && d.get(Calendar.DAY_OF_WEEK) < Calendar.SATURDAY) : true;
//						according to Sunday being 1, Monday being 2 ... Saturday being 7
						
						if (captions[2].equalsIgnoreCase(resources.getString("Hour")))
						{
							if (bUseDate)
								axisCaption = FormatDate(d.getTime()) + " " + FormatTime(d.getTime());
							// The default Calendar is lenient, so hour 23 + 1 = 24 rolls over to 0
							// on the next day, and going past the last DAY_OF_YEAR moves into the
							// next year.
							d.set(Calendar.HOUR_OF_DAY, (d.get(Calendar.HOUR_OF_DAY) + 1));
							
							if (bUseDate)
								arrayCaption = axisCaption + " - " + FormatTime(d.getTime());
						}
						else if (captions[2].equalsIgnoreCase(resources.getString("Day")))
						{
							if (bUseDate)
								axisCaption = FormatDate(d.getTime());
							d.set(Calendar.DAY_OF_YEAR, (d.get(Calendar.DAY_OF_YEAR) + 1));
							
							if (bUseDate)
							{
								arrayCaption = axisCaption;
								// A bin whose date formats the same as the current date gets the "
								// (Today)" suffix, in the time column only, not on the axis.
								todayString = FormatDate(new Date());
								if (axisCaption.equalsIgnoreCase(todayString))
									arrayCaption += resources.getString(" (Today)");
							}	
						}
						else if (captions[2].equalsIgnoreCase(resources.getString("Week")))
						{
							if (bUseDate)
								axisCaption = FormatDate(d.getTime());
							d.set(Calendar.DAY_OF_YEAR, (d.get(Calendar.DAY_OF_YEAR) + 7));
							
							if (bUseDate)
								arrayCaption = axisCaption + " - " + FormatDate(d.getTime());
						}
						else if (captions[2].equalsIgnoreCase(resources.getString("Month")))
						{
							if (bUseDate)
								axisCaption = FormatDate(d.getTime());
							// Month bins step a fixed 30 days, not a calendar month.
							d.set(Calendar.DAY_OF_YEAR, (d.get(Calendar.DAY_OF_YEAR) + 30));
							
							if (bUseDate)
								arrayCaption = axisCaption + " - " + FormatDate(d.getTime());	
						}
						
						if(bUseDate)
						{
						
//							(number of data items/10) rounded to the lower integer is the mod = multiple
//							if i is multiple of mod then use caption else ""
//							except when mod is 0 (the list has fewer than 10 entries)
							if(Math.round(dataArray.size() / 10) !=0 && (i % Math.round(dataArray.size() / 10)) != 0)
								axisCaptions.add("");
							else							
								axisCaptions.add(axisCaption); 	//keeps the axis not so cluttered :) 
						
							// Every used bin adds one caption, keeping captionArray aligned one to
							// one with dataArray.
							captionArray.add(arrayCaption);
							
							i++;
						}
					}
					// When bResult holds, these two entries follow all bin labels, so axisCaptions
					// ends with two more entries than dataArray.
					axisCaptions.add(resources.getString("Instances Per ") + captions[2]);
					axisCaptions.add("1");
					
				}
			} 
			catch (Exception ex) 
			{
				// A failure here is only logged; errorMessage is not set, and the columns below
				// are built from whatever the lists hold so far.
				LogInCatalina(ex);
			}
			finally 
			{
				DBUtils.closeStatement(stmt);
				DBUtils.closeResultSet(rs);
				DBUtils.closeConnection(conn);
			}
		}
		else 
		{
			errorMessage = resources.getString("gMaxFormatError");
		}	
		
		// Also reached when max is out of range or the query failed, so the head then comes from
		// captions[2] as the Time resource.
		rc1.setColumnHead(GetColumnHeadFromTimePeriod(captions[2]));
		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
		
		rc1.setDataArray(captionArray);//xAxisValues
		
		// total is the sum of all bin counts; bins 3, 5 and 2 give 10, and with no bins it stays
		// 0.
		int total = 0;
		for(int i = 0; i < dataArray.size(); i++)
			total += dataArray.get(i);
		rc2.setDataArray(GetPercentages(dataArray, total));
		
		CalculateGraphDataPointsAndPercentageOfTotal(dataArray, total, max);

		// Converted only after CalculateGraphDataPointsAndPercentageOfTotal has run, so rc3 shows
		// dataArray as it stands after that call.
		rc3.setDataArray(ConvertToString(dataArray));//values
	}

	/**
	 * Maps each element to its toString text in the same order; a null list returns null.
	 */
	private <T> ArrayList<String> ConvertToString(ArrayList<T> arr)
	{
		if (arr == null)
			return null;
		
		ArrayList<String> newArr = new ArrayList<String>();
		for (int i=0;i<arr.size();i++)
			newArr.add(arr.get(i).toString());
		
		return newArr;
	}
	
}
