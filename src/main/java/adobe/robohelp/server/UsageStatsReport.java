/*
 * Builds an incident report that counts TProblem rows per time bucket, such as hour, day, week or
 * month. SetData reads the print, display, max, date and weekend settings and builds a query on
 * pb_InitiationTime with the area filter and an optional date filter. GetDataGroupedByDate fills
 * dataArray with counts and captions with the start date and unit. A Calendar then walks forward
 * from that start to label each bucket for the table and the graph axis. The table columns are
 * finally reversed, so the latest bucket is listed first.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UsageStatsReport extends Report {
    /**
     * Holds the count for each bucket, filled by GetDataGroupedByDate.
     */
    ArrayList<Integer> dataArray;
    /**
     * Holds one table label for each used bucket, in the same order as dataArray.
     */
    ArrayList<String> captionArray;
    /**
     * Holds the sparse axis labels, followed by two trailing entries added after the loop.
     */
    ArrayList<String> axisCaptions;
    /**
     * Slot 0 is read as the first bucket's date and slot 2 as the bucket unit name.
     */
    String[] captions;

    public UsageStatsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
            DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
        super(sc, response, request, DBMgr, strItemData, svrData, res);
    }

    @Override
    protected void SetData() {
        this.title = this.resources.getString("gTitleIncidents");

        dataArray = new ArrayList<Integer>();
        captionArray = new ArrayList<String>();
        axisCaptions = new ArrayList<String>();
        this.imageSRC = "";

        captions = new String[3];
        // This preset stays as the first column header whenever the grouping step does not replace
        // it.
        captions[2] = resources.getString("Time");

        this.numCOl = 3;
        this.col_head = new String[3];

        // The first header is left unset here and is taken from captions[2] at the end of SetData.
        this.col_head[1] = this.resources.getString("% of Total");
        this.col_head[2] = this.resources.getString("Requests");
        this.col_align = new String[3];
        this.col_align[0] = "left";
        this.col_align[1] = "center";
        this.col_align[2] = "center";
        this.col_width = new String[3];
        this.col_width[0] = "";
        this.col_width[1] = "100";
        this.col_width[2] = "100";

        this.expandResults = 0;
        this.displayOptions = new int[3];
        this.displayOptions[0] = 0;
        this.displayOptions[1] = 0;
        this.displayOptions[2] = 0;
        this.legend = 0;
        this.displayMax = false;
        this.problemSolved = 0;

        this.showWeekendCheck = true;

        this.graphTitle = this.resources.getString("gTitleIncidents");

        int display;

        try {
            this.print = Integer.parseInt(GetServerVar("print", "0"));
        } catch (NumberFormatException ex) {
            this.print = 0;
        }
        try {
            display = Integer.parseInt(GetServerVar("display", "3"));
        } catch (NumberFormatException ex) {
            display = 3;
        }
        this.display = display;

        this.date = GetServerVar("date", GetDateRange(29));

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
            // With no max parameter or cookie, the default is 100.
            this.max = 100;
        }

        String defaultDateRange = GetDateRange(30);
        date = GetServerVar("date", defaultDateRange);
        // When absent, dFrom and dTo take the first ten characters and characters 19 to 28 of the
        // default range string.
        dFrom = GetServerVar("dFrom", defaultDateRange.substring(0, 10));
        dTo = GetServerVar("dTo", defaultDateRange.substring(19, 29));

        // Only "on", in any case, excludes weekends.
        this.weekend = GetServerVar("weekend", "off");

        this.dStart = "";
        this.dEnd = "";

        getDateOptionValue();

        // no date range selected
        if (this.date.isEmpty()) {
            // An empty date means no range, so any start and end set by getDateOptionValue are
            // dropped.
            this.dStart = "";
            this.dEnd = "";
        }

        // This result is checked only when date is non-empty.
        boolean validDates = (FormatStringAsDate(this.dStart) != null) && (FormatStringAsDate(this.dEnd) != null) ? true : false;

        String sWhere;

        // SQL query to get problem incidents data.
        strSQL = "SELECT pb_InitiationTime AS sDate FROM TProblem";

        if (!this.date.isEmpty()) {
            if (!validDates) {
                this.errorMessage = this.resources.getString("gDateFormatError");
                return;
            }
            String newdStart = GetSQLDate(this.dStart);
            String newdEnd = GetSQLDate(this.dEnd);
            // The date filter compares pb_InitiationTime against both converted ends, inclusive.
            sWhere = " WHERE (" + this.strAreaQuery + ") AND pb_InitiationTime>=" + newdStart + " AND pb_InitiationTime<="
                    + newdEnd;
            strSQL += sWhere;
        } else {
            sWhere = " WHERE (" + this.strAreaQuery + ")";
            strSQL += sWhere;
        }

        strSQL = strSQL + " ORDER BY pb_InitiationTime";

        // If max is specified in the request data, then just use it. Otherwise,
        // the cookie value will be used, if exists. If cookie value does not exist, just use the specified default.
        if (this.max > 0 && this.max < gMaxLimit) {
            boolean bExcludeWeekends = false;
            if (this.weekend.equalsIgnoreCase("on")) {
                bExcludeWeekends = true;
            }

            // Fills dataArray and captions from the query rows. When it returns false, imageSRC
            // stays empty and the table columns end up empty.
            boolean bResult = GetDataGroupedByDate(strSQL, 100, "sDate", dataArray, captions, this.dStart, this.dEnd,
                    bExcludeWeekends);
            if (bResult) {

                Calendar d = Calendar.getInstance();
                // The walk starts at the first bucket's date.
                d.setTime(FormatStringAsDate(captions[0]));

                // Advance through the dates; the index only moves on for dates that are used.
                int i = 0;
                // i advances only for used dates while d always advances, so exactly
                // dataArray.size() buckets get labels. For example, by day with weekends excluded
                // and a Friday start, Friday is index 0, Saturday and Sunday are skipped, and
                // Monday is index 1.
                while (i < dataArray.size()) {
                    // Skip weekend days when they are excluded; a week always spans weekdays, so every week is used.
                    boolean bUseDate = true;

                    // Week buckets are never skipped, even when weekends are excluded.
                    if (bExcludeWeekends && !captions[2].equalsIgnoreCase(this.resources.getString("Week"))) {
                        // Calendar numbers Sunday as 1 and Saturday as 7, so only Monday through
                        // Friday pass.
                        if (!(d.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY && d.get(Calendar.DAY_OF_WEEK) < Calendar.SATURDAY)) {
                            bUseDate = false;
                        }
                    }

                    String axisCaption = "";
                    String arrayCaption = "";
                    if (captions[2].equalsIgnoreCase(this.resources.getString("Hour"))) {
                        if (bUseDate) {
                            axisCaption = FormatDate(d.getTime()) + " " + FormatTime(d.getTime());
                        }
                        // The hour advances even for skipped dates, so d keeps moving through
                        // weekends.
                        d.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY) + 1);
                        if (bUseDate) {
                            arrayCaption = axisCaption + " - " + FormatTime(d.getTime());
                        }
                    } else if (captions[2].equalsIgnoreCase(this.resources.getString("Day"))) {
                        if (bUseDate) {
                            axisCaption = FormatDate(d.getTime());
                        }
                        // Calendar is lenient by default, so stepping past the last day of the
                        // year rolls into the next year.
                        d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 1);
                        if (bUseDate) {
                            String todayString = FormatDate(new Date());
                            arrayCaption = axisCaption;
                            // Only the table label gets the today suffix; the axis label stays
                            // plain.
                            if (axisCaption.equalsIgnoreCase(todayString)) {
                                arrayCaption += this.resources.getString(" (Today)");
                            }
                        }
                    } else if (captions[2].equalsIgnoreCase(this.resources.getString("Week"))) {
                        if (bUseDate) {
                            axisCaption = FormatDate(d.getTime());
                        }
                        d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 7);
                        if (bUseDate) {
                            arrayCaption = axisCaption + " - " + FormatDate(d.getTime());
                        }
                    } else if (captions[2].equalsIgnoreCase(this.resources.getString("Month"))) {
                        if (bUseDate) {
                            axisCaption = FormatDate(d.getTime());
                        }
                        // Month buckets step by 30 days, not by calendar months.
                        d.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR) + 30);
                        if (bUseDate) {
                            arrayCaption = axisCaption + " - " + FormatDate(d.getTime());
                        }
                    }

                    if (bUseDate) {
                        // Labels every tenth of the range using integer division. For example, 45
                        // buckets give a step of 4, labelling indexes 0, 4, 8 and so on. Fewer
                        // than 10 buckets give a step of 0, and then every bucket is labelled.
                        if ((Math.round(dataArray.size() / 10)) == 0 || i % (Math.round(dataArray.size() / 10)) == 0) {
                            axisCaptions.add(axisCaption);
                        }
                        captionArray.add(arrayCaption);
                        i++;
                    }
                }
                // These two entries are appended after all per-bucket labels, before the list goes
                // to GetImageSource.
                axisCaptions.add(resources.getString("Instances Per ") + captions[2]);
                axisCaptions.add("1");

                // The counts in dataArray are passed for drawing the graph.
                this.imageSRC = GetImageSource(this.display, dataArray, axisCaptions, dataArray.size());
            }
        } else {
            // The user sent something other than a number.
            this.errorMessage = this.resources.getString("gMaxFormatError");
        }

        // Map the column headers to the columns.
        col_head[0] = captions[2]; // Time
        // firstCol shares the captionArray list, so reversing firstCol also reverses captionArray.
        firstCol = captionArray;

        // Sums the counts of every bucket as the base for the percentages.
        int total = 0;
        for (int i = 0; i < dataArray.size(); i++) {
            total += dataArray.get(i);
        }

        secondCol = GetPercentages(this.dataArray, total);
        thirdCol = ConvertToString(dataArray);

        // Display the table in the reverse order.
        reverseArray(firstCol);
        // All three columns are reversed together, so each row stays aligned.
        reverseArray(secondCol);
        reverseArray(thirdCol);
    }

    /**
     * Reverses the list in place by swapping index i with max - i for the first half. An odd
     * middle element stays put, and an empty list gives max -1 and no swaps.
     */
    private <T> void reverseArray(ArrayList<T> theArray) {
        int max = theArray.size() - 1;
        T temp;
        for (int i = 0; i < (max + 1) / 2; i++) {
            temp = theArray.get(i);
            theArray.set(i, theArray.get(max - i));
            theArray.set(max - i, temp);
        }
    }

    /**
     * Returns null for a null list. Otherwise it builds a new list from each element's toString.
     */
    private <T> ArrayList<String> ConvertToString(ArrayList<T> arr) {
        if (arr == null)
            return null;
        ArrayList<String> newArr = new ArrayList<String>();
        for (int i = 0; i < arr.size(); i++) {
            newArr.add(arr.get(i).toString());
        }
        return newArr;
    }
}
