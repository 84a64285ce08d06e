/*
 * Base of the usage reports. The constructor reads the request options into fields and turns the
 * date option into dStart and dEnd. The area SQL stays empty until SetRequestedAreas sets it, so
 * that call comes before ProcessReport. ProcessReport runs the subclass's SetData, which fills
 * columns, id, the chart data and errorMessage, and then writes them out as XML. The
 * PreparedStatement helpers each take the next parameter index and return the one after, so a
 * query binds its areas, then its dates, then offset and fetch, in that order.
 */
package adobe.robohelp.server.FlexReports;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DatabaseManager;

/**
 * A usage report for the reports page: the request's options (Report, date = ""|d1|d7|d30|d90|custom with dFrom/dTo
 * MM/dd/yyyy, max, excludeIP, weekend=on, action=hide with r0.., cmd, selectedCols), the data its SetData() gathers
 * into columns, and their XML:
 * &lt;report name table problemSolved display xAxis yAxis graphTitle percentUnanswered&gt;
 * &lt;column tag head type x y&gt;&lt;v&gt;..&lt;/v&gt;&lt;/column&gt;.. &lt;id&gt;..&lt;/id&gt;.. &lt;point value/&gt;..&lt;/report&gt;
 */
public abstract class Report {
	private static final Logger logger = Logger.getLogger(Report.class.getName());
	/**
	 * Upper bound on chart points, whatever max asks for.
	 */
	private static final int nGraphMax = 10;

	protected HttpServletRequest m_request;
	protected ServerData m_svrData;
	protected DatabaseManager dbMgr;
	protected ResourceManager resources;
	protected String ReportName;
	protected ArrayList<ReportColumn> columns = new ArrayList<ReportColumn>();
	/**
	 * Written as the display attribute, "a,b,c".
	 */
	protected int[] displayOptions = new int[3];
	protected boolean bIsTable;
	protected int problemSolved;
	protected String errorMessage = "";
	protected String date;
	protected String dStart = "";
	protected String dEnd = "";
	protected int max;
	/**
	 * Row cap bound as the FETCH NEXT value of strResultsLimitQuery.
	 */
	protected int gMaxLimit = ServerData.maxLimitForReportResults;
	protected String strSQL;
	protected String strAreaParam;
	/**
	 * One "ha_AreaName=?" per area joined by OR; subclasses wrap it in parentheses.
	 */
	protected String strAreasQuery = "";
	protected ArrayList<String> strAreasArray = new ArrayList<String>();
	/**
	 * Appended last to queries, so its two placeholders are bound after areas and dates by
	 * SetMinMaxLimitInPStmt.
	 */
	protected String strResultsLimitQuery = " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
	protected String strXAxisLabel = "";
	protected String strYAxisLabel = "";
	protected String sExclude;
	protected String weekend;
	protected String action;
	/**
	 * Each value becomes an id element after the columns.
	 */
	protected ArrayList<String> id = new ArrayList<String>();
	protected String operation;
	protected String percentageUnanswered = "";
	private ArrayList<Integer> graphData = new ArrayList<Integer>();
	private String graphTitle = "";

	public Report(ServletContext sc, HttpServletResponse response, HttpServletRequest request, DatabaseManager DBMgr,
			String strItemData, ServerData svrData, ResourceManager res) {
		m_request = request;
		m_svrData = svrData;
		dbMgr = DBMgr;
		resources = res;
		ReportName = parameter("Report", "");
		operation = parameter("cmd", "");
		sExclude = parameter("excludeIP", "");
		weekend = parameter("weekend", "off");
		action = parameter("action", "");
		try {
			// A missing max means 25; a non-numeric one means 0.
			max = Integer.parseInt(parameter("max", "25"));
		} catch (NumberFormatException ex) {
			max = 0;
		}
		setDateRange(parameter("date", ""), parameter("dFrom", ""), parameter("dTo", ""));
	}

	private String parameter(String strName, String strDefault) {
		String strValue = m_request.getParameter(strName);
		return (strValue == null) ? strDefault : strValue;
	}

