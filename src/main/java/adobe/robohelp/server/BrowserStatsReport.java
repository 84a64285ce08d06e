/*
 * Builds a report of sessions per browser name and version. SetData reads request parameters and
 * cookies, builds one SQL query joining TUser and TSession, and fills the inherited column lists
 * with the top rows. Each result row becomes a label and a count, and after the loop a percentage;
 * the counts also feed the chart image. A bad max or date value sets errorMessage and returns
 * before the database is touched.
 */
package adobe.robohelp.server;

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

public class BrowserStatsReport extends Report {

	public BrowserStatsReport(ServletContext sc, HttpServletResponse res, HttpServletRequest req, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager resources){
		super(sc,res,req, DBMgr, strItemData, svrData, resources);
	}
	
	/**
	 * Fills firstCol with "name version", thirdCol with counts and secondCol with percentages, all
	 * in the same row order.
	 */
	protected void SetData(){
		int total=0;
		ArrayList<Integer> count = new ArrayList<Integer>();
		
		firstCol = new ArrayList<String>();
		secondCol = new ArrayList<String>();
		thirdCol = new ArrayList<String>();
		
		title = resources.getString("gTitleIncidents"); 
		imageSRC = "";
		graphTitle="";
		numCOl=3;
		col_head = new String[3];
		col_head[0]="Page";
		col_head[1]="% of Total";
		col_head[2]="Requests";
		col_align = new String[3];
		col_align[0]="left";
		col_align[1]="center";
		col_align[2]="center";
		col_width = new String[3];
		col_width[0]="";
		col_width[1]="100";
		col_width[2]="100";

		fields = new String[2];
		fields[0] = "pb_ReferringURL";
		fields[1] = "mycount";

		expandResults=0;
		displayCaptions = new String [2];

		displayCaptions[0]="Pie Chart";
		displayCaptions[1]="Bar Graph";
		displayOptions = new int[3];
		displayOptions[0]=1;
		displayOptions[1]=1;
		displayOptions[2]=0;
    
		legend = 1;
		displayMax =true;
		problemSolved = 0;
		bExcludeIP = true;
    
		// get parameters
		try { print=Integer.parseInt(GetServerVar("print","0")); } catch(NumberFormatException e) { print=0; }
		try { display=Integer.parseInt(GetServerVar("display","1")); } catch(NumberFormatException e) { display=1; }
		// The request value wins over the cookie; an empty or missing result falls back to 25
		// rows.
		String strMax=GetServerVar("max",GetCookie("max"));
		if (strMax == null || strMax.isEmpty())
		{
			max=25;
		}
		else
		{
			try { max=Integer.parseInt(strMax); } catch(NumberFormatException e) 
			{ 
				errorMessage=resources.getString("gMaxFormatError"); 
				return;
			}
		}
		action = GetServerVar("action","");
		String defaultDateRange=GetDateRange(29);
		date=GetServerVar("date",defaultDateRange);
		// The default dFrom and dTo are cut from fixed positions of the default range, characters
		// 0–9 and 19–28, so that string must keep this layout.
		dFrom=GetServerVar("dFrom",defaultDateRange.substring(0,10));
		dTo=GetServerVar("dTo",defaultDateRange.substring(19,29));
    
		sExclude = GetServerVar("excludeIP","");
		// The parsed max goes back into the cookie, so a later request without a max parameter
		// reuses it.
		SetCookie("max",Integer.toString(max));
		SetCookie("excludeIP",sExclude);
		dStart="";
		dEnd="";
		getDateOptionValue();
		String dateQuery="";
		String exculdeIPQuery = "";
		// Exclusion is a prefix match: the left part of the client IP, as long as sExclude, must
		// equal it. For "10.1." the left five characters are compared, so every client whose IP
		// starts with "10.1." is dropped.
		if (sExclude.isEmpty() == false)
		{
			// the excluded IP prefix is bound as a statement parameter
			exculdeIPQuery = "AND NOT (" + GetLeftSubstrFunction("TUser.us_ClientIP", sExclude.length()) + " = ?)";
		}
		// Computed for every request but only enforced below when a date option is set.
		boolean validDates = FormatStringAsDate(dStart)!=null && FormatStringAsDate(dEnd)!=null;
    
		// get report data
		if (!date.isEmpty()){
		    if (!validDates){
		    	errorMessage=resources.getString("gDateFormatError");
		    	return;
		    }
		    dateQuery="AND se_InitiationTime>="+GetSQLDate(dStart)+" AND se_InitiationTime<="+GetSQLDate(dEnd);
		}

		// Qualifies the area column with its table so the filter reads TUser in the two-table
		// join.
		strAreaQuery = strAreaQuery.replaceAll("ha_AreaName", "TUser.ha_AreaName");
		// make sql string
		strSQL = "SELECT us_BrowserName, us_BrowserVersion, COUNT(*) FROM TUser, TSession WHERE TUser.us_UserID = TSession.us_UserID AND ("+strAreaQuery+") " + exculdeIPQuery + dateQuery + " GROUP BY us_BrowserName, us_BrowserVersion ORDER BY COUNT(*) DESC";
    
		// Runs after the SQL text is built but before connecting, so a max outside 1 to
		// gMaxLimit-1 never reaches the database.
		if (max<=0 || max>=gMaxLimit){
			errorMessage=resources.getString("gMaxFormatError");
			return;
		}

		Connection conn = null;
		int j=0;
		try{
			conn = dbMgr.GetConnection();
			PreparedStatement stmt = conn.prepareStatement(strSQL);
			if (!sExclude.isEmpty())
			{
				// The exclusion clause holds the only placeholder, so it is parameter 1; without
				// exclusion nothing is bound.
				stmt.setString(1, sExclude);
			}
			ResultSet rs = stmt.executeQuery();
			
			// Rows arrive sorted by count, highest first, so stopping at max keeps the top
			// entries, and total sums only the kept rows. With rows X 1=50, Y 2=30, Z 3=20 and max
			// 2, firstCol is "X 1","Y 2", thirdCol is "50","30" and total is 80.
			while (rs.next() && j<max){
				firstCol.add(rs.getString(1)+" "+rs.getString(2));
				int temp = rs.getInt(3);
				thirdCol.add(Integer.toString(temp));
				count.add(new Integer(temp));
				total+=temp;
				j++;
			}
			stmt.close();
		} catch(SQLException ex) {
			// After a failed query the method still goes on to percentages and the image with
			// whatever rows were read.
			LogInCatalina(ex);
			errorMessage=resources.getString("gConnError");
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			DBUtils.closeConnection(conn);
		}
    
		// get percentages
		secondCol = GetPercentages(count,total);

		// Keeps the chart from asking for more bars than the rows kept.
		if (graphMax > max)
			graphMax=max;

		// get imageSource
		imageSRC = GetImageSource(display, count, firstCol, graphMax);
	}
}
