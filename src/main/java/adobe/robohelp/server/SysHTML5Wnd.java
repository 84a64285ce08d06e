package adobe.robohelp.server;

import java.util.Vector;

/**
 * Each <code>SysHTML5Wnd</code> holds the settings of a
 * ProjectWindow on the server side.
 */
public class SysHTML5Wnd {

	/**
	 * Name of the Help Window
	 */
	private String strWndName;
	
	/**
	 * Caption for the Help Window
	 */
	private String strWndCap;

	private String strStyle;

	/**
	 * Position and size are copied from ProjectWindow as is, with no range checks.
	 */
	private long nCoordX;

	private long nCoordY;
	
	private long nHeight;

	private long nWidth;

	private String strPrjName;

	private boolean bToolbar;

	private boolean bMenu;

	private boolean bLocBar;

	private boolean bStatusBar;

	private boolean bResize;

	private boolean bUseDefSet;

	private ProjectWindow.ViewType viewTyp;

	private String strDefAgent;

	/**
	 * Holds no duplicates, since only put_Agent adds to it.
	 */
	private Vector<String> vectAgtLst;
	
	private String strWorkSpace;
	
	private boolean bBrowseSeq;
	
	private boolean bSearchInp;
	
	private String windowSkin;
	
	private String skinInst;
	
	private String agtPrjName;
	
	/**
	 * @param helpWnd A ProjectWindow object
	 * @param prjName The name of the project in WebHelp server
	 */
	public SysHTML5Wnd(ProjectWindow helpWnd, String prjName) {

		// The "project|window" form is what equalsName and getProjectName rely on.
		strWndName = prjName + "|" + helpWnd.get_WndName();
		
		vectAgtLst = new Vector<String>();
		// Copied through put_Agent, so duplicates are dropped and the first-seen order is kept.
		for(int nIdx = 0; nIdx < helpWnd.get_AgtLstSize(); ++nIdx) {
			String currAgt = helpWnd.get_AgtLstItem(nIdx);
			put_Agent(currAgt);
		}

		put_AgtPrjName(helpWnd.get_AgtPrjName()); 
		put_BrowseSeq(helpWnd.get_BrowseSeq());
		put_CoordX(helpWnd.get_CoordX());
		put_CoordY(helpWnd.get_CoordY()); 
		put_DefAgent(helpWnd.get_DefAgent());
		put_Height(helpWnd.get_Height());
		put_LocBar(helpWnd.get_LocBar()); 
		put_Menu(helpWnd.get_Menu());
		// This project name comes from the ProjectWindow and can differ from the prjName prefix of
		// the window name.
		put_PrjName(helpWnd.get_PrjName()); 
		put_Resize(helpWnd.get_Resize());
		put_SearchInp(helpWnd.get_SearchInp());
		put_skin(helpWnd.get_skin()); 
		put_skinInst(helpWnd.get_skinInst());
		put_StatusBar(helpWnd.get_StatusBar());
		put_Style(helpWnd.get_Style());
		put_Toolbar(helpWnd.get_Toolbar());
		put_UseDefSet(helpWnd.get_UseDefSet());
		put_ViewTyp(helpWnd.get_ViewTyp());
		put_Width(helpWnd.get_Width());
		put_WndCap(helpWnd.get_WndCap());
		put_WorkSpace(helpWnd.get_WorkSpace());
	}

	/**
	 * Returns the name of the Help Window
	 * @return The name of the Help Window
	 */
	public String getName() {
		return strWndName;
	}
	
	/**
	 * Returns the name of the project
	 * @return The name of the project
	 */
	public String getProjectName() {
		// Derived from the combined window name, not from strPrjName.
		return HelpProject.getPrjFromPrjWndName(strWndName);
	}
	
	/**
	 * Compares if the given name is equal to the name of the Help Window
	 * @param strValue The name to compare with
	 * @return True when it is equal, False otherwise
	 */
	public boolean equalsName(String strValue) {
		// Matches case-insensitively, either the full name or the part after the first '|'.
		// Example: "Proj|Main" matches "main".
		if (strWndName.equalsIgnoreCase(strValue))
			return true;

		int nIdx = strWndName.indexOf("|");

		// A '|' at index 0 or no '|' skips the suffix match.
		if (nIdx > 0)
			return strWndName.substring(nIdx + 1).equalsIgnoreCase(strValue);

		return false;
	}	
	
