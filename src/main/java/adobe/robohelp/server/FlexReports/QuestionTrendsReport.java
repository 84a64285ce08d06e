/*
 * Builds a chart of how the share of unanswered questions changes over time. A first query reads
 * the timestamps of action type 20 rows, and GetDataGroupedByDate turns them into per-bucket
 * counts plus a range and a bucket unit. A second query repeats this for rows whose sa_NumericData
 * is null, reusing that range so that both count lists line up bucket by bucket. Each bucket's
 * percentage goes into the Y column, and axis captions built by walking a Calendar go into the X
 * column. dStart and dEnd are shared across both phases and are overwritten between them.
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

public class QuestionTrendsReport extends Report
{

	public QuestionTrendsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) 
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@SuppressWarnings("unchecked")
	protected void SetData() 
	{
		displayOptions = new int[3];
		displayOptions[0]=0;
		displayOptions[1]=0;
		displayOptions[2]=1;
		
		// Output is a chart, not a table, and this report sets problemSolved to 0.
		bIsTable=false;
		problemSolved=0;
		
		
		// Create new column
		int index = 0;
		
		// Time is the X axis, a headless column is later padded with blanks, and percentUnanswered
		// is the Y axis, which ReportColumn types as a number.
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++), "Time", true, false);
		columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++), "", false, false);
		columns.add(rc2);
		ReportColumn rc3 = new ReportColumn (getReportColumnName(index++), "percentUnanswered", false, true);
		columns.add (rc3);
		
		ArrayList<Integer> dataArray = new ArrayList<Integer>();
		ArrayList<Integer> dataArray2 = new ArrayList<Integer>();
		ArrayList<String> axisCaptions = new ArrayList<String>();
		// The grouping reads index 0 and 1 as the range bounds and index 2 as the bucket unit; if
		// "Time" is left in place, no unit branch in the caption loop matches.
		String [] captions = new String[3];
		captions[2]= "Time";
		String[] captions2 = new String[3];
		captions2[2]= "Time";

		// With no date filter the bounds are blanked; validDates is then false, but it is only
		// checked when a date was given.
		if (date.isEmpty()){
			dStart="";
			dEnd="";
		}
		boolean validDates = (FormatStringAsDate(dStart)!=null) && (FormatStringAsDate(dEnd)!=null);
		if(!date.isEmpty() && !validDates){
			errorMessage = resources.getString("gDateFormatError");
			return;
		}
		
		// Placeholders appear as areas, then two dates, then the limit, and the pIx binding below
		// must follow that same order.
		String sql = "SELECT sa_Time AS sDate FROM TSolutionAction WHERE (" + strAreasQuery + ") AND ";
		if (!date.isEmpty()){
			sql  += " sa_Time>=? AND sa_Time<=? AND ";
		}
		sql  += "at_ActionTypeID=20 ORDER BY sa_Time" + strResultsLimitQuery;
		// The limit is checked before any connection is opened, so an out-of-range max never
		// reaches the database.
		if (max <= 0 || max >= gMaxLimit) {
			errorMessage = resources.getString("gMaxFormatError") ;
			return;
		}
		
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int pIx = 1;
			// Each binder returns the next free index; if one throws SQLException, SetData returns
			// with a message, and finally still closes the resources.
			try { pIx = SetRequestedAreasInPStmt(stmt, pIx); } 
			catch(SQLException ex) {errorMessage = resources.getString("gAreaFormatError"); return;}
			
			if(!date.isEmpty()){
				try { pIx = SetSQLDateInPStmt(stmt, pIx, dStart); 
				pIx = SetSQLDateInPStmt(stmt, pIx, dEnd); }
				catch(SQLException ex) {errorMessage = resources.getString("gDateFormatError"); return;}
			}
			
			try { pIx = SetMinMaxLimitInPStmt(stmt, pIx); } 
			catch(SQLException ex) {errorMessage = resources.getString("gMaxResultsFormatError"); return;}
			
			rs = stmt.executeQuery();
			
			// Fills dataArray with counts per bucket and writes the chosen range and unit into
			// captions.
			boolean bResult = GetDataGroupedByDate(rs,100, "sDate", dataArray, captions,dStart,dEnd,false); 
			
			if (bResult){
				Calendar d  = Calendar.getInstance();
				d.setTime(FormatStringAsDate(captions[0]));
				// Adopting the grouping's own bounds makes the second query and grouping cover the
				// same span, so index i means the same period in both lists.
				dStart=captions[0];
				dEnd=captions[1];

				// d advances one bucket per pass, and each axis caption is the bucket's start
				// date; hourly buckets also get the start time.
				for (int i=0; i<dataArray.size(); i++){
					//genera las contrapartes de Flex para los resultados
					String axisCaption = FormatDate(d.getTime());
					String arrayCaption= "";

					if (captions[2].equalsIgnoreCase(resources.getString("Hour"))){
						axisCaption += " " + FormatTime(d.getTime());
						// Calendar is lenient by default, so hour 23+1 rolls over to midnight of
						// the next day.
						d.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY)+1);
						arrayCaption= axisCaption + " - " + FormatTime(d.getTime());
					}
					else if (captions[2].equalsIgnoreCase(resources.getString("Day"))){
						d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR)+1);
						String todayString = FormatDate(new Date());
						arrayCaption = axisCaption;
						if (axisCaption.equalsIgnoreCase(todayString))
							arrayCaption += resources.getString(" (Today)");
					}
					else if (captions[2].equalsIgnoreCase(resources.getString("Week"))){
						d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR)+7);
						arrayCaption= axisCaption + " - " + FormatDate(d.getTime());
					}
					else if (captions[2].equalsIgnoreCase(resources.getString("Month"))){
						// Month buckets advance a fixed 30 days rather than to the next calendar
						// month.
						d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR)+30);
						arrayCaption= axisCaption + " - " + FormatDate(d.getTime());
					}
					axisCaptions.add(axisCaption);
				}
			}
			
		} catch (Exception e) { LogInCatalina(e); }
		finally 
		{
			DBUtils.closeStatement(stmt);
			DBUtils.closeResultSet(rs);
			DBUtils.closeConnection(conn);
		}
		
		ArrayList<String> anData = new ArrayList<String>();
		// Checked again because dStart and dEnd may now hold the captions taken from the first
		// grouping.
		validDates = (FormatStringAsDate(dStart)!=null) && (FormatStringAsDate(dEnd)!=null);
		if(!date.isEmpty() && !validDates){
			errorMessage = resources.getString("gDateFormatError");
			return;
		}
		
		sql = "SELECT sa_Time AS sDate FROM TSolutionAction WHERE (" + strAreasQuery + ") AND ";
		if (!date.isEmpty()){
			sql  += " sa_Time>=? AND sa_Time<=? AND ";
		}
		// Same as the first query, except it only counts rows with no sa_NumericData, which are
		// the unanswered ones.
		sql += "(sa_NumericData IS NULL) AND at_ActionTypeID=20 ORDER BY sa_Time" + strResultsLimitQuery;
		
		if (max > 0 && max < gMaxLimit) 
		{
			conn = null;
			rs = null;
			stmt = null;
			
			try 
			{
				conn = dbMgr.GetConnection();
				
				stmt = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// The axis labels are the column heads "Time" and "percentUnanswered".
				strXAxisLabel = rc1.getColumnHead();
				strYAxisLabel = rc3.getColumnHead();
				int pIx = 1;
				try { pIx = SetRequestedAreasInPStmt(stmt, pIx); } 
				catch(SQLException ex) {errorMessage = resources.getString("gAreaFormatError"); return;}
				
				if (!date.isEmpty()){
					try { pIx = SetSQLDateInPStmt(stmt, pIx, dStart); 
					pIx = SetSQLDateInPStmt(stmt, pIx, dEnd); }
					catch(SQLException ex) {errorMessage = resources.getString("gDateFormatError"); return;}
				}
				
				try { pIx = SetMinMaxLimitInPStmt(stmt, pIx); } 
				catch(SQLException ex) {errorMessage = resources.getString("gMaxResultsFormatError"); return;}
				
				rs = stmt.executeQuery();
				
				boolean bResult = GetDataGroupedByDate(rs,100, "sDate", dataArray2,captions2,dStart,dEnd,false);
				
				if (bResult){
					int nTotal = 0; 
					int nUnanswered = 0;
					// Percentages are added only where an unanswered bucket exists, so anData can
					// be shorter than dataArray; totals always sum every bucket.
					for (int i=0; i<dataArray.size(); i++){
						if (i<dataArray2.size()) {
							anData.add(new Integer(ToPercent(dataArray2.get(i), dataArray.get(i))).toString());
							nUnanswered += dataArray2.get(i);
						}
						nTotal += dataArray.get(i);
					}
					// The overall share is computed from the summed counts rather than by
					// averaging the per-bucket percentages.
					percentageUnanswered = toPercent(nUnanswered, nTotal);
				}
			} 
			catch (Exception e) { LogInCatalina(e); } 
			finally 
			{
				DBUtils.closeStatement(stmt);
				DBUtils.closeResultSet(rs);
				DBUtils.closeConnection(conn);
			}			
		} else {
			errorMessage = resources.getString("gMaxFormatError") ;
			return;
		}		
		
		// rc2 gets one empty entry per caption, so all three columns have matching lengths.
		rc1.setDataArray(axisCaptions);
		for (int i=0; i<rc1.getDataArray().size(); i++)
			rc2.getDataArray().add ("");
		rc3.setDataArray(anData);

	}

	/**
	 * A total of 0 or less returns nNum unchanged and a negative nNum returns 0; otherwise integer
	 * division truncates before rounding, so 3 of 8 gives 300/8 = 37.
	 */
	private int ToPercent (int nNum, int nTotal){
		int sPercent;

		if (nTotal<=0){
			return (nNum);
		}
		if (nNum<0)
			return 0;
		else{
			sPercent =Math.round((nNum*100)/(nTotal));
			return sPercent;
		}
	}	
}
