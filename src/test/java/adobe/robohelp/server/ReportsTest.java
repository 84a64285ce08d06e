/*
 * A setup step builds one database of help usage. It covers two areas, window opens, a context
 * open with a referrer, logged topics in both areas, searches, and a filter post. The tests then
 * ask the report manager for each report through an admin session and check values in the returned
 * XML. Replies are JSON with a code and a data field. The report helper asserts code 0 and returns
 * the data, and total sums the numeric cells of one column.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import adobe.robohelp.server.FlexReports.FilterReportManager;

/** Usage reports over the data that using the help system makes. */
class ReportsTest {
	/**
	 * Topic URL template, filled with the area name and the file name.
	 */
	private static final String TOPIC = "http://localhost:8080/robohelp/robo/server/%s/projects/WhPrj/%s";
	private static TestServer server;
	/**
	 * Marked with USER_ID admin during setup and used as the signed-in session by most requests.
	 */
	private static final MockHttpSession admin = new MockHttpSession();

	@BeforeAll
	static void useTheHelp() throws Exception {
		TestServer.useDatabase("reports");
		File webapp = TestServer.newWebapp(Map.of());
		// Replaces areas.xml with two unprotected areas, so reports can span Default|Second.
		Files.write(new File(webapp, "WEB-INF/areas.xml").toPath(),
				"<rh_areas><area name=\"Default\" protected=\"0\"/><area name=\"Second\" protected=\"0\"/></rh_areas>".getBytes(StandardCharsets.UTF_8));
		server = new TestServer(webapp);
		admin.setAttribute("USER_ID", "admin");
		// Two window opens and one context open all count as views of intro.htm. FVC later shows
		// Intro viewed 3 times out of 5 views, which is 60%. Details and gone.htm are viewed once
		// each, 20% apiece.
		server.help("mgr=sys&project=WhPrj&wnd=Main");
		server.help("mgr=sys&project=WhPrj&wnd=Main");
		server.help("mgr=sys&project=WhPrj&ctxid=100&refer=http://app/page.htm?x=1");
		server.help("mgr=sys&cmd=logtpc&tpc=" + String.format(TOPIC, "Default", "details.htm"));
		server.help("mgr=sys&cmd=logtpc&tpc=" + String.format(TOPIC, "Default", "gone.htm"));
		// One topic logged in area Second, so the two-area FVC has a fourth row for Second.
		server.help("mgr=sys&cmd=logtpc&area=Second&tpc=" + String.format(TOPIC, "Second", "intro.htm"));
		// Three searches, two of them for zebra. QT counts 3 questions with 2 unanswered, shown as
		// 67% (2 of 3, rounded). FAQ lists zebra ahead of flash, and UQ lists zebra.
		server.help("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=flash");
		server.help("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=zebra");
		server.help("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=zebra");
		MockHttpServletRequest filters = server.request("POST", "agt=fltRpt&area=Default");
		// tagA is sent twice, and FUF lists it ahead of tagB.
		filters.setContent("[\"tagA\",\"tagB\",\"tagA\"]".getBytes(StandardCharsets.UTF_8));
		FilterReportManager.doPost(filters, new MockHttpServletResponse(), server.dbMgr);
	}

	private static MockHttpServletResponse reports(MockHttpSession session, String strQuery) throws Exception {
		// The reports URI and servlet path are set, so links in the replies start with
		// /robohelp/reports, as on the default page.
		MockHttpServletRequest request = server.request("GET", strQuery);
		request.setRequestURI("/robohelp/reports");
		request.setServletPath("/reports");
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.reportMgr.doCommand(request, response);
		return response;
	}

	private static JSONObject reply(String strQuery) throws Exception {
		return new JSONObject(reports(admin, strQuery).getContentAsString());
	}

	/** The data of a report that answered without error. */
	private static String report(String strQuery) throws Exception {
		JSONObject reply = reply(strQuery);
		assertEquals(0, reply.getInt("code"), strQuery + ": " + reply);
		return reply.getString("data");
	}

