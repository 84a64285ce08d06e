/*
 * Builds an in-memory model of one published help project from its XML descriptor and from the
 * publish properties file in the same folder. The constructor does all the reading: it takes root
 * attributes, file monikers, windows, contexts, topics and search settings, then loads the
 * properties and sets the stamp. After that the getters only hand out what was collected, and the
 * URL getters join the project folder with a base URL and folder. The update number is the one
 * value set from outside, through setNumUpd.
 */
package adobe.robohelp.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A published project, as read from its descriptor, the file <P>.ppf in the project folder:
 * <pre>
 * &lt;project name="P" language="en_US" startpage="index.htm" deftopic="intro.htm" defwindow="Main"&gt;
 *   &lt;files&gt;&lt;file moniker="toc" name="P.hhc"/&gt;...&lt;/files&gt;
 *   &lt;windows&gt;&lt;window name="Main" .../&gt;&lt;/windows&gt;
 *   &lt;contexts&gt;&lt;context id="100" topic="intro.htm" window="Main"/&gt;&lt;/contexts&gt;
 *   &lt;topics&gt;&lt;topic&gt;intro.htm&lt;/topic&gt;&lt;/topics&gt;
 *   &lt;search keywordmap="0"&gt;&lt;url url="" name="" keywords="" desc=""/&gt;&lt;/search&gt;
 * &lt;/project&gt;
 * </pre>
 * and from the rhspub.properties that a publish writes beside it.
 */
public class HelpProject {
	private static final Logger logger = Logger.getLogger(HelpProject.class.getName());

	/**
	 * One context entry: an id with the window and page it opens; getTopic gives the page.
	 */
	public static class ContextEntryData {
		private String strId, strWindow, strPage;

		public ContextEntryData(String strId, String strWindow, String strPage) {
			this.strId = strId;
			this.strWindow = strWindow;
			this.strPage = strPage;
		}

		public String getTopic() {
			return strPage;
		}

		public String getWindowID() {
			return strWindow;
		}
	}

	/**
	 * Out parameter of GetProjectResourceURL, which fills only url.
	 */
	public static class PrjResData {
		public int nLocateMode;
		public String url;

		public PrjResData() {
		}
	}

	private GlobalData gblData;
	private File ppfFile;
	private String strPPFUrl;
	private String strName;
	private String strProjectPath;
	private String strLanguageId;
	private String strStartPage = "";
	private String strDefTopic = "";
	/**
	 * Stays 0 until HelpProjectList.createNew assigns it.
	 */
	private long nNumUpd;
	/**
	 * The later of the descriptor's and the publish file's modification times.
	 * HelpProjectList.createNew keeps the old update number only while this value is unchanged.
	 */
	private long nStamp;
	private boolean bMerged;
	private FileNameEntryList fileNames = new FileNameEntryList();
	/**
	 * Keyed by moniker; when a moniker repeats, the last file name wins here.
	 */
	private HashMap<String, String> fileNameMap = new HashMap<String, String>();
	private ProjectWindowList wndList;
	private Vector<ContextEntryData> contexts = new Vector<ContextEntryData>();
	private Vector<String> topics = new Vector<String>();
	private ProjectSearchOption searchOptions = new ProjectSearchOption();
	private Properties pubProps = new Properties();

