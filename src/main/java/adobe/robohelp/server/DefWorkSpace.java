/*
 * Produces the HTML for a help window's workspace, meaning the frames that show tabs for
 * navigation agents, action buttons and the topic page. doCommand puts the caller's agent lists
 * into a new DefWkspData. createHtml then reads the query string and browser, finds the window in
 * the cached project list, and picks one of two outputs: a single IE frameset, or one frame page
 * chosen by the "pos" parameter. Each page is made by adding named params to the request's one
 * binder and binding a template resource by numeric id. refresh rebuilds the project list and
 * swaps it in under a read-write lock; the constructor must register every template file name with
 * resFilesMap before createResources runs and before any page is built.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.utils.ServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Default workspace implementation

public class DefWorkSpace {
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Constant values for resource tags
	//
	public static final String strTagMoniker = "strMoniker";
	
	/**
	 * The string values, not the field names, are the keys passed to binder.addParam, so
	 * strTagWindowTitle is sent as "strTitle" and strTagDotImgURL as "strDotImgURL".
	 */
	public static final String strTagAgentsHtml = "strAgentsHtml";
	public static final String strTagAgentName = "strAgentName";
	public static final String strTagAgentLabel = "strAgentLabel";
	public static final String strTagAgentNote = "strAgentNote";
	public static final String strTagAgentURL = "strAgentURL";
	public static final String strTagAgentParentURL = "strAgentParentURL";
	public static final String strTagAgentFrameAttr = "strAgentFrameAttr";
	public static final String strTagAgentImg_n = "strAgentImage_n";
	public static final String strTagAgentImg_h = "strAgentImage_h";
	public static final String strTagDotImgURL = "strDotImgURL";
	public static final String strTagLogoImgURL = "strLogoImgURL";
	public static final String strTagStyleSheet = "strStyleSheet";
	public static final String strTagSyncImgURL = "strSyncImgURL";
	
	public static final String strTagDefAgentMoniker = "strDefAgentMoniker";
	public static final String strTagTOCAgentMoniker = "strTOCAgentMoniker";
	public static final String strTagLeftFrameURL = "strLeftFrameURL";
	public static final String strTagRightFrameURL = "strRightFrameURL";
	public static final String strTagLeftTopFrameURL = "strLeftTopFrameURL";
	public static final String strTagLeftBtmFrameURL = "strLeftBtmFrameURL";
	/**
	 * These two tags carry int values rather than strings: nDefaultFrameHeight is bound in
	 * CreateHtml_NS_Main_Two and nDefaultAgentTabHeight in CreateHtml_NS_Top.
	 */
	public static final String strTagFrameHeight = "nFrameHeight";
	public static final String strTagAgentTabHeight = "nAgentTabHeight";
	public static final String strTagActionName = "strActionName";
	public static final String strTagActionImgOff = "strActionImgOff";
	public static final String strTagActionImgOn = "strActionImgOn";
	public static final String strTagActionHint = "strActionHint";
	public static final String strTagActionsHtml = "strActionsHtml";
	public static final String strTagFrameName = "strFrameName";
	public static final String strTagFrameURL = "strFrameURL";
	public static final String strTagFrameAttr = "strFrameAttr";
	public static final String strTagFramesHtml = "strFramesHtml";
	
	/**
	 * Both base URLs are built in CreateHtml_NS_Top from the incoming request, with pos=top and
	 * pos=left.
	 */
	public static final String strTagTopFrameBaseURL = "strTopFrameBaseURL";
	public static final String strTagLeftFrameBaseURL = "strLeftFrameBaseURL";
	
	public static final String strTagSyncActionHTML = "strSyncActionHtml";
	public static final String strTagCurrentAgent = "strCurrentAgent";
	
	public static final String strTagTopicURL = "strTopicURL";
	
	public static final String strTagWindowTitle = "strTitle";
	public static final String strTagServerIcon = "strServerIcon";
	
	public static final String strTagTopFrameURL = "strTopFrameURL";
	public static final String strTagBtmFrameURL = "strBtmFrameURL";
	
	public static final String strTagSyncCommand = "strSyncCommand";
	public static final String strTagFrameMain = "strFrameMain";
	public static final String strTagFrameMainURL = "strFrameMainURL";
	public static final String strTagWorkspaceJS = "strWorkspaceJS";
	public static final String strTagBlankHtml = "strBlankURL";
	
	/**
	 * strTagTraceTime, strTagTrial and strTagExpired are bound to boolean fields of DefWkspWindow
	 * in Html_IE_2.
	 */
	public static final String strTagTraceTime = "bTraceTime";
	public static final String strTagNoScript = "strNoScript";
	public static final String strTagNoScriptEnd = "strNoScriptEnd";
	public static final String strTagTrial="bTrial";
	public static final String strTagExpired="bExpired";
	public static final String strTagProduct="strProduct";
	 
	public static final String strTagLicenseInfo = "strLicenseInfo";
	
	public static final String strTagTopHeight = "nTopHig";
	public static final String strTagBtmHeight = "nBtmHig";
	public static final String strTagTabHeight = "nTabHeight";
	
	public static final String strTagTopURL = "strTopURL";
	public static final String strTagMidURL = "strMidURL";
	public static final String strTagBtmURL = "strBtmURL";
	
	/**
	 * The four colour tags get fixed hex values in CreateHtml_NS, and again in
	 * CreateHtml_NS_Top_Agent.
	 */
	public static final String strTagColorNormal = "strColorNormal";
	public static final String strTagColorLight = "strColorLight";
	public static final String strTagColorDark = "strColorDark";
	public static final String strTagColorSelected = "strColorSelected";
	
	// end of tag names
	//
	//////////////////////////////////////////////////////////////////////////////
	
	public static final String strFileImgDot = "mr_wsm_dot.gif";
	/**
	 * createResources uses these public names for the sync and hide images, paired with the _H ids
	 * for "On" and the _N ids for "Off".
	 */
	public static final String strFileImgSyncOn = "mr_sync_h.gif";
	public static final String strFileImgSyncOff = "mr_sync_n.gif";
	public static final String strFileImgHideOn = "mr_hide_h.gif";
	public static final String strFileImgHideOff = "mr_hide_n.gif";
	public static final String strFileJSWorkspace = "mr_wsm_mgr.js";
	public static final String strFileHtmlBlank = "_blank.htm";
	/**
	 * String.format fills "%s" with an agent or action name, so "toc" gives "mr_toc_h.gif".
	 */
	public static final String strFileAgentImgHovel = "mr_%s_h.gif";
	public static final String strFileAgentImgNormal = "mr_%s_n.gif";
	public static final String strFileHtmlDefaultTopic = "mr_wsm_def_tpc.htm";
	
	public static final String strActionNameSync = "sync";
	public static final String strActionNameHide = "hide";
	/**
	 * CreateHtml_IE_Agents_Actions uses its own literals "Sync TOC" and "Hide Pane" as fallback
	 * hints, so editing these constants does not change the buttons.
	 */
	public static final String strActionHintSync = "Sync TOC";
	public static final String strActionHintHide = "Hide Pane";
	
	public static final String strErrorNoSupportAgents = "There have no any supported agents, reported at %s";
	public static final String strErrorNoProjectAgents = "There have no any agents at project file, reported at %s";
	
	//////////////////////////////////////////////////////////////////////////////
	//
	// Used text for replaced values
	//
	public static final String strTextDefWndTitle = "_$$defaultSystemWindow$$_";
	/**
	 * resetNoScriptForIE4 binds these under strTagNoScript and strTagNoScriptEnd for every browser
	 * except Explorer at exactly version 4.0.
	 */
	public static final String strTextNoScript = "<noscript>";
	public static final String strTextNoScriptEnd = "</noscript>";
		
	// end of used text for replaced values
	//
	/////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////
	//
	// Cache keywords
	//
	public static final String strCacheAllChecked = "AllChecked";
	public static final String strCacheResourceChecked = "ResourceChecked";
	public static final String strCacheWindowsChecked = "WindowsChecked";
	
	// Cache keywords
	//
	//////////////////////////////////////////////////////////////////
	
	public static final String strNameDefaultSystemProject = "___defaultSystemProject___";
	
	public static final String strTimeTracingWorkspaceCreateWorkspace = "CreateWorkspace";
	public static final String strTimeTracingWorkspaceCreateHtml = "CreateHtml";
	public static final String strTimeTracingWorkspaceCreate = "Create";
	public static final String strTimeTracingWorkspaceInitWindowProperty = "InitWindowProperty";
	public static final String strTimeTracingWorkspaceTesting = "Testing";
	 
	
	public static final String strPolValsLogoOff			= "LogoOff";
	public static final String strPolValsTraceOn 			= "TraceOn";
	
	
	/**
	 * Bound as int params, the first for the top/bottom frameset and the second for the agent tab
	 * row.
	 */
	public static final int nDefaultFrameHeight = 42;
	public static final int nDefaultAgentTabHeight = 41;
	
	//////////////////////////////////////////////////////////////
	//
	// Default resource files
	//
	static final String polarisStyleSht = "mr_wsm_style.css";
	/**
	 * Used for the non-IE path only when the window has no style of its own; otherwise
	 * ResetImagesUrl makes styleSheet_ns the same file as styleSheet.
	 */
	static final String polarisStyleSht_ns = "mr_wsm_style_ns.css";
	static final String fileImgDot = "mr_wsm_dot.gif";		// default image for dot
	static final String fileImgLogo = "mr_sys_logo.gif";	// default image for logo
	static final String fileJSWorkspace = "mr_wsm_mgr.js";	// workspace js
	static final String fileHtmlBlank = "_blank.htm";	// blank page
	static final String fileHtmlDefaultTopic = "mr_wsm_def_tpc.htm";	// default topic for workspace
	static final String fileHtmlHSIDefTopic = "mr_sys_welcome.htm";
	
	static final String polarisServerIcon = "mr_sys_icon.ico";
	
	/**
	 * setAgentImageUrl and both getAgentImageUrl_* methods must format with these same patterns,
	 * because the formatted name is the key into agtImageMap.
	 */
	static final String fileAgentImgNormal = "mr_%s_n.gif";
	static final String fileAgentImgHovel = "mr_%s_h.gif";

	static final String actionNameSync = "sync";
	static final String actionNameHide = "hide";
	
	
	/**
	 * Template file names. The constructor pairs each one with an nID_ constant in resFilesMap,
	 * and the renderers later ask resBindList to bind by that id.
	 */
	static final String strHTML_IE_WS_MAIN_ONE = "ie_ws_main_one.asp";
	static final String strHTML_IE_WS_MAIN_TWO = "ie_ws_main_two.asp";
	static final String strHTML_IE_WS_LEFT_BTM_SYNC4 = "ie_ws_left_bottom_sync4.asp";
	static final String strHTML_IE_WS_LEFT_BTM_SYNC5 = "ie_ws_left_bottom_sync5.asp";
	static final String strHTML_IE_WS_AGENTS = "ie_ws_agents.asp";
	static final String strHTML_IE_WS_ACTIONS = "ie_ws_actions.asp";
	static final String strHTML_DEF_WS_MAIN_ONE = "def_ws_main_one.asp";
	static final String strHTML_DEF_WS_MAIN_TWO = "def_ws_main_two.asp";
	static final String strHTML_DEF_WS_TOP = "def_ws_top.asp";
	static final String strHTML_DEF_WS_BOTTOM = "def_ws_bottom.asp";
	static final String strHTML_DEF_WS_LEFT = "def_ws_left.asp";
	static final String strHTML_DEF_WS_LEFT_TOP = "def_ws_left_top.asp";
	static final String strHTML_DEF_WS_LEFT_BOTTOM = "def_ws_left_bottom.asp";
	static final String strHTML_DEF_WS_TOP_AGENT_NORMAL = "def_ws_top_agent_normal.asp";
	static final String strHTML_DEF_WS_TOP_AGENT_SELECTED = "def_ws_top_agent_selected.asp";
	static final String strHTML_DEF_WS_LEFT_TOP_BUTTON_SYNC = "def_ws_left_top_button_sync.asp";
	static final String strHTML_DEF_WS_DEFAULT_TOPIC = "def_ws_default_topic.asp";
	static final String strHTML_DEF_WS_TOP_TRIAL = "def_ws_top_trial.asp";
	static final String strHTML_DEF_WS_TOP_EXPIRED = "def_ws_top_expired.asp";
	
	/**
	 * Ids are only keys into resFilesMap; each setFileName call pairs one id with one name, so two
	 * templates sharing an id would overwrite each other.
	 */
	static final int nID_HTML_IE_WS_MAIN_ONE = 5001;
	static final int nID_HTML_IE_WS_MAIN_TWO = 5002;
	static final int nID_HTML_IE_WS_LEFT_BTM_SYNC4 = 5003;
	static final int nID_HTML_IE_WS_LEFT_BTM_SYNC5 = 5004;
	static final int nID_HTML_IE_WS_AGENTS = 5005;
	static final int nID_HTML_IE_WS_ACTIONS = 5006;
	static final int nID_HTML_DEF_WS_MAIN_ONE = 5007;
	static final int nID_HTML_DEF_WS_MAIN_TWO = 5008;
	static final int nID_HTML_DEF_WS_TOP = 5009;
	static final int nID_HTML_DEF_WS_BOTTOM = 5010;
	static final int nID_HTML_DEF_WS_LEFT = 5011;
	static final int nID_HTML_DEF_WS_LEFT_TOP = 5012;
	static final int nID_HTML_DEF_WS_LEFT_BOTTOM = 5013;
	static final int nID_HTML_DEF_WS_TOP_AGENT_NORMAL = 5014;
	static final int nID_HTML_DEF_WS_TOP_AGENT_SELECTED = 5015;
	static final int nID_HTML_DEF_WS_LEFT_TOP_BUTTON_SYNC = 5016;
	static final int nID_HTML_DEF_WS_DEFAULT_TOPIC = 5017;
	static final int nID_HTML_DEF_WS_TOP_TRIAL = 5018;
	static final int nID_HTML_DEF_WS_TOP_EXPIRED = 5019;
	
	static final int nID_IMAGE_DOT = 5020;
	static final int nID_IMAGE_SYNC_N = 5021;
	static final int nID_IMAGE_SYNC_H = 5022;
	static final int nID_IMAGE_HIDE_N = 5023;
	static final int nID_IMAGE_HIDE_H = 5024;
	
	static final int nID_JSFILE_WORKSPACE = 5025;
	static final int nID_HTML_IE_BLANK = 5026;
	
	static final int nID_SHEET_POLARIS = 5027;
	static final int nID_SHEET_POLARIS_NS = 5028;
	
	/**
	 * Short names registered in resFilesMap for the image, script, blank page and style sheet ids;
	 * createResources passes the longer file names with the same ids.
	 */
	static final String strIMAGE_LOGO = "logo.gif";
	static final String strIMAGE_DOT = "dot.gif";
	static final String strIMAGE_SYNC_N = "sync_n.gif";
	static final String strIMAGE_SYNC_H = "sync_h.gif";
	static final String strIMAGE_HIDE_N = "hide_n.gif";
	static final String strIMAGE_HIDE_H = "hide_h.gif";
	static final String strJSFILE_WORKSPACE = "workspace.js";
	static final String strHTML_IE_BLANK = "blank.htm";
	
	static final String strSHEET_POLARIS = "polaris.css";
	static final String strSHEET_POLARIS_NS = "polaris_ns.css";
	
	// end of default resource files
	//
	/////////////////////////////////////////////////////////////////
	
	private static final String XPathWkspAgts = "/Workspace/Agents/Agent";
	private static final String XAttrMoniker = "Moniker";
	private static final String XAttrLabel = "Label";
	private static final String XAttrFrame = "FrameAttr";
	private static final String XAttrDepend = "Dependency";
	
	////////////////////////////////////////////////////////////////
	
	private class DefWkspData {
		
		GlobalData gblData;
		/**
		 * The four agent vectors are parallel: index i in agtMonikers belongs with index i in
		 * agtLabels, agtFrameAttrs and agtDepends, and getAgtMap reads all four at the same index,
		 * so they must be the same length. doCommand replaces these initial empty vectors with the
		 * caller's.
		 */
		Vector<String> agtMonikers = new Vector<String>();
		Vector<String> agtLabels = new Vector<String>();
		Vector<String> agtFrameAttrs = new Vector<String>();
		Vector<String> agtDepends = new Vector<String>();
		String prjName;
		String wndName;
		String topicUrl;
		String position;
		String topicType;
		String contextId;
		/**
		 * GetBrowserInfo sets bIsExplorer, bIsPrimary and browserVer; createHtml and
		 * resetNoScriptForIE4 parse browserVer as a float.
		 */
		boolean bIsExplorer;
		boolean bIsPrimary;
		String browserVer;
		/**
		 * Stays null until GetWindow runs; most renderers then read wnd fields directly.
		 */
		DefWkspWindow wnd = null;
		/**
		 * Set by CheckCurrentAgent, so it is only meaningful on paths that call it after getAgtMap
		 * succeeds.
		 */
		String strCurrentAgent;
		/**
		 * One binder holds every param for the request, so params added earlier, such as the
		 * colours set in CreateHtml_NS, are still there for later bindParams calls. The agent and
		 * action loops re-add their per-item tags on each pass before binding.
		 */
		HtmlBind.HtmlBindParams binder = new HtmlBind.HtmlBindParams();
		
		public DefWkspData () {
		}
	}
	
	private class DefWkspPrjLst {
		
		/**
		 * Keys are upper-cased project names, so getProject is case-insensitive: "Help" and "HELP"
		 * reach the same entry.
		 */
		HashMap<String, DefWkspProject> prjLst = new HashMap<String, DefWkspProject>();
		String defPrjName;
		
		/**
		 * Builds a snapshot of every project in helpPrjs. When oldList holds a project with the
		 * same update count, its DefWkspProject and already-resolved windows are reused, so only
		 * changed projects are rebuilt; oldList may be null on the first build.
		 */
		public DefWkspPrjLst (
						GlobalData gblData,
						HelpProjectList helpPrjs,
						DefWkspPrjLst oldList) {
			
			defPrjName = helpPrjs.getDefPrjName ();
			DefWkspProject oldPrj = null;
			DefWkspProject newPrj = null;
			int nSize = helpPrjs.getSize ();
			for (int i=0; i<nSize; i++) {
				oldPrj = null;
				newPrj = null;
				HelpProject currPrj = helpPrjs.getItem (i);
				if (oldList != null)
					oldPrj = oldList.getProject (currPrj.getName ());
				// Example: old snapshot numUpd 7 and live project 7 keeps the old object; a live
				// count of 8 builds a new one.
				if ((oldPrj == null) ||
					(oldPrj.getNumUpd() != currPrj.getNumUpd()))
					newPrj = new DefWkspProject (gblData,currPrj);
				else
					newPrj = oldPrj;
				
				// Two projects whose names differ only in case share one key, and the later one in
				// helpPrjs replaces the earlier.
				prjLst.put (currPrj.getName().toUpperCase(),newPrj);
			}
		}
		
		public DefWkspProject getProject (String prjName) {
			// prjName must not be null, because toUpperCase is called on it.
			return prjLst.get (prjName.toUpperCase());
		}
		
		
		/**
		 * Tries, in order: the named window in the named project, then that project's default
		 * window. If the project is unknown, it makes the same two tries in defPrjName's project.
		 * Returns null if all of these miss.
		 */
		public DefWkspWindow getWindow (
							String prjName,
							String wndName) {
			
			DefWkspWindow wndRet = null;
			DefWkspProject prj = getProject (prjName);
			if (prj != null) {
				wndRet = prj.getWindow (wndName);
				if (wndRet == null)
					wndRet = prj.getWindow (prj.getDefWndName());
				
			}
			else {
				prj = getProject (defPrjName);
				if (prj != null) {
					wndRet = prj.getWindow (wndName);
					if (wndRet == null)
						wndRet = prj.getWindow (prj.getDefWndName());
				}
			}
			
			return wndRet;
		}
		
		
		/**
		 * Splits a combined project/window name with the HelpProject helpers and passes both parts
		 * to the two-argument lookup.
		 */
		public DefWkspWindow getWindow (String prjWndName) {
			
			String wndName = HelpProject.getWndFromPrjWndName (prjWndName);
			String prjName = HelpProject.getPrjFromPrjWndName (prjWndName);
			return getWindow (prjName,wndName);
		}
		
	}
	
	
	/**
	 * Holds one project's windows, keyed by upper-cased window name, plus the update count that
	 * DefWkspPrjLst compares to decide whether to reuse the project.
	 */
	private class DefWkspProject {
		
		private long nTimestamp;
		private String defWndName;
		HashMap<String, DefWkspWindow> wndLst = new HashMap<String, DefWkspWindow>();
		
		DefWkspProject (
				GlobalData gblData,
				HelpProject prj) {
			
			// Captured once at construction, so this value goes stale when the live project
			// changes; that staleness is how refresh detects changes.
			nTimestamp = prj.getNumUpd ();
			defWndName = prj.getDefWndName();
			ProjectWindowList prjWndLst = prj.getWndList ();
			ProjectWindow prjWnd = null;
			DefWkspWindow newWkspWnd = null;
			int nSize = prjWndLst.getSize();
			for (int i=0; i<nSize; i++) {
				prjWnd = prjWndLst.elementAt(i);
				// Each DefWkspWindow resolves all its resource URLs in its constructor, so
				// building a project does every URL lookup for its windows at that moment.
				newWkspWnd = new DefWkspWindow (gblData, prj, prjWnd);
				wndLst.put(prjWnd.get_WndName().toUpperCase(),newWkspWnd);
			}
		}
		
		
		long getNumUpd () {
			return nTimestamp;
		}
		
		
		/**
		 * wndName must not be null; the lookup ignores case, as in DefWkspPrjLst.
		 */
		DefWkspWindow getWindow (String wndName) {
			return wndLst.get (wndName.toUpperCase());
		}
		
		
		String getDefWndName () {
			return defWndName;
		}
		
	}
	
	/**
	 * Holds one window's settings and resolved resource URLs. In the shown code its constructor
	 * fills every field, and the fields are only read after that.
	 */
	private class DefWkspWindow {
		
		String prjName;
		String wndName;
		boolean bHasWksp;
		String defAgent;
		String caption;
		String svrIcon;
		/**
		 * Agent monikers in the window's own order; getAgtMap keeps this order for tabs.
		 */
		Vector<String> agtList;
		
		String styleSheet;
		String styleSheet_ns;
		
		String imageDot;
		String imageLogo;
		String wkspJs;
		String blankHtml; 
		
		String htmlDefTopic;
		String hsiDefTopic;
		
		/**
		 * Maps each formatted image file name, for example "mr_toc_n.gif", to its resolved URL.
		 * setAgentImageUrl fills it for every agent plus "sync" and "hide".
		 */
		HashMap<String, String> agtImageMap;
		
		boolean bTimeTrace; 
		boolean bExpired;
		boolean bTrial;
		String product;
        
		DefWkspWindow (
				GlobalData gblData, HelpProject prj, ProjectWindow prjWnd) {
			
			// fetch simple properties
			prjName = prj.getName ();
			wndName = prjWnd.get_WndName ();
			agtList = new Vector<String>();
			agtImageMap = new HashMap<String, String>();
			product="";
			
			// initialize some variables here,
			// complicated ones in the ResetImagesUrl methods
			bHasWksp = (prjWnd.get_ViewTyp() == ProjectWindow.ViewType.twoPane);
			// A null or empty style is replaced with the built-in sheets in ResetImagesUrl, so it
			// is stored here unchanged.
			styleSheet = prjWnd.get_Style ();
			defAgent = prjWnd.get_DefAgent();
			// get_WndCap must return non-null, since trim is called on it; trimming keeps
			// surrounding spaces out of the window title.
			caption = prjWnd.get_WndCap().trim();
			
			// Copies the agent names into this window's own vector, so ResetImagesUrl below and
			// later renderers read this copy.
			int nSize = prjWnd.get_AgtLstSize ();
			for (int i=0; i<nSize; i++)
				agtList.add (prjWnd.get_AgtLstItem(i));
			
			bExpired=false;
			bTrial=false;
			
			// reset images url
			ResetImagesUrl (gblData, prj);
			
		}
		
		
		/**
		 * Two passes: first set the built-in default file names, then resolve each one through
		 * getImageUrl. That returns the project's URL when the project supplies the file, and the
		 * server's shared resource URL otherwise. It must run after agtList is filled, because it
		 * also resolves each agent's images.
		 */
		private void ResetImagesUrl (
						GlobalData gblData,
						HelpProject prj) {
			
			// set default first, then query from project again
			// init 2 style sheets
			if ((styleSheet == null) || (styleSheet.isEmpty())) {
				// With no project style, the two paths use the built-in pair; with a project
				// style, that one sheet serves both paths.
				styleSheet = polarisStyleSht;
				styleSheet_ns = polarisStyleSht_ns;
			}
			else {
				styleSheet_ns = styleSheet;
			}
			
			imageDot = fileImgDot;
			imageLogo = fileImgLogo;
			wkspJs = fileJSWorkspace;
			blankHtml = fileHtmlBlank;
			htmlDefTopic = fileHtmlDefaultTopic;
			hsiDefTopic = fileHtmlHSIDefTopic;
			svrIcon = polarisServerIcon;
			
			// get new URL from project (query again)
			imageDot = getImageUrl (gblData, prj, imageDot);
			imageLogo = getImageUrl (gblData, prj, imageLogo);
			styleSheet = getImageUrl (gblData, prj, styleSheet);
			styleSheet_ns = getImageUrl (gblData, prj, styleSheet_ns);
			// These five lookups pass locate mode 2, while the three-argument overload used above
			// passes 65535.
			wkspJs = getImageUrl (
						gblData, prj, wkspJs, 2);
			blankHtml = getImageUrl (
						gblData, prj, blankHtml, 2);
			htmlDefTopic = getImageUrl (
							gblData, prj, htmlDefTopic, 2);
			hsiDefTopic = getImageUrl (
							gblData, prj, hsiDefTopic, 2);
			svrIcon = getImageUrl (
						gblData, prj, svrIcon, 2);
			
			// The "sync" and "hide" actions get images through the same map as agents, which is
			// why the action loop in CreateHtml_IE_Agents_Actions can read them with
			// getAgentImageUrl_*.
			for (int i=0; i<agtList.size(); i++)
				setAgentImageUrl (gblData, prj, agtList.elementAt(i));
			setAgentImageUrl (gblData, prj, actionNameSync);
			setAgentImageUrl (gblData, prj, actionNameHide);
			
		}
		
		
		/**
		 * Stores two entries per agent; "idx" gives keys "mr_idx_n.gif" and "mr_idx_h.gif", each
		 * mapped to its own resolved URL.
		 */
		private void setAgentImageUrl (GlobalData gblData, HelpProject prj, String agent) {
			
			String strKey = String.format (fileAgentImgNormal, agent);
			String strUrl = strKey;
			strUrl = getImageUrl (gblData, prj, strUrl);
			agtImageMap.put (strKey,strUrl);
			
			strKey = String.format (fileAgentImgHovel, agent);
			strUrl = strKey;
			strUrl = getImageUrl(gblData, prj, strUrl);
			agtImageMap.put (strKey,strUrl);
		}
		
		
		/**
		 * Returns null for any name that was neither in agtList nor "sync" or "hide" when the
		 * window was built.
		 */
		public String getAgentImageUrl_Normal (String strAgent) {
			String strKey = String.format(fileAgentImgNormal,strAgent);
			return agtImageMap.get (strKey);
		}
		
		
		public String getAgentImageUrl_Hovel (String strAgent) {
			String strKey = String.format (fileAgentImgHovel,strAgent);
			return agtImageMap.get(strKey);
		}
		
		
		/**
		 * Uses locate mode 65535 for the project query.
		 */
		private String getImageUrl (
					GlobalData gblData, HelpProject prj, String imgfile) {
			return getImageUrl (gblData,prj,imgfile,65535);
		}
		
		
		/**
		 * Sets resData.nLocateMode to nType and asks the project for the file. If the project
		 * returns false, the URL comes from CServerFolders for the same file name; if true,
		 * resData.url is used.
		 */
		private String getImageUrl (
					GlobalData gblData, HelpProject prj, String imgfile, int nType) {
			
			String imageUrl = "";
			HelpProject.PrjResData resData = new HelpProject.PrjResData ();
			resData.nLocateMode = nType;
			if (prj.GetProjectResourceURL(imgfile, resData) == false) {
				imageUrl = CServerFolders.getAbsResFileUrl(gblData,imgfile);
			}
			else {
				// use the url from project
				imageUrl = resData.url;
			}
			
			return imageUrl;
		}
	}
	
	/**
	 * Read through getPrjLst and replaced whole through setPrjLst. A request keeps the reference
	 * it read, so a swap during the request does not change the windows it uses.
	 */
	DefWkspPrjLst webPrjs = null;
	/**
	 * Guards only reads and writes of the webPrjs reference, not the contents of the list.
	 */
	ReentrantReadWriteLock prjsRWLock = new ReentrantReadWriteLock ();
	
	/**
	 * resFilesMap maps resource ids to file names under the folder from getResourcePath;
	 * resBindList binds the binder's params into a resource chosen by id.
	 */
	ResourceFileMap resFilesMap;
	HtmlBindList resBindList;
	
	/**
	 * Order matters: resFilesMap must exist before resBindList is built on it, and every id must
	 * be registered before createResources runs.
	 */
	public DefWorkSpace (ServerInterfaces.IPropertiesBag propBag) {
		
		resFilesMap = new ResourceFileMap (this.getResourcePath(propBag));
		resBindList = new HtmlBindList(resFilesMap);
		
		// set the resource filenames
		resFilesMap.setFileName(nID_IMAGE_DOT, strIMAGE_DOT);
		resFilesMap.setFileName(nID_IMAGE_SYNC_N, strIMAGE_SYNC_N);
		resFilesMap.setFileName(nID_IMAGE_HIDE_N, strIMAGE_HIDE_N);
		resFilesMap.setFileName(nID_IMAGE_SYNC_H, strIMAGE_SYNC_H);
		resFilesMap.setFileName(nID_IMAGE_HIDE_H, strIMAGE_HIDE_H);
		resFilesMap.setFileName(nID_JSFILE_WORKSPACE, strJSFILE_WORKSPACE);
		resFilesMap.setFileName(nID_HTML_IE_BLANK, strHTML_IE_BLANK);
		
		resFilesMap.setFileName(nID_SHEET_POLARIS, strSHEET_POLARIS);
		resFilesMap.setFileName(nID_SHEET_POLARIS_NS, strSHEET_POLARIS_NS);
		
		resFilesMap.setFileName(nID_HTML_IE_WS_MAIN_ONE, strHTML_IE_WS_MAIN_ONE);
		resFilesMap.setFileName(nID_HTML_IE_WS_MAIN_TWO, strHTML_IE_WS_MAIN_TWO);
		resFilesMap.setFileName(nID_HTML_IE_WS_LEFT_BTM_SYNC4, strHTML_IE_WS_LEFT_BTM_SYNC4);
		resFilesMap.setFileName(nID_HTML_IE_WS_LEFT_BTM_SYNC5, strHTML_IE_WS_LEFT_BTM_SYNC5);
		resFilesMap.setFileName(nID_HTML_IE_WS_AGENTS, strHTML_IE_WS_AGENTS);
		resFilesMap.setFileName(nID_HTML_IE_WS_ACTIONS, strHTML_IE_WS_ACTIONS);
		resFilesMap.setFileName(nID_HTML_DEF_WS_MAIN_ONE,strHTML_DEF_WS_MAIN_ONE);
		resFilesMap.setFileName(nID_HTML_DEF_WS_MAIN_TWO, strHTML_DEF_WS_MAIN_TWO);
		resFilesMap.setFileName(nID_HTML_DEF_WS_TOP, strHTML_DEF_WS_TOP);
		resFilesMap.setFileName(nID_HTML_DEF_WS_BOTTOM, strHTML_DEF_WS_BOTTOM);
		resFilesMap.setFileName(nID_HTML_DEF_WS_LEFT, strHTML_DEF_WS_LEFT);
		resFilesMap.setFileName(nID_HTML_DEF_WS_LEFT_TOP, strHTML_DEF_WS_LEFT_TOP);
		resFilesMap.setFileName(nID_HTML_DEF_WS_LEFT_BOTTOM, strHTML_DEF_WS_LEFT_BOTTOM);
		resFilesMap.setFileName(nID_HTML_DEF_WS_TOP_AGENT_NORMAL, strHTML_DEF_WS_TOP_AGENT_NORMAL);
		resFilesMap.setFileName(nID_HTML_DEF_WS_TOP_AGENT_SELECTED,strHTML_DEF_WS_TOP_AGENT_SELECTED);
		resFilesMap.setFileName(nID_HTML_DEF_WS_LEFT_TOP_BUTTON_SYNC,strHTML_DEF_WS_LEFT_TOP_BUTTON_SYNC);
		resFilesMap.setFileName(nID_HTML_DEF_WS_DEFAULT_TOPIC, strHTML_DEF_WS_DEFAULT_TOPIC);
		resFilesMap.setFileName(nID_HTML_DEF_WS_TOP_TRIAL, strHTML_DEF_WS_TOP_TRIAL);
		resFilesMap.setFileName(nID_HTML_DEF_WS_TOP_EXPIRED, strHTML_DEF_WS_TOP_EXPIRED);
		
		createResources (propBag);
		
	}
	
	/**
	 * Passes each server-wide default file name with its resource id and propBag to
	 * ServerCOMUtils.createGlobalResource, ten calls in all.
	 */
	private void createResources (ServerInterfaces.IPropertiesBag propBag) {
		
		ServerCOMUtils.createGlobalResource(propBag,fileImgDot,resFilesMap,nID_IMAGE_DOT);
		ServerCOMUtils.createGlobalResource(propBag,strFileImgSyncOn,resFilesMap,nID_IMAGE_SYNC_H);
		ServerCOMUtils.createGlobalResource(propBag,strFileImgSyncOff,resFilesMap,nID_IMAGE_SYNC_N);
		ServerCOMUtils.createGlobalResource(propBag,strFileImgHideOn,resFilesMap,nID_IMAGE_HIDE_H);
		ServerCOMUtils.createGlobalResource(propBag,strFileImgHideOff,resFilesMap,nID_IMAGE_HIDE_N);
		ServerCOMUtils.createGlobalResource(propBag,fileJSWorkspace,resFilesMap,nID_JSFILE_WORKSPACE);
		ServerCOMUtils.createGlobalResource(propBag,fileHtmlBlank,resFilesMap,nID_HTML_IE_BLANK);
		ServerCOMUtils.createGlobalResource(propBag,fileHtmlDefaultTopic,resFilesMap,nID_HTML_DEF_WS_DEFAULT_TOPIC);
		ServerCOMUtils.createGlobalResource(propBag,polarisStyleSht,resFilesMap,nID_SHEET_POLARIS);
		ServerCOMUtils.createGlobalResource(propBag,polarisStyleSht_ns,resFilesMap,nID_SHEET_POLARIS_NS);
		
	}
	
	
	/**
	 * Rebuilds the snapshot from gblData's web help list and passes the current snapshot so
	 * unchanged projects are reused. The index-schedule refresh id returns at once and leaves the
	 * snapshot as it is.
	 */
	public void refresh (GlobalData gblData, int nRefId) {
		
		if (nRefId == RefreshEvent.nRefIdIndexSchedule)
			return;
		
		DefWkspPrjLst newPrjs = new DefWkspPrjLst (
						gblData,gblData.getWebHelpList(), getPrjLst());
		
		setPrjLst (newPrjs);
	}
		
	
	
	/**
	 * Copies the reference while holding the read lock, and releases the lock before returning.
	 */
	public DefWkspPrjLst getPrjLst () {
		
		prjsRWLock.readLock().lock();
		{
			DefWkspPrjLst prjsRet = webPrjs;
			prjsRWLock.readLock().unlock();
			return prjsRet;
		}
	}
	
	
	/**
	 * Publishes newPrjs under the write lock, which waits for any reader still inside getPrjLst.
	 */
	public void setPrjLst (DefWkspPrjLst newPrjs) {
		
		prjsRWLock.writeLock().lock();
		{
			webPrjs = newPrjs;
			prjsRWLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Entry point: puts the caller's four parallel agent vectors into a new DefWkspData, builds
	 * the page and writes the HTML to response.
	 */
	public void doCommand (
					HttpServletRequest request, 
					HttpServletResponse response,
					GlobalData gblData,
					Vector<String> agtMonikers,
					Vector<String> agtLabels,
					Vector<String> agtFrameAttrs,
					Vector<String> agtDepends) {
		
		DefWkspData wkspData = new DefWkspData ();
		wkspData.gblData = gblData;
		wkspData.agtMonikers = agtMonikers;
		wkspData.agtLabels = agtLabels;
		wkspData.agtFrameAttrs = agtFrameAttrs;
		wkspData.agtDepends = agtDepends;
		
		String strHtml = createHtml (request,response,wkspData);
		
		ServerCOMUtils.WriteHtmlToResponse (response, strHtml);
	}
	
	
	/**
	 * Initialize must run first, because it fills position, the browser fields and wnd, which the
	 * branch below and every renderer read.
	 */
	public String createHtml (
				HttpServletRequest request, 
				HttpServletResponse response, 
				DefWkspData wkspData) {
		
		Initialize (request,response,wkspData);
		
		String strHtml;
		// The IE frameset is used only when pos is empty and the browser is a primary Explorer at
		// version 4.0 or higher. Example: version "6.0" with empty pos goes to CreateHtml_IE,
		// while pos "top" goes to CreateHtml_NS for any browser.
		if ((wkspData.position.isEmpty()) &&
			(wkspData.bIsPrimary) &&
			(wkspData.bIsExplorer) &&
			(Float.parseFloat(wkspData.browserVer) >= 4.0f))
			strHtml = CreateHtml_IE (request, response, wkspData);
		else
			strHtml = CreateHtml_NS (request, response, wkspData);
		
		return strHtml;
	}
	
	
	/**
	 * Uses the two-pane frameset when the window has a workspace and at least one usable agent,
	 * and the single-frame page otherwise.
	 */
	private String CreateHtml_IE
			(HttpServletRequest request, 
			HttpServletResponse response,
			DefWkspData wkspData) {
		
		if (CheckWkspAgt(wkspData))
			return Html_IE_2 (request, response, wkspData);
		else
			return Html_IE_1 (request, response, wkspData);
	}
	
	
	/**
	 * True only when the window is two-pane and getAgtMap keeps at least one agent; the three
	 * vectors are scratch space and are thrown away.
	 */
	private boolean CheckWkspAgt (DefWkspData wkspData) { 
		
		boolean bRet = false;
		
		if (wkspData.wnd.bHasWksp) {
			
			Vector<String> names = new Vector<String>();
			Vector<String> labels = new Vector<String>();
			Vector<String> attrs = new Vector<String>();
			
			bRet = getAgtMap (wkspData,names,labels,attrs); 
		}
		
		return bRet;
	}
	
	
	/**
	 * Fills the two-pane frameset: agent tabs and action buttons, the window's resource URLs, the
	 * trace and licence flags, the escaped product name, the main frame URL and the topic URL.
	 */
	private String Html_IE_2 (HttpServletRequest request, 
			HttpServletResponse response, DefWkspData wkspData) {

		AgtsActsData agtsData = new AgtsActsData ();
		CreateHtml_IE_Agents_Actions(request, wkspData, agtsData);
		String strAgentsHtml = agtsData.strAgentsHtml;
		String strActionsHtml = agtsData.strActionsHtml;
		
		String strFrameMainURL = getFrameMainURL (request);
		
		wkspData.binder.addParam(strTagAgentsHtml, strAgentsHtml);
		wkspData.binder.addParam(strTagActionsHtml, strActionsHtml);
		wkspData.binder.addParam(strTagDefAgentMoniker, wkspData.strCurrentAgent);
		
		wkspData.binder.addParam(strTagLogoImgURL, wkspData.wnd.imageLogo);
		wkspData.binder.addParam(strTagServerIcon, wkspData.wnd.svrIcon);
		wkspData.binder.addParam(strTagWindowTitle, wkspData.wnd.caption);
		wkspData.binder.addParam(strTagWorkspaceJS, wkspData.wnd.wkspJs);
		wkspData.binder.addParam(strTagBlankHtml, wkspData.wnd.blankHtml);
		wkspData.binder.addParam(strTagStyleSheet, wkspData.wnd.styleSheet);
		
		// "toc" is the same literal CreateHtml_IE_Agents_Actions checks when deciding whether to
		// add the sync button.
		wkspData.binder.addParam(strTagTOCAgentMoniker, "toc");
		wkspData.binder.addParam(strTagDotImgURL, wkspData.wnd.imageDot);
		
		wkspData.binder.addParam(strTagTraceTime, wkspData.wnd.bTimeTrace);	
		
		wkspData.binder.addParam(strTagTrial,wkspData.wnd.bTrial);
		wkspData.binder.addParam(strTagExpired, wkspData.wnd.bExpired);
		String strProduct = wkspData.wnd.product;
		strProduct = CUrlQueryStr.escape(strProduct);
		wkspData.binder.addParam(strTagProduct, strProduct);

		wkspData.binder.addParam(strTagFrameMain, "bsscmain");
		wkspData.binder.addParam(strTagFrameMainURL, strFrameMainURL);
		
		String strTopicURL = wkspData.topicUrl;
		// Topic type "2panebnk", or a topic equal to the window's hsiDefTopic URL (ignoring case),
		// shows the window's default topic instead.
		if (wkspData.topicType.equalsIgnoreCase("2panebnk") ||
			wkspData.topicUrl.equalsIgnoreCase(wkspData.wnd.hsiDefTopic)) {
			strTopicURL = wkspData.wnd.htmlDefTopic;
		}
		strTopicURL = CUrlQueryStr.escape(strTopicURL, true);
		wkspData.binder.addParam (strTagTopicURL, strTopicURL);
		
		
		// Adds the noscript wrapper params, except for Explorer 4.0, before binding.
		resetNoScriptForIE4 (wkspData);
		
		return resBindList.bindParams (nID_HTML_IE_WS_MAIN_TWO, wkspData.binder);
		
	}
	
	
	/**
	 * Single-frame IE page: binds only the title, dot image, server icon and escaped topic URL,
	 * with no agents or actions.
	 */
	private String Html_IE_1 (HttpServletRequest request, 
			HttpServletResponse response, DefWkspData wkspData) {
		
		wkspData.binder.addParam (strTagWindowTitle, wkspData.wnd.caption);
		wkspData.binder.addParam (strTagDotImgURL, wkspData.wnd.imageDot);
		wkspData.binder.addParam (strTagServerIcon, wkspData.wnd.svrIcon);
		
		// Unlike Html_IE_2, the topic URL is used as requested, without the "2panebnk" or
		// hsiDefTopic substitution.
		String strTopicURL = wkspData.topicUrl;
		 
		strTopicURL = CUrlQueryStr.escape(strTopicURL, true);
		wkspData.binder.addParam (strTagTopicURL, strTopicURL);
		
		resetNoScriptForIE4 (wkspData);
		
		return resBindList.bindParams (nID_HTML_IE_WS_MAIN_ONE, wkspData.binder);
	}
	
	
	/**
	 * Fills names, labels and attrs with the window's agents that the caller supports, in window
	 * order, then drops agents whose dependencies are not all present; returns true if any remain.
	 * Example: window [toc, idx, fts], caller supports [TOC, FTS], and fts depends on "idx". The
	 * first loop gives [toc, fts]; idx is absent, so fts is dropped, leaving [toc] and returning
	 * true.
	 */
	private boolean getAgtMap (
						DefWkspData wkspData,
						Vector<String> names,
						Vector<String> labels,
						Vector<String> attrs) {
		
		int index = 0, monikerInd;
		
		Vector<String> depends = new Vector<String>();
		
		// Clearing first means the outputs hold only this call's agents, even if a caller passes
		// vectors it used before.
		names.clear();
		labels.clear();
		attrs.clear();
		
		int nSize = wkspData.wnd.agtList.size();
		for (; index<nSize; index++) {
			String moniker = wkspData.wnd.agtList.elementAt(index);
			
			// The match ignores case; a window agent the caller does not list is skipped silently.
			// Its label, attr and dependency are read at the caller's index, which relies on the
			// four vectors being parallel.
			monikerInd = getIndexOfMoniker (wkspData.agtMonikers,moniker);
			if (monikerInd >= 0) {
				names.add (moniker);
				labels.add (wkspData.agtLabels.elementAt(monikerInd));
				attrs.add (wkspData.agtFrameAttrs.elementAt(monikerInd));
				depends.add (wkspData.agtDepends.elementAt(monikerInd));
			}
		}
		
		// drop agents whose dependencies are missing, then rescan from the start
		index = 0;
		// The four remove calls must stay together so that index i still refers to the same agent
		// in every vector.
		nSize = names.size();
		for (; index<nSize; index++) {
			
			String depend = depends.elementAt(index);
			// An empty dependency string means the agent has no requirement and is always kept.
			if (!depend.isEmpty() && !ChkAgtDepend(names,depend)) {
				names.remove(index);
				labels.remove(index);
				attrs.remove(index);
				depends.remove(index);
				nSize--;
				index = 0;
			}
		}
		
		// False means nothing is left to show, and callers then fall back to a page without agents
		// or return "".
		return (names.size() > 0);
	}
	
	
	/**
	 * True when every comma-separated name in depend matches an agent in agtNames, ignoring case;
	 * an empty depend has no tokens and returns true. Example: "toc,idx" against [TOC, fts] finds
	 * toc but not idx, so the result is false. Tokens are not trimmed, so "toc, idx" looks for "
	 * idx".
	 */
	public static boolean ChkAgtDepend (Vector<String> agtNames, String depend) {
		
		boolean bRet = true;
		
		StringTokenizer st = new StringTokenizer (depend, ",");
		while (st.hasMoreTokens()) {
			
			boolean bFound = false;
			String currDepend = st.nextToken();
			
			for (int i=0; i<agtNames.size(); i++) {
				if (currDepend.equalsIgnoreCase(agtNames.elementAt(i))) {
					bFound = true;
					break;
				}
			}
			
			if (!bFound) {
				bRet = false;
				break;
			}
		}
		
		return bRet;
	}
	
	
	/**
	 * Linear search that ignores case; it returns the first match, so an earlier duplicate moniker
	 * hides later ones, and it returns -1 when there is no match.
	 */
	private int getIndexOfMoniker (Vector<String> agtMonikers, String moniker) {
		
		int index = -1;
		
		int nSize = agtMonikers.size();
		for (int i=0; i<nSize; i++) {
			if (agtMonikers.elementAt(i).equalsIgnoreCase(moniker)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	
	/**
	 * Reads the wnd, tpc, pos, tpctype and ctxid query values and the project name. GetWindow must
	 * run after these are set, because it falls back to the project part of wnd when no project
	 * came from the query.
	 */
	private void Initialize
		(HttpServletRequest request, 
		HttpServletResponse response,
		DefWkspData wkspData) {
		
		CUrlQueryStr curlQuery = new CUrlQueryStr (request.getQueryString());
		wkspData.prjName = ServerUtils.getProjectFromQuery (ServerUtils.getQueryObjFromReq (request));
		wkspData.wndName = curlQuery.getParamValue("wnd");
		wkspData.topicUrl = curlQuery.getParamValue("tpc");
		wkspData.position = curlQuery.getParamValue("pos");
		wkspData.topicType = curlQuery.getParamValue("tpctype");
		wkspData.contextId = curlQuery.getParamValue ("ctxid");
		
		// get browser information
		GetBrowserInfo (request,wkspData);
		
		// get window object
		GetWindow (request,wkspData);
	}
	
		
	/**
	 * Uses the User-Agent header to get a browser description from gblData, so wkspData.gblData
	 * must already be set, as doCommand does.
	 */
	public void GetBrowserInfo (HttpServletRequest request, DefWkspData wkspData) {
		
		String strUserAgent = request.getHeader ("User-Agent");
		BrowserPool.IBrowser brow = wkspData.gblData.getBrowser (strUserAgent);
		wkspData.bIsExplorer = brow.IsExplorer ();
		wkspData.bIsPrimary = brow.IsPrimaryBrowser ();
		wkspData.browserVer = brow.GetVersion ();
	}
	
	
	/**
	 * Without a project in the query, the project part of the wnd value is used; the window part
	 * always comes from wnd. Misses then fall through to the default-window and default-project
	 * rules in DefWkspPrjLst.getWindow.
	 */
	public void GetWindow (HttpServletRequest request, DefWkspData wkspData) {
		
		String prjName = wkspData.prjName;
		if (prjName.isEmpty())
			prjName = HelpProject.getPrjFromPrjWndName (wkspData.wndName);
		
		String wndName = HelpProject.getWndFromPrjWndName(wkspData.wndName);
		DefWkspPrjLst prjs = getPrjLst ();
		wkspData.wnd = prjs.getWindow (prjName,wndName);
	}
	
	
	
	/**
	 * Output holder for the two HTML fragments that CreateHtml_IE_Agents_Actions builds.
	 */
	private class AgtsActsData {
		String strAgentsHtml;
		String strActionsHtml;
	}
	
	
	/**
	 * Builds one ie_ws_agents fragment per usable agent and one ie_ws_actions fragment per button:
	 * sync only when a "toc" agent is present, then hide. Both strings stay empty when getAgtMap
	 * finds no agent.
	 */
	private void CreateHtml_IE_Agents_Actions (
					HttpServletRequest request, 
					DefWkspData wkspData,
					AgtsActsData paramdata) {
		
		paramdata.strAgentsHtml = "";
		paramdata.strActionsHtml = "";
		
		boolean bRet = false;
		boolean bHasToc = false;
		Vector<String> names = new Vector<String>();
		Vector<String> labels = new Vector<String>();
		Vector<String> attrs = new Vector<String>();
		
		Vector<String> buttonList = new Vector<String>();
		Vector<String> hintList = new Vector<String>();
	
		if (getAgtMap (wkspData,names,labels,attrs)) {
			
			// Picks the current agent before the loop so strTagDefAgentMoniker is already bound
			// when each agent fragment is bound.
			CheckCurrentAgent (request, wkspData, names);
			wkspData.binder.addParam (strTagDefAgentMoniker, wkspData.strCurrentAgent);
			
			StringBuffer strbuf;
			
			if ((paramdata.strAgentsHtml != null) && !paramdata.strAgentsHtml.isEmpty())
				strbuf = new StringBuffer (paramdata.strAgentsHtml);
			else
				strbuf = new StringBuffer();
			
			int nIdx = 0;
			int nSum = names.size();
			for (; nIdx < nSum; nIdx++) {
				String strName = names.elementAt(nIdx);
				String strLabel = labels.elementAt(nIdx);
				String strAttr = attrs.elementAt(nIdx);
				
				// The "toc" check ignores case; it alone decides whether the sync button is added
				// below.
				if (strName.equalsIgnoreCase("toc"))
					bHasToc = true;
					
				String strImg_n = wkspData.wnd.getAgentImageUrl_Normal (strName);
				String strImg_h = wkspData.wnd.getAgentImageUrl_Hovel (strName);
				
				// Agent URLs keep the whole incoming query and set mgr=agm and agt to the agent's
				// name, with nosup removed.
				String strQuery = request.getQueryString ();
				String strUrlPath = request.getRequestURL ().toString ();
				String strAgentUrl = getAgentUrl (strUrlPath, strQuery, strName);
				String strAgentParentUrl = getAgentParentUrl (strUrlPath, strQuery, strName);
				
				// The escaped label is bound as both the label and the note.
				strLabel = CUrlQueryStr.escape(strLabel);
				
				wkspData.binder.addParam (strTagAgentName, strName);
				wkspData.binder.addParam (strTagAgentLabel, strLabel);
				wkspData.binder.addParam (strTagAgentNote, strLabel);
				wkspData.binder.addParam (strTagAgentURL, strAgentUrl);
				wkspData.binder.addParam (strTagAgentFrameAttr, strAttr);
				
				wkspData.binder.addParam (strTagAgentImg_n, strImg_n);
				wkspData.binder.addParam (strTagAgentImg_h, strImg_h);

				// frames and displays
				wkspData.binder.addParam (strTagFrameURL, strAgentUrl);
				wkspData.binder.addParam (strTagFrameAttr, strAttr);
				
				
				String agtHtml = resBindList.bindParams (nID_HTML_IE_WS_AGENTS, wkspData.binder);
				strbuf.append (agtHtml);
			}
			
			paramdata.strAgentsHtml = strbuf.toString();
			
			///////////////////////////////////////////////////////////////////////////////
			//
			// add actions
			
			String strProject = null;
			// Project for translated hints: the project part of wnd when wnd is non-empty,
			// otherwise the project Initialize found.
			CUrlQueryStr query = new CUrlQueryStr (request.getQueryString());
			String strWindow = query.getParamValue ("wnd");
			if (!strWindow.isEmpty())
				strProject = HelpProject.getPrjFromPrjWndName(strWindow);
			
			if (strProject == null)
				strProject = wkspData.prjName;
			
			HelpProjectList webPrjs = wkspData.gblData.getWebHelpList ();
			String strName;
			String transLabel;
			
			if (bHasToc) {
				String strButtonName = "Sync TOC";
				// A non-empty translated tooltip from the project's "WebHelp" language settings
				// replaces the default hint; null or empty keeps "Sync TOC".
				transLabel = webPrjs.GetLanguageSettingForProject(strProject, "WebHelp", "SyncTocTooltip", wkspData.gblData);
				if (transLabel != null && !transLabel.isEmpty())
					strButtonName = transLabel;
				
				buttonList.add (actionNameSync);
				hintList.add (strButtonName);
			}
			
			// Same rule for the hide button: the translated "Hide_Navigation_Component" string if
			// non-empty, else "Hide Pane".
			strName = "Hide Pane";
			transLabel = webPrjs.GetLanguageSettingForProject(strProject, "WebHelp", "Hide_Navigation_Component", wkspData.gblData);
			if (transLabel != null && !transLabel.isEmpty())
				strName = transLabel;
			
			buttonList.add (actionNameHide);
			hintList.add (strName);

			
			// Buttons are bound in list order, sync (if added) then hide, and each takes its hint
			// from the same index in hintList.
			nIdx = 0;
			nSum = buttonList.size();
			for (; nIdx < nSum; nIdx++) {
				strName = buttonList.elementAt(nIdx);
				if (strName.isEmpty())
					continue;
				
				String strImg_n = wkspData.wnd.getAgentImageUrl_Normal (strName);
				String strImg_h = wkspData.wnd.getAgentImageUrl_Hovel (strName);
				
				wkspData.binder.addParam (strTagActionName, strName);
				wkspData.binder.addParam (strTagActionHint, hintList.elementAt(nIdx));
				wkspData.binder.addParam (strTagActionImgOff, strImg_n);
				wkspData.binder.addParam (strTagActionImgOn, strImg_h);
				String strActionsHtml = resBindList.bindParams (nID_HTML_IE_WS_ACTIONS, wkspData.binder);
				
				// The first fragment is assigned and later ones are appended, so two buttons give
				// sync HTML followed by hide HTML.
				if ((paramdata.strActionsHtml != null) && (!paramdata.strActionsHtml.isEmpty()))
					paramdata.strActionsHtml = paramdata.strActionsHtml + strActionsHtml;
				else
					paramdata.strActionsHtml = strActionsHtml;
			}
			
		}
		
	}
	
	
	/**
	 * Returns the request URL with its query and pos set to "main". When the browser loads it,
	 * createHtml sees a non-empty pos and CreateHtml_NS sends it to CreateHtml_NS_Main.
	 */
	private String getFrameMainURL(HttpServletRequest request) {
		
		CUrlQueryStr query = new CUrlQueryStr (request.getQueryString());
		query.putScript (request.getRequestURL().toString());
		query.putParam ("pos", "main");
		
		return query.getScriptQuery();
	}
	
	
	/**
	 * Adds the noscript open/close params for every browser except Explorer at exactly version
	 * 4.0. Examples: Explorer "5.5" gets them, Explorer "4.0" does not, and a non-Explorer browser
	 * always does.
	 */
	private void resetNoScriptForIE4 (DefWkspData wkspData) {
		
		if ( !wkspData.bIsExplorer ||
			(Float.valueOf(wkspData.browserVer) != 4.0f)) {
			
			wkspData.binder.addParam (strTagNoScript, strTextNoScript);
			wkspData.binder.addParam (strTagNoScriptEnd,strTextNoScriptEnd);
		}
	}

	
	/**
	 * Example: a RealPath of "/opt/web" with '/' as separator gives
	 * "/opt/web/WEB-INF/DefWorkSpace/", with the trailing separator included.
	 */
	private String getResourcePath (ServerInterfaces.IPropertiesBag propBag) {
	
		String installPath = propBag.getProperty("RealPath"); 
		String resourcePath = installPath + File.separator + "WEB-INF" + File.separator;
	
		return resourcePath + "DefWorkSpace" + File.separator;
	}
	
	
	/**
	 * URL that loads one agent: the incoming query with mgr=agm and agt=<agent>, and nosup
	 * removed.
	 */
	private String getAgentUrl (String urlPath, String strQuery, String strAgent) {
		
		CUrlQueryStr query = new CUrlQueryStr (strQuery);
		query.putScript (urlPath);
		query.putParam ("mgr", "agm");
		query.putParam ("agt", strAgent);
		query.delParam ("nosup");
		
		return query.getScriptQuery();
	}
	
	
	/**
	 * URL that reloads the workspace itself (agt=wsm) at pos=main with curagt=<agent>, so
	 * CheckCurrentAgent selects that agent on the next request.
	 */
	private String getAgentParentUrl (String urlPath, String strQuery, String strAgent) {
		
		CUrlQueryStr query = new CUrlQueryStr (strQuery);
		query.putScript (urlPath);
		query.putParam ("mgr", "agm");
		query.putParam ("agt", "wsm");
		query.putParam ("pos", "main");
		query.putParam ("curagt", strAgent);
		query.delParam ("nosup");
		
		return query.getScriptQuery();
	}
	
	
	/**
	 * Sets strCurrentAgent in this order: the curagt query value, then the window's default agent,
	 * and if neither is in names, the first name. Example: names [toc, idx], empty curagt and
	 * defAgent "fts" give "toc". With empty names, the first choice is kept unchecked.
	 */
	private void CheckCurrentAgent (
					HttpServletRequest request, 
					DefWkspData wkspData,
					Vector<String> names) {
		
		boolean bOk = false;
		
		CUrlQueryStr query = new CUrlQueryStr (request.getQueryString());
		
		wkspData.strCurrentAgent = query.getParamValue ("curagt");
		if (wkspData.strCurrentAgent.isEmpty())
			wkspData.strCurrentAgent = wkspData.wnd.defAgent;
		
		for (int i=0; i<names.size(); i++) {
			if (names.elementAt(i).equalsIgnoreCase(wkspData.strCurrentAgent)) {
				bOk = true;
				break;
			}
		}
		
		if (!bOk) {
			if (names.size() > 0)
				wkspData.strCurrentAgent = names.elementAt(0);
		}
	}
	
	
	/**
	 * Frame-per-request path: sets the non-IE style sheet, dot image and colours, then dispatches
	 * on pos (top, btm, left, ltop, lbtm, main, ignoring case). Any other value, including empty,
	 * gets the outer frameset page.
	 */
	private String CreateHtml_NS (
				HttpServletRequest request, 
				HttpServletResponse response,
				DefWkspData wkspData) {
		
		String strHtml = "";
		
		wkspData.binder.addParam (strTagStyleSheet, wkspData.wnd.styleSheet_ns);
		wkspData.binder.addParam (strTagDotImgURL, wkspData.wnd.imageDot);
		
		wkspData.binder.addParam (strTagColorNormal, "#99ccff");
		wkspData.binder.addParam (strTagColorLight, "#ceffff");
		wkspData.binder.addParam (strTagColorDark, "#003366");
		wkspData.binder.addParam (strTagColorSelected, "#639ace");
		
		if (wkspData.position.equalsIgnoreCase("top"))
			strHtml = CreateHtml_NS_Top (request, response, wkspData);
		else if (wkspData.position.equalsIgnoreCase("btm"))
			strHtml = CreateHtml_NS_Bottom (request, response, wkspData);
		else if (wkspData.position.equalsIgnoreCase("left"))
			strHtml = CreateHtml_NS_Left (request, response, wkspData);
		else if (wkspData.position.equalsIgnoreCase("ltop"))
			strHtml = CreateHtml_NS_LeftTop (request, response, wkspData);
		else if (wkspData.position.equalsIgnoreCase("lbtm"))
			strHtml = CreateHtml_NS_LeftBtm (request, response, wkspData);
		else if (wkspData.position.equalsIgnoreCase("main"))
			strHtml = CreateHtml_NS_Main (request, response, wkspData);
		else
			strHtml = CreateHtml_NS_Frame (request, response, wkspData);
		
		return strHtml;
	}
	
	
	/**
	 * Top frame: agent tabs from CreateHtml_NS_Top_Agent, base URLs for the top (pos=top) and left
	 * (pos=left) frames, the logo, the tab height and the licence text.
	 */
	private String CreateHtml_NS_Top (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) {
		
		String strHtml = CreateHtml_NS_Top_Agent (request, response, wkspData);
		String strLicenseInfo = CreateHtml_NS_Top_LicenseInfo();
	
		String strTopFrameBaseURL = CreateURLForDef_Top1 (request);
		String strLeftFrameBaseURL = CreateURLForDef_Top2 (request);

		String strAgentsHtml = strHtml;
		
		wkspData.binder.addParam (strTagTopFrameBaseURL, strTopFrameBaseURL);
		wkspData.binder.addParam (strTagLeftFrameBaseURL, strLeftFrameBaseURL);
		wkspData.binder.addParam (strTagAgentsHtml, strAgentsHtml);
		wkspData.binder.addParam (strTagLogoImgURL, wkspData.wnd.imageLogo);
		wkspData.binder.addParam (strTagAgentTabHeight, nDefaultAgentTabHeight);
		
		wkspData.binder.addParam (strTagLicenseInfo, strLicenseInfo);

		return resBindList.bindParams (nID_HTML_DEF_WS_TOP, wkspData.binder);
	}
	
	
	/**
	 * Bottom frameset: the left frame re-enters this class with pos=left and the chosen current
	 * agent, and the right frame shows the topic, with the same default-topic substitution as
	 * Html_IE_2. Returns "" when no agent is usable.
	 */
	private String CreateHtml_NS_Bottom (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) {
		
		Vector<String> names = new Vector<String>();
		Vector<String> labels = new Vector<String>();
		Vector<String> attrs = new Vector<String>();
		
		if (getAgtMap (wkspData, names, labels, attrs)) {
			CheckCurrentAgent (request, wkspData, names);
			String reqUrlPath = request.getRequestURL ().toString ();
			String reqQuery = request.getQueryString ();
			CUrlQueryStr query = new CUrlQueryStr (reqQuery);
			query.putScript (reqUrlPath);
			query.putParam ("mgr", "agm");
			query.putParam ("agt", "wsm");
			query.putParam ("pos", "left");
			query.putParam ("curagt", wkspData.strCurrentAgent);
			
			String strLeftFrameURL = query.getScriptQuery();
			// Only the right frame URL is escaped; the left one is bound as returned by
			// getScriptQuery.
			String strRightFrameURL = wkspData.topicUrl;
			if (wkspData.topicType.equalsIgnoreCase("2panebnk") ||
				wkspData.topicUrl.equalsIgnoreCase(wkspData.wnd.hsiDefTopic))
				strRightFrameURL = wkspData.wnd.htmlDefTopic;
		
			wkspData.binder.addParam(strTagLeftFrameURL, strLeftFrameURL);
			strRightFrameURL = CUrlQueryStr.escape(strRightFrameURL, true);
			wkspData.binder.addParam(strTagRightFrameURL, strRightFrameURL);
			
			return resBindList.bindParams (nID_HTML_DEF_WS_BOTTOM, wkspData.binder);
		}
		return "";
	}
	
	
	/**
	 * Left frameset: the left-top frame re-enters with pos=ltop, and the lower frame loads the
	 * current agent's own URL with its frame attributes. The attributes stay "" if the current
	 * agent is not in names.
	 */
	private String CreateHtml_NS_Left (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) { 
	
		String strAttr = "";
		Vector<String> names = new Vector<String>();
		Vector<String> labels = new Vector<String>();
		Vector<String> attrs = new Vector<String>();
		if (getAgtMap (wkspData, names, labels, attrs)) {
			CheckCurrentAgent (request, wkspData, names);
			String reqUrlPath = request.getRequestURL ().toString ();
			String reqQuery = request.getQueryString ();
			CUrlQueryStr query = new CUrlQueryStr (reqQuery);
			query.putScript (reqUrlPath);
			query.putParam ("mgr", "agm");
			query.putParam ("agt", "wsm");
			query.putParam ("pos", "ltop");
			query.putParam ("curagt", wkspData.strCurrentAgent);
			String strLeftTopFrameURL = query.getScriptQuery();
			String strAgentURL = getAgentUrl (reqUrlPath, reqQuery, wkspData.strCurrentAgent);
			
			int nSum = names.size();
			for (int nIdx = 0; nIdx < nSum; nIdx++) {
			// get frame attributes
				if (names.elementAt(nIdx).equalsIgnoreCase(wkspData.strCurrentAgent)) {
					strAttr = attrs.elementAt(nIdx);
					break;
				}
			}
			wkspData.binder.addParam(strTagAgentURL, strAgentURL);
			wkspData.binder.addParam(strTagAgentFrameAttr, strAttr);
			wkspData.binder.addParam(strTagLeftTopFrameURL, strLeftTopFrameURL);
			return resBindList.bindParams (nID_HTML_DEF_WS_LEFT, wkspData.binder);
		}
		return "";
	}
	
	
	/**
	 * Left-top header: binds the current agent's label, unescaped, as the note; returns "" when no
	 * agent is usable.
	 */
	private String CreateHtml_NS_LeftTop (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) { 
	
		String strLabel = "";
		Vector<String> names = new Vector<String>();
		Vector<String> labels = new Vector<String>();
		Vector<String> attrs = new Vector<String>();
		if (getAgtMap (wkspData, names, labels, attrs)) {
			CheckCurrentAgent (request, wkspData, names);
			int nSum = names.size();
			for (int nIdx = 0; nIdx < nSum; nIdx++) {
			// get label
				if (names.elementAt(nIdx).equalsIgnoreCase(wkspData.strCurrentAgent)) {
					strLabel = labels.elementAt(nIdx);
					break;
				}
			}

			wkspData.binder.addParam(strTagAgentNote, strLabel);
			return resBindList.bindParams (nID_HTML_DEF_WS_LEFT_TOP, wkspData.binder);
		}
		return "";
	}
	
	
	/**
	 * Binds only params already set, such as the style sheet, dot image and colours from
	 * CreateHtml_NS.
	 */
	private String CreateHtml_NS_LeftBtm (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) { 
		return resBindList.bindParams (nID_HTML_DEF_WS_LEFT_BOTTOM, wkspData.binder);
	}
	
	
	private String CreateHtml_NS_Main (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) {
		
		return CreateHtml_NS_Main_Two (request, response, wkspData);
	}
	
	
	/**
	 * Outer frameset: with usable workspace agents, the main frame points back to this request
	 * with pos=main, which leads to the top/bottom frames of CreateHtml_NS_Main_Two; otherwise it
	 * loads the escaped topic URL directly.
	 */
	private String CreateHtml_NS_Frame (HttpServletRequest request,  HttpServletResponse response, DefWkspData wkspData) { 
		
		wkspData.binder.addParam (strTagServerIcon, wkspData.wnd.svrIcon);
		wkspData.binder.addParam (strTagWindowTitle, wkspData.wnd.caption);
		wkspData.binder.addParam (strTagDotImgURL, wkspData.wnd.imageDot);
		wkspData.binder.addParam (strTagFrameMain, "bsscmain");
	
		String strURL;
	
		if (CheckWkspAgt(wkspData)) {
			String reqUrlPath = request.getRequestURL ().toString ();
			String reqQuery = request.getQueryString ();
			CUrlQueryStr query = new CUrlQueryStr (reqQuery);
			query.putScript (reqUrlPath);
			query.putParam ("pos", "main");
			strURL = query.getScriptQuery();
		} else {
			strURL = CUrlQueryStr.escape(wkspData.topicUrl, true);
		}
	
		wkspData.binder.addParam (strTagTopicURL, strURL);
		
		resetNoScriptForIE4 (wkspData);		
		return resBindList.bindParams (nID_HTML_DEF_WS_MAIN_ONE, wkspData.binder);
	}
	
	
	/**
	 * One tab per usable agent: the current agent gets the selected template and the rest get the
	 * normal one. Example: names [toc, idx] with current "idx" binds toc normal, then idx
	 * selected, in that order.
	 */
	private String CreateHtml_NS_Top_Agent (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) {
		
		String strName;
		String strLabel;
		String strAttr;
		
		StringBuffer bufRet = new StringBuffer ("");  
		Vector<String> names = new Vector<String>();
		Vector<String> labels = new Vector<String>();
		Vector<String> attrs = new Vector<String>();
		
		wkspData.binder.addParam (strTagDotImgURL, wkspData.wnd.imageDot);
		wkspData.binder.addParam (strTagColorNormal, "#99ccff");
		wkspData.binder.addParam (strTagColorLight, "#ceffff");
		wkspData.binder.addParam (strTagColorDark, "#003366");
		wkspData.binder.addParam (strTagColorSelected, "#639ace");

		String reqQueryString = request.getQueryString ();
		String reqUrlPath = request.getRequestURL ().toString();
		if (getAgtMap (wkspData, names, labels, attrs)) {
			CheckCurrentAgent (request, wkspData, names);
			int nSum = names.size();
			for (int nIdx = 0; nIdx < nSum; nIdx++) {
				
				String strImg_h;
				String strImg_n;
				
				strName = names.elementAt(nIdx);
				strLabel = labels.elementAt(nIdx);
				strAttr = attrs.elementAt(nIdx);
				strImg_h = wkspData.wnd.getAgentImageUrl_Hovel (strName);
				strImg_n = wkspData.wnd.getAgentImageUrl_Normal (strName);
				
		
				String strAgentURL = getAgentUrl (reqUrlPath, reqQueryString, strName);
				String strParentURL = getAgentParentUrl (reqUrlPath, reqQueryString, strName);
			
				strLabel = CUrlQueryStr.escape(strLabel);
		
				wkspData.binder.addParam (strTagAgentName, strName);
				wkspData.binder.addParam (strTagAgentLabel, strLabel);
				wkspData.binder.addParam (strTagAgentNote, strLabel);
				wkspData.binder.addParam (strTagAgentURL, strAgentURL);
				wkspData.binder.addParam (strTagAgentParentURL, strParentURL);
				wkspData.binder.addParam (strTagAgentFrameAttr, strAttr);
				wkspData.binder.addParam (strTagAgentImg_n, strImg_n);
				wkspData.binder.addParam (strTagAgentImg_h, strImg_h);
		
				int nResID = nID_HTML_DEF_WS_TOP_AGENT_NORMAL;
				if (strName.equalsIgnoreCase(wkspData.strCurrentAgent))
					nResID = nID_HTML_DEF_WS_TOP_AGENT_SELECTED;
					
				String currHtml = resBindList.bindParams (nResID, wkspData.binder);
				bufRet.append (currHtml);
			}
		}
		return bufRet.toString();
	}
	
	
	private String CreateHtml_NS_Top_LicenseInfo () {
		
		String strRet = "";
		return strRet;
	}
	
	
	/**
	 * Base URL for the top frame: the incoming query with mgr=agm, agt=wsm and pos=top.
	 */
	private String CreateURLForDef_Top1 (HttpServletRequest request) {
		String reqUrlPath = request.getRequestURL ().toString ();
		String reqQuery = request.getQueryString ();
		CUrlQueryStr query = new CUrlQueryStr (reqQuery);
		query.putScript (reqUrlPath);
		query.putParam ("mgr", "agm");
		query.putParam ("agt", "wsm");
		query.putParam ("pos", "top");
		return query.getScriptQuery();
	}
	
	
	/**
	 * Same as CreateURLForDef_Top1 but with pos=left, which CreateHtml_NS sends to
	 * CreateHtml_NS_Left.
	 */
	private String CreateURLForDef_Top2 (HttpServletRequest request) {
		String reqUrlPath = request.getRequestURL ().toString ();
		String reqQuery = request.getQueryString ();
		CUrlQueryStr query = new CUrlQueryStr (reqQuery);
		query.putScript (reqUrlPath);
		query.putParam ("mgr", "agm");
		query.putParam ("agt", "wsm");
		query.putParam ("pos", "left");
		return query.getScriptQuery();
	}
	
		
	/**
	 * Top/bottom frameset: the top frame re-enters with pos=top and the bottom with pos=btm, with
	 * the fixed frame height, title and icon.
	 */
	private String CreateHtml_NS_Main_Two (HttpServletRequest request, HttpServletResponse response, DefWkspData wkspData) {
		
		String strTopFrameURL = getFrameTopURL(request);
		String strBtmFrameURL = getFrameBtmURL(request);
		
		if ((strTopFrameURL != null) && (strBtmFrameURL != null)) {
			
			wkspData.binder.addParam (strTagServerIcon, wkspData.wnd.svrIcon);
			wkspData.binder.addParam (strTagWindowTitle, wkspData.wnd.caption);
			wkspData.binder.addParam (strTagTopFrameURL, strTopFrameURL);
			wkspData.binder.addParam (strTagBtmFrameURL, strBtmFrameURL);
			wkspData.binder.addParam(strTagFrameHeight, nDefaultFrameHeight);
			
			resetNoScriptForIE4 (wkspData);
			return resBindList.bindParams (nID_HTML_DEF_WS_MAIN_TWO, wkspData.binder);
		}
		
		return "";
	}
	
	
	/**
	 * Like CreateURLForDef_Top1 but also removes the js parameter from the copied query.
	 */
	private String getFrameTopURL (HttpServletRequest request) {
		
		String reqUrlPath = request.getRequestURL ().toString ();
		String reqQuery = request.getQueryString ();
		CUrlQueryStr query = new CUrlQueryStr (reqQuery);
		query.putScript (reqUrlPath);
		query.putParam ("mgr", "agm");
		query.putParam ("agt", "wsm");
		query.putParam ("pos", "top");
		query.delParam("js");
		
		return query.getScriptQuery();
	}
	
	
	/**
	 * Counterpart of getFrameTopURL with pos=btm, which CreateHtml_NS sends to
	 * CreateHtml_NS_Bottom.
	 */
	private String getFrameBtmURL (HttpServletRequest request) {
		
		String reqUrlPath = request.getRequestURL ().toString ();
		String reqQuery = request.getQueryString ();
		CUrlQueryStr query = new CUrlQueryStr (reqQuery);
		query.putScript (reqUrlPath);
		query.putParam ("mgr", "agm");
		query.putParam ("agt", "wsm");
		query.putParam ("pos", "btm");
		query.delParam("js");
		
		return query.getScriptQuery();
	}
	
	
}
