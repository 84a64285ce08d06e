package adobe.robohelp.server;

import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Windows of a project, unique by name ignoring case, with one default window.
 */
public class ProjectWindowList
{
	private Vector<ProjectWindow> wndLst = new Vector<ProjectWindow>();
	private String strDefWndName = "";
	private ServletContext m_sc;
	
	public ProjectWindowList(ServletContext sc)
	{
		m_sc =sc;
	}
	
	//pass in the default windows name for the list
	public void put_DefWnd(String strWndName)
	{
		strDefWndName =strWndName;
	}
	
	//adds a single window to the list
	//if the window is already in the list return, i.e, do not allow duplicates
	public void add(ProjectWindow wnd)
	{
		String newWndName = wnd.get_WndName();
		String currWndName;
		ProjectWindow currWnd;
		for(int i = 0;i<wndLst.size();i++)
		{
			currWnd = wndLst.elementAt(i);
			currWndName = currWnd.get_WndName();
			if(currWndName.equalsIgnoreCase(newWndName))
			{
				return;
			}
		}
		// A window whose name is already present is dropped, and the first one is kept.
		wndLst.add(wnd);
		
		//just in case the default name wasn't set, let's use the first window as the default
		if(strDefWndName.isEmpty())
		{
			strDefWndName = (wndLst.elementAt(0)).get_WndName();
		}
	}
	
	public int getSize() {
		return wndLst.size();
	}
	
	public int getIndexOf(String wndName) {
		ProjectWindow currWnd;
		String currWndName;
		for (int i = 0; i < wndLst.size(); i++)
		{
			currWnd = wndLst.elementAt(i);
			currWndName = currWnd.get_WndName();
			if (currWndName.equalsIgnoreCase(wndName))
				return i;
		}
		return -1;
	}

	/**
	 * The name goes through HelpProject.getWndFromPrjWndName before matching, unlike getIndexOf,
	 * so the two can differ for the same input.
	 */
	public ProjectWindow getWindow(String wndName) {
		wndName = HelpProject.getWndFromPrjWndName(wndName);
		
		ProjectWindow currWnd;
		String currWndName;
		for (int i = 0; i < wndLst.size(); i++)
		{
			currWnd = wndLst.elementAt(i);
			currWndName = currWnd.get_WndName();
			if (currWndName.equalsIgnoreCase(wndName))
				return currWnd;
		}
		return null;
	}
	
	/**
	 * Null when the default name matches no window in the list.
	 */
	public ProjectWindow getDefWnd() {
		return getWindow(strDefWndName);
	}

	public String getDefWndName() {
		return strDefWndName;
	}
	
	public ProjectWindow elementAt(int index)
	{
		return wndLst.elementAt(index);
	}

}
