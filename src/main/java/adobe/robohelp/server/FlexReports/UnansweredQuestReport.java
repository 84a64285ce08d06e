/*
 * Builds a table of unanswered search terms, ranked by how often they were searched. When an
 * action is supplied, it is passed to updateDatabase first, and then the dates and max are
 * validated. The query groups the unsolved, unanswered type 20 rows by display name, and also by
 * area when that column is requested, ordering by count descending. Up to max rows fill the term,
 * count, optional area and optional last-asked columns, while id receives each row's sort data in
 * the same order. Afterwards, percentages and graph points are derived from the collected counts
 * and their total.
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

public class UnansweredQuestReport extends Report
{
	public UnansweredQuestReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) 
	{
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@SuppressWarnings("unchecked")
	protected void SetData() 
	{
		displayOptions = new int[3];
		displayOptions[0]=1;
		displayOptions[1]=1;
		displayOptions[2]=0;
		
		bIsTable=true;
		problemSolved=1;
			
		// Add the columns to the report.
		int index = 0;
		// The fixed columns are term (X axis), percent of total, and count (Y axis, typed
		// intCount); the area and last-asked columns are appended only when requested, so they
		// take the next indexes.
		ReportColumn rc1 = new ReportColumn(getReportColumnName(index++), "Term", true, false);
		columns.add(rc1);
		ReportColumn rc2 = new ReportColumn(getReportColumnName(index++), "percentOfTotal", false, false);
		columns.add(rc2);
		ReportColumn rc3 = new ReportColumn(getReportColumnName(index++), "Times Searched", false, true);
		rc3.setDataType("intCount");
		columns.add(rc3);
		
		boolean bAreaColumn = isColumnRequested ("area");
		boolean bLastTimeColumn = isColumnRequested("lastAsked");

		// rc4 and rc5 stay null when not requested, and every later use is guarded by the same
		// flag.
		ReportColumn rc4; ReportColumn rc5; 
		
		rc4 = null;
		if (bAreaColumn){
			rc4 = new ReportColumn(getReportColumnName(index++), "area", false, false);
			columns.add(rc4);
		}
	
		rc5=null;
		if (bLastTimeColumn){
			rc5 = new ReportColumn(getReportColumnName(index++), "lastAsked", false, false);
			columns.add(rc5);
		}
		
		id = new ArrayList<String>();
		ArrayList<Integer> countCol = new ArrayList<Integer>();
		int nCountTotal = 0;						

		// This runs before validation, so a database update is attempted even when the dates or
		// max are later rejected.
		if (!action.isEmpty())
			updateDatabase(action,"TSolutionAction","sa_SortData",max,"sa_ProblemSolved",0);

		boolean validDates = (FormatStringAsDate(dStart)!=null) && (FormatStringAsDate(dEnd)!=null);
		if(!date.isEmpty() && !validDates){
			errorMessage = resources.getString("gDateFormatError");
			return;
		}
	
		String sDateQuery = "";
		if (!date.isEmpty())
			sDateQuery = "AND sa_Time>=? AND sa_Time<=? ";
		if (max <= 0 || max >= gMaxLimit) {
			errorMessage = resources.getString("gMaxFormatError") ;
			return;
		}
		
		// Grouping by ha_AreaName as well means one term asked in two areas yields two rows, each
		// with its own count.
		String strSQL1 = "";String strSQL2 = "";
		if (bLastTimeColumn)
			strSQL1 = ", MAX(sa_Time) as sTime";
		if (bAreaColumn)
			strSQL1+=", ha_AreaName";
		StringBuffer strSQL = new StringBuffer("SELECT MIN(sa_GroupDisplayName) AS DisplayName, MIN(sa_SortData) AS SortData, COUNT(*) AS mycount"+strSQL1+" FROM VSolutionAction");
		strSQL.append(" WHERE at_ActionTypeID=20 AND ( sa_NumericData IS NULL ) AND (sa_SortData IS NOT NULL) " + sDateQuery+" AND ( sa_ProblemSolved IS NULL OR sa_ProblemSolved =0 ) AND ("+strAreasQuery+")" );
		if (bAreaColumn)
			strSQL2="ha_AreaName, ";
		strSQL.append(" GROUP BY "+strSQL2+"sa_GroupDisplayName ORDER BY COUNT(*) DESC, MIN(sa_GroupDisplayName)"+strResultsLimitQuery);
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		nCountTotal = 0;
		ArrayList<String> displayName= new ArrayList<String>();
		
		int j=0;
		
		try {
			conn = dbMgr.GetConnection();
			stmt = conn.prepareStatement(strSQL.toString());
			// Here the dates come before strAreasQuery in the WHERE clause, so they are bound
			// first, unlike in the trends report.
			int pIx = 1;
			if(!date.isEmpty()){
				try { pIx = SetSQLDateInPStmt(stmt, pIx, dStart); 
				pIx = SetSQLDateInPStmt(stmt, pIx, dEnd); }
				catch(SQLException ex) {errorMessage = resources.getString("gDateFormatError"); return;}
			}
			//Add requested areas to statement
			try { pIx = SetRequestedAreasInPStmt(stmt, pIx); } 
			catch(SQLException ex) {errorMessage = resources.getString("gAreaFormatError"); return;}
			try { pIx = SetMinMaxLimitInPStmt(stmt, pIx); } 
			catch(SQLException ex) {errorMessage = resources.getString("gMaxResultsFormatError"); return;}
			rs = stmt.executeQuery();
		
			// Rows beyond max are read but not stored, so nCountTotal covers only the stored rows.
			while(rs.next()){   // Add records
				
				if (j<max){
					displayName.add( rs.getString(1) );
					// Column 2 is MIN(sa_SortData), kept in id in step with displayName.
					id.add(rs.getString(2) ); // 2 - hidden data (sa_SortData)
					int temp = rs.getInt(3);  // 3 - frequency count
					nCountTotal+=temp;
					countCol.add(temp);
					rc3.getDataArray().add(Integer.toString(temp));
					if (bAreaColumn)
						rc4.getDataArray().add(rs.getString("ha_AreaName"));
					if (bLastTimeColumn){
						Date d = DateUtils.getDate(rs, "sTime");
						rc5.getDataArray().add(FormatSafeDateTime(d));
					}
				}
				j++;
			}
		} catch (Exception e) {LogInCatalina(e);}
		finally 
		{
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
		
		// Percentages use nCountTotal, so with counts 6, 3 and 1 each row is measured against 10.
		CropText (displayName);
		rc1.setDataArray(displayName);
		rc2.setDataArray(GetPercentages(countCol, nCountTotal));
		
		CalculateGraphDataPointsAndPercentageOfTotal(countCol, nCountTotal, max);
		
		strXAxisLabel = rc1.getColumnHead();
		strYAxisLabel = rc3.getColumnHead();
	}

}
