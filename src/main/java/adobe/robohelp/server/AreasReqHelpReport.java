/*
 * Builds a report of the most frequent help requests from the VProblem view, grouped by requested
 * topic and referring URL. SetData reads and checks request settings, runs one grouped query,
 * keeps at most max rows, then fills the page, percentage and count columns and the graph data.
 * ResetDataText rewrites the topic and URL lists in place into link HTML and graph labels, and
 * GetUrlPage shortens URLs to their last path segment.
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

public class AreasReqHelpReport extends Report {

	public AreasReqHelpReport(ServletContext sc,
			HttpServletResponse response, HttpServletRequest request,
			DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
	protected void SetData() {
		firstCol = new ArrayList<String>();
		secondCol = new ArrayList<String>();
		thirdCol = new ArrayList<String>();
		ArrayList<Integer> countCol = new ArrayList<Integer>();
		title = resources.getString("gTitleProblemPages");
		numCOl = 3;
		col_head = new String[3];
		col_head[0] = "Page";
		col_head[1] = "% of Total";
		col_head[2] = "Help Requests";
		col_align = new String[3];
		col_align[0] = "left";
		col_align[1] = "center";
		col_align[2] = "center";
		col_width = new String[3];
		col_width[0] = "";
		col_width[1] = "100";
		col_width[2] = "100";
		fields = new String[2];
		fields[0] = "pb_ReferringURL";
		fields[1] = "mycount";
		expandResults = 0;
		displayOptions = new int[3];
		displayOptions[0] = 1;
		displayOptions[1] = 1;
		displayOptions[2] = 0;
		displayCaptions = new String[2];
		legend = 1;
		displayMax = true;
		problemSolved = 0;

		// Holds graphMax before it may be lowered to max below; the caption reports fewer only
		// when fewer rows came back, e.g. graphMax 10 with 7 rows gives "% of Top 7".
		int num = graphMax;

		try {
			print = Integer.parseInt(GetServerVar("print", "0"));
		} catch (NumberFormatException ex) {
			print = 0;
		}

		try {
			display = Integer.parseInt(GetServerVar("display", "2"));
		} catch (NumberFormatException ex) {
			display = 2;
		}

		// The request value wins over the cookie; if both are missing or empty, max is 25.
		String strMax = GetServerVar("max", GetCookie("max"));

		if (strMax == null || strMax.isEmpty())
			max = 25;
		else {
			try {
				max = Integer.parseInt(strMax);
			} catch (NumberFormatException ex) {
				errorMessage = resources.getString("gMaxFormatError");
				// Returning here skips the cookie write below, so an unparsable max is never
				// saved.
				return;
			}
		}

		action = GetServerVar("action", "");

		String defaultDateRange = GetDateRange(29);

		date = GetServerVar("date", defaultDateRange);
		// The default range string must be at least 29 characters long: dFrom takes characters 0–9
		// and dTo takes characters 19–28.
		dFrom = GetServerVar("dFrom", defaultDateRange.substring(0, 10));
		dTo = GetServerVar("dTo", defaultDateRange.substring(19, 29));
		SetCookie("max", Integer.toString(max));

		dStart = "";
		dEnd = "";
		getDateOptionValue();

		StringBuffer strSQL = new StringBuffer(
				"select count(*) as fd_count, pb_RequestedTopic as fd_context, pb_ReferringURL as fd_page FROM VProblem");
		strSQL.append(" WHERE (pb_RequestedTopic IS NOT NULL OR pb_ReferringURL IS NOT NULL) AND ("
				+ strAreaQuery + ")");

		if (!date.isEmpty())
			strSQL.append(" AND pb_InitiationTime>=" + GetSQLDate(dStart)
					+ " AND pb_InitiationTime<=" + GetSQLDate(dEnd));

		strSQL.append(" GROUP BY pb_RequestedTopic, pb_ReferringURL");
		strSQL.append(" ORDER BY COUNT(*) DESC, pb_RequestedTopic, pb_ReferringURL");

		boolean bDate = (FormatStringAsDate(dStart) == null || FormatStringAsDate(dEnd) == null) ? false
				: true;

		// An unparsable start or end only counts as an error when a date filter was requested.
		if (!date.isEmpty() && bDate == false) {
			errorMessage = resources.getString("gDateFormatError");
			return;
		}

		// Accepts max only from 1 to gMaxLimit - 1.
		if (max <= 0 || max >= gMaxLimit) {
			errorMessage = resources.getString("gMaxFormatError");
			return;
		}

		Connection conn = null;
		int total = 0;
		ArrayList<String> cPageText = new ArrayList<String>();
		ArrayList<String> cGraphText = new ArrayList<String>();

		try {
			conn = dbMgr.GetConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(strSQL.toString());
			String temp;

			// The query returns every group, but only the first max rows are read, so total sums
			// the kept rows only. For counts 5, 3, 2 with max 2, total is 8 and the percentages
			// are 62.5 and 37.5.
			for (int j = 0; rs.next() && j < max; j++) {
				int nCount = rs.getInt("fd_count");
				
				total += nCount;
				countCol.add(new Integer(nCount));
				thirdCol.add(Integer.toString(nCount));
				temp = rs.getString("fd_context");
				cGraphText.add(temp);

				temp = rs.getString("fd_page");
				cPageText.add(temp);
			}

			rs.close();
			stmt.close();
		} catch (Exception ex) {
			LogInCatalina(ex);
			errorMessage = resources.getString("gConnError");
		} finally {
			DBUtils.closeConnection(conn);
		}

		// Nothing was counted, either because there were no rows or because the query failed, so
		// the columns and graph stay unset.
		if (total <= 0)
			return;

		// Must run before firstCol is assigned, because it replaces each page entry with HTML and
		// each topic with its graph label.
		ResetDataText(cPageText, cGraphText);

		firstCol = cPageText;
		secondCol = GetPercentages(countCol, total);

		// This lowers the field itself, so the graph never asks for more bars than rows were kept.
		if (graphMax > max)
			graphMax = max;

		imageSRC = GetImageSource(display, countCol, cGraphText, graphMax);
		graphTitle = GetGraphTitle(countCol, total);

		if (cPageText.size() < graphMax)
			num = cPageText.size();

		displayCaptions[0] = "% of Top " + num;
		displayCaptions[1] = "Times Viewed";
	}


	/**
	 * Both lists must have the same length, since the graph list is read by the page list's index.
	 * A null or literal "null" value counts as missing. A missing topic gives a link showing the
	 * URL and a label of its last segment. A missing URL keeps the topic as plain text. Otherwise
	 * both are combined.
	 */
	private void ResetDataText(ArrayList<String> cPageText,
			ArrayList<String> cGraphText) {
		if (cPageText == null || cGraphText == null)
			return;

		for (int nIdx = 0; nIdx < cPageText.size(); nIdx++) {
			String strText = cGraphText.get(nIdx);
			String strPage = cPageText.get(nIdx);

			if (strText == null || strText.equalsIgnoreCase("null")) {
				cPageText.set(nIdx, "<a href=\"" + strPage + "\">" + strPage
						+ "</a>");
				strText = GetUrlPage(strPage);
				cGraphText.set(nIdx, strText);
			} else if (strPage == null || strPage.equalsIgnoreCase("null"))
				cPageText.set(nIdx, strText);
			else {
				cPageText.set(nIdx, "<a href=\"" + strPage + "\">" + strText
						+ "(" + strPage + ")</a>");
				cGraphText.set(nIdx, strText + "(" + GetUrlPage(strPage) + ")");
			}
		}
	}

	/**
	 * For "a/b/page.htm" this returns "page.htm". A trailing slash is dropped and the call
	 * recurses, so "a/b/" gives "b". A string without '/' is returned unchanged.
	 */
	private String GetUrlPage(String strPage) {
		String strRet = strPage;

		if (strPage == null)
			return strRet;

		int nPos = strPage.lastIndexOf('/');

		if (nPos >= 0 && nPos == strRet.length() - 1)
			strRet = GetUrlPage(strRet.substring(0, strRet.length() - 1));
		else if (nPos >= 0)
			strRet = strRet.substring(nPos + 1);

		return strRet;
	}
}
