/*
 * Lists the help-system errors of the current area that are not yet marked solved, newest first,
 * as a three-column report. SetData sets up the layout and reads the request variables max and
 * action. A non-empty action updates the error table before the query runs. Error rows are then
 * read up to max, and their times are formatted and their details cropped into the columns.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DBUtils;
import adobe.robohelp.server.db.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The help-system errors not yet marked solved: when, which error and its detail. */
public class HelpSysErrReport extends Report {
    public HelpSysErrReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
            DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
        super(sc, response, request, DBMgr, strItemData, svrData, res);
    }

    @Override
    protected void SetData() {
        title = resources.getString("gTitleIncidents");
        numCOl = 3;
        firstCol = new ArrayList<String>();
        secondCol = new ArrayList<String>();
        thirdCol = new ArrayList<String>();
        id = new ArrayList<String>();
        firstColDetail = new ArrayList<ArrayList<String>>();
        secondColDetail = new ArrayList<ArrayList<String>>();
        thirdColDetail = new ArrayList<ArrayList<String>>();
        col_head = new String[] { "Date", "Error", "Detail" };
        col_align = new String[] { "left", "left", "left" };
        col_width = new String[] { "100", "200", "250" };
        fields = new String[] { "hs_ErrorTime", "et_TypeName", "hs_PrimaryData" };
        expandResults = 0;
        displayOptions = new int[] { 0, 0, 0 };
        displayCaptions = new String[2];
        problemSolved = 1;
        try {
            // A non-numeric max sets the error message and returns before any update or query,
            // leaving the columns empty.
            this.max = Integer.parseInt(GetServerVar("max", "25"));
        } catch (NumberFormatException ex) {
            this.errorMessage = this.resources.getString("gMaxFormatError");
            return;
        }
        action = GetServerVar("action", "");
        // The update runs before the query, so the list read below already reflects it.
        if (!action.isEmpty())
            updateDatabase(action, "THelpSpaceError", "hs_HelpSpaceErrorID", this.max, "hs_ProblemSolved", 1);

        // NULL and 0 both count as unsolved; strAreaQuery is parenthesized so its ORs stay limited
        // to this clause.
        String strSQL = "SELECT hs_ErrorTime, et_TypeName, hs_PrimaryData, hs_HelpSpaceErrorID FROM THelpSpaceError, TErrorType"
                + " WHERE THelpSpaceError.et_ErrorTypeID = TErrorType.et_ErrorTypeID AND (hs_ProblemSolved IS NULL OR hs_ProblemSolved = 0)"
                + " AND (" + strAreaQuery + ") ORDER BY hs_ErrorTime DESC";
        Connection conn = null;
        ArrayList<Date> errorTime = new ArrayList<Date>();
        try {
            conn = this.dbMgr.GetConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(strSQL);
            // Reading stops at max rows: with max 25, the 26th row is never taken even if rs.next
            // has already moved to it.
            while (rs.next() && id.size() < this.max) {
                // Times are gathered separately and formatted after the loop, replacing the empty
                // firstCol made above.
                errorTime.add(rs.getTimestamp(1));
                secondCol.add(rs.getString(2));
                thirdCol.add(rs.getString(3));
                id.add(rs.getString(4));
            }
            stmt.close();
        } catch (Exception ex) {
            this.LogInCatalina(ex);
        } finally {
            // The connection is closed even when the query throws.
            DBUtils.closeConnection(conn);
        }
        firstCol = formatDates(errorTime);
        CropText(thirdCol);
    }
}
