/*
 * Caches one WHTocWindow per window name, built with Create on first request and reused until
 * refresh clears all entries.
 */
package adobe.robohelp.server;

import java.util.HashMap;

public class WHTocWindowList {
    private HashMap<String, WHTocWindow> m_windowList = new HashMap();

    public WHTocWindowList() {
    }

    /**
     * A null name returns null without creating anything.
     */
    public WHTocWindow get(String strWindowName, GlobalData gblData) {
        if (strWindowName == null) {
            return null;
        } else {
            WHTocWindow window = this.m_windowList.get(strWindowName);
            if (window == null) {
                window = new WHTocWindow();
                window.Create(gblData, strWindowName);
                this.m_windowList.put(strWindowName, window);
                return window;
            } else {
                return window;
            }
        }
    }

    public void refresh() {
        this.m_windowList.clear();
    }
}
