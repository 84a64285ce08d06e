/*
 * Publishes a responsive project through the publish servlet's POST handler, step by step. The
 * steps are a refused sign-in, a token sign-in, a password sign-in, multipart uploads tagged with
 * folder ids, TargetURL commits that place each folder, and a psh refresh. All posts share one
 * mock session, so state from the sign-in carries into the uploads and commits. The test then
 * reads the stored files, and opens and searches the new project through the help entry point.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import standin.SignInStandIn;

/** Publishing a project to the server as RoboHelp does: a login, file uploads by folder, the folder commits, then psh. */
class PublishTest {
	/**
	 * Commit address for the root folder. The data folder commits to its whxdata subfolder.
	 */
	private static final String TARGET = "http://localhost:8080/robohelp/robo/server/Default/projects_responsive/PubPrj";
	private TestServer server;
	/**
	 * Every post uses this session, so the sign-in's publish-id attribute and user are there for
	 * the later uploads and commits.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Each post carries the UID header and the PUBLISH query. Multipart bodies use XB as their
	 * boundary, and sign-in lines go as plain bodies.
	 */
	private MockHttpServletResponse post(String strBody, boolean bMultipart) throws Exception {
		MockHttpServletRequest request = server.request("POST", "PUBLISH");
		request.setSession(session);
		request.addHeader("UID", "admin");
		if (bMultipart)
			request.setContentType("multipart/form-data; boundary=XB");
		request.setContent(strBody.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.publish.doPost(request, response);
		return response;
	}

	/**
	 * One-part multipart body whose disposition gives the file name and a folderId. Files with the
	 * same folderId end up under the address later committed for that folder, as the checks on
	 * index.htm and whxdata/whfts.xml show.
	 */
	private MockHttpServletResponse upload(String strFolder, String strName, String strContent) throws Exception {
		return post("--XB\r\nContent-disposition: form-data; name=\"file\"; filename=\"" + strName + "\"; folderId=\"" + strFolder
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + strContent + "\r\n--XB--\r\n", true);
	}

	/**
	 * A commit is a part named TargetURL whose text is the folder's destination address.
	 */
	private MockHttpServletResponse commit(String strFolder, String strUrl) throws Exception {
		return post("--XB\r\nContent-disposition: form-data; name=\"TargetURL\"; folderId=\"" + strFolder
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + strUrl + "\r\n--XB--\r\n", true);
	}

	@Test
	void publishedProjectIsStoredServedAndSearchable() throws Exception {
		SignInStandIn okta = new SignInStandIn(0, "rhs-client", "admin");
		server = TestServer.start("publish", Map.of("oktaIssuer", okta.getBaseUrl() + "/oauth2/default", "oktaClientID", "rhs-client"));
		// A wrong password answers 401.
		assertEquals(401, post("PUB_DETAIL:UID=admin;PWD=wrong;AREA=Default;ISSSO=false\r\n", false).getStatus());
		try {
			// The sign-in service is stopped in finally, so it is shut down even when getting the
			// token or the sign-in post throws.
			String strToken = TestServer.oktaToken(okta, "rhs-client");
			post("PUB_DETAIL:UID=admin;TOKEN=" + strToken + ";AREA=Default;ISSSO=true\r\n", false);
			assertNotNull(session.getAttribute("publish-id"), "an Okta user publishes with the token");
		} finally {
			okta.stop();
		}
		// The password sign-in answers 200. Its session is the one the uploads and commits below
		// use.
		assertEquals(200, post("PUB_DETAIL:UID=admin;PWD=admin;AREA=Default;ISSSO=false\r\n", false).getStatus());

		MockHttpServletResponse response = upload("root", "PubPrj.ppf",
				"<project startpage=\"index.htm\" deftopic=\"news.htm\"><topics><topic>news.htm</topic></topics></project>");
		assertEquals(200, response.getStatus());
		// The first upload's reply carries a sessionid header, and its Content-Length equals the
		// number of body bytes.
		assertNotNull(response.getHeader("sessionid"));
		assertEquals(response.getContentAsByteArray().length, response.getContentLength());
		upload("root", "index.htm", "<html><body>Start</body></html>");
		upload("root", "news.htm", "<html><head><title>News</title></head><body>Quarterly newsletter</body></html>");
		upload("data", "whfts.xml", "<odb><files/></odb>");
		assertEquals(200, commit("root", TARGET).getStatus());
		assertEquals(200, commit("data", TARGET + "/whxdata").getStatus());
		upload("other", "extra.htm", "<html/>");
		// Committing to area Second, which this session did not sign in to, answers 403.
		assertEquals(403, commit("other", TARGET.replace("/Default/", "/Second/")).getStatus(), "an area the publisher did not sign in to");

		File folder = new File(server.webapp, "robo/server/Default/projects_responsive/PubPrj");
		assertEquals("<html><body>Start</body></html>", new String(Files.readAllBytes(new File(folder, "index.htm").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(folder, "whxdata/whfts.xml").isFile());
		// The commit leaves an rhspub.properties file that records the publishing user.
		assertTrue(new String(Files.readAllBytes(new File(folder, "rhspub.properties").toPath()), StandardCharsets.UTF_8).contains("author=admin"));

		// After the psh refresh, the server serves PubPrj, and a search for a word in news.htm
		// returns that topic.
		assertTrue(server.help("mgr=sys&cmd=psh&area=Default").getContentAsString().contains("Server is being Refreshed"));
		String strPage = server.help("mgr=sys&type=responsivehelp&project=PubPrj").getContentAsString();
		assertTrue(strPage.contains("projects_responsive/PubPrj/index.htm?"), strPage);
		String strFound = server.help("mgr=agm&agt=nls&cmd=search&project=PubPrj&type=responsivehelp&quesn=newsletter").getContentAsString();
		assertTrue(strFound.contains("PubPrj/news.htm"), strFound);
	}
}
