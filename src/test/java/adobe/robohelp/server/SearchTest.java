/*
 * Drives the help servlet's search agent (mgr=agm&agt=nls) for WebHelp, FlashHelp, responsive and
 * frameless projects, and checks which topic URLs each answer holds. It also checks the search log
 * in TSolutionAction. All tests share one server, started once in start() with reindex=false, so
 * hits are expected to come from each project's published search data and not from a server-built
 * index. Answers are read as strings through get() or server.help(...).
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Full-text search of published projects through their own search data (whxdata), as RoboHelp publishes it. */
class SearchTest {
	/**
	 * Prefix of every topic URL the answers are expected to carry: the /robohelp context,
	 * robo/server, then the area name Default.
	 */
	private static final String URL = "/robohelp/robo/server/Default/";
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// reindex=false in the settings map; ServerIndexTest starts with true to exercise the
		// server's own index.
		server = TestServer.start("search", Map.of("reindex", "false"));
	}

	private static String get(String strQuery) throws Exception {
		return server.help(strQuery).getContentAsString();
	}

	@Test
	void webHelpSearchAnswersXmlAndTheResultPage() throws Exception {
		// webservice=1 asks for the XML answer. The word product is expected in details.htm only,
		// so intro.htm must be absent.
		String strXml = get("mgr=agm&agt=nls&project=WhPrj&quesn=product&webservice=1");
		assertTrue(strXml.contains("<topic name=\"Details\" url=\"" + URL + "projects/WhPrj/details.htm\""), strXml);
		assertFalse(strXml.contains("intro.htm"), strXml);
		// Here there is no webservice=1, and the question goes as a POST form parameter. The
		// answer is an HTML result page with href links, where help must match intro.htm and not
		// details.htm.
		MockHttpServletRequest form = server.request("POST", "mgr=agm&agt=nls&project=WhPrj&wnd=Main");
		form.addParameter("quesn", "help");
		String strPage = server.help(form).getContentAsString();
		assertTrue(strPage.contains("href=\"" + URL + "projects/WhPrj/intro.htm\""), strPage);
		assertFalse(strPage.contains("details.htm"), strPage);
	}

	@Test
	void flashHelpSearchAndItsOperators() throws Exception {
		String strAll = get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=flash");
		assertTrue(strAll.contains("FhPrj/intro.htm") && strAll.contains("FhPrj/details.htm"), strAll);
		// %20 encodes a space, so the question is "flash and intro" and both words must match,
		// leaving intro.htm alone. With zebra, which no topic holds, no .htm link may remain. "not
		// intro" keeps only the topics without intro.
		String strAnd = get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=flash%20and%20intro");
		assertTrue(strAnd.contains("FhPrj/intro.htm") && !strAnd.contains("details.htm"), strAnd);
		String strAndNowhere = get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=flash%20and%20zebra");
		assertFalse(strAndNowhere.contains(".htm"), strAndNowhere);
		String strNot = get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=not%20intro");
		assertTrue(strNot.contains("FhPrj/details.htm") && !strNot.contains("intro.htm"), strNot);
	}

	@Test
	void responsiveAndFramelessProjectsSearchTheirOwnIndex() throws Exception {
		// For these two types no hits come back, only an ftstdata element with clientindex=1 and
		// the project folder URL. Each type maps to its own folder, projects_responsive or
		// projects_frameless.
		assertEquals("<ftstdata clientindex=\"1\" url=\"" + URL + "projects_responsive/RespPrj/\"/>",
				get("mgr=agm&agt=nls&cmd=search&project=RespPrj&quesn=intro&type=responsivehelp"));
		assertEquals("<ftstdata clientindex=\"1\" url=\"" + URL + "projects_frameless/FramPrj/\"/>",
				get("mgr=agm&agt=nls&cmd=search&project=FramPrj&quesn=intro&type=frameless"));
	}

	@Test
	void questionIsLoggedUnlessLogIsZero() throws Exception {
		get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=intro&log=0");
		// With log=0 no row may exist. The next search, which is logged, must add exactly one row,
		// with action type 20.
		assertEquals("0", server.query("SELECT COUNT(*) FROM TSolutionAction WHERE sa_DisplayName='intro'"));
		get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=intro");
		assertEquals("1", server.query("SELECT COUNT(*) FROM TSolutionAction WHERE at_ActionTypeID=20 AND sa_DisplayName='intro'"));
		get("mgr=agm&agt=nls&type=flashhelp&prj=FhPrj&cmd=search&question=intro%27s");
		// intro%27s decodes to intro's. In the SQL literal the quote is doubled, so 'intro''s'
		// matches the stored text intro's.
		assertEquals("1", server.query("SELECT COUNT(*) FROM TSolutionAction WHERE at_ActionTypeID=20 AND sa_DisplayName='intro''s'"));
	}
}
