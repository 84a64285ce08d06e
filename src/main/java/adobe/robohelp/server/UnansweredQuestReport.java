/*
 * Builds a three-column report of unanswered questions, with each question's share of the total
 * and how often it was asked. SetData reads the print, display, max and date settings, then runs
 * one grouped query over VSolutionAction. It fills the question, percentage and count columns in
 * step, along with an id list, and then sets the graph image, graph title and captions. Any bad
 * max or date setting stores errorMessage and returns early, so the columns stay empty.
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

public class UnansweredQuestReport extends Report {
    public UnansweredQuestReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
            DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
        super(sc, response, request, DBMgr, strItemData, svrData, res);
    }

    // matching the data with the table columns and the reporting field name.
    @Override
    protected void SetData() {
        title = resources.getString("gTitleUnanswered");
        numCOl = 3;
        firstCol = new ArrayList<String>();
        secondCol = new ArrayList<String>();
        thirdCol = new ArrayList<String>();
        id = new ArrayList<String>();
        firstColDetail = new ArrayList<ArrayList<String>>();
        secondColDetail = new ArrayList<ArrayList<String>>();
        thirdColDetail = new ArrayList<ArrayList<String>>();
        // Holds the raw counts. Both GetPercentages and the graph need them as numbers, while
        // thirdCol keeps them as text.
        ArrayList<Integer> countCol = new ArrayList<Integer>();

        col_head = new String[3];
        col_head[0] = "Question";
        col_head[1] = "% of Total";
        col_head[2] = "Times Asked";
        col_align = new String[3];
        col_align[0] = "left";
        col_align[1] = "center";
        col_align[2] = "center";
        col_width = new String[3];
        col_width[0] = "350";
        col_width[1] = "100";
        col_width[2] = "100";
        fields = new String[3];
        fields[0] = "sDisplayName";
        fields[1] = "nCount";
        fields[2] = "nTotal";
        // Starts at 1 and is set to 0 only when the query branch below runs.
        expandResults = 1;
        displayOptions = new int[3];
        displayOptions[0] = 1;
        displayOptions[1] = 1;
        displayOptions[2] = 0;
        // Both entries are filled only at the end of the query branch.
        displayCaptions = new String[2];
        legend = 1;
        displayMax = true;
        problemSolved = 1;
        int nCountTotal = 0;
        // Defaults to graphMax and is lowered later when fewer rows come back.
        int num = this.graphMax;

        try {
            // A non-numeric print value falls back to 0, the same as when it is absent.
            print = Integer.parseInt(GetServerVar("print", "0"));
        } catch (NumberFormatException ex) {
            print = 0;
        }
        try {
            display = Integer.parseInt(GetServerVar("display", "1"));
        } catch (NumberFormatException ex) {
            display = 1;
        }

        // A max request parameter wins over the cookie. When both are null or empty, max is 25.
        String strMax = GetServerVar("max", GetCookie("max"));
        if (strMax != null && !strMax.isEmpty()) {
            try {
                this.max = Integer.parseInt(strMax);
            } catch (NumberFormatException ex) {
                // The user sent something other than a number.
                this.errorMessage = this.resources.getString("gMaxFormatError");
                return;
            }
        } else {
            this.max = 25;
        }
        action = GetServerVar("action", "");

        String defaultDateRange = GetDateRange(29);
        date = GetServerVar("date", defaultDateRange);
        dFrom = GetServerVar("dFrom", defaultDateRange.substring(0, 10));
        dTo = GetServerVar("dTo", defaultDateRange.substring(19, 29));
        dStart = "";
        dEnd = "";

        // dStart and dEnd were blanked just above, so only the values this call sets reach
        // GetSQLDate and the date check below.
        getDateOptionValue();

        // This runs before the report query whenever an action parameter is present.
        if (!action.isEmpty())
            updateDatabase(action, "TSolutionAction", "sa_SortData", this.max, "sa_ProblemSolved", 0);
        String sDateQuery;

        String newdStart = "";
        String newdEnd = "";
        if (!date.isEmpty()) {
            newdStart = GetSQLDate(dStart);
            newdEnd = GetSQLDate(dEnd);
        }
        sDateQuery = "";
        // The date filter is added only when both ends convert to non-empty SQL dates. Otherwise
        // the query spans all dates.
        if ((!newdStart.isEmpty()) && (!newdEnd.isEmpty())) {
            sDateQuery = "AND sa_Time>=" + newdStart + " AND sa_Time<=" + newdEnd + " ";
        }

        // When date is empty this check is skipped and the query runs unfiltered.
        boolean validDates = (FormatStringAsDate(dStart) != null) && (FormatStringAsDate(dEnd) != null) ? true : false;
        if (!(date.isEmpty()) && !validDates) {
            this.errorMessage = this.resources.getString("gDateFormatError");
            return;
        }
        // max must be from 1 to gMaxLimit minus one. A value of zero, a negative value, or
        // gMaxLimit or more all report a format error.
        if (this.max > 0 && this.max < gMaxLimit) {
            this.expandResults = 0;
            // Counts rows for each group display name. MIN picks one name and one sort value per
            // group, and ties in count are ordered by name.
            StringBuffer strSQL2 = new StringBuffer( //
                    "SELECT MIN(sa_GroupDisplayName) AS DisplayName, MIN(sa_SortData) AS SortData, COUNT(*) AS mycount FROM VSolutionAction"); //
            strSQL2.append(
                    " WHERE at_ActionTypeID=20 AND" + //
                            " ( sa_NumericData IS NULL ) AND" + //
                            " (sa_SortData IS NOT NULL) " + sDateQuery + //
                            " AND ( sa_ProblemSolved IS NULL OR sa_ProblemSolved =0 ) AND" + //
                            " (" + strAreaQuery + ")");
            strSQL2.append(" GROUP BY sa_GroupDisplayName ORDER BY COUNT(*) DESC, MIN(sa_GroupDisplayName)");

            Connection conn = null;

            nCountTotal = 0;
            ArrayList<String> displayName = new ArrayList<String>();
            int j = 0;

            try {
                conn = this.dbMgr.GetConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(strSQL2.toString());
                // Reading stops after max rows. For example, with max 25 and 40 groups, 25 rows
                // are read. nCountTotal sums only the rows read, so percentages are shares of the
                // listed questions.
                while ((rs.next()) && (j < this.max)) {
                    displayName.add(rs.getString(1));
                    this.id.add(rs.getString(2));
                    int temp = rs.getInt(3);
                    nCountTotal += temp;
                    countCol.add(new Integer(temp));
                    thirdCol.add(Integer.toString(temp));
                    j++;
                }
                stmt.close();
            } catch (Exception ex) {
                this.LogInCatalina(ex);
            } finally {
                DBUtils.closeConnection(conn);
            }

            // The display names are passed to CropText before the list becomes the first column.
            CropText(displayName);

            firstCol = displayName;
            secondCol = GetPercentages(countCol, nCountTotal);

            // Now set the image source for the graph.
            imageSRC = GetImageSource(this.display, countCol, firstCol, this.graphMax);

            // Calculate the graph title. 
            graphTitle = GetGraphTitle3(countCol, nCountTotal, this.max);
            // For example, with graphMax 10 and only 4 rows, the caption reads "% of Top 4".
            if (id.size() < graphMax)
                num = id.size();
            displayCaptions[0] = "% of Top " + num;
            displayCaptions[1] = "Times Asked";
        } else {
            this.errorMessage = this.resources.getString("gMaxFormatError");
        }
    }
}