	/** Sets dStart and dEnd (MM/dd/yyyy HH:mm:ss) from the date option. */
	private void setDateRange(String strDate, String strFrom, String strTo) {
		date = strDate;
		Date now = new Date();
		// Any date other than d1, d7, d30 or d90, if not empty, is treated as a custom range.
		int nDays = strDate.equalsIgnoreCase("d1") ? 1 : strDate.equalsIgnoreCase("d7") ? 7
				: strDate.equalsIgnoreCase("d30") ? 30 : strDate.equalsIgnoreCase("d90") ? 90 : 0;
		// d1 is the last 24 hours to the second, not whole days.
		if (nDays == 1) {
			dStart = FormatDateTime(new Date(now.getTime() - 24L * 60 * 60 * 1000));
			dEnd = FormatDateTime(now);
		} else if (nDays > 0) {
			// Long arithmetic matters: 90 days is 7,776,000,000 ms, past the int range. d7 thus
			// spans midnight seven days ago to 23:59:59 today, eight calendar days.
			dStart = FormatDate(new Date(now.getTime() - nDays * 24L * 60 * 60 * 1000)) + " 00:00:00";
			dEnd = FormatDate(now) + " 23:59:59";
		} else if (!strDate.isEmpty()) {
			// dFrom and dTo are not checked here; a malformed one fails later in
			// SetSQLDateInPStmt. With an empty date both fields stay "".
			dStart = strFrom + " 00:00:00";
			dEnd = strTo + " 23:59:59";
		}
	}

	public void SetRequestedAreas(String strAreaParam, ArrayList<String> arrAreas) {
		this.strAreaParam = strAreaParam;
		strAreasArray = arrAreas;
		// Two areas give "ha_AreaName=? OR ha_AreaName=?"; no areas give "".
		strAreasQuery = String.join(" OR ", java.util.Collections.nCopies(arrAreas.size(), "ha_AreaName=?"));
	}

	protected abstract void SetData();

