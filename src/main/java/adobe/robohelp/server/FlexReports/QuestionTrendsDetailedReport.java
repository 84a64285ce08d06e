/*
 * Adds two count columns to the question-trends report. Each column comes from one query that
 * counts action-type-20 rows into date bins. The report is switched to table form, and the columns
 * are appended after those the parent built.
 */
package adobe.robohelp.server.FlexReports;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import adobe.robohelp.server.ResourceManager;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.db.DatabaseManager;

/** Question trends (Report=QT&amp;detailed=on) with the counts of each period: questions asked and left unanswered. */
public class QuestionTrendsDetailedReport extends QuestionTrendsReport {
	public QuestionTrendsDetailedReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
			DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
		super(sc, response, request, DBMgr, strItemData, svrData, res);
	}

	@Override
	protected void SetData() {
		super.SetData();
		// Skips the extra counts after an error or when the parent's first column is empty.
		if (!errorMessage.isEmpty() || columns.get(0).getDataArray().isEmpty())
			return;
		// The %s slot lets one query serve both counts: empty for all questions, and a
		// sa_NumericData IS NULL filter for the unanswered ones.
		String strSql = "SELECT sa_Time FROM TSolutionAction WHERE (" + strAreasQuery + ") AND "
				+ (date.isEmpty() ? "" : "sa_Time>=? AND sa_Time<=? AND ") + "at_ActionTypeID=20%s ORDER BY sa_Time" + strResultsLimitQuery;
		// With no date option dStart and dEnd are "", so each query's bins span its own first to
		// last row.
		ArrayList<Integer> questions = CountByDate(String.format(strSql, ""), dStart, dEnd, false);
		ArrayList<Integer> unanswered = CountByDate(String.format(strSql, " AND sa_NumericData IS NULL"), dStart, dEnd, false);
		if (questions == null || unanswered == null)
			return;
		bIsTable = true;
		// Names continue the colN sequence: with three columns already present these become col3
		// and col4.
		ReportColumn rcQuestions = new ReportColumn(getReportColumnName(columns.size()), "questions", false, false);
		ReportColumn rcUnanswered = new ReportColumn(getReportColumnName(columns.size() + 1), "unansweredQuestions", false, false);
		rcQuestions.setDataType("intCount");
		rcUnanswered.setDataType("intCount");
		for (int i = 0; i < questions.size(); i++) {
			rcQuestions.getDataArray().add(questions.get(i).toString());
			// A shorter unanswered list is padded with "0" so both columns have one value per
			// period.
			rcUnanswered.getDataArray().add(i < unanswered.size() ? unanswered.get(i).toString() : "0");
		}
		columns.add(rcQuestions);
		columns.add(rcUnanswered);
	}
}
