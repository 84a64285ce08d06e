/*
 * Builds the popular-pages report by filling the column, caption and layout fields inherited from
 * Report in SetData. It reads print, display, max and date settings from the request, with max
 * also kept in a cookie. It then runs one grouped SQL count of a single action type for the
 * current area, newest settings applied, most viewed first. Up to max rows go into parallel lists
 * of URL, page name and count, from which percentages and, when anything was counted, a graph
 * image and captions are derived. Problems end in a resource-based errorMessage instead of an
 * exception.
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

import org.apache.log4j.Logger;

public class FrequentlyViewedContentReport extends Report
{
    /**
     * Same list object as firstCol, so each URL added here appears in the first report column.
     */
    private ArrayList<String> topicList;
    private ArrayList<Integer> topicCount;
    /**
     * Page names from GetPageName, kept index-aligned with topicCount and used only for the graph
     * image.
     */
    private ArrayList<String> topicNames;
    static private final Logger logger = Logger.getLogger(FrequentlyViewedContentReport.class.getName());

    public FrequentlyViewedContentReport(
        ServletContext sc,
        HttpServletResponse response,
        HttpServletRequest request,
        DatabaseManager DBMgr,
        String strItemData,
        ServerData svrData,
        ResourceManager res)
    {
        super(sc, response, request, DBMgr, strItemData, svrData, res);
    }

    protected void SetData()
    {
        this.title = resources.getString("gTitlePopularPages");
        // Must match the length of col_head, col_align and col_width below.
        this.numCOl = 3;
        int total = 0;

        topicList = new ArrayList<String>();
        topicCount = new ArrayList<Integer>();
        topicNames = new ArrayList<String>();
        this.thirdCol = new ArrayList<String>();
        this.secondCol = new ArrayList<String>();

        this.firstCol = topicList;
        this.graphTitle = "";
        this.displayCaptions = new String[2];
        this.imageSRC = "";
        this.displayCaptions[0] = "";
        this.displayCaptions[1] = "";

        this.col_head = new String[3];
        this.col_head[0] = "Page";
        this.col_head[1] = "% of Total";
        this.col_head[2] = "Times Viewed";

        this.col_align = new String[3];
        this.col_align[0] = "left";
        this.col_align[1] = "center";
        this.col_align[2] = "center";

        this.col_width = new String[3];
        this.col_width[0] = "";
        this.col_width[1] = "100";
        this.col_width[2] = "100";

        this.fields = new String[2];
        // These names match the column aliases in the SELECT built further down.
        this.fields[0] = "DisplayName";
        this.fields[1] = "mycount";

        this.expandResults = 0;

        this.displayOptions = new int[3];
        this.displayOptions[0] = 1;
        this.displayOptions[1] = 1;
        this.displayOptions[2] = 0;
        this.legend = 1;

        this.displayMax = true;

        this.problemSolved = 0;

        // Request Parameters
        try
        {
            // A missing value gives the default, and a non-numeric one is caught and replaced by
            // the same default.
            this.print = Integer.parseInt(GetServerVar("print", "0")); // 0 for no
        }
        catch (NumberFormatException ex)
        {
            this.print = 0;
        }
        try
        {
            this.display = Integer.parseInt(GetServerVar("display", "2"));
        }
        catch (NumberFormatException ex)
        {
            this.display = 2;
        }

        // The request parameter wins over the cookie; if both are missing or empty, max is 25. A
        // non-numeric max stops SetData before any query, leaving the lists empty and only the
        // format error set.
        String strMax = GetServerVar("max", GetCookie("max"));
        if (strMax != null && !strMax.isEmpty())
        {
            try
            {
                this.max = Integer.parseInt(strMax);
            }
            catch (NumberFormatException ex)
            {
                this.errorMessage = resources.getString("gMaxFormatError");
                return;
            }
        }
        else
            this.max = 25;
        String defaultDateRange = GetDateRange(29);
        this.date = GetServerVar("date", defaultDateRange);
        this.action = GetServerVar("action", "");
        // The default dFrom is the first ten characters of the default range and dTo is characters
        // 19 to 28, so the range string must be at least 29 characters long.
        this.dFrom = GetServerVar("dFrom", defaultDateRange.substring(0, 10));
        this.dTo = GetServerVar("dTo", defaultDateRange.substring(19, 29));

        // Stores the resolved max so a later request without a max parameter picks it up from the
        // cookie.
        SetCookie("max", Integer.toString(this.max));

        // Cleared so the date filter below uses only what getDateOptionValue sets.
        this.dStart = "";
        this.dEnd = "";
        this.getDateOptionValue();

        // The SQL Query
        this.strSQL = "SELECT MIN(sa_GroupDisplayName) AS DisplayName, COUNT(*) AS mycount FROM VSolutionAction WHERE at_ActionTypeID=30 AND ("
            + this.strAreaQuery + ")";

        // An empty date leaves out the time filter, so all recorded views are counted.
        if (!date.isEmpty())
        {
            String newdStart = GetSQLDate(this.dStart);
            String newdEnd = GetSQLDate(this.dEnd);

            this.strSQL += " AND sa_Time>=" + newdStart + " AND sa_Time<=" + newdEnd;
        }
        // Rows are grouped by sa_DisplayName and labelled with MIN(sa_GroupDisplayName); equal
        // counts are ordered by that label.
        this.strSQL += " GROUP BY sa_DisplayName ORDER BY COUNT(*) DESC, MIN(sa_GroupDisplayName)";

        // Execute the query
        Connection conn = null;
        Statement stmt = null;
        int rowIndex = 0;
        try
        {
            conn = this.dbMgr.GetConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(strSQL);
            // The rowIndex test caps the rows read at max: with max 25 and 40 groups only the
            // first 25 are kept. Total sums only the kept rows, so the percentages are shares of
            // the top rows, not of all views.
            while (rs.next() && rowIndex < this.max)
            {
                String topicUrl = rs.getString(1);
                topicList.add(topicUrl);

                topicNames.add(GetPageName(topicUrl)); //Get Topic names
                int count = rs.getInt(2);
                this.thirdCol.add(Integer.toString(count));
                total += count;
                topicCount.add(count);
                rowIndex++;
            }
            // Closed again in the finally block through DBUtils.
            stmt.close();
            this.secondCol = this.GetPercentages(topicCount, total);

            // Zero total means no rows were read, so imageSRC and captions stay empty and the
            // no-results message is set.
            if (total > 0)
            {
                this.imageSRC = this.GetImageSource(this.display, topicCount, topicNames, this.graphMax);
                // The caption uses the smaller of graphMax and the row count: with graphMax 10 and
                // 4 rows it reads "% of Top 4".
                int num = this.graphMax;
                if (topicCount.size()< this.graphMax)
                    num = topicCount.size();
                this.displayCaptions[0] = "% of Top " + num;
                this.displayCaptions[1] = "Times Viewed";
                this.graphTitle = GetGraphTitle(topicCount, total);
            }
            else
                this.errorMessage = resources.getString("gNoResultsError");

        }
        catch (Exception ex)
        {
            // Any failure, including getting the connection, lands here; lists may already hold
            // the rows read before it.
            logger.warn(ex.toString(), ex);
            this.errorMessage = resources.getString("gConnError");
        }
        finally
        {
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }
}
