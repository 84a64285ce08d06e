/*
 * Keeps index window data per window name, creating each entry on its first request and holding it
 * until refresh drops every entry.
 */
package adobe.robohelp.server;

import java.util.HashMap;

// **************************************************************************************************
// Index Window List
//      This class isolates the application from the creation of window data
// **************************************************************************************************
public class WHIndexWindowList
{
    private HashMap<String,WHIndexWindow> m_windowList;

    // **************************************************
    // Constructor/Destructor
    // **************************************************
    public WHIndexWindowList()
    {
        m_windowList = new HashMap<String,WHIndexWindow>();
    }

    // **************************************************
    // Get window data based on name
    // **************************************************
    public WHIndexWindow get(String strWindowName, String strProjName, IndexAgentData agentData)
    {
        // Both names must be non-null; otherwise null is returned and nothing is cached.
        if (strWindowName == null || strProjName == null)
            return null;

        WHIndexWindow window = m_windowList.get(strWindowName);
        if (window == null)
        {
            window = new WHIndexWindow();
            // Create fills in style, script and skin paths from the named project; the project
            // name is not part of the key, so a later call with the same window name and another
            // project reuses this entry.
            window.Create(agentData, strWindowName, strProjName);
            m_windowList.put(strWindowName, window);
        }

        return window;
    }

    // **************************************************
    // Clear List
    // **************************************************
    public void refresh()
    {
        m_windowList.clear();
    }
}
