/*
 * Checks help delivery through one TestServer that is started once for the class. Tests send help
 * query strings to it and check three things: the text it answers, the files it rewrites under the
 * webapp, and the rows it writes to its database. get returns a response body as a string, and
 * file reads a published file under the Default area folder. All tests share the server, its
 * webapp and its database, so projects copied and rows logged by one test stay visible to the
 * others. One test builds a second server over its own webapp instead.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** Serving published help through AreaManager.doGet: areas, server info, opening projects, FlashHelp data, indexes. */
class HelpServingTest {
	/**
	 * Shared by every test in the class. JUnit picks the order the tests run in, so each assertion
	 * has to hold no matter which other requests came first.
	 */
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Started under the name "helpServing" with an empty settings map, so no settings are
		// overridden.
		server = TestServer.start("helpServing", Map.of());
	}

	/**
	 * Only the body text is kept. Tests that need headers or redirects call server.help
	 * themselves.
	 */
	private static String get(String strQuery) throws Exception {
		return server.help(strQuery).getContentAsString();
	}

	/**
	 * Paths are relative to robo/server/Default inside the test webapp, and the bytes are decoded
	 * as UTF-8. Files.readAllBytes throws if the server never wrote the file.
	 */
	private static String file(String strPath) throws Exception {
		return new String(Files.readAllBytes(new File(server.webapp, "robo/server/Default/" + strPath).toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	void areasVersionAndServerInfo() throws Exception {
		// The area list is XML, and the Default area shows up as an empty area element.
		assertTrue(get("mgr=area&cmd=list").contains("<head><area name=\"Default\"></area></head>"));
		assertTrue(get("mgr=sys&cmd=ver").contains("<serverversion>10.00.002</serverversion>"));
		// typenum picks the project folder: 1 gives projects, 2 gives projects_fhpro, 3 gives
		// projects_responsive and 4 gives projects_frameless. Only the typenum 1 check includes
		// the /robohelp context path.
		assertTrue(get("mgr=sys&cmd=svr&typenum=1").contains("/robohelp/robo/server/Default/projects/\""));
		assertTrue(get("mgr=sys&cmd=svr&typenum=2").contains("/robo/server/Default/projects_fhpro/\""));
		assertTrue(get("mgr=sys&cmd=svr&typenum=3").contains("/robo/server/Default/projects_responsive/\""));
		assertTrue(get("mgr=sys&cmd=svr&typenum=4").contains("/robo/server/Default/projects_frameless/\""));
		// Without typenum the answer names the publish script instead, at the servlet URL with
		// ?PUBLISH.
		assertTrue(get("mgr=sys&cmd=svr").contains("script=\"/robohelp/server?PUBLISH\""));
	}

	@Test
	void publishedProjectIsServedAfterTheRefresh() throws Exception {
		// NewPrj starts as a copy of FhPrj. Its .ppf is then renamed to match the new folder, the
		// same way FhPrj keeps FhPrj.ppf.
		Path from = new File(server.webapp, "robo/server/Default/projects_fhpro/FhPrj").toPath();
		TestServer.copyTree(from, new File(server.webapp, "robo/server/Default/projects_fhpro/NewPrj").toPath());
		Files.move(new File(server.webapp, "robo/server/Default/projects_fhpro/NewPrj/FhPrj.ppf").toPath(),
				new File(server.webapp, "robo/server/Default/projects_fhpro/NewPrj/NewPrj.ppf").toPath());
		// Replaces NewPrj's first index data file with a single tree: beta contains gamma, which
		// points to details.htm.
		Files.write(new File(server.webapp, "robo/server/Default/projects_fhpro/NewPrj/whxdata/whidata0.xml").toPath(),
				"<indexdata><key name=\"beta\"><key name=\"gamma\"><topic name=\"Details\" url=\"details.htm\"/></key></key></indexdata>".getBytes(StandardCharsets.UTF_8));
		// The psh refresh of the Default area has to come before prjinf, because the server only
		// answers for NewPrj after the refresh.
		assertTrue(get("mgr=sys&cmd=psh&area=Default").contains("Server is being Refreshed"));
		assertTrue(get("mgr=sys&cmd=prjinf&prj=NewPrj").contains("agt=toc&amp;cmd=chunks&amp;prj=NewPrj"));
		// The request asks for FhPrj's chunk 0, yet the check looks for the key that was written
		// into NewPrj.
		assertTrue(get("mgr=agm&agt=ndx&type=flashhelp&cmd=chunk&chunk=0&prj=FhPrj").contains("<key name=\"gamma\">"), "the sub-keys of a key both projects have");
	}

	@Test
	void topicViewIsLogged() throws Exception {
		get("mgr=sys&cmd=logtpc&tpc=http://localhost:8080/robohelp/robo/server/Default/projects/WhPrj/intro.htm");
		assertEquals("/server/Default/projects/WhPrj/intro.htm",
				server.query("SELECT sa_StringData FROM TSolutionAction WHERE at_ActionTypeID=30 AND sa_StringData LIKE '%WhPrj/intro.htm'"));
		get("mgr=sys&cmd=logtpc&tpc=http://localhost:8080/robohelp/robo/server/Default/projects/WhPrj/gone.htm");
		// The view of gone.htm is logged as a type 45 error instead. This row keeps the path from
		// /robohelp onward.
		assertEquals("/robohelp/robo/server/Default/projects/WhPrj/gone.htm",
				server.query("SELECT hs_PrimaryData FROM THelpSpaceError WHERE et_ErrorTypeID=45"));
	}

	@Test
	void webHelpWindowAndContextOpen() throws Exception {
		String strPage = get("mgr=sys&project=WhPrj&wnd=Main");
		// Either form is accepted, with or without &amp;, so the check doesn't depend on how the
		// page escapes its links.
		assertTrue(strPage.contains("mgr=agm&amp;agt=wsm") || strPage.contains("mgr=agm&agt=wsm"), strPage);
		// This is the web-service form of a new window. It answers XML with the window named
		// project|window and its width, and it carries the context id on.
		String strXml = get("mgr=sys&cmd=newwnd&rtype=websvc&webservice=1&project=WhPrj&ctxid=100");
		assertTrue(strXml.contains("<Window Name=\"WhPrj|Main\""), strXml);
		assertTrue(strXml.contains("Width=\"800\""), strXml);
		assertTrue(strXml.contains("ctxid=100"), strXml);
		String strCsh = get("mgr=sys&ctxid=100");
		// With only ctxid given, the server resolves context 100 to WhPrj's intro.htm. The window
		// name and topic path come back URL-encoded, for example | becomes %7C and / becomes %2F.
		assertTrue(strCsh.contains("wnd=WhPrj%7CMain&tpc=%2Frobohelp%2Frobo%2Fserver%2FDefault%2Fprojects%2FWhPrj%2Fintro.htm"), strCsh);
		get("mgr=sys&project=WhPrj&wnd=Main&ctxid=100");
		// A context id that resolves leaves no type 10 error row for it.
		assertEquals("0", server.query("SELECT COUNT(*) FROM THelpSpaceError WHERE et_ErrorTypeID=10 AND hs_PrimaryData='100'"));
		get("mgr=sys&project=WhPrj&ctxid=999");
		// Context 999 is not found, so it is logged as a type 10 error with the id as its primary
		// data.
		assertEquals("999", server.query("SELECT hs_PrimaryData FROM THelpSpaceError WHERE et_ErrorTypeID=10"));
	}

	@Test
	void flashHelpOpensWithTheTopicAndAnswersItsWindow() throws Exception {
		MockHttpServletResponse response = server.help("mgr=sys&type=flashhelp&prj=FhPrj&wnd=Main");
		// FlashHelp opens by redirecting to the project's start page. The project and caption
		// follow the #, each one introduced by >>.
		String strLocation = response.getHeader("Location");
		assertNotNull(strLocation);
		assertTrue(strLocation.contains("/robo/server/Default/projects_fhpro/FhPrj/FhPrj.htm#>>prj=FhPrj>>cap=FhPrj"), strLocation);
		// Opening the window also logs a view of intro.htm. The row is found by its full URL in
		// sa_DisplayName.
		assertEquals("/server/Default/projects_fhpro/FhPrj/intro.htm", server.query("SELECT sa_StringData FROM TSolutionAction"
				+ " WHERE sa_DisplayName='http://localhost:8080/robohelp/robo/server/Default/projects_fhpro/FhPrj/intro.htm'"));
		// With a context id, the resolved topic path goes right after the #, ahead of the >>
		// parameters.
		String strPage = get("mgr=sys&type=flashhelp&prj=FhPrj&ctxid=100");
		assertTrue(strPage.contains("FhPrj.htm#/robohelp/robo/server/Default/projects_fhpro/FhPrj/intro.htm>>prj=FhPrj"), strPage);
		String strXml = get("mgr=sys&type=flashhelp&prj=FhPrj&cmd=newwnd&webservice=1");
		assertTrue(strXml.startsWith("<?xml") && strXml.contains("<Window Name=\"Main\""), strXml);
	}

	@Test
	void flashHelpProjectWithoutWindowsOpensInADefaultOne() throws Exception {
		// Switches to the noWindows database before the new webapp and server are built.
		TestServer.useDatabase("noWindows");
		File webapp = TestServer.newWebapp(Map.of());
		Path ppf = new File(webapp, "robo/server/Default/projects_fhpro/FhPrj/FhPrj.ppf").toPath();
		// The new .ppf names a start page and a default topic but defines no windows.
		Files.write(ppf, "<project startpage=\"FhPrj.htm\" deftopic=\"intro.htm\"/>".getBytes(StandardCharsets.UTF_8));
		File second = new File(webapp, "robo/server/Default/projects_fhpro/FhPrj2");
		// FhPrj2 is copied from the unmodified test resources, so it still has FhPrj's windows and
		// contexts. Its .ppf is renamed after the folder.
		TestServer.copyTree(Path.of("src/test/resources/robo/server/Default/projects_fhpro/FhPrj"), second.toPath());
		Files.move(new File(second, "FhPrj.ppf").toPath(), new File(second, "FhPrj2.ppf").toPath());
		// Built straight from the webapp rather than through start, so this server and its rows
		// are separate from the class server.
		TestServer bare = new TestServer(webapp);
		bare.help("mgr=sys&type=flashhelp&ctxid=100"); // found in the second project only
		// No prj is given, yet context 100 causes no type 10 error, so the lookup went on past
		// FhPrj.
		assertEquals("0", bare.query("SELECT COUNT(*) FROM THelpSpaceError WHERE et_ErrorTypeID=10"));
		String strXml = bare.help("mgr=sys&type=flashhelp&prj=FhPrj&cmd=newwnd&webservice=1&tpc=intro.htm").getContentAsString();
		// With no windows defined, the window in the XML answer is named after the project.
		assertTrue(strXml.contains("<Window Name=\"FhPrj\""), strXml);
		String strPage = bare.help("mgr=sys&type=flashhelp&prj=FhPrj&cmd=newwnd").getContentAsString();
		// Without webservice=1 the same command answers a page pointing at the start page with a #
		// part.
		assertTrue(strPage.contains("FhPrj.htm#"), strPage);
	}

	@Test
	void responsiveAndFramelessProjectsGetTheServerScript() throws Exception {
		String strPage = get("mgr=sys&type=responsivehelp&project=RespPrj&tpc=intro.htm");
		// The responsive window page loads index.htm with a query string, and passes the topic
		// after #t=.
		assertTrue(strPage.contains("projects_responsive/RespPrj/index.htm?"), strPage);
		assertTrue(strPage.contains("#t=intro.htm"), strPage);
		// Serving the project writes server_init.js with the absolute servlet URL, and links it
		// from index.htm.
		assertTrue(file("projects_responsive/RespPrj/server_init.js").contains("\"http://localhost:8080/robohelp/server\""));
		assertTrue(file("projects_responsive/RespPrj/index.htm").contains("src=\"server_init.js\""));

		get("mgr=sys&type=responsivehelp&project=RespPrj&ctxid=100&tpc=intro.htm"); // the window page's own request
		// The page's follow-up request carries both ctxid and tpc, and it must not log context 100
		// as an error.
		assertEquals("0", server.query("SELECT COUNT(*) FROM THelpSpaceError WHERE et_ErrorTypeID=10 AND hs_PrimaryData='100'"));

		// No type is given, yet the project name alone leads to the frameless folder.
		strPage = get("mgr=sys&project=FramPrj&tpc=intro.htm");
		assertTrue(strPage.contains("projects_frameless/FramPrj/index.htm?"), strPage);
		assertEquals("/server/Default/projects_frameless/FramPrj/intro.htm", server.query("SELECT sa_StringData FROM TSolutionAction"
				+ " WHERE sa_DisplayName='http://localhost:8080/robohelp/robo/server/Default/projects_frameless/FramPrj/intro.htm'"));
		assertTrue(file("projects_frameless/FramPrj/intro.htm").contains("src=\"server_init.js\""));
		get("mgr=sys&project=FramPrj");
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// is exactly the number of matches: one reference gives 2 pieces, which gives 1. After two
		// opens of FramPrj, the nested page holds the script once, under a path with ../.
		assertEquals(1, file("projects_frameless/FramPrj/sub/more.htm").split("src=\"../server_init.js\"", -1).length - 1);
		assertTrue(file("projects_frameless/FramPrj/server_init.js").contains("/robohelp/robo/server/Default/projects_frameless"));
	}

	@Test
	void flashHelpTocIndexAndGlossary() throws Exception {
		// The TOC chunk list starts at chunk -1, and the &amp; in it shows the link is
		// XML-escaped.
		assertTrue(get("mgr=agm&agt=toc&type=flashhelp&cmd=chunks&prj=FhPrj").contains("cmd=chunk&amp;prj=FhPrj&amp;chunk=-1"));
		// Chunk -1 is the root. It lists intro.htm and links on to chunk 1, which holds
		// details.htm.
		String strChunk0 = get("mgr=agm&agt=toc&type=flashhelp&cmd=chunk&chunk=-1&prj=FhPrj");
		assertTrue(strChunk0.contains("projects_fhpro/FhPrj/intro.htm"), strChunk0);
		assertTrue(strChunk0.contains("chunk=1"), strChunk0);
		assertTrue(get("mgr=agm&agt=toc&type=flashhelp&cmd=chunk&chunk=1&prj=FhPrj").contains("FhPrj/details.htm"));

		// The index chunk list reports its first key, and the glossary list reports both its first
		// and last keys.
		assertTrue(get("mgr=agm&agt=ndx&type=flashhelp&cmd=chunks&prj=FhPrj").contains("first=\"alpha\""));
		String strIndex = get("mgr=agm&agt=ndx&type=flashhelp&cmd=chunk&chunk=0&prj=FhPrj");
		assertTrue(strIndex.contains("<key name=\"beta\">"), strIndex);
		assertTrue(strIndex.contains("projects_fhpro/FhPrj/details.htm"), strIndex);

		// The last glossary term, Q&A, comes back escaped as Q&amp;A inside the attribute.
		assertTrue(get("mgr=agm&agt=gls&type=flashhelp&cmd=chunks&prj=FhPrj").contains("first=\"API\" last=\"Q&amp;A\""));
		assertTrue(get("mgr=agm&agt=gls&type=flashhelp&cmd=chunk&chunk=0&prj=FhPrj")
				.contains("<entry name=\"API\" value=\"Application programming interface\"/>"));
	}

	@Test
	void responsiveAndFramelessIndexListTheProjects() throws Exception {
		String strJson = get("mgr=agm&agt=ndx&type=responsivehelp&prj=RespPrj");
		// The answer is JSON with each slash escaped as \/. In the Java literal, every \\ stands
		// for one backslash.
		assertTrue(strJson.contains("\"allProjects\":[\"\\/robohelp\\/robo\\/server\\/Default\\/projects_responsive\\/RespPrj\"]"), strJson);
		// Frameless projects are named by the pathname of their index page rather than by prj.
		strJson = get("mgr=agm&agt=ndx&type=frameless&pathname=/robohelp/robo/server/Default/projects_frameless/FramPrj/index.htm");
		assertTrue(strJson.contains("projects_frameless\\/FramPrj\""), strJson);
	}
}
