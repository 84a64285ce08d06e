package adobe.robohelp.server;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Counts sessions per operating system, highest count first, with each row's share of the rows
 * shown.
 */
public class OSStatsReport extends Report
{
	
public OSStatsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
	        DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res)
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
    protected void SetData()
	{
		ArrayList<Integer> count = new ArrayList<Integer>();
		firstCol = new ArrayList<String>();
		secondCol = new ArrayList<String>();
		thirdCol = new ArrayList<String>();

		title = resources.getString("gTitleIncidents");
		imageSRC = "";
		graphTitle = "";
		numCOl = 3;

		//column headers
		col_head = new String[numCOl];
		col_head[0] = "Operating System";
		col_head[1] = "% of Total";
		col_head[2] = "Sessions";

		//column alignments
		col_align = new String[numCOl];
		col_align[0] = "left";
		col_align[1] = "center";
		col_align[2] = "center";

		//column widths in pixels
		col_width = new String[numCOl];
		col_width[0] = ""; //empty string means that there is no width assigned.
		col_width[1] = "100";
		col_width[2] = "100";

		fields = new String[2]; 
		fields[0] = "pb_ReferringURL";
		fields[1] = "mycount";

		expandResults = 0; //NO expanded results

		//captions for the display option
		displayCaptions = new String[2];
		displayCaptions[0] = "Pie Chart";
		displayCaptions[1] = "Bar Graph";

		//display options for the specified info
		//1st the graphical display
		displayOptions = new int[3];
		displayOptions[0] = 1;
		//2nd the distinct display ( 0 == no distinct, 1 == distinct)
		displayOptions[1] = 1; 
		displayOptions[2] = 0;

		legend = 1;
		displayMax = true; //specify that this report has a maximum number of values to display
		problemSolved = 0;

		bExcludeIP = true; //exclude IP address for incidents

		//set the print option
		try{
			print = Integer.parseInt(GetServerVar("print", "0"));
		}catch(NumberFormatException ex){
			print = 0;
		}

		//set the display style
		try{
			display = Integer.parseInt(GetServerVar("display", "1"));
		}catch(NumberFormatException ex){
			display = 1;
		}

		//get the top value to specify how many entries we want to include
		String strMax = GetServerVar("max",GetCookie("max"));
		// A missing max falls back to 25. A non-numeric max stops with a format error before any
		// query runs.
		if( strMax==null || strMax.isEmpty()){
			max = 25;
		}else{
			//validate format
			try{
				max = Integer.parseInt(strMax);
			}catch(NumberFormatException ex){
				errorMessage = resources.getString("gMaxFormatError");
				return;
			}
		}

		action = GetServerVar("action", "");	// get the action
		// The defaults take the start date from the first 10 characters and the end date from
		// characters 19 to 28, so the range string must have at least 29 characters.
		String defaultDateRange = GetDateRange(29);
		date = GetServerVar("date", defaultDateRange);
		dFrom = GetServerVar("dFrom",defaultDateRange.substring(0,10));
		dTo = GetServerVar("dTo",defaultDateRange.substring(19,29));

		sExclude = GetServerVar("excludeIP", "");
		SetCookie("max",Integer.toString(max));		
		SetCookie("excludeIP",sExclude);

		// Get the dates
		dStart="";
		dEnd="";
		getDateOptionValue();

		String exculdeIPQuery = "";
		// Quotes are doubled to keep the value inside the SQL literal. A prefix of the client IP,
		// as long as the value, is compared, so "10.1" excludes every address starting with it.
		if (!sExclude.isEmpty()){
			exculdeIPQuery = "AND NOT (" + GetLeftSubstrFunction(
					"TUser.us_ClientIP", sExclude.length()) + " = '"
					+ sExclude.replace("'", "''") + "')";
		}

		String dateQuery = "";
		boolean validDates = FormatStringAsDate(dStart) != null && FormatStringAsDate(dEnd) != null; 
		// Dates filter only when a date is given; an unparsable start or end stops before the
		// query.
		if( !date.isEmpty()){
			if(!validDates){
				errorMessage = resources.getString("gDateFormatError");
				return;
			}else{
				dateQuery = "AND se_InitiationTime>=" + GetSQLDate(dStart)
				        + " AND se_InitiationTime<=" + GetSQLDate(dEnd);
			}
		}

		// Prefixes the area column with TUser for the join of TUser and TSession.
		strAreaQuery = strAreaQuery.replaceAll("ha_AreaName", "TUser.ha_AreaName");

		strSQL = "SELECT us_OperatingSystem, COUNT(*) FROM TUser, TSession"
		        + " WHERE TUser.us_UserID = TSession.us_UserID AND("
		        + strAreaQuery + ") " + exculdeIPQuery + dateQuery
		        + " GROUP BY us_OperatingSystem ORDER BY COUNT(*) DESC";
	
		// Only 1 to gMaxLimit - 1 rows are allowed; anything else reports a format error and runs
		// no query.
		if (max > 0 && max < gMaxLimit){
			int total = 0;
			int temp;
			Connection conn = null;
			int j = 0;
			try
			{
				conn = dbMgr.GetConnection();

				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(strSQL);

				// Only the first max groups are summed. With max 2 and counts 50, 30, 20, the
				// total is 80 and the shares are 62.5% and 37.5%.
				while(rs.next() && j<max){
					
					firstCol.add(rs.getString(1));
					temp = rs.getInt(2);
					thirdCol.add(Integer.toString (temp));
					count.add(new Integer (temp));
					total += temp;
					j++;
				}

				stmt.close();
			}catch(SQLException ex){
				LogInCatalina(ex);
				errorMessage = resources.getString("gConnError");
			}
			finally
			{
				DBUtils.closeConnection(conn);
			}
			// Also runs after an SQL error, over whatever rows were read before it.
			secondCol =GetPercentages(count, total);
			CropText(firstCol); //crop the text if needed
			
			//do not graph more entries than requested
			if(graphMax>max){
				graphMax = max;
			}
			imageSRC=GetImageSource(display, count, firstCol, graphMax);
		}else{
			errorMessage = resources.getString("gMaxFormatError");
		}
	}
}
