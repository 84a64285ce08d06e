/*
 * Starts a server and inspects the Default area's project lists directly rather than through
 * requests. One test checks that each of the four output types finds its project as the default
 * and resolves its URLs, context topic and default window. The other touches one ppf and sends a
 * publish refresh. It then checks that only that project gets a new update number.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The published projects of an area, found on disk at the refresh. */
class ProjectListTest {
	@Test
	void projectsOfAllFourOutputTypesAreListed() throws Exception {
		TestServer server = TestServer.start("projectList", Map.of());
		GlobalData gbl = server.areaMgr.getArea("Default").getAreaData();
		assertEquals("WhPrj", gbl.getWebHelpList().getDefPrjName());
		assertEquals("FhPrj", gbl.getFlashHelpList().getDefPrjName());
		assertEquals("RespPrj", gbl.getResponsiveList().getDefPrjName());
		assertEquals("FramPrj", gbl.getFramelessList().getDefPrjName());
		// The lowercase key whprj finds the project named WhPrj.
		HelpProject web = gbl.getWebHelpList().getProject("whprj");
		assertEquals("/robohelp/robo/server/Default/projects/WhPrj/WhPrj.ppf", web.getPPFUrl());
		assertEquals("/robohelp/robo/server/Default/projects/WhPrj/intro.htm",
				web.getPrjFileUrl(gbl.getProperty("ProjectsUrlBase"), gbl.getProperty("ProjectsDirBase"), "intro.htm"));
		assertEquals("intro.htm", web.getContextTopic("100"));
		assertEquals("WhPrj|Main", gbl.getWebHelpList().getDefWindowID());
	}

	@Test
	void republishedProjectGetsANewUpdateNumberAndOthersKeepTheirs() throws Exception {
		TestServer server = TestServer.start("projectUpdates", Map.of());
		GlobalData gbl = server.areaMgr.getArea("Default").getAreaData();
		long nWeb = gbl.getWebHelpList().getItem(0).getNumUpd();
		long nFlash = gbl.getFlashHelpList().getItem(0).getNumUpd();
		File ppf = new File(server.webapp, "robo/server/Default/projects/WhPrj/WhPrj.ppf");
		// Moving the ppf's modified time five seconds later marks WhPrj as changed for the
		// refresh. The FlashHelp ppf is left alone, so its update number must stay the same.
		ppf.setLastModified(ppf.lastModified() + 5000);
		RefreshEvent publish = new RefreshEvent();
		publish.addEvent(RefreshEvent.nRefIdPublishProj, "Default");
		server.refresh(publish);
		assertNotEquals(nWeb, gbl.getWebHelpList().getItem(0).getNumUpd());
		assertEquals(nFlash, gbl.getFlashHelpList().getItem(0).getNumUpd());
	}
}
