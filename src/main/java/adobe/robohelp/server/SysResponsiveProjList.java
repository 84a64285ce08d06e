package adobe.robohelp.server;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The <code>SysResponsiveProjList</code> class holds the list
 * of responsive HTML5 projects.
 */
public class SysResponsiveProjList extends HTML5ProjList {
	/**
	 * @param helpPrjLst The list with HelpProjects objects
	 * @param oldLst The list with previous projects list
	 * @param strPrjBaseUrl The address of the server
	 * @param strPrjBaseDir The directory of the projects
	 * @param servUrl The URL of the service
	 * @param gblData System level data
	 */
	public SysResponsiveProjList(HelpProjectList helpPrjLst, HTML5ProjList oldLst, String strPrjBaseUrl, String strPrjBaseDir, String servUrl, GlobalData gblData) {
		super(helpPrjLst, oldLst, strPrjBaseUrl, strPrjBaseDir, servUrl, gblData);
	}
	
	/**
	 * Initializes projects
	 * @param helpPrjLst The list with HelpProjects objects
	 * @param oldLst The list with previous projects
	 * @param strPrjBaseUrl The address of the server
	 * @param strPrjBaseDir The directory of the projects
	 */
	@Override
	public void initProjects(HelpProjectList helpPrjLst, HTML5ProjList oldLst, String strPrjBaseUrl, String strPrjBaseDir) {

		int nSize = helpPrjLst.getSize();
		SysResponsiveProject newPrj = null;
		SysResponsiveProject oldPrj = null;
		String helpName;
		
		for (int nIdx = 0; nIdx < nSize; ++nIdx) {
			HelpProject helpPrj = helpPrjLst.getItem(nIdx);
			helpName = helpPrj.getName();
			
			if (oldLst != null)
				oldPrj = (SysResponsiveProject)oldLst.getProject(helpName);
			
			// A previous project is reused only when its update count equals the current one;
			// otherwise it is rebuilt.
			if (oldPrj == null || oldPrj.getUpdates() != helpPrj.getNumUpd())
				newPrj = new SysResponsiveProject(helpPrj, helpPrj.getNumUpd(), strPrjBaseUrl, strPrjBaseDir);
			else
				newPrj = oldPrj;

			prjLst.add(newPrj);
		}
	}
	
	@Override
	public String getProjectsFolder(SysHTML5ReqData reqData) {
		return CServerFolders.getResponsiveProjectsUrl(reqData.gblData.getAreaName(), reqData.gblData.isProtected());
	}
	
	@Override
	public String getRedirectUrl(SysHTML5ReqData reqData, boolean isDefaultTopic, String serverUrl, HTML5Project prj) {
		// Uses the start page when the default topic is asked for or no topic page exists,
		// otherwise the topic page. The requested topic travels after "#t=".
		return serverUrl +
				((isDefaultTopic || prj.getTopicPageUrl().isEmpty()) ? prj.getStartPageUrl() : prj.getTopicPageUrl()) +
				"?" + reqData.urlQuery +
				"#t=" + reqData.topic;
	}
	
	@Override
	public Element getDocElement(Document doc) {
		// Responsive pages receive the server script in the first head element, unlike frameless
		// pages, which use body.
		return doc.select("head").get(0);
	}
	
	@Override
	public void addServerJS(SysHTML5ReqData reqData, String projDir, HTML5Project prj) {
		addServerJSToPage(reqData, projDir, prj.getStartPage());
		// Topics are shown through the one shared topic.htm page, so only two pages get the
		// script.
		addServerJSToPage(reqData, projDir, "topic.htm");
	}
	
}
