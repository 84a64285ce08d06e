package adobe.robohelp.server;

import java.util.Vector;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The <code>SysFramelessProjList</code> class holds the list
 * of frameless HTML5 projects.
 */
public class SysFramelessProjList extends HTML5ProjList {
	/**
	 * @param helpPrjLst The list with HelpProjects objects
	 * @param oldLst The list with previous projects list
	 * @param strPrjBaseUrl The address of the server
	 * @param strPrjBaseDir The directory of the projects
	 * @param servUrl The URL of the service
	 * @param gblData System level data
	 */
	public SysFramelessProjList(HelpProjectList helpPrjLst, HTML5ProjList oldLst, String strPrjBaseUrl, String strPrjBaseDir, String servUrl, GlobalData gblData) {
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
		SysFramelessProject newPrj = null;
		SysFramelessProject oldPrj = null;
		String helpName;
		
		for (int nIdx = 0; nIdx < nSize; ++nIdx) {
			HelpProject helpPrj = helpPrjLst.getItem(nIdx);
			helpName = helpPrj.getName();
			
			// The cast requires the previous list to hold only SysFramelessProject entries.
			if (oldLst != null)
				oldPrj = (SysFramelessProject)oldLst.getProject(helpName);
			
			// A previous project is reused only when its update count equals the current one;
			// otherwise it is rebuilt.
			if (oldPrj == null || oldPrj.getUpdates() != helpPrj.getNumUpd())
				newPrj = new SysFramelessProject(helpPrj, helpPrj.getNumUpd(), strPrjBaseUrl, strPrjBaseDir);
			else
				newPrj = oldPrj;

			prjLst.add(newPrj);
		}
	}
	@Override
	public String getProjectsFolder(SysHTML5ReqData reqData) {
		return CServerFolders.getFramelessProjectsUrl(reqData.gblData.getAreaName(), reqData.gblData.isProtected());
	}
	@Override
	public String getRedirectUrl(SysHTML5ReqData reqData, boolean isDefaultTopic, String serverUrl, HTML5Project prj) {
		// Frameless projects always open the start page; isDefaultTopic and the topic are ignored,
		// and only the query is passed on.
		return serverUrl + prj.getStartPageUrl() + "?" + reqData.urlQuery;
	}
	@Override
	public Element getDocElement(Document doc) {
		// Frameless pages receive the server script in the first body element.
		return doc.select("body").get(0);
	}
	@Override
	public void addServerJS(SysHTML5ReqData reqData, String projDir, HTML5Project prj) {
		Vector<String> topicList = prj.getTopicList();
		// The start page sits at the project root, so it gets no relative prefix.
		addServerJSToPage(reqData, projDir, prj.getStartPage());
		for (int j = 0; j < topicList.size(); j++) {
			// one "../" per directory level of the topic path
			String relPath = "";
			// Example: "a/b/t.htm" gives "../../".
			for (char ch : topicList.elementAt(j).toCharArray())
				if (ch == '/')
					relPath += "../";
			addServerJSToPage(reqData, projDir, topicList.elementAt(j), relPath);
		}
	}
}
