/*
 * Builds and holds one help project's window redirect data and its project-info XML. Callers run
 * CreateWindowInfo and CreateProjectInfo before any lookup. After that, the redirect getters
 * search the window list by name, and getProjectInfo returns the stored XML. Only the update
 * counter is guarded by a read/write lock. The owning list compares this counter with the source
 * project's counter to decide whether to rebuild.
 */
package adobe.robohelp.server;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SysFHProject {
    /**
     * Five placeholders, in order: TOC, index, full-text search, glossary and project path URLs.
     */
    private static final String strProjectInfoXml = "<?xml version='1.0' encoding='utf-8' ?>\r\n<project langid=\"1033\" datapath=\"\" toc=\"%s\" index=\"%s\" fts=\"%s\" glossary=\"%s\" prjpath=\"%s\"/>";
    /**
     * The servlet URL, then five name=value pairs filled by CreateProjectInfo.
     */
    private static final String strPrjInfFormat = "%s?type=flashhelp&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s";

    private String strName;
    private String strDefWndName;
    private Vector<SysFHWnd> wndLst = new Vector<SysFHWnd>();
    private String strPrjInfo;
    private long nUpdates;

    /**
     * Guards nUpdates only, so the counter can be read while another thread sets it.
     */
    private ReentrantReadWriteLock updRWLock = new ReentrantReadWriteLock();

    public SysFHProject() {
    }

    public long getNumUpd() {
        updRWLock.readLock().lock();
        long nUpd = nUpdates;
        updRWLock.readLock().unlock();
        return nUpd;
    }

    public void setNumUpd(long nUpd) {
        updRWLock.writeLock().lock();
        nUpdates = nUpd;
        updRWLock.writeLock().unlock();
    }

    /**
     * A project with no windows gets one default window, and that window's name becomes the
     * default name. Otherwise each project window yields one redirect entry, and the default name
     * comes from the project's window list.
     */
    public void CreateWindowInfo(GlobalData gblData, HelpProject prj, String strPrjBaseUrl, String strPrjBaseDir) {
        ProjectWindowList prjWndLst = prj.getWndList();

        String strStartUrl = prj.getStartUrl(strPrjBaseUrl, strPrjBaseDir);
        strName = prj.getName();
        strDefWndName = prjWndLst.getDefWndName();

        int nSize = prjWndLst.getSize();

        if (nSize == 0) {
            SysFHWnd newWnd = new SysFHWnd();
            newWnd.CreateDefaultWindow(gblData, strStartUrl, strName, prj);

            wndLst.add(newWnd);
            strDefWndName = newWnd.get_Name();
        } else {
            for (int i = 0; i < nSize; i++) {
                SysFHWnd newWnd = new SysFHWnd();
                ProjectWindow currWnd = prjWndLst.elementAt(i);
                newWnd.CreateRedirectInfo(gblData, currWnd, strStartUrl, strName, prj);

                wndLst.add(newWnd);
            }
        }

    }

    /**
     * Builds one servlet URL per agent. For servlet "s", project "p" and area "a", the TOC URL is
     * s?type=flashhelp&mgr=agm&agt=toc&cmd=chunks&prj=p&area=a. Search uses agt=nls with
     * cmd=search. Each URL is XML-escaped before it is placed in an attribute value.
     */
    public void CreateProjectInfo(HelpProject prj, String strPrjBaseUrl, String strPrjBaseDir, String strServlet, String strAreaName) {
        String strTocUrl = String.format(strPrjInfFormat, strServlet, "mgr", "agm", "agt", "toc", "cmd", "chunks", "prj", prj.getName(), "area", strAreaName);

        String strIndUrl = String.format(strPrjInfFormat, strServlet, "mgr", "agm", "agt", "ndx", "cmd", "chunks", "prj", prj.getName(), "area", strAreaName);

        String strFtsUrl = String.format(strPrjInfFormat, strServlet, "mgr", "agm", "agt", "nls", "cmd", "search", "prj", prj.getName(), "area",
                strAreaName);

        String strGloUrl = String.format(strPrjInfFormat, strServlet, "mgr", "agm", "agt", "gls", "cmd", "chunks", "prj", prj.getName(), "area",
                strAreaName);

        String strPrjUrl = prj.getProjectUrl(strPrjBaseUrl, strPrjBaseDir);

        strPrjInfo = String.format(strProjectInfoXml, EscapeText.forXML(strTocUrl), EscapeText.forXML(strIndUrl), EscapeText.forXML(strFtsUrl),
                EscapeText.forXML(strGloUrl), EscapeText.forXML(strPrjUrl));
    }

    public String getName() {
        return strName;
    }

    /**
     * Returns the redirect of the first window whose name matches, or null when none does.
     */
    public String getRedirectUrl(String wndName, String strServerUrl) {
        int nSize = wndLst.size();
        for (int i = 0; i < nSize; i++) {
            SysFHWnd currWnd = wndLst.elementAt(i);
            if (currWnd.equalsName(wndName)) {
                return currWnd.get_Redirect(strServerUrl);
            }
        }
        return null;
    }

    /**
     * Uses the default window name set by CreateWindowInfo.
     */
    public String getDefRedirectUrl(String strServerUrl) {
        return getRedirectUrl(strDefWndName, strServerUrl);
    }

    /**
     * Same search as getRedirectUrl, but returns the redirect page for the given request type.
     */
    public String getRedirectPg(String wndName, String strServerUrl, SysFHWnd.ReqType eRType) {
        int nSize = wndLst.size();
        for (int i = 0; i < nSize; i++) {
            SysFHWnd currWnd = wndLst.elementAt(i);
            if (currWnd.equalsName(wndName)) {
                return currWnd.get_RedirectPage(strServerUrl, eRType);
            }
        }
        return null;
    }

    public String getDefRedirectPg(String strServerUrl, SysFHWnd.ReqType eRType) {
        return getRedirectPg(strDefWndName, strServerUrl, eRType);
    }

    public String getProjectInfo() {
        return strPrjInfo;
    }
}
