/*
 * Builds a web-side snapshot of one help project. The constructor copies the project's name,
 * default window name and default topic, and resolves a base URL for the project.
 * createProjectInfo then turns each project window into a SysWebWnd and loads each context entry
 * into a map keyed by context ID. Later lookups read only these copies. Topic URLs are formed by
 * appending a topic path to the base URL.
 */
package adobe.robohelp.server;

import java.util.HashMap;
import java.util.Vector;

public class SysWebProject
{
    private String name;
    private String defWnd;
    private Vector<SysWebWnd> wndLst;
    private HashMap<String, HelpProject.ContextEntryData> contextMap;
    /**
     * Update counter supplied by the caller and returned unchanged by getUpdates.
     */
    private long updates;
    private String defTopic;
    private String prjUrl;

    public SysWebProject(HelpProject helpPrj, long upd, String strPrjBaseUrl, String strPrjBaseDir)
    {
        this.name = helpPrj.getName();
        this.defWnd = helpPrj.getWndList().getDefWndName();
        this.updates = upd;
        this.wndLst = new Vector<SysWebWnd>();
        this.defTopic = helpPrj.getDefTopic();
        this.contextMap = new HashMap<String, HelpProject.ContextEntryData>();
        prjUrl = helpPrj.getProjectUrl(strPrjBaseUrl, strPrjBaseDir);
        if( !prjUrl.endsWith("/") )
        {
            prjUrl += "/";
        }

        // Runs last because each SysWebWnd needs the project name, which is set above.
        createProjectInfo(helpPrj);
    }


    private void createProjectInfo(HelpProject helpPrj)
    {
        ProjectWindowList helpWndLst = helpPrj.getWndList();

        int nSize = helpWndLst.getSize();

        for( int i = 0; i < nSize; i++ )
        {
            ProjectWindow currHelpWnd = helpWndLst.elementAt(i);
            SysWebWnd newWebWnd = new SysWebWnd(currHelpWnd, name);
            wndLst.add(newWebWnd);
        }

        for( int i = 0, nSize1 = helpPrj.getContextSize(); i < nSize1; i++ )
        {
            String ctxtID =  helpPrj.getContextID_At(i);
            String ctxtPage = helpPrj.getContextPage_At(i);
            String ctxtWindow = helpPrj.getContextWindow_At(i);

            // A duplicate context ID overwrites the earlier entry, so the last entry with that ID
            // wins.
            contextMap.put(ctxtID,
                new HelpProject.ContextEntryData(ctxtID, ctxtWindow, ctxtPage));
        }

    }


    /**
     * Returns null for an unknown ID, including one that differs only in case, because the HashMap
     * lookup is exact.
     */
    public String getContextTopicUrl(String contextID)
    {
        HelpProject.ContextEntryData ctxtEntry = contextMap.get(contextID);
        if( ctxtEntry != null )
        {
            return prjUrl + ctxtEntry.getTopic();
        }
        else
        {
            return null;
        }
    }


    public String getContextWindow(String contextID)
    {
        HelpProject.ContextEntryData ctxtEntry = contextMap.get(contextID);
        if( ctxtEntry != null )
        {
            return ctxtEntry.getWindowID();
        }
        else
        {
            return null;
        }
    }


    public String getName()
    {
        return this.name;
    }


    public long getUpdates()
    {
        return this.updates;
    }


    /**
     * Linear search for the first window that equalsName accepts, matching the full
     * "project|window" name or only the window part, ignoring case; null if none match.
     */
    public SysWebWnd getWindow(String sWndName)
    {
        int nSize = wndLst.size();
        SysWebWnd wndRet = null;

        for( int nIdx = 0; nIdx < nSize; nIdx++ )
        {
            SysWebWnd wndCurr = wndLst.elementAt(nIdx);
            if( wndCurr.equalsName(sWndName) )
            {
                wndRet = wndCurr;
                break;
            }
        }

        return wndRet;
    }


    public SysWebWnd getDefWindow()
    {
        SysWebWnd wndRet = getWindow(this.defWnd);
        // Falls back to the first window when no window has the default name; the result is null
        // only if the project has no windows.
        if( wndRet == null && !wndLst.isEmpty() )
        {
            wndRet = wndLst.elementAt(0);
        }
        return wndRet;
    }


    public String getDefTopicUrl()
    {
        return this.prjUrl + this.defTopic;
    }
}