	/** Gathers the data and answers its XML; "" after an error and for a count check (cmd=fetchReportResultCount). */
	public String ProcessReport(HttpServletRequest request, HttpServletResponse response) {
		SetData();
		// A count check returns "" even on success; its result is left in the fields, such as
		// errorMessage.
		if (!errorMessage.isEmpty() || operation.equals("fetchReportResultCount"))
			return "";
		try {
			StringWriter buffer = new StringWriter();
			// The stream writer escapes attribute and text values; no XML declaration is written.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer);
			writer.writeStartElement("report");
			writer.writeAttribute("name", ReportName);
			writer.writeAttribute("table", bIsTable ? "1" : "0");
			writer.writeAttribute("problemSolved", String.valueOf(problemSolved));
			writer.writeAttribute("display", displayOptions[0] + "," + displayOptions[1] + "," + displayOptions[2]);
			writer.writeAttribute("xAxis", strXAxisLabel);
			writer.writeAttribute("yAxis", strYAxisLabel);
			writer.writeAttribute("graphTitle", graphTitle);
			writer.writeAttribute("percentUnanswered", percentageUnanswered);
			for (ReportColumn column : columns) {
				writer.writeStartElement("column");
				writer.writeAttribute("tag", column.getColumnTag());
				writer.writeAttribute("head", column.getColumnHead());
				writer.writeAttribute("type", column.getDataType());
				writer.writeAttribute("x", column.isXAxis() ? "1" : "0");
				writer.writeAttribute("y", column.isYAxis() ? "1" : "0");
				for (String strValue : column.getDataArray()) {
					writer.writeStartElement("v");
					// A null value becomes an empty v element.
					writer.writeCharacters(strValue == null ? "" : strValue);
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			for (String strId : id) {
				writer.writeStartElement("id");
				writer.writeCharacters(strId);
				writer.writeEndElement();
			}
			for (Integer nValue : graphData) {
				writer.writeEmptyElement("point");
				writer.writeAttribute("value", nValue.toString());
			}
			writer.writeEndElement();
			writer.close();
			return buffer.toString();
		} catch (Exception ex) {
			LogInCatalina(ex);
			return "";
		}
	}

	public String getError() {
		return errorMessage;
	}

	protected String getReportColumnName(int index) {
		return "col" + index;
	}

	/** Whether the user chose the optional column: the request's selectedCols, else the stored choice of the report. */
	protected boolean isColumnRequested(String strName) {
		String strSelected = m_request.getParameter("selectedCols");
		if (strSelected == null) {
			Object user = m_request.getSession().getAttribute("USER_ID");
			// The stored choice is keyed by report name, e.g. "PPV_Columns"; without a session
			// user nothing is selected.
			strSelected = (user == null) ? null : dbMgr.GetUserPreferenceSetting(ReportName + "_Columns", user.toString());
		}
		// Commas may carry spaces, so "a, b ,c" yields a, b, c; names must match exactly.
		return strSelected != null && Arrays.asList(strSelected.split("\\s*,\\s*")).contains(strName);
	}

	protected int SetRequestedAreasInPStmt(PreparedStatement stmt, int ix) throws SQLException {
		// Binds each area from ix on; starting at 1 with two areas returns 3.
		for (String strArea : strAreasArray)
			stmt.setString(ix++, strArea);
		return ix;
	}

	protected int SetSQLDateInPStmt(PreparedStatement stmt, int ix, String strDate) throws SQLException {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		// Strict parsing plus the full-length check reject a month of 13 or trailing text, raising
		// SQLException instead of binding a shifted date.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(strDate, pos);
		if (d == null || pos.getIndex() != strDate.length())
			throw new SQLException("Not a date: " + strDate);
		stmt.setTimestamp(ix, new Timestamp(d.getTime()));
		return ix + 1;
	}

	protected int SetMinMaxLimitInPStmt(PreparedStatement stmt, int ix) throws SQLException {
		// Offset 0, then at most gMaxLimit rows.
		stmt.setInt(ix++, 0);
		stmt.setInt(ix++, gMaxLimit);
		return ix;
	}

	/**
	 * Counts the rows of an executed scrollable result into time bins (hours, else days, weeks or months, so that at
	 * most maxBins are needed) over dStart..dEnd or the rows' own range; captions get the first and last date and the
	 * bin's period name. Weekend days are left out of hour and day bins when asked.
	 */
	protected boolean GetDataGroupedByDate(ResultSet rs, int maxBins, String sortField, ArrayList<Integer> dataArray,
			String[] captions, String dStart, String dEnd, boolean bExcludeWeekends) throws SQLException {
		// The result set must be scrollable: first, last and beforeFirst are used. No rows sets
		// gNoResultsError.
		if (!rs.first()) {
			errorMessage = resources.getString("gNoResultsError");
			return false;
		}
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		if (dStart == null || dStart.isEmpty()) {
			// Without a range, the first and last rows bound it, so rows must be ordered by
			// sortField.
			startDate.setTime(rs.getTimestamp(sortField));
			rs.last();
			endDate.setTime(rs.getTimestamp(sortField));
			captions[0] = FormatDate(startDate.getTime());
			captions[1] = FormatDate(endDate.getTime());
		} else {
			captions[0] = dStart;
			captions[1] = dEnd;
			// Only the MM/dd/yyyy part is parsed; the time is then snapped to whole days below.
			startDate.setTime(FormatStringAsDate(dStart));
			endDate.setTime(FormatStringAsDate(dEnd));
		}
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		endDate.set(Calendar.HOUR_OF_DAY, 23);
		endDate.set(Calendar.MINUTE, 59);
		endDate.set(Calendar.SECOND, 59);
		endDate.set(Calendar.MILLISECOND, 999);
		long nStart = startDate.getTimeInMillis(), nEnd = endDate.getTimeInMillis();

		String[] periods = { "Hour", "Day", "Week", "Month" };
		int[] fields = { Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_YEAR };
		int[] steps = { 1, 1, 7, 30 };
		double[] sizes = { 3600000.0, 86400000.0, 7 * 86400000.0, 30 * 86400000.0 };
		int nPeriod = 0;
		// Picks the smallest period giving at most maxBins bins. Eight days is 192 hours, over
		// 100, so days (8). Two years is 730 days and 105 weeks, so months (25). More than maxBins
		// months sets gDateRangeError.
		while (Math.ceil((nEnd - nStart) / sizes[nPeriod]) > maxBins) {
			if (++nPeriod == periods.length) {
				errorMessage = resources.getString("gDateRangeError");
				return false;
			}
		}
		captions[2] = resources.getString(periods[nPeriod]);
		// Weekend skipping applies only to hour and day bins.
		boolean bSkipWeekends = bExcludeWeekends && nPeriod < 2;

		ArrayList<Long> binEnds = new ArrayList<Long>();
		Calendar d = (Calendar) startDate.clone();
		while (d.getTimeInMillis() <= nEnd) {
			// The weekday test is taken at the bin's start, before advancing to its exclusive end.
			boolean bWeekday = d.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && d.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY;
			d.add(fields[nPeriod], steps[nPeriod]);
			if (!bSkipWeekends || bWeekday) {
				dataArray.add(0);
				binEnds.add(d.getTimeInMillis());
			}
		}
		rs.beforeFirst();
		while (rs.next()) {
			Calendar t = Calendar.getInstance();
			t.setTime(rs.getTimestamp(sortField));
			if (bSkipWeekends && (t.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || t.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY))
				continue;
			for (int i = 0; i < binEnds.size(); i++) {
				// A row lands in the first bin ending after it. Rows before the start fall into
				// the first bin; rows at or after the last end are not counted.
				if (t.getTimeInMillis() < binEnds.get(i)) {
					dataArray.set(i, dataArray.get(i) + 1);
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Runs a query of event times (column sa_Time) over the requested areas, and over dStart..dEnd when a date is set,
	 * and counts them into the bins of dFirst..dLast; null after an error.
	 */
	protected ArrayList<Integer> CountByDate(String strSql, String dFirst, String dLast, boolean bExcludeWeekends) {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = dbMgr.GetConnection();
			// Scroll-insensitive because GetDataGroupedByDate moves back and forth through the
			// rows.
			stmt = conn.prepareStatement(strSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int ix = SetRequestedAreasInPStmt(stmt, 1);
			// The query's dates are always the fields dStart and dEnd; dFirst and dLast only set
			// the bins.
			if (!date.isEmpty()) {
				ix = SetSQLDateInPStmt(stmt, ix, dStart);
				ix = SetSQLDateInPStmt(stmt, ix, dEnd);
			}
			SetMinMaxLimitInPStmt(stmt, ix);
			rs = stmt.executeQuery();
			ArrayList<Integer> counts = new ArrayList<Integer>();
			// No rows yields an empty list here, not the no-results error.
			if (!rs.first())
				return counts;
			return GetDataGroupedByDate(rs, 100, "sa_Time", counts, new String[3], dFirst, dLast, bExcludeWeekends) ? counts : null;
		} catch (Exception ex) {
			LogInCatalina(ex);
			errorMessage = resources.getString("gConnError");
			return null;
		} finally {
			adobe.robohelp.server.db.DBUtils.closeResultSet(rs);
			adobe.robohelp.server.db.DBUtils.closeStatement(stmt);
			adobe.robohelp.server.db.DBUtils.closeConnection(conn);
		}
	}

	/** The chart: the top (at most ten) counts and the part of the total they make. */
	protected void CalculateGraphDataPointsAndPercentageOfTotal(ArrayList<Integer> counts, int total, int max) {
		// For example, 25 counts with max 25 give 10 points. A sum of 60 out of a total of 200
		// reads 30%. A total of 0 is divided as 1. The first entries are taken, so they are the
		// top ones only if counts is sorted descending.
		int nPoints = Math.min(Math.min(counts.size(), max), nGraphMax);
		int nSum = 0;
		graphData = new ArrayList<Integer>(counts.subList(0, nPoints));
		for (Integer n : graphData)
			nSum += n;
		graphTitle = "The Top " + nPoints + " represent " + Math.round(nSum * 100.0 / Math.max(total, 1)) + "% of the total.";
	}

	/** The time column's head for a period name (Hour, Day, Week or Month of the resources). */
	protected String GetColumnHeadFromTimePeriod(String strPeriod) {
		for (String strName : new String[] { "Hour", "Day", "Week", "Month" }) {
			// Maps a localized period caption back to its key, e.g. the resource for Day gives
			// "day"; anything else gives "time".
			if (resources.getString(strName).equalsIgnoreCase(strPeriod))
				return strName.toLowerCase();
		}
		return "time";
	}

	protected static Date FormatStringAsDate(String s) {
		// Returns null when the text does not start with a date.
		return new SimpleDateFormat("MM/dd/yyyy").parse(s, new ParsePosition(0));
	}

	protected static String FormatDate(Date d) {
		return new SimpleDateFormat("MM/dd/yyyy").format(d);
	}

	protected static String FormatTime(Date d) {
		return new SimpleDateFormat("HH:mm").format(d);
	}

	private static String FormatDateTime(Date d) {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(d);
	}

	protected static String FormatSafeDateTime(Date d) {
		return (d == null) ? "" : FormatDateTime(d);
	}

	protected ArrayList<String> formatDates(ArrayList<Date> dates) {
		ArrayList<String> texts = new ArrayList<String>();
		for (Date d : dates)
			texts.add(FormatDate(d));
		return texts;
	}

	protected ArrayList<String> GetPercentages(ArrayList<Integer> counts, int total) {
		ArrayList<String> percentages = new ArrayList<String>();
		for (Integer n : counts)
			percentages.add(toPercent(n, total));
		return percentages;
	}

	protected String toPercent(int nNum, int nTotal) {
		String strPercent = Math.round(nNum * 100.0f / Math.max(nTotal, 1)) + "%";
		// Nonzero shares that round to 0 read "<1%", e.g. 1 of 300.
		return strPercent.equals("0%") ? "<1%" : strPercent;
	}

	/** Breaks long texts (URLs) with a blank every 30 characters or so, so that they wrap. */
	protected void CropText(ArrayList<String> texts) {
		for (int i = 0; i < texts.size(); i++)
			texts.set(i, texts.get(i).replaceAll("(\\S{30})(?=\\S)", "$1 "));
	}

	protected String GetLeftSubstrFunction(String strData, int length) {
		// Both forms take the first length characters; isSQLDB chooses Left over SUBSTR.
		return dbMgr.isSQLDB() ? "Left(" + strData + "," + length + ")" : "SUBSTR(" + strData + ",1, " + length + ")";
	}

	/** action=hide: marks the rows r0..r(max-1) of the requested areas as solved. */
	protected void updateDatabase(String action, String table, String column, int max, String problemColumn, int isNum) {
		if (!action.equalsIgnoreCase("hide"))
			return;
		for (int i = 0; i < max; i++) {
			// Missing or empty r parameters are skipped; only indices below max are read.
			String r = m_request.getParameter("r" + i);
			if (r == null || r.isEmpty())
				continue;
			List<Object> values = new ArrayList<Object>();
			try {
				// With isNum 1 the id is bound as a Long, and a non-numeric one is skipped.
				values.add((isNum == 1) ? (Object) Long.valueOf(r) : r);
			} catch (NumberFormatException ex) {
				continue;
			}
			// Value order matches the placeholders: the row id, then each area. Table and column
			// names go into the SQL text, only values are bound.
			values.addAll(strAreasArray);
			dbMgr.ExecuteUpdate("UPDATE " + table + " SET " + problemColumn + "=1 WHERE " + column + "=? AND (" + strAreasQuery + ")", values);
		}
	}

	protected void LogInCatalina(Exception ex) {
		logger.error("Report " + ReportName + " failed.", ex);
	}
}