	/** The sum of the values of a report's column. */
	private static int total(String strReport, String strHead) {
		// Takes the first column whose head matches. The lazy .*? stops at that column's own
		// closing tag. Cells holding only digits are summed and text cells such as 60% are
		// skipped. For example, values 3, 1 and 1 give 5.
		Matcher column = Pattern.compile("head=\"" + strHead + "\"[^>]*>(.*?)</column>").matcher(strReport);
		assertTrue(column.find(), strReport);
		int nTotal = 0;
		for (Matcher v = Pattern.compile("<v>(\\d+)</v>").matcher(column.group(1)); v.find();)
			nTotal += Integer.parseInt(v.group(1));
		return nTotal;
	}

	@Test
	void withoutLoginTheReportsAskForIt() throws Exception {
		MockHttpSession nobody = new MockHttpSession();
		JSONObject reply = new JSONObject(reports(nobody, "Report=FVC&area=Default").getContentAsString());
		// A session without USER_ID gets code 30001 with the admin sign-in page as data, while
		// export answers with HTTP 401.
		assertEquals(30001, reply.getInt("code"));
		assertEquals("/robohelp/admin/index.html", reply.getString("data"));
		assertEquals(401, reports(nobody, "cmd=export").getStatus());
	}

	@Test
	void areasColumnChoicesAndExport() throws Exception {
		assertTrue(report("cmd=getAreas").contains("<area name=\"Default\"></area><area name=\"Second\"></area>"));
		// The chosen columns are stored for report FVC and read back unchanged.
		report("cmd=setSelectedCols&reportID=FVC&selectedCols=area,url");
		assertTrue(report("cmd=getSelectedCols").contains("reportID=\"FVC\" selectedCols=\"area,url\""));
		MockHttpServletRequest export = server.request("POST", "cmd=export");
		export.setServletPath("/reports");
		export.setSession(admin);
		// Export sends back the posted CSV text, prefixed with a UTF-8 byte order mark and ending
		// in the platform line separator.
		export.setContent("Topic,Views".getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.reportMgr.doCommand(export, response);
		assertEquals("\uFEFFTopic,Views" + System.lineSeparator(), response.getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	void eachReportCountsTheUsage() throws Exception {
		assertTrue(report("Report=FVC&area=Default").contains("<v>Intro</v><v>Details</v><v>gone.htm</v></column>"
				+ "<column tag=\"col1\" head=\"percentOfTotal\" type=\"string\" x=\"0\" y=\"0\"><v>60%</v><v>20%</v><v>20%</v></column>"
				+ "<column tag=\"col2\" head=\"Times Viewed\" type=\"intCount\" x=\"0\" y=\"1\"><v>3</v><v>1</v><v>1</v>"));
		// With the area column selected over Default|Second, the reply shows three rows for
		// Default and one for Second.
		assertTrue(report("Report=FVC&area=Default|Second&selectedCols=area").contains("<v>Default</v><v>Default</v><v>Default</v><v>Second</v>"));
		String strNotViewed = report("Report=NVT&area=Default");
		// NVT lists FhPrj's intro.htm, which setup never viewed, and leaves out WhPrj's intro.htm,
		// which was viewed.
		assertTrue(strNotViewed.contains("/server/Default/projects_fhpro/FhPrj/intro.htm") && !strNotViewed.contains("projects/WhPrj/intro.htm"));
		assertTrue(report("Report=ARH&area=Default").contains("<v>100</v></column>"));
		// The browser and system reports each name one entry and contain a count of 5, like the
		// totals of the US requests and PVT page views below.
		assertTrue(report("Report=BS&area=Default").contains("<v>Chrome 120.0</v></column>"));
		assertTrue(report("Report=BS&area=Default").contains("<v>5</v>"));
		assertTrue(report("Report=OS&area=Default").contains("<v>Windows 10</v></column>"));
		assertTrue(report("Report=OS&area=Default").contains("<v>5</v>"));
		assertTrue(report("Report=HSE&area=Default").contains("<v>File not found</v>"));
		assertTrue(report("Report=FAQ&area=Default").contains("<v>zebra</v><v>flash</v></column>"));
		assertTrue(report("Report=UQ&area=Default").contains("<v>zebra</v></column>"));
		// The detailed form breaks the same counts into rows, whose sums give back 3 questions and
		// 2 unanswered.
		assertTrue(report("Report=QT&area=Default").contains("percentUnanswered=\"67%\""));
		String strDetailed = report("Report=QT&detailed=on&area=Default");
		assertEquals(3, total(strDetailed, "questions"));
		assertEquals(2, total(strDetailed, "unansweredQuestions"));
		assertEquals(5, total(report("Report=US&area=Default"), "requests"));
		assertEquals(5, total(report("Report=PVT&area=Default"), "pageviews"));
		assertTrue(report("Report=PPV&area=Default").contains("head=\"pagesPerVisit\""));
		assertTrue(report("Report=FUF&area=Default").contains("<v>tagA</v><v>tagB</v>"));
	}

	@Test
	void everyReportAnswersOverTwoAreasAndADateRangeAndRefusesABadDate() throws Exception {
		// Every report must answer for two areas and for the d7 range. All reports except NVT and
		// HSE must turn down a dFrom that is not MM/DD/YYYY with code 30002.
		for (String strId : new String[] { "FVC", "NVT", "ARH", "BS", "OS", "HSE", "FAQ", "UQ", "US", "PVT", "QT", "QT&detailed=on", "PPV", "FUF" }) {
			assertTrue(report("Report=" + strId + "&area=Default|Second").startsWith("<report name="), strId);
			assertTrue(report("Report=" + strId + "&area=Default&date=d7").startsWith("<report name="), strId);
			if (!strId.equals("NVT") && !strId.equals("HSE")) {
				JSONObject bad = reply("Report=" + strId + "&area=Default&date=custom&dFrom=abc&dTo=12/01/2026");
				assertEquals(30002, bad.getInt("code"), strId);
				assertEquals("The date is not valid. Use the format MM/DD/YYYY.", bad.getString("data"), strId);
			}
		}
		// For US, fetchReportResultCount answers with empty data.
		assertEquals("", report("Report=US&area=Default&cmd=fetchReportResultCount"));
	}

	@Test
	void hiddenRowsLeaveTheErrorAndQuestionReports() throws Exception {
		// Hides an error row by its id in r0, after which HSE no longer shows File not found.
		String strId = server.query("SELECT hs_HelpSpaceErrorID FROM THelpSpaceError");
		assertTrue(!report("Report=HSE&area=Default&action=hide&r0=" + strId).contains("File not found"));
		// UQ hides a question by its text rather than by a row id.
		assertTrue(!report("Report=UQ&area=Default&action=hide&r0=zebra").contains("zebra"));
	}

	@Test
	void defaultPageListsTheAreasAndOthersAreRefused() throws Exception {
		// With no Report parameter, the reply is a page with a heading for each area and for all
		// areas. Its links span Default|Second, with the ampersand escaped.
		String strPage = report("area=Default");
		assertTrue(strPage.contains("<h2>Default</h2>") && strPage.contains("<h2>(All Area)</h2>"), strPage);
		assertTrue(strPage.contains("href=\"/robohelp/reports?Report=FVC&amp;area=Default|Second\""), strPage);
		// A newly inserted user with no other setup is turned down with code 30002 and a no-access
		// message.
		server.update("INSERT INTO TRoboUser (ru_UserID, ru_Password) VALUES ('viewer', '')");
		MockHttpSession viewer = new MockHttpSession();
		viewer.setAttribute("USER_ID", "viewer");
		JSONObject refused = new JSONObject(reports(viewer, "Report=FVC&area=Default").getContentAsString());
		assertEquals(30002, refused.getInt("code"));
		assertEquals("No access to specified area", refused.getString("data"));
	}
}
