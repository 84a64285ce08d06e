/*
 * Keeps the current set of SysFHProject entries and answers lookups by project name.
 * CreateProjects builds a fresh list without holding the lock and then swaps the reference under
 * the write lock. Readers therefore see either the old list or the new one as a whole. Every
 * lookup matches the name case-insensitively, takes the first hit, and returns null when nothing
 * matches.
 */
package adobe.robohelp.server;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SysFHProjectLst {

    private Vector<SysFHProject> prjLst;
    private ReentrantReadWriteLock prjLstRWLock;
    private String strDefProj = "";

    public SysFHProjectLst() {
        prjLst = new Vector<SysFHProject>();
        prjLstRWLock = new ReentrantReadWriteLock();
    }

    /**
     * oldList is read to reuse unchanged entries, so it must not be null. Reused entries are
     * shared with the old list rather than copied.
     */
    public void CreateProjects(GlobalData gblData, HelpProjectList helpPrjs, SysFHProjectLst oldList, String strPrjBaseUrl, String strPrjBaseDir,
            String strServlet) {
        Vector<SysFHProject> newPrjLst = new Vector<SysFHProject>();

        int nSize = helpPrjs.getSize();

        strDefProj = helpPrjs.getDefPrjName();

        for (int i = 0; i < nSize; i++) {
            HelpProject helpProject = helpPrjs.getItem(i);
            String strHelpName = helpProject.getName();
            SysFHProject oldPrj = oldList.getProject(strHelpName);
            SysFHProject newPrj;

            // Rebuild only projects that are new or have changed since the old list was built
            if (oldPrj == null || oldPrj.getNumUpd() != helpProject.getNumUpd()) {
                // The new entry stores the source project's counter, so the next rebuild can tell
                // whether it is still current.
                newPrj = new SysFHProject();
                newPrj.setNumUpd(helpProject.getNumUpd());
                newPrj.CreateWindowInfo(gblData, helpProject, strPrjBaseUrl, strPrjBaseDir);
                newPrj.CreateProjectInfo(helpProject, strPrjBaseUrl, strPrjBaseDir, strServlet, gblData.getAreaName());
            } else {
                newPrj = oldPrj;
            }

            newPrjLst.add(newPrj);
        }

        // Only the reference swap is locked; building the list runs without the lock.
        prjLstRWLock.writeLock().lock();
        prjLst = newPrjLst;
        prjLstRWLock.writeLock().unlock();
    }

    private int getSize() {
        prjLstRWLock.readLock().lock();
        int nSize = prjLst.size();
        prjLstRWLock.readLock().unlock();
        return nSize;
    }

    /**
     * Size and element are read under separate lock holds, so the list can be replaced in between.
     * An index past the end of the new list then gives null instead of an exception, and the
     * lookup loops skip null entries.
     */
    private SysFHProject elementAt(int index) {
        SysFHProject prj = null;

        prjLstRWLock.readLock().lock();
        try {
            prj = prjLst.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
            prj = null;
        }
        prjLstRWLock.readLock().unlock();
        return prj;
    }

    /**
     * Finds the named project, then delegates the window lookup to it. A missing project or window
     * gives null.
     */
    public String getWndRedUrl(String strPrjName, String strWndName, String strServerUrl) {
        int nSize = getSize();
        for (int i = 0; i < nSize; i++) {
            SysFHProject currPrj = elementAt(i);
            if (currPrj != null && currPrj.getName().equalsIgnoreCase(strPrjName)) {
                return currPrj.getRedirectUrl(strWndName, strServerUrl);
            }
        }
        return null;
    }

    public String getWndRedPg(String strPrjName, String strWndName, String strServerUrl, SysFHWnd.ReqType eRType) {
        int nSize = getSize();
        for (int i = 0; i < nSize; i++) {
            SysFHProject currPrj = elementAt(i);
            if (currPrj != null && currPrj.getName().equalsIgnoreCase(strPrjName)) {
                return currPrj.getRedirectPg(strWndName, strServerUrl, eRType);
            }
        }
        return null;
    }

    /**
     * Like getWndRedUrl, but uses the project's default window.
     */
    public String getDefWndRedUrl(String strPrjName, String strServerUrl) {
        int nSize = getSize();
        for (int i = 0; i < nSize; i++) {
            SysFHProject currPrj = elementAt(i);
            if (currPrj != null && currPrj.getName().equalsIgnoreCase(strPrjName)) {
                return currPrj.getDefRedirectUrl(strServerUrl);
            }
        }
        return null;
    }

    public String getDefWndRedPg(String strPrjName, String strServerUrl, SysFHWnd.ReqType eRType) {
        int nSize = getSize();
        for (int i = 0; i < nSize; i++) {
            SysFHProject currPrj = elementAt(i);
            if (currPrj != null && currPrj.getName().equalsIgnoreCase(strPrjName)) {
                return currPrj.getDefRedirectPg(strServerUrl, eRType);
            }
        }
        return null;
    }

    /**
     * Returns the XML built by CreateProjectInfo for the named project, or null if it is not
     * listed.
     */
    public String getProjectInfo(String strPrjName) {
        int nSize = getSize();
        for (int i = 0; i < nSize; i++) {
            SysFHProject currPrj = elementAt(i);
            if (currPrj != null && currPrj.getName().equalsIgnoreCase(strPrjName)) {
                return currPrj.getProjectInfo();
            }
        }
        return null;
    }

    /**
     * Also used by CreateProjects on the old list to find entries that can be reused.
     */
    public SysFHProject getProject(String strPrjName) {
        int nSize = getSize();
        for (int i = 0; i < nSize; i++) {
            SysFHProject currPrj = elementAt(i);
            if (currPrj != null && currPrj.getName().equalsIgnoreCase(strPrjName)) {
                return currPrj;
            }
        }
        return null;
    }

    /**
     * Set from the help project list on each CreateProjects call, and empty until the first call.
     */
    public String getDefProjName() {
        return strDefProj;
    }
}
