package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The questions asked in each period of the whole time they were logged, and how many of them found nothing. */
public class QuestionTrendsReport extends Report {
    public QuestionTrendsReport(ServletContext sc, HttpServletResponse response, HttpServletRequest request,
            DatabaseManager DBMgr, String strItemData, ServerData svrData, ResourceManager res) {
        super(sc, response, request, DBMgr, strItemData, svrData, res);
    }

    @Override
    protected void SetData() {
        title = resources.getString("gTitleQuestions");
        numCOl = 3;
        id = new ArrayList<String>();
        firstColDetail = new ArrayList<ArrayList<String>>();
        secondColDetail = new ArrayList<ArrayList<String>>();
        thirdColDetail = new ArrayList<ArrayList<String>>();
        col_head = new String[] { "Time", "Questions", "% Unanswered" };
        col_align = new String[] { "left", "center", "center" };
        col_width = new String[] { "200", "100", "100" };
        fields = new String[] { "sDate", "nCount", "nUnanswered" };
        expandResults = 0;
        displayOptions = new int[] { 0, 0, 1 };
        displayCaptions = new String[2];
        problemSolved = 0;

        String strSQL = "SELECT sa_Time AS sDate FROM TSolutionAction WHERE at_ActionTypeID=20 AND (" + strAreaQuery + ")";
        ArrayList<Integer> questions = new ArrayList<Integer>();
        ArrayList<Integer> unanswered = new ArrayList<Integer>();
        String[] captions = new String[3];
        // When the question counts cannot be grouped, the report stops before any columns are
        // built.
        if (!GetDataGroupedByDate(strSQL + " ORDER BY sa_Time", 100, "sDate", questions, captions, "", "", false))
            return;
        // The first query's captions 0 and 1 are passed in, so the unanswered questions, those
        // without numeric data, are grouped over the same periods. The result is not checked, and
        // a missing count reads as 0.
        GetDataGroupedByDate(strSQL + " AND sa_NumericData IS NULL ORDER BY sa_Time", 100, "sDate", unanswered,
                new String[3], captions[0], captions[1], false);
        firstCol = new ArrayList<String>();
        secondCol = new ArrayList<String>();
        thirdCol = new ArrayList<String>();
        for (int i = 0; i < questions.size(); i++) {
            // Periods are numbered from 1 after the unit caption.
            firstCol.add(captions[2] + " " + (i + 1));
            secondCol.add(questions.get(i).toString());
            // Percent of the questions in that period that found nothing.
            thirdCol.add(toPercent(i < unanswered.size() ? unanswered.get(i) : 0, questions.get(i)));
        }
        displayCaptions[0] = captions[2];
        displayCaptions[1] = "Questions";
    }
}
