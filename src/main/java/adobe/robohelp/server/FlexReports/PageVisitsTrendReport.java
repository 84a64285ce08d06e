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

/**
 * Implementation of the Knowledge Base Usage Trend report.
 * 
 * <p>
 * The KB Usage Trend report shows how many solutions were viewed per time period.
 */
public class PageVisitsTrendReport  extends Report
{
	/**
	 * dataArray holds one count per time bin and captionArray one label per bin, index for index;
	 * captions[0] is the first bin's start date and captions[2] the bin unit.
	 */
	ArrayList<Integer> dataArray;
	ArrayList<String> captionArray;
	String[] captions;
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
	public PageVisitsTrendReport(ServletContext sc,HttpServletResponse response,HttpServletRequest  request,DatabaseManager DBMgr,String strItemData,ServerData svrData,ResourceManager res)
	{
		super(sc,response,request,DBMgr,strItemData,svrData,res);
	}

	/**
	 * Counts the number of rows in the report.
	 * @return int - Number of rows in the report or -1 if the request parameters are invalid 
	 */
    protected int countNumRows()
    {
    	// Clears the fields on the object itself, so later code sees empty strings rather than
    	// request values when there is no date filter.
    	int count = 0;
    	if(this.date.isEmpty())
    	{
    		this.dStart="";
    		this.dEnd="";
    	}
		boolean validDates= ((Report.FormatStringAsDate(dStart)!=null) &&(Report.FormatStringAsDate(dEnd)!=null));
    	String countSQL = "SELECT count(*) FROM TSolutionAction";
		if(!this.date.isEmpty())
		{
    		if(!validDates)
    		{
    			this.errorMessage=resources.getString("gDateFormatError");
    			return -1;
    		}
    		// Both branches open the WHERE clause, so the action-type condition can always be
    		// appended with AND.
    		countSQL += " WHERE ("+this.strAreasQuery+") AND sa_Time>=? AND sa_Time<=?";
		}
		else
		{
			countSQL += " WHERE ("+this.strAreasQuery+")";
		}

		//Restrict this to only look at solution views
		countSQL+= " AND at_ActionTypeID = 30";
    	Connection conn = null;
    	ResultSet rs = null;
    	PreparedStatement stmt = null;

    	try
    	{
    		conn = dbMgr.GetConnection();
    		stmt = conn.prepareStatement(countSQL);
			int paramIx = 1;
			try{paramIx = this.SetRequestedAreasInPStmt(stmt, paramIx);}
			catch(SQLException e){this.errorMessage= resources.getString("gAreaFormatError");return -1;}//has to be a format exception as passed in to function
			if(!this.date.isEmpty())
			{
				try
				{
					paramIx=this.SetSQLDateInPStmt(stmt, paramIx, dStart);
					paramIx=this.SetSQLDateInPStmt(stmt, paramIx, dEnd);
				}
				catch(SQLException e1){this.errorMessage=resources.getString("gDateFormatError");return -1; }//has to be a format exception as passed in to function
			}


    		// There is no limit clause here, so only the area and date placeholders are bound.
    		rs = stmt.executeQuery();
    		
    		if(rs.next())
    			count = rs.getInt(1);
    	}
    	catch(Exception ex)
    	{
    		LogInCatalina(ex);
    	}
    	finally
    	{
			DBUtils.closeStatement(stmt);
    		DBUtils.closeResultSet(rs);
    		DBUtils.closeConnection(conn);

    	}
    	// Any database error is logged and leaves count at 0 with no error message; only the area
    	// and date checks return -1.
    	return count;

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
    	//Report is correspondent to the numbers of the supported options.
    	//If supported the report is displayed using the original graph,
    	//if not supported an alternative from the supported list is used.
    	if (this.operation.equals("fetchReportResultCount"))
    	{
    		// The count-only request stops here, before any column is built; only a count of at
    		// least gMaxLimit sets an error.
    		int count = countNumRows();
			if(count>=gMaxLimit)
				this.errorMessage= resources.getString("gLargeDataError");
			return;
    	}
		displayOptions = new int[3];
		displayOptions[0] = 0;//pie chart
		displayOptions[1] = 0;//bar chart
		displayOptions[2] = 1;//line chart
        bIsTable = true;
    	problemSolved = 0;

		int index = 0;
		ReportColumn rc1 = new ReportColumn(this.getReportColumnName(index++),"time",true,false);
		this.columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(this.getReportColumnName(index++),"percentOfTotal",false,false);
		this.columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(this.getReportColumnName(index++),"pageviews",false,true);
		rc3.setDataType("intCount");
		this.columns.add(rc3);
		dataArray = new ArrayList<Integer>();
		captionArray = new ArrayList<String>();
		captions = new String[3];
		// This is the default unit label; GetDataGroupedByDate may replace it, and it still feeds
		// the column head below when the query is skipped or fails.
		captions[2] = this.resources.getString("Time");
    	if(this.date.isEmpty())
    	{
    		this.dStart="";
    		this.dEnd="";
    	}
		boolean validDates= ((Report.FormatStringAsDate(dStart)!=null) &&(Report.FormatStringAsDate(dEnd)!=null));
		this.strSQL= "SELECT sa_Time FROM TSolutionAction";
		if(!this.date.isEmpty())
		{
    		if(!validDates)
    		{
    			this.errorMessage=resources.getString("gDateFormatError");
    			return;
    		}
    		this.strSQL+=" WHERE ("+this.strAreasQuery+") AND sa_Time>=? AND sa_Time<=?";
		}
		else
		{
			this.strSQL+=" WHERE ("+this.strAreasQuery+")";
		}

		//Restrict this to only look at solution views
		this.strSQL+= " AND at_ActionTypeID = 30";
		strSQL = strSQL +
			" ORDER BY sa_Time"+this.strResultsLimitQuery;
		
		// max must be from 1 to gMaxLimit minus 1; otherwise the error is set, but the columns are
		// still filled below from empty arrays.
		if( (max > 0) && (max < gMaxLimit)  )
		{
			boolean bExcludeWeekends = false;
			
			// Only the value "on", in any letter case, turns weekend exclusion on.
			if (this.weekend.equalsIgnoreCase("on"))
				bExcludeWeekends = true;


			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try
			{

				conn = dbMgr.GetConnection();
				// The result set is scrollable rather than forward-only, because a forward-only
				// result set throws on any cursor move other than next().
				stmt = conn.prepareStatement(strSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, 
						ResultSet.CONCUR_READ_ONLY);
				int paramIx = 1;
				try{paramIx = this.SetRequestedAreasInPStmt(stmt, paramIx);}
				catch(SQLException e){this.errorMessage= resources.getString("gAreaFormatError");return;}//has to be a format exception as passed in to function
				if(!this.date.isEmpty())
				{
					try
					{
						paramIx=this.SetSQLDateInPStmt(stmt, paramIx, dStart);
						paramIx=this.SetSQLDateInPStmt(stmt, paramIx, dEnd);
					}
					catch(SQLException e1){this.errorMessage=resources.getString("gDateFormatError");return; }//has to be a format exception as passed in to function
				}
				try
				{
					paramIx=this.SetMinMaxLimitInPStmt(stmt, paramIx);
				}
				catch(SQLException e){this.errorMessage=resources.getString("gMaxResultsFormatError");return; }//has to be a format exception as passed in to function			

				rs = stmt.executeQuery();

				boolean bResult = GetDataGroupedByDate(rs, 100, "sa_Time", dataArray, captions, dStart, dEnd, bExcludeWeekends);
				// week and month bins hold whole weeks: no day of them is left out
				bExcludeWeekends &= captions[2].equalsIgnoreCase(resources.getString("Hour")) || captions[2].equalsIgnoreCase(resources.getString("Day"));

				if (bResult)
				{
					Calendar d = Calendar.getInstance();
					d.setTime(FormatStringAsDate(captions[0]));
					
					// i moves only when a date is used, so skipped weekend slots consume no bin.
					// The loop ends because weekend exclusion was cleared for every unit but Hour
					// and Day, so an unrecognized unit, which never advances d, still advances i
					// on each pass.
					for (int i = 0; i < dataArray.size();)
					{
						boolean bUseDate = true;
						if (bExcludeWeekends)
							if ((d.get(Calendar.DAY_OF_WEEK) <= 1) || (d.get(Calendar.DAY_OF_WEEK) >= 7))
								bUseDate = false;	// exclude date
						String axisCaption = "";
						String arrayCaption = "";	
						if (captions[2].equalsIgnoreCase(resources.getString("Hour")))
						{
							if (bUseDate)
								axisCaption = FormatDate(d.getTime()) + " " + FormatTime(d.getTime());
							// A lenient Calendar rolls hour 24 over into the next day, so 23:00
							// becomes 00:00 of the day after.
							d.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY) + 1);
							if (bUseDate)
								arrayCaption = axisCaption + " - " +  FormatTime(d.getTime());
						}
						else if (captions[2].equalsIgnoreCase(resources.getString("Day")))
						{
							
							if (bUseDate)
								axisCaption = FormatDate(d.getTime());
							// Rolls over month and year ends, so day 365 of a non-leap year plus
							// one becomes the first day of the next year.
							d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 1);
							if (bUseDate)
							{	
								arrayCaption = axisCaption;		
								// The dates are compared as formatted strings, so any time on the
								// same day counts as today.
								String todayString = FormatDate(new Date());
								if (axisCaption.equalsIgnoreCase(todayString))
									arrayCaption +=  resources.getString(" (Today)");
							}
						}
						else if (captions[2].equalsIgnoreCase(resources.getString("Week")))
						{
							
							if (bUseDate)
								axisCaption = FormatDate(d.getTime());
							d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 7);
							
							if (bUseDate)	
								arrayCaption = axisCaption + " - " + FormatDate(d.getTime());
													
						}				
						else if (captions[2].equalsIgnoreCase(resources.getString("Month")))
						{
							if (bUseDate)
								axisCaption = FormatDate(d.getTime());
							// A month bin is taken as 30 days, so labels drift from calendar
							// months; in a non-leap year, 1 January to 31 January is followed by
							// 31 January to 2 March.
							d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 30);
							if (bUseDate)
								arrayCaption = axisCaption + " - " + FormatDate(d.getTime());
						}				
						
