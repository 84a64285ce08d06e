/*
 * Checks what the servlet class does by itself, apart from help commands. A second RoboHelpServer,
 * initialised in a test, answers both GET and POST with the licence error. The private
 * RestServiceProvider and RemoteFileServer handlers of the class server's servlet are reached by
 * reflection, the way doGet and doPost call them. Other tests build ServerData over a fresh webapp
 * to check default settings and browser rules, and call the localization manager and ErrorFilter
 * directly. Results are read from bodies, redirect URLs, session attributes and database rows.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** The servlet's own jobs: the start behind the licence, the REST services, project files, locale, and the error filter. */
class ServletTest {
	/**
	 * Started once for the class. REST logins and logged rows stay in its database between tests.
	 */
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Started under the name "servlet" with no settings overridden.
		server = TestServer.start("servlet", Map.of());
	}

	/** A request to the servlet at servletPath + pathInfo with this query, as the container hands it on. */
	private static MockHttpServletRequest request(String strMethod, String strServletPath, String strPathInfo, String strQuery) {
		// The method and query come from TestServer. The request URI, servlet path and path info
		// are then set here the way the container splits them. A null pathInfo, as for /server,
		// adds nothing to the URI.
		MockHttpServletRequest request = server.request(strMethod, strQuery);
		request.setRequestURI("/robohelp" + strServletPath + (strPathInfo == null ? "" : strPathInfo));
		request.setServletPath(strServletPath);
		request.setPathInfo(strPathInfo);
		return request;
	}

	/** A private handler of the servlet, as doGet/doPost call it behind the licence check. */
	private static MockHttpServletResponse call(String strHandler, MockHttpServletRequest request) throws Exception {
		// Looks the method up by name with exactly the request and response parameter types, which
		// throws NoSuchMethodException if the signature changes. setAccessible is needed because
		// the handler is private. Any exception it throws comes back wrapped in an
		// InvocationTargetException.
		Method handler = RoboHelpServer.class.getDeclaredMethod(strHandler, HttpServletRequest.class, HttpServletResponse.class);
		handler.setAccessible(true);
		MockHttpServletResponse response = new MockHttpServletResponse();
		handler.invoke(server.servlet, request, response);
		return response;
	}

	@Test
	void startWithTheRefusingLicenceAnswersTheLicenceError() throws Exception {
		RoboHelpServer servlet = new RoboHelpServer();
		// Initialised on the class server's servlet context, but through a new instance.
		servlet.init(new MockServletConfig(server.sc, "RoboHelpServer"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(server.request("GET", "mgr=sys&cmd=ver"), response);
		// The same error body comes back for the GET help command here and for the POST REST call
		// below.
		assertEquals("<error>Invalid or expired license.</error>", response.getContentAsString());
		response = new MockHttpServletResponse();
		servlet.doPost(request("POST", "/rest", "/search", ""), response);
		assertEquals("<error>Invalid or expired license.</error>", response.getContentAsString());
	}

	@Test
	void settingsFileMissingLeavesTheDefaults() throws Exception {
		File webapp = TestServer.newWebapp(Map.of());
		// With RoboHelpServer.properties deleted, ServerData still builds, and ServletUrl keeps
		// the value /server.
		Files.delete(new File(webapp, "WEB-INF/RoboHelpServer.properties").toPath());
		// The context's base path is the temporary webapp, and FileSystemResourceLoader resolves
		// resources against it on disk.
		ServerData svrData = new ServerData(new MockServletContext("file:" + webapp, new FileSystemResourceLoader()));
		assertEquals("/server", svrData.getProperty("ServletUrl"));
	}

	@Test
	void browserRulesCompareVersionsAsNumbers() throws Exception {
		File webapp = TestServer.newWebapp(Map.of());
		// The rule takes the version as the text after chrome/ up to the next space, for example
		// 99.0, and marks the browser primary when that version is at least 100. As text, "99.0"
		// would sort after "100", so only a numeric comparison gives false for 99 and true for
		// 120. The lowercase chrome/ has to match the Chrome/ in the agent for the second check to
		// pass.
		Files.write(new File(webapp, "WEB-INF/BrowserCaps.ini").toPath(), ("function main()\n{\n"
				+ "    set_if_get_block(\"version\", \"chrome/\", \" \")\n"
				+ "    set_if_browser_os_ver(\"primary\", \"true\", \"\", \"\", \">=100\")\n}\n").getBytes(StandardCharsets.UTF_8));
		ServerData svrData = new ServerData(new MockServletContext("file:" + webapp, new FileSystemResourceLoader()));
		assertFalse(svrData.getBrowser("Mozilla/5.0 Chrome/99.0 Safari/537.36").IsPrimaryBrowser());
		assertTrue(svrData.getBrowser("Mozilla/5.0 Chrome/120.0 Safari/537.36").IsPrimaryBrowser());
	}

	@Test
	void restSearchRedirectsToTheSearchOfTheProjectsType() throws Exception {
		// For WebHelp, the REST search keeps project and quesn and adds webservice=1 and the area.
		// For FlashHelp, the project goes as prj, the question as question, cmd=search is added,
		// and the type comes last.
		assertEquals("/robohelp/server?mgr=agm&agt=nls&project=WhPrj&quesn=alpha&webservice=1&area=Default",
				call("RestServiceProvider", request("GET", "/rest", "/search", "project=WhPrj&quesn=alpha&area=Default")).getRedirectedUrl());
		assertEquals("/robohelp/server?mgr=agm&agt=nls&prj=FhPrj&question=alpha&cmd=search&webservice=1&area=Default&type=flashhelp",
				call("RestServiceProvider", request("GET", "/rest", "/search", "prj=FhPrj&quesn=alpha&area=Default&type=flashhelp")).getRedirectedUrl());
		// Without quesn, the search gives a JSON error body instead of a redirect.
		assertEquals("{\"error\": \"Error\"}",
				call("RestServiceProvider", request("GET", "/rest", "/search", "project=WhPrj&area=Default")).getContentAsString());
	}

	@Test
	void restRobowindowRedirectsToTheWindow() throws Exception {
		// wtype=ctx turns context into ctxid, and wtype=prj passes wnd through. The area is
		// appended only when the request gave one. Without wtype the answer is the JSON error.
		assertEquals("/robohelp/server?mgr=sys&cmd=newwnd&rtype=websvc&webservice=1&project=WhPrj&ctxid=100&area=Default",
				call("RestServiceProvider", request("GET", "/rest", "/robowindow", "wtype=ctx&project=WhPrj&context=100&area=Default")).getRedirectedUrl());
		assertEquals("/robohelp/server?mgr=sys&cmd=newwnd&rtype=websvc&webservice=1&project=WhPrj&wnd=Main",
				call("RestServiceProvider", request("GET", "/rest", "/robowindow", "wtype=prj&project=WhPrj&wnd=Main")).getRedirectedUrl());
		assertEquals("{\"error\": \"Error\"}",
				call("RestServiceProvider", request("GET", "/rest", "/robowindow", "project=WhPrj&wnd=Main")).getContentAsString());
	}

	@Test
	void restSearchPostLogsInThenRedirects() throws Exception {
		MockHttpServletRequest request = request("POST", "/rest", "/search", "");
		// A POST carries its parameters and credentials in a JSON object under rest rather than in
		// the query string.
		request.setContent("{\"rest\":{\"uid\":\"admin\",\"pwd\":\"wrong\",\"prj\":\"RespPrj\",\"area\":\"Default\",\"quesn\":\"alpha\"}}"
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(call("RestServiceProvider", request).getContentAsString().contains("Authentication failed"));

		// The same request object is reused, so only its body changes between the failed and the
		// successful attempt.
		request.setContent("{\"rest\":{\"uid\":\"admin\",\"pwd\":\"admin\",\"prj\":\"RespPrj\",\"area\":\"Default\",\"quesn\":\"alpha\"}}"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals("/robohelp/server?mgr=agm&agt=nls&cmd=search&project=RespPrj&quesn=alpha&webservice=1&area=Default",
				call("RestServiceProvider", request).getRedirectedUrl());
		// A successful REST login records the user in the session under AUTH_ plus the area name.
		assertEquals("admin", request.getSession().getAttribute("AUTH_Default"));
	}

	@Test
	void clientIndexResultsOfAResponsiveClientAreLogged() throws Exception {
		String strBefore = server.query("SELECT COUNT(*) FROM TSolutionAction");
		// The clientindex command arrives at /server, with the client's search results posted as a
		// JSON array.
		MockHttpServletRequest request = request("POST", "/server", null, "cmd=clientindex&area=Default&project=RespPrj&quesn=kiwi");
		request.setContent("[{\"strTitle\":\"Intro\",\"strUrl\":\"intro.htm\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"success\":true}", call("RestServiceProvider", request).getContentAsString());
		// The row count is taken before and after, so rows that other tests logged don't change
		// the expected difference of one.
		assertEquals(Integer.parseInt(strBefore) + 1, Integer.parseInt(server.query("SELECT COUNT(*) FROM TSolutionAction")));
	}

	@Test
	void projectFilesAreServedByTheServlet() throws Exception {
		// The path info is resolved under the robo folder of the webapp, and the file's contents
		// are written back.
		MockHttpServletResponse response = call("RemoteFileServer",
				request("GET", "/robo", "/server/Default/projects/WhPrj/WhPrj.ppf", ""));
		assertTrue(response.getContentAsString().contains("<project"), response.getContentAsString());
	}

	@Test
	void localeIsAnsweredByTheLocalizationManager() throws Exception {
		MockHttpServletRequest request = server.request("GET", "mgr=loc");
		request.addHeader("Accept-Language", "de-DE");
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.locMgr.doCommand(request, response);
		// The German Accept-Language header still gets en_US in the answer.
		assertEquals("{\"locale\": \"en_US\"}", response.getContentAsString());
	}

	@Test
	void errorFilterLogsAMissingFlashHelpFile() throws Exception {
		ErrorFilter filter = new ErrorFilter();
		// Initialised on the class server's context, so the error row goes into that server's
		// database.
		filter.init(new MockFilterConfig(server.sc));
		MockHttpServletRequest request = new MockHttpServletRequest(server.sc, "GET", "/robohelp/robo/server/Default/projects_fhpro/FhPrj/missing.htm");
		request.addHeader("User-Agent", "Mozilla/5.0");
		// The MockFilterChain has no servlet behind it, so nothing serves missing.htm. The type 45
		// row whose path ends in missing.htm is what the check counts.
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		assertEquals("1", server.query("SELECT COUNT(*) FROM THelpSpaceError WHERE et_ErrorTypeID=45 AND hs_PrimaryData LIKE '%missing.htm'"));
	}
}