	/**
	 * @param ppf the descriptor file
	 * @param strFolderUrl the URL of the project folder
	 * @param bMerged whether the project lies in the mergedProjects folder of another
	 */
	public HelpProject(GlobalData gbl, File ppf, String strFolderUrl, boolean bMerged) throws Exception {
		gblData = gbl;
		ppfFile = ppf;
		strPPFUrl = strFolderUrl + "/" + ppf.getName();
		// The project name comes from the descriptor file, never from the root's name attribute.
		strName = FileUtil.getFileNameWithoutExt(ppf);
		strProjectPath = FileUtil.normalizePath(ppf.getParentFile().getAbsolutePath());
		this.bMerged = bMerged;
		wndList = new ProjectWindowList(gbl.GetServletContext());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any descriptor that holds a DOCTYPE fails to parse, and the constructor throws.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(ppf).getDocumentElement();
		strStartPage = root.getAttribute("startpage");
		strDefTopic = root.getAttribute("deftopic");
		// getElementsByTagName matches at any depth in document order, so file elements count even
		// outside files.
		for (Element file : children(root, "file")) {
			fileNames.SetFileNameEntry(file.getAttribute("name"), file.getAttribute("moniker"));
			fileNameMap.put(file.getAttribute("moniker"), file.getAttribute("name"));
		}
		strLanguageId = root.getAttribute("language");
		// The fallback order is the language attribute, then the file name under the
		// wh_languagetype moniker, then en_US.
		if (strLanguageId.isEmpty())
			strLanguageId = fileNameMap.containsKey("wh_languagetype") ? fileNameMap.get("wh_languagetype") : "en_US";
		for (Element w : children(root, "window"))
			wndList.add(readWindow(w));
		// Only a non-empty defwindow replaces the window list's own default.
		if (!root.getAttribute("defwindow").isEmpty())
			wndList.put_DefWnd(root.getAttribute("defwindow"));
		for (Element c : children(root, "context"))
			contexts.add(new ContextEntryData(c.getAttribute("id"), c.getAttribute("window"), c.getAttribute("topic")));
		for (Element t : children(root, "topic"))
			topics.add(t.getTextContent().trim().replace('\\', '/'));
		// Each search element overwrites the keyword-map flag, so the last one decides, while URL
		// entries accumulate across all of them.
		for (Element s : children(root, "search")) {
			searchOptions.setUseKWordMapSearch("1".equals(s.getAttribute("keywordmap")));
			for (Element u : children(s, "url")) {
				ProjectSearchOption.ExternalURLInfo info = new ProjectSearchOption.ExternalURLInfo();
				info.url = u.getAttribute("url");
				info.name = u.getAttribute("name");
				info.keywords = u.getAttribute("keywords");
				info.desc = u.getAttribute("desc");
				searchOptions.addUrlInfo(info);
			}
		}
		File pubFile = new File(strProjectPath + Publish.strPublishPropFile);
		// Without the file, pubProps stays empty, and GetPublishTime and GetAuthor give "".
		if (pubFile.isFile()) {
			FileInputStream in = new FileInputStream(pubFile);
			try {
				pubProps.load(in);
			} finally {
				in.close();
			}
		}
		// lastModified is 0 for a missing file, so without publish properties the stamp is the
		// descriptor's time.
		nStamp = Math.max(ppf.lastModified(), pubFile.lastModified());
	}