						if (bUseDate)
						{					
							// Labels are added only for used dates, keeping captionArray aligned
							// with dataArray.
							captionArray.add(arrayCaption);
							i++;			// only move ahead if we used this date
						}
					}
				}
			}
			catch (Exception ex)
			{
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

		// Runs on every path, including errors, using whatever unit captions[2] holds.
		rc1.setColumnHead(GetColumnHeadFromTimePeriod(captions[2]));
		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
		rc1.setDataArray(captionArray);

		// now we need to calculate the %age of total column into the correct array
		int total = 0;
		//Display options is an array that point out which types of charts in which the report can be displayed.
		//Below code calculates the needed data in order to supply the relevant report data as charts.
		for (int i = 0; i < dataArray.size(); i++)
			total = total + dataArray.get(i).intValue();

		rc2.setDataArray(GetPercentages(dataArray, total));
		CalculateGraphDataPointsAndPercentageOfTotal(dataArray, total, this.max);
		
		// The counts are replaced by strings last because the steps above need them as integers.
		rc3.setDataArray(ConvertToString(dataArray));
	}
	/**
	 * Converts the values of given  array to string 
	 * @param <T> the type of the array
	 * @param arr the Array
	 * @return the Array of strings
	 */
	private <T> ArrayList<String> ConvertToString(ArrayList<T> arr)
	{
		// A null input gives a null output; dataArray is always set before this is called.
		if(arr==null)
			return null;
		ArrayList<String> newArr = new ArrayList<String>();
		for(int i=0;i<arr.size();i++)
		{
			newArr.add(arr.get(i).toString());
		}
		return newArr;
	}
}
