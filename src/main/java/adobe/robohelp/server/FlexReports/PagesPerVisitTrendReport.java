/*
 * Extends the page-visits trend. The parent first fills dataArray with the page count of each
 * period. This class then counts sessions into the same bins, by the earliest action-type-30 time
 * of each session. It turns the third column into the ratio of the two, and that column's head
 * becomes the y-axis label.
 */
package adobe.robohelp.server.FlexReports;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DatabaseManager;

/** Pages per visit (Report=PPV): for each period, the topic views divided by the visits (sessions) that began in it. */
public class PagesPerVisitTrendReport extends PageVisitsTrendReport {
	public PagesPerVisitTrendReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
			DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
	protected void SetData() {
		super.SetData();
		// No ratio is built after an error, for a count-only request, or when the parent found no
		// periods to divide.
		if (!errorMessage.isEmpty() || operation.equals("fetchReportResultCount") || dataArray.isEmpty())
			return;
		// One row per session, holding its earliest action-type-30 time, so each visit is counted
		// once, in the period where it began; the placeholders run areas, dates, then offset and
		// fetch, as CountByDate binds them.
		String strSql = "SELECT MIN(sa_Time) AS sa_Time FROM TSolutionAction WHERE (" + strAreasQuery + ")"
				+ (date.isEmpty() ? "" : " AND sa_Time>=? AND sa_Time<=?")
				+ " AND at_ActionTypeID = 30 AND se_SessionID IS NOT NULL GROUP BY se_SessionID ORDER BY 1" + strResultsLimitQuery;
		ArrayList<Integer> visits = CountByDate(strSql, captions[0], captions[1], weekend.equalsIgnoreCase("on"));
		if (visits == null)
			return;
		ArrayList<String> ratios = new ArrayList<String>();
		for (int i = 0; i < dataArray.size(); i++) {
			int nVisits = (i < visits.size()) ? visits.get(i) : 0;
			// Rounds to one decimal: 17 pages over 6 visits gives 170/6 = 28.33, rounded to 28,
			// then 2.8; a period with no visits, or beyond the visits list, yields "0".
			ratios.add(nVisits == 0 ? "0" : String.valueOf(Math.round(dataArray.get(i) * 10.0 / nVisits) / 10.0));
		}
		// Reuses the parent's third column, so the parent must have built at least three.
		ReportColumn rcRatio = columns.get(2);
		rcRatio.setColumnHead("pagesPerVisit");
		rcRatio.setDataType("number");
		rcRatio.setDataArray(ratios);
		strYAxisLabel = rcRatio.getColumnHead();
	}
}
