/*
 * Takes a snapshot of a HelpProject when it is built. It copies the name, default window, update
 * count, default topic, path, start page, URLs and topic list. It wraps each window in a
 * SysHTML5Wnd and maps each context id to its window and topic. There are only getters, so a
 * changed project needs a new instance.
 */
package adobe.robohelp.server;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * A Responsive HTML5 or Frameless project as the server opens it: its windows, context map, start page and topics.
 */
public abstract class HTML5Project {
	private String name;
	private String defWnd;
	private Vector<SysHTML5Wnd> wndLst = new Vector<SysHTML5Wnd>();
	private HashMap<String, HelpProject.ContextEntryData> contextMap = new HashMap<String, HelpProject.ContextEntryData>();
	private long updates;
	private String defTopic;
	private String projectPath;
	private String startPage;
	private String startPageUrl;
	private String topicPageUrl = "";
	private Vector<String> topicList;

	public HTML5Project(HelpProject helpPrj, long upd, String strPrjBaseUrl, String strPrjBaseDir) {
		this.name = helpPrj.getName();
		this.defWnd = helpPrj.getWndList().getDefWndName();
		this.updates = upd;
		this.defTopic = helpPrj.getDefTopic();
		this.projectPath = helpPrj.getProjectPath();
		this.startPage = helpPrj.getStartPage();
		this.startPageUrl = helpPrj.getStartUrl(strPrjBaseUrl, strPrjBaseDir);
		// The path is joined by plain concatenation, so projectPath must end with a separator;
		// without the file the URL stays "".
		if (new File(projectPath + "topic.htm").isFile())
			this.topicPageUrl = helpPrj.getPrjFileUrl(strPrjBaseUrl, strPrjBaseDir, "topic.htm");
		this.topicList = helpPrj.getTopicList();

		ProjectWindowList helpWndLst = helpPrj.getWndList();
		for (int i = 0; i < helpWndLst.getSize(); i++)
			wndLst.add(new SysHTML5Wnd(helpWndLst.elementAt(i), name));
		// A repeated context id keeps the last entry read.
		for (int i = 0; i < helpPrj.getContextSize(); i++) {
			String ctxtID = helpPrj.getContextID_At(i);
			contextMap.put(ctxtID, new HelpProject.ContextEntryData(ctxtID, helpPrj.getContextWindow_At(i),
					helpPrj.getContextPage_At(i)));
		}
	}

	public String getName() {
		return name;
	}

	public long getUpdates() {
		return updates;
	}

	public SysHTML5Wnd getWindow(String sWndName) {
		for (SysHTML5Wnd wnd : wndLst) {
			// Returns the first window whose equalsName matches, else null.
			if (wnd.equalsName(sWndName))
				return wnd;
		}
		return null;
	}

	/** The default window, else the first, else null. */
	public SysHTML5Wnd getDefWindow() {
		SysHTML5Wnd wnd = getWindow(defWnd);
		if (wnd == null && !wndLst.isEmpty())
			wnd = wndLst.elementAt(0);
		return wnd;
	}

	/** The topic of a context id, relative to the project; null when the id is not mapped. */
	public String getContextTopic(String contextID) {
		HelpProject.ContextEntryData ctxtEntry = contextMap.get(contextID);
		return (ctxtEntry == null) ? null : ctxtEntry.getTopic();
	}

	public String getContextWindow(String contextID) {
		HelpProject.ContextEntryData ctxtEntry = contextMap.get(contextID);
		return (ctxtEntry == null) ? null : ctxtEntry.getWindowID();
	}

	public String getDefTopic() {
		return defTopic;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public String getStartPage() {
		return startPage;
	}

	public String getStartPageUrl() {
		return startPageUrl;
	}

	/** The URL of the project's topic.htm, "" when it has none. */
	public String getTopicPageUrl() {
		return topicPageUrl;
	}

	public Vector<String> getTopicList() {
		return topicList;
	}
}