	/**
	 * Gives descendants at any depth, not only direct children, and an empty list when none match.
	 */
	private static Vector<Element> children(Element parent, String strTag) {
		Vector<Element> list = new Vector<Element>();
		NodeList nodes = parent.getElementsByTagName(strTag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	/**
	 * Only the exact text "1" is true; "true" or a missing attribute is false.
	 */
	private static boolean flag(Element e, String strAttr) {
		return "1".equals(e.getAttribute(strAttr));
	}

	/**
	 * A missing attribute gives 0, but non-numeric text throws NumberFormatException out of the
	 * constructor. HelpProjectList.scanFolder then logs the error and skips the project.
	 */
	private static long number(Element e, String strAttr) {
		String strValue = e.getAttribute(strAttr);
		return strValue.isEmpty() ? 0 : Long.parseLong(strValue);
	}

	private ProjectWindow readWindow(Element w) {
		ProjectWindow wnd = new ProjectWindow();
		wnd.put_WndName(w.getAttribute("name"));
		wnd.put_WndID(w.getAttribute("id"));
		wnd.put_WndCap(w.getAttribute("caption"));
		wnd.put_Style(w.getAttribute("style"));
		wnd.put_CoordX(number(w, "x"));
		wnd.put_CoordY(number(w, "y"));
		wnd.put_Width(number(w, "width"));
		wnd.put_Height(number(w, "height"));
		wnd.put_PrjName(strName);
		wnd.put_Toolbar(flag(w, "toolbar"));
		wnd.put_Menu(flag(w, "menu"));
		wnd.put_LocBar(flag(w, "locbar"));
		wnd.put_StatusBar(flag(w, "statusbar"));
		wnd.put_Resize(flag(w, "resize"));
		wnd.put_UseDefSet(flag(w, "usedefault"));
		// Any view other than "onePane", including a missing one, gives twoPane.
		wnd.put_ViewTyp("onePane".equals(w.getAttribute("view")) ? ProjectWindow.ViewType.onePane
				: ProjectWindow.ViewType.twoPane);
		wnd.put_DefAgent(w.getAttribute("defagent"));
		wnd.put_WorkSpace(w.getAttribute("workspace"));
		wnd.put_BrowseSeq(flag(w, "browseseq"));
		wnd.put_SearchInp(flag(w, "searchinput"));
		wnd.put_skin(w.getAttribute("skin"));
		wnd.put_skinInst(w.getAttribute("skininst"));
		wnd.put_AgtPrjName(w.getAttribute("agtprj"));
		for (Element a : children(w, "agent"))
			wnd.put_Agent(a.getTextContent().trim());
		return wnd;
	}

	/** "P|W" gives "P"; null when there is no "|". */
	public static String getPrjFromPrjWndName(String strPrjWnd) {
		if (strPrjWnd == null)
			return null;
		int nIndex = strPrjWnd.indexOf('|');
		// The split is at the first "|": "A|B|C" gives "A".
		return (nIndex < 0) ? null : strPrjWnd.substring(0, nIndex);
	}

	/** "P|W" gives "W"; a name without "|" is the window itself. */
	public static String getWndFromPrjWndName(String strPrjWnd) {
		if (strPrjWnd == null)
			return null;
		// With no "|", indexOf gives -1 and the substring starts at 0; "A|B|C" gives "B|C".
		return strPrjWnd.substring(strPrjWnd.indexOf('|') + 1);
	}

	public String getName() {
		return strName;
	}

	public long getNumUpd() {
		return nNumUpd;
	}

	void setNumUpd(long nNumUpd) {
		this.nNumUpd = nNumUpd;
	}

	/** When the descriptor or the publish record was last written. */
	long getStamp() {
		return nStamp;
	}

	boolean isMerged() {
		return bMerged;
	}

	public ProjectWindowList getWndList() {
		return wndList;
	}

	public String getDefWndName() {
		return wndList.getDefWndName();
	}

	public String getDefTopic() {
		return strDefTopic;
	}

	public String getStartPage() {
		return strStartPage;
	}

	public int getContextSize() {
		return contexts.size();
	}

	public String getContextID_At(int i) {
		return contexts.get(i).strId;
	}

	public String getContextPage_At(int i) {
		return contexts.get(i).getTopic();
	}

	public String getContextWindow_At(int i) {
		return contexts.get(i).getWindowID();
	}

	public String getContextTopic(String strCtxId) {
		for (ContextEntryData ctx : contexts) {
			// The match ignores case and the first one wins; a null id matches nothing, so the
			// result is null.
			if (ctx.strId.equalsIgnoreCase(strCtxId))
				return ctx.getTopic();
		}
		return null;
	}

	/** The absolute project folder, ending with the separator. */
	public String getProjectPath() {
		return strProjectPath;
	}

	public String getProjectUrl(String strUrlBase, String strDirBase) {
		return UrlUtil.mapPathToUrl(UrlUtil.normalizeUrl(strUrlBase), FileUtil.normalizePath(strDirBase), strProjectPath);
	}

	public String getPrjFileUrl(String strUrlBase, String strDirBase, String strRelFile) {
		// Backslashes in the relative file become slashes: "sub\a.htm" is appended as "sub/a.htm".
		return getProjectUrl(strUrlBase, strDirBase) + strRelFile.replace('\\', '/');
	}

	public String getStartUrl(String strUrlBase, String strDirBase) {
		// An empty start page gives the project URL itself.
		return getPrjFileUrl(strUrlBase, strDirBase, strStartPage);
	}

	public String getPPFUrl() {
		return strPPFUrl;
	}

	public Map<String, String> getFileNameList() {
		// Hands out the field itself, so changes by callers change the project.
		return fileNameMap;
	}

	public String GetFilePathNameFromMoniker(String strMoniker) {
		String strFile = fileNames.GetFileNameFromMoniker(strMoniker);
		// A null from the lookup is passed on rather than joined with the path.
		return (strFile == null) ? null : strProjectPath + strFile;
	}

	public String GetRelativeFilePathFromMoniker(String strMoniker) {
		return fileNames.GetFileNameFromMoniker(strMoniker);
	}

	public String GetLanguageId() {
		return strLanguageId;
	}

	public Vector<String> getTopicList() {
		return topics;
	}

	public ProjectSearchOption getSearchOptions() {
		return searchOptions;
	}

	/** Gives the URL of a resource file that the project holds itself. */
	public boolean GetProjectResourceURL(String strResFile, PrjResData resData) {
		// The file must exist in the project folder; on false, resData is left untouched.
		if (!new File(strProjectPath + strResFile).isFile())
			return false;
		// Uses the server settings for the base URL and folder, not arguments.
		resData.url = getPrjFileUrl(gblData.getProperty("ProjectsUrlBase"), gblData.getProperty("ProjectsDirBase"), strResFile);
		return true;
	}

	public String GetPublishTime() {
		return pubProps.getProperty(Publish.strPubPropTime, "");
	}

	public String GetAuthor() {
		return pubProps.getProperty(Publish.strPubPropUser, "");
	}

	public long GetSize() {
		return FileUtil.getFileSize(new File(strProjectPath));
	}

	/** The language file's setting, "" when there is none. */
	String GetLanguageSetting(String strSection, String strKey) {
		// The language file is the one under the lng moniker.
		String strLngFile = GetFilePathNameFromMoniker("lng");
		if (strLngFile == null)
			return "";
		return BsuuIniServices.iniGetPrivateProfileString(strSection, strKey, "", strLngFile);
	}
}