	/**
	 * Sets the window name
	 * @param strValue The name of the Window
	 */
	public void put_WndName(String strValue) {
		// Replaces the combined name; without the "project|" prefix, getProjectName and the suffix
		// match in equalsName see a different name.
		strWndName = strValue;
	}

	/**
	 * Gets the Window name
	 * @return The Window name
	 */
	public String get_WndName() {
		// Returns the combined "project|window" name, not the bare window name.
		return getName();
	}

	/**
	 * Sets the window caption
	 * @param strValue The window caption
	 */
	public void put_WndCap(String strValue) {
		strWndCap = strValue;
	}

	/**
	 * Gets the window caption
	 * @return The window caption
	 */
	public String get_WndCap() {
		return strWndCap;
	}

	/**
	 * Sets the stylesheet
	 * @param strValue The stylesheet
	 */
	public void put_Style(String strValue) {
		strStyle = strValue;
	}

	/**
	 * Gets the stylesheet
	 * @return The stylesheet
	 */
	public String get_Style() {
		return strStyle;
	}

	/**
	 * Sets the window X axis
	 * @param nValue The X coordinate
	 */
	public void put_CoordX(long nValue) {
		nCoordX = nValue;
	}

	/**
	 * Gets the window X axis
	 * @return The X coordinate
	 */
	public long get_CoordX() {
		return nCoordX;
	}

	/**
	 * Sets the window Y axis
	 * @param nValue The Y coordinate
	 */
	public void put_CoordY(long nValue) {
		nCoordY = nValue;
	}

	/**
	 * Gets the window Y axis
	 * @return The Y coordinate
	 */
	public long get_CoordY() {
		return nCoordY;
	}

	/**
	 * Sets the window height
	 * @param nValue The height
	 */
	public void put_Height(long nValue) {
		nHeight = nValue;
	}

	/**
	 * Gets the window height
	 * @return The height
	 */
	public long get_Height() {
		return nHeight;
	}

	/**
	 * Sets the window width
	 * @param nValue The width
	 */
	public void put_Width(long nValue) {
		nWidth = nValue;
	}

	/**
	 * Gets the window width
	 * @return The width
	 */
	public long get_Width() {
		return nWidth;
	}

	/**
	 * Sets the project name
	 * @param strValue The name of the project
	 */
	public void put_PrjName(String strValue) {
		strPrjName = strValue;
	}

	/**
	 * Gets the name of the project
	 * @return The name of the project
	 */
	public String get_PrjName() {
		return strPrjName;
	}

	/**
	 * Sets the window toolbar state
	 * @param bValue True for visible, False otherwise
	 */
	public void put_Toolbar(boolean bValue) {
		bToolbar = bValue;
	}

	/**
	 * Gets the window toolbar state
	 * @return Toolbar state
	 */
	public boolean get_Toolbar() {
		return bToolbar;
	}

	/**
	 * Sets the window menu state
	 * @param bValue True for visible, False otherwise
	 */
	public void put_Menu(boolean bValue) {
		bMenu = bValue;
	}

	/**
	 * Gets the window menu state
	 * @return Menu state
	 */
	public boolean get_Menu() {
		return bMenu;
	}

	/**
	 * Sets the window location bar state
	 * @param bValue True for visible, False otherwise
	 */
	public void put_LocBar(boolean bValue) {
		bLocBar = bValue;
	}

	/**
	 * Gets the window location bar state
	 * @return Window location bar state
	 */
	public boolean get_LocBar() {
		return bLocBar;
	}

	/**
	 * Sets the window status bar state
	 * @param bValue True for visible, False otherwise
	 */
	public void put_StatusBar(boolean bValue) {
		bStatusBar = bValue;
	}

	/**
	 * Gets the window status bar state
	 * @return Status bar state
	 */
	public boolean get_StatusBar() {
		return bStatusBar;
	}

