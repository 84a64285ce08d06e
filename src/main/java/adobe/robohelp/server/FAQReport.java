/*
 * Builds the report of most-asked questions for the Report base class. It sets the table layout,
 * then reads print, display, max and the date range from the request, with max falling back to a
 * cookie. Next it validates those values and counts actions of type 20 per question group in the
 * database. The column lists and chart data it fills are what the base class renders. Any invalid
 * parameter sets errorMessage and returns early, leaving the column lists empty.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only SetData is overridden; the constructor passes every argument to Report unchanged.
 */
public class FAQReport extends Report {

	/***************************************************************
	 * Constructor
	 ***************************************************************/
	public FAQReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData,
					 ServerData svrData, ResourceManager res)
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}
	
	/***************************************************************
	 * Get report data
	 ***************************************************************/
	protected void SetData()
	{
		int i;
		Connection conn = null; 
		int nCountTotal = 0;
		// The "% of Top N" caption shows num. It stays graphMax unless fewer rows than graphMax
		// come back.
		int num = graphMax;
		title = resources.getString("gTitleQuestions");
		numCOl = 3;
		
		/*--------------------------------------
		 Create objects that store report data 
		 --------------------------------------*/
		firstCol		= new ArrayList<String>();
		secondCol		= new ArrayList<String>();
		thirdCol  		= new ArrayList<String>();
		firstColDetail  	= new ArrayList<ArrayList<String>>();
		secondColDetail		= new ArrayList<ArrayList<String>>();
		thirdColDetail  	= new ArrayList<ArrayList<String>>();

		ArrayList<Integer> countCol = new ArrayList<Integer>();
		ArrayList<String> sortData = new ArrayList<String>();

		/*----------------------
		 Set table properties 
		 ---------------------*/
		col_head 	= new String[3];
		col_head[0] = "Question";
		col_head[1] = "% of Total";
		col_head[2] = "Times Asked";
		
		// Four alignments and widths are defined for a table of three headed columns.
		col_align		= new String[4];
		col_align[0] 	= "left";
		col_align[1] 	= "center";
		col_align[2] 	= "center";
		col_align[3] 	= "center";
		
		col_width 	= new String[4];
		col_width[0]	= "350";
		col_width[1]	= "100";
		col_width[2]    =  "100";
		col_width[3]	= "100";
		
		fields 		= new String[2];
		// These names match the aliases GroupDisplayName and mycount in the query below.
		fields[0]	= "GroupDisplayName";
		fields[1]  =  "mycount";
		
		expandResults		= 1;
		displayOptions		= new int[3];
		displayOptions[0] = 1;
		displayOptions[1] = 1;
		displayOptions[2] = 0;
		
		displayCaptions = new String[2];
		
		legend = 1;
		displayMax = true;
		
		problemSolved = 0;
		
		
		/*-----------------------------------
		 Retrieve parameters from the posted form 
		 -----------------------------------*/
		try { print	= Integer.parseInt(GetServerVar("print", "0")); }
		catch(NumberFormatException ex) { print = 0; }

		try { display = Integer.parseInt(GetServerVar("display", "1")); }
		catch(NumberFormatException ex) { display = 1; }
		
		// The request parameter wins over the "max" cookie. An empty value gives 25, and a
		// non-numeric one stops with a format error.
		String strMax = GetServerVar("max", GetCookie("max") );
		
		if(strMax == null || strMax.isEmpty())
			max = 25;//default is 25
		else
		{
			try { max = Integer.parseInt(strMax); }
			catch(NumberFormatException ex) 
			{ 
				errorMessage = resources.getString("gMaxFormatError");
				return;
			}	
		}

		action	= GetServerVar("action", "");
		
		// dFrom takes characters 0 to 9 and dTo characters 19 to 28 of the default range. The
		// string must therefore be at least 29 characters long, with 10-character dates at those
		// offsets.
		String defaultDateRange = GetDateRange(29);
		date    = GetServerVar("date",  defaultDateRange);
		dFrom   = GetServerVar("dFrom", defaultDateRange.substring(0, 10));
		dTo 	= GetServerVar("dTo",   defaultDateRange.substring(19,29));
		
		// The cookie is written before the dates and range are checked, so a value that later
		// fails still persists.
		SetCookie("max", Integer.toString(max));
		
		/*-----------------------------
		 Get/validate date values 
		 -------------------------------*/
		dStart = "";
		dEnd   = "";
		
		// dStart and dEnd are cleared first, so only what getDateOptionValue sets is converted to
		// SQL dates below.
		getDateOptionValue();

		/*------------------------------------------------------
		 convert dates to format that works for query in SQL 
		 ------------------------------------------------------*/
		String newdStart = "";
		String newdEnd   = "";
		if(!date.isEmpty())
		{
			newdStart = GetSQLDate(dStart);
			newdEnd   = GetSQLDate(dEnd);
		}
	
		String sDateQuery="";
		// The time filter is added only when both converted dates are non-empty; otherwise every
		// date is counted.
		if( (newdStart.isEmpty() || newdEnd.isEmpty()) == false)
			sDateQuery = "AND sa_Time>=" + newdStart + " AND sa_Time<=" + newdEnd + " ";

		boolean validDates = 	( FormatStringAsDate(dStart) == null || FormatStringAsDate(dEnd) == null ) ? false : true;
		
		// Unparseable dates are rejected only when a date option was given.
		if( !date.isEmpty() && !validDates)
		{ 
			errorMessage = resources.getString("gDateFormatError");
			return;
		}
			
		/*-----------------------------------------------
		 If the parameters are valid, get search data  
		 -----------------------------------------------*/
		if(max <= 0 || max >= gMaxLimit)
		{
			// max must lie between 1 and gMaxLimit - 1.
			errorMessage = resources.getString("gMaxFormatError");
			return;	
		}

		expandResults 		= 0; // No expansion
		
		// Count the actions of type 20 per question group, most frequent first
	    StringBuffer strSQL = new StringBuffer("SELECT MIN(sa_GroupDisplayName) AS GroupDisplayName, MIN(sa_SortData) AS SortData, COUNT(*) AS mycount FROM VSolutionAction");
		strSQL.append(" WHERE at_ActionTypeID=20") ;
		strSQL.append(" AND (sa_SortData IS NOT NULL) AND (sa_DisplayName IS NOT NULL) AND ("+strAreaQuery+") " + sDateQuery);
		strSQL.append(" GROUP BY sa_GroupDisplayName ORDER BY COUNT(*) DESC, MIN(sa_GroupDisplayName)");
		
		
		int temp;
	    nCountTotal = 0;
		try
		{
			conn = dbMgr.GetConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(strSQL.toString());
			i = 0;
			// Stops after max rows, and nCountTotal sums only those rows. For example, with max =
			// 25 and 40 groups, the percentages are shares of the top 25 rather than of all
			// questions.
			while (rs.next() && i < max) 
			{
				firstCol.add(rs.getString(1));
				sortData.add(rs.getString(2)); 
				temp = rs.getInt(3);
				nCountTotal += temp;
				countCol.add(new Integer(temp));
				thirdCol.add(Integer.toString(temp));
				i ++;
			}
			stmt.close();
		} 
		catch(Exception ex) { LogInCatalina(ex); }
		finally {
			// The connection is released in the finally block even when the query throws. The
			// statement is closed only when the loop finishes normally.
			DBUtils.closeConnection(conn);
		}

		/*----------------
		 Set the values 
		 ----------------*/
		if(nCountTotal > 0)
		{
			// The chart never shows more bars than the table has rows allowed.
			if( graphMax > max) 
				graphMax = max;
			
			CropText(firstCol);
		
			// Each count is turned into its share of nCountTotal.
			secondCol = GetPercentages(countCol, nCountTotal);  
			
			imageSRC	= GetImageSource(display, countCol, firstCol, graphMax);

			graphTitle  = GetGraphTitle3(countCol, nCountTotal, max);  
			// With fewer rows than graphMax, the caption uses the real row count; for example, 7
			// rows gives "% of Top 7".
			if (sortData.size() < graphMax) num = sortData.size();
		}
		
		// The captions are set even when no rows were found.
		displayCaptions[0] = "% of Top " + num;
		displayCaptions[1] = "Times Asked";
	}
	
}
