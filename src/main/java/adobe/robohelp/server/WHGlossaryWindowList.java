/*
 * Caches glossary window data per window name, building each entry on its first get and keeping it
 * until refresh empties the cache.
 */
package adobe.robohelp.server;

import java.util.HashMap;

// **************************************************************************************************
// Glossary Window List
//      This class isolates the application from the creation of window data
// **************************************************************************************************
public class WHGlossaryWindowList
{
    private HashMap<String,WHGlossaryWindow> m_windowList;

    // **************************************************
    // Constructor/Destructor
    // **************************************************
    public WHGlossaryWindowList()
    {
        m_windowList = new HashMap<String,WHGlossaryWindow>();
    }

    // **************************************************
    // Get window data based on name
    // **************************************************
    public WHGlossaryWindow get(String strWindowName, String strProjName, GlossaryAgentData agentData)
    {
        if (strWindowName == null || strProjName == null)
            return null;

        // Lookup uses the window name alone; the project name only feeds Create when the entry is
        // first built, so later calls with the same window name get that entry whatever project
        // they pass.
        WHGlossaryWindow window = m_windowList.get(strWindowName);
        if (window == null)
        {
            window = new WHGlossaryWindow();
            window.Create(agentData, strWindowName, strProjName);
            m_windowList.put(strWindowName, window);
        }

        return window;
    }

    // **************************************************
    // Clear list
    // **************************************************
    public void refresh()
    {
        // After clearing, the next get for each window rebuilds it from current project data.
        m_windowList.clear();
    }
}