	/**
	 * Sets the window ability to be resized
	 * @param bValue True for resizable, False otherwise
	 */
	public void put_Resize(boolean bValue) {
		bResize = bValue;
	}

	/**
	 * Gets the window ability to be resized
	 * @return True for resizable, False otherwise
	 */
	public boolean get_Resize() {
		return bResize;
	}

	/**
	 * Sets if the window uses the default settings
	 * @param bValue True when the default settings are used,
	 * False otherwise.
	 */
	public void put_UseDefSet(boolean bValue) {
		bUseDefSet = bValue;
	}

	/**
	 * Gets if the window uses the default settings
	 * @return True when the default settings are used, False otherwise
	 */
	public boolean get_UseDefSet() {
		return bUseDefSet;
	}

	/**
	 * Sets the view type
	 * @param vt View type
	 */
	public void put_ViewTyp(ProjectWindow.ViewType vt) {
		viewTyp = vt;
	}

	/**
	 * Gets view type
	 * @return view type
	 */
	public ProjectWindow.ViewType get_ViewTyp() {
		return viewTyp;
	}

	/**
	 * Sets the default agent
	 * @param strValue The default agent
	 */
	public void put_DefAgent(String strValue) {
		strDefAgent = strValue;
	}

	/**
	 * Returns the default agent
	 * @return The default agent
	 */
	public String get_DefAgent() {
		return strDefAgent;
	}

	/**
	 * Sets the workspace for the window
	 * @param value The workspace for the window
	 */
	public void put_WorkSpace(String value) {
		strWorkSpace = value;
	}

	/**
	 * Gets the workspace of the window
	 * @return The workspace of the window
	 */
	public String get_WorkSpace() {
		return strWorkSpace;
	}
	
	/**
	 * Sets the browse sequence flag
	 * @param value The browse sequence flag
	 */
	public void put_BrowseSeq(boolean value) {
		bBrowseSeq = value;
	}

	/**
	 * Gets the browse sequence flag
	 * @return The browse sequence flag
	 */
	public boolean get_BrowseSeq() {
		return bBrowseSeq;
	}

	/**
	 * Sets if the search input box is shown
	 * @param value True when it is shown, False otherwise
	 */
	public void put_SearchInp(boolean value) {
		bSearchInp = value;
	}

	/**
	 * Gets if the search input box is shown
	 * @return True when it is shown, False otherwise
	 */
	public boolean get_SearchInp() {
		return bSearchInp;
	}

	/**
	 * Adds the agent unless it is already in the list
	 * @param strValue The agent
	 */
	public void put_Agent(String strValue) {
		// Uses equals, so the check is case-sensitive; a null agent is also kept at most once.
		if(vectAgtLst.indexOf(strValue)==-1)
		   vectAgtLst.add(strValue);
	}

	/**
	 * Gets the size of the agent list
	 * @return The size of the agent list
	 */
	public int get_AgtLstSize() {
		return vectAgtLst.size();
	}

	/**
	 * Gets the agent at the specified index from the list 
	 * @param nIdx The index of the agent
	 * @return The agent at the specified index
	 */
	public String get_AgtLstItem(int nIdx) {
		// An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return vectAgtLst.elementAt(nIdx);
	}

	/**
	 * Sets the skin for the window
	 * @param src The skin
	 */
	public void put_skin(String src) {
		windowSkin = src;
	}

	/**
	 * Gets the skin of the window
	 * @return The skin of the window
	 */
	public String get_skin() {
		return windowSkin;
	}

	/**
	 * Sets the skin instructions
	 * @param value The skin instructions
	 */
	public void put_skinInst(String value) {
		skinInst = value;
	}

	/**
	 * Gets the skin instructions
	 * @return The skin instructions
	 */
	public String get_skinInst() {
		return skinInst;
	}
	
	/**
	 * Sets the agent project name
	 * @param value The agent project name
	 */
	public void put_AgtPrjName(String value) {
		agtPrjName = value;
	}

	/**
	 * Gets the agent project name
	 * @return The agent project name
	 */
	public String get_AgtPrjName() {
		return agtPrjName;
	}
}
