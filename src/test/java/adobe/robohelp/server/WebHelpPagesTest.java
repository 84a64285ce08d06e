/*
 * Renders the WebHelp pages of project WhPrj through the help servlet and checks markers in the
 * HTML. The pages are the new-window page, the TOC, the index, the glossary, and the framed and
 * skinned workspaces. WND names the window as project|window, the form used in wnd, and most tests
 * append it to an agt query. One server is started for the class; the chunked-TOC test builds its
 * own database and webapp with a larger generated TOC.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WebHelp's HTML pages: the window page, TOC, index, glossary and the workspaces. */
class WebHelpPagesTest {
	private static final String WND = "&project=WhPrj&wnd=WhPrj|Main";
	private static final String PRJ_URL = "/robohelp/robo/server/Default/projects/WhPrj/";
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start("webHelpPages", Map.of());
	}

	private static String get(String strQuery) throws Exception {
		return server.help(strQuery).getContentAsString();
	}

	@Test
	void windowOpensAsAPageOnTheWorkspace() throws Exception {
		String strPage = get("mgr=sys&cmd=newwnd&project=WhPrj&wnd=Main");
		// The window name appears raw as the iframe name but URL-encoded in src, with | as %7C.
		// Width 800 and height 600 are the expected window size.
		assertTrue(strPage.contains("<iframe name=\"WhPrj|Main\" src=\"/robohelp/server?&mgr=agm&agt=wsm&wnd=WhPrj%7CMain"), strPage);
		assertTrue(strPage.contains("width: 800, height: 600"), strPage);
	}

	@Test
	void tocPageListsTheBooksAndTopics() throws Exception {
		String strPage = get("mgr=agm&agt=toc" + WND);
		assertTrue(strPage.contains("Getting Started<ul>"), strPage);
		assertTrue(strPage.contains("href=\"" + PRJ_URL + "intro.htm\""), strPage);
		assertTrue(strPage.contains("href=\"" + PRJ_URL + "details.htm\""), strPage);
	}

	@Test
	void largeTocBookIsServedAsAChunk() throws Exception {
		TestServer.useDatabase("webHelpChunks");
		File webapp = TestServer.newWebapp(Map.of());
		String strBook = "<li><object type=\"text/sitemap\"><param name=\"Name\" value=\"%s\"></object><ul>";
		// Builds a .hhc sitemap: books Reference and Part, then 40 chapter books each holding one
		// entry refN.htm. Each chapter's ul is closed in the loop, and the three closings after it
		// end Part, Reference and the root list.
		StringBuilder hhc = new StringBuilder("<html><body><ul>" + String.format(strBook, "Reference") + String.format(strBook, "Part"));
		for (int i = 0; i < 40; i++)
			hhc.append(String.format(strBook, "Chapter " + i) + "<li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Entry "
					+ i + "\"><param name=\"Local\" value=\"ref" + i + ".htm\"></object></ul>");
		hhc.append("</ul></ul></ul></body></html>");
		Files.write(new File(webapp, "robo/server/Default/projects/WhPrj/WhPrj.hhc").toPath(),
				hhc.toString().getBytes(StandardCharsets.UTF_8));
		TestServer big = new TestServer(webapp);
		String strPage = big.help("mgr=agm&agt=toc" + WND).getContentAsString();
		// The large book must appear as a placeholder with data-chunk and data-tocpath, and
		// ref0.htm must be missing from the page. Sending that path back as tocPath must return
		// the chunk with the entry links.
		Matcher book = Pattern.compile("data-chunk=\"true\" data-tocpath=\"([^\"]+)\"").matcher(strPage);
		assertTrue(book.find(), strPage);
		assertTrue(!strPage.contains("ref0.htm"), strPage);
		String strChunk = big.help("mgr=agm&agt=toc" + WND + "&tocPath=" + book.group(1)).getContentAsString();
		assertTrue(strChunk.contains("href=\"" + PRJ_URL + "ref0.htm\""), strChunk);
	}

	@Test
	void indexPageChunkAndPickup() throws Exception {
		String strPage = get("mgr=agm&agt=ndx" + WND);
		// data-total must be 2, matching the keywords alpha and beta. A window the project does
		// not define still gets the index.
		assertTrue(strPage.contains("data-total=\"2\""), strPage);
		assertTrue(strPage.contains("Type in the keyword to find:"), strPage);
		assertTrue(get("mgr=agm&agt=ndx&project=WhPrj&wnd=WhPrj|Other").contains("data-total=\"2\""), "a window the project lacks");
		// type=chunk with idxtxt=beta and idxnum=64 must return both alpha and beta, each with its
		// topic link. type=pickup answers the Topics Found page.
		String strChunk = get("mgr=agm&agt=ndx" + WND + "&type=chunk&idxtxt=beta&idxnum=64");
		assertTrue(strChunk.contains("<span class=\"key\">alpha</span><a href=\"" + PRJ_URL + "intro.htm\" class=\"topic\">Intro</a>"), strChunk);
		assertTrue(strChunk.contains("<span class=\"key\">beta</span><a href=\"" + PRJ_URL + "details.htm\" class=\"topic\">Details</a>"), strChunk);
		assertTrue(get("mgr=agm&agt=ndx" + WND + "&type=pickup").contains("<title>Topics Found</title>"));
	}

	@Test
	void glossaryPageListsTermsWithDefinitions() throws Exception {
		assertTrue(get("mgr=agm&agt=gls" + WND).contains("<dt>Topic</dt>\n<dd>A page of help</dd>"));
	}

	@Test
	void defaultWorkspaceFramesTheWindowsPanes() throws Exception {
		// The topic URL goes in tpc with each slash encoded as %2F.
		String strTpc = "&tpc=" + PRJ_URL.replace("/", "%2F") + "intro.htm";
		// Without pos the workspace is a frameset whose bsscmain frame loads the same window
		// again. pos=top gives the navigation bar, pos=btm the frame showing the topic, and
		// pos=left the wsmagent frame.
		assertTrue(get("mgr=agm&agt=wsm&wnd=WhPrj|Main" + strTpc).contains("<frame name=\"bsscmain\" src=\"server?mgr=agm&agt=wsm&wnd=WhPrj|Main"));
		String strTop = get("mgr=agm&agt=wsm&wnd=WhPrj|Main&pos=top" + strTpc);
		assertTrue(strTop.contains("<b>Contents</b>") && strTop.contains(">Index</a>") && strTop.contains(">Glossary</a>"), strTop);
		String strBottom = get("mgr=agm&agt=wsm&wnd=WhPrj|Main&pos=btm" + strTpc);
		assertTrue(strBottom.contains("<frame name=\"bsscright\" src=\"" + PRJ_URL + "intro.htm\"/>"), strBottom);
		assertTrue(get("mgr=agm&agt=wsm&wnd=WhPrj|Main&pos=left" + strTpc).contains("<frame name=\"wsmagent\" src=\"server?"));
	}

	@Test
	void skinnedWindowGetsItsTemplateWithTheServerData() throws Exception {
		// A skinned window must get its template, with the skinned div and a script object naming
		// the window Skinned and the moniker ndx.
		String strPage = get("mgr=agm&agt=wsm&wnd=WhPrj|Skinned&tpc=intro.htm");
		assertTrue(strPage.contains("<div id=\"skinned\"></div>"), strPage);
		assertTrue(strPage.contains("strWindow: \"Skinned\""), strPage);
		assertTrue(strPage.contains("strMoniker: \"ndx\""), strPage);
	}
}
