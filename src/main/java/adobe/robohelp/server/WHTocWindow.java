/*
 * Gathers, for one TOC window, the resolved project name, style sheets, script and XSL files, skin
 * data, book and page images, and the loading prompt, all held in public fields. Create must run
 * first. It resolves the project and window, then fills the resource and language fields, which
 * both depend on the project name chosen in that first step. Image URLs and the prompt are escaped
 * for XML before they are stored.
 */
package adobe.robohelp.server;

import java.io.File;

public class WHTocWindow {
    public String m_strWindow = "";
    public String m_strProject = "";
    public String m_strProduct = "";
    public String m_strStyleIE = "";
    public String m_strStyleNS = "";
    public String m_strSptAgent = "";
    public String m_strSptMsg = "";
    public String m_strSptProxy = "";
    public String m_strXSLAgentIE = "";
    public String m_strXSLAgentNS = "";
    public String m_strXSLChunkIE = "";
    public String m_strXSLSyncIE = "";
    public String m_strHTMLRefresh = "";
    public String m_strUnicodeMap = "";
    public boolean m_bUseSkin;
    public String m_strSkinInstruct = "";
    public CServerSkinTOCAgent m_cSkinData = new CServerSkinTOCAgent();
    public String m_strImgClosedBook = "";
    public String m_strImgOpenedBook = "";
    public String m_strImgTopicPage = "";
    public String m_strImgRemoteURL = "";
    public String m_strImgClosedBookNew = "";
    public String m_strImgOpenedBookNew = "";
    public String m_strImgTopicPageNew = "";
    public String m_strImgRemoteURLNew = "";
    public String m_strLoadingPrompt = "";

    public WHTocWindow() {
    }

    /**
     * Order matters: SetResProperties and SetLNGFileProperties read m_strProject, which
     * SetProjectWindowSkinProp sets.
     */
    public void Create(GlobalData gblData, String strWindow) {
        this.m_strWindow = strWindow;
        this.SetProjectWindowSkinProp(gblData);
        this.SetResProperties(gblData);
        this.SetLNGFileProperties(gblData);
    }

    /**
     * Resolves the project in three steps. First it uses the project part of m_strWindow when that
     * project exists. Failing that, it takes the first project whose window list has a window of
     * that name. Failing that, it uses the default project with its default window. The first step
     * proceeds even when the named window is missing, and SetWindowProperties then returns without
     * changes.
     */
    private void SetProjectWindowSkinProp(GlobalData gblData) {
        String strWndName;
        String strProjName = HelpProject.getPrjFromPrjWndName(this.m_strWindow);
        HelpProjectList webPrjList;

        strWndName = HelpProject.getWndFromPrjWndName(this.m_strWindow);
        if (strProjName != null) {
            this.m_strProject = strProjName;
            webPrjList = gblData.getWebHelpList();
            HelpProject prj = webPrjList.getProject(this.m_strProject);
            if (prj != null) {
                ProjectWindow webPrjWnd = prj.getWndList().getWindow(strWndName);
                this.SetWindowProperties(prj, webPrjWnd, gblData);
                this.SetSkinProperties(gblData, prj, webPrjWnd);
                return;
            }
        }

        webPrjList = gblData.getWebHelpList();
        if (webPrjList != null) {
            for (int i = 0; i < webPrjList.getSize(); ++i) {
                HelpProject webPrj;
                if ((webPrj = webPrjList.getItem(i)) == null) continue;

                ProjectWindowList webPrjWndList = webPrj.getWndList();
                if (webPrjWndList == null) continue;

                ProjectWindow webPrjWnd = webPrjWndList.getWindow(strWndName);
                if (webPrjWnd == null) continue;

                this.m_strProject = webPrj.getName();
                this.SetWindowProperties(webPrj, webPrjWnd, gblData);
                this.SetSkinProperties(gblData, webPrj, webPrjWnd);
                return;
            }
        }

        this.m_strProject = webPrjList.getDefPrjName();
        if (this.m_strProject != null) {
            HelpProject prj = webPrjList.getProject(this.m_strProject);
            if (prj != null) {
                this.SetWindowProperties(prj, prj.getWndList().getDefWnd(), gblData);
                this.SetSkinProperties(gblData, prj, prj.getWndList().getDefWnd());
            }
        }

    }

    private void SetWindowProperties(HelpProject prj, ProjectWindow prjWnd, GlobalData gblData) {
        if (prjWnd == null) {
            return;
        }

        String strStyleSheet = prjWnd.get_Style();
        if (strStyleSheet != null) {
            this.m_strStyleIE = strStyleSheet;
        }

        String strSkinIns = prjWnd.get_skinInst();
        if (strSkinIns != null) {
            this.m_strSkinInstruct = strSkinIns;
        }

        // One window style sheet serves both IE and NS. With none set, the built-in pair is used:
        // an empty style gives mr_wsm_style.css for IE and mr_wsm_style_ns.css for NS.
        if (this.m_strStyleIE != null && !this.m_strStyleIE.isEmpty()) {
            this.m_strStyleNS = this.m_strStyleIE;
        } else {
            this.m_strStyleIE = "mr_wsm_style.css";
            this.m_strStyleNS = "mr_wsm_style_ns.css";
        }

        // Both names become URLs: the project's own copy when GetProjectResourceURL finds one,
        // otherwise the global resource URL.
        this.m_strStyleIE = this.getResourceUrl(gblData, prj, this.m_strStyleIE, 65535);
        this.m_strStyleNS = this.getResourceUrl(gblData, prj, this.m_strStyleNS, 65535);
        this.m_strSptAgent = ServerSkinUtils.GetScriptFile(prj, gblData, "mr_toc_agt.js");
        this.m_strSptMsg = ServerSkinUtils.GetScriptFile(prj, gblData, "whmsg.js");
        this.m_strSptProxy = ServerSkinUtils.GetScriptFile(prj, gblData, "whproxy.js");
    }

    private void SetSkinProperties(GlobalData gblData, HelpProject prj, ProjectWindow prjWnd) {
        // Reset first so a failed SetData leaves the skin off; the background image is converted
        // to a URL only when SetData succeeds.
        this.m_bUseSkin = false;
        if (this.m_cSkinData.SetData(gblData, prjWnd, prj)) {
            this.m_cSkinData.m_strBGImage = ServerSkinUtils.getResourceUrl(gblData, this.m_strProject, this.m_cSkinData.m_strBGImage, 65535);
            this.m_bUseSkin = true;
        }

        // Each image takes the skin's value for its tag when that file exists on disk, and the
        // default otherwise. The New variants read the same tags, so when a skin image is present
        // both variants get the same file and only their defaults differ.
        this.m_strImgClosedBook = this.GetSkinProperties_Image(gblData, "closedbook", "mr_toc_closed.gif");
        this.m_strImgOpenedBook = this.GetSkinProperties_Image(gblData, "openedbook", "mr_toc_opened.gif");
        this.m_strImgTopicPage = this.GetSkinProperties_Image(gblData, "page", "mr_toc_page.gif");
        this.m_strImgRemoteURL = this.GetSkinProperties_Image(gblData, "remoteurl", "mr_toc_remote.gif");
        this.m_strImgClosedBookNew = this.GetSkinProperties_Image(gblData, "closedbook", "mr_toc_closed_new.gif");
        this.m_strImgOpenedBookNew = this.GetSkinProperties_Image(gblData, "openedbook", "mr_toc_opened_new.gif");
        this.m_strImgTopicPageNew = this.GetSkinProperties_Image(gblData, "page", "mr_toc_page_new.gif");
        this.m_strImgRemoteURLNew = this.GetSkinProperties_Image(gblData, "remoteurl", "mr_toc_remote_new.gif");
        // Escaping comes after the existence checks, so those checks run on the unescaped URLs.
        this.m_strImgClosedBook = EscapeText.forXML(this.m_strImgClosedBook);
        this.m_strImgClosedBookNew = EscapeText.forXML(this.m_strImgClosedBookNew);
        this.m_strImgOpenedBook = EscapeText.forXML(this.m_strImgOpenedBook);
        this.m_strImgOpenedBookNew = EscapeText.forXML(this.m_strImgOpenedBookNew);
        this.m_strImgTopicPage = EscapeText.forXML(this.m_strImgTopicPage);
        this.m_strImgTopicPageNew = EscapeText.forXML(this.m_strImgTopicPageNew);
        this.m_strImgRemoteURL = EscapeText.forXML(this.m_strImgRemoteURL);
        this.m_strImgRemoteURLNew = EscapeText.forXML(this.m_strImgRemoteURLNew);
    }

    private void SetResProperties(GlobalData gblData) {
        this.m_strXSLAgentIE = ServerCOMUtils.SetResProperties_file(gblData, "mr_toc_agt_ie.xsl", this.m_strProject);
        this.m_strXSLAgentNS = ServerCOMUtils.SetResProperties_file(gblData, "mr_toc_agt_ns.xsl", this.m_strProject);
        this.m_strXSLChunkIE = ServerCOMUtils.SetResProperties_file(gblData, "mr_toc_chk_ie.xsl", this.m_strProject);
        this.m_strXSLSyncIE = ServerCOMUtils.SetResProperties_file(gblData, "mr_toc_syn_ie.xsl", this.m_strProject);
        this.m_strHTMLRefresh = ServerCOMUtils.SetResProperties_file(gblData, "mr_toc_refresh.htm", this.m_strProject);
        this.m_strUnicodeMap = ServerCOMUtils.SetResProperties_file(gblData, "mr_toc_unicode_map.ini", this.m_strProject);
    }

    private void SetLNGFileProperties(GlobalData gblData) {
        HelpProjectList webPrjs = gblData.getWebHelpList();
        if (webPrjs != null) {
            // Reads the LoadingContentsData entry of the WebHelp section for the project; a null
            // result leaves the prompt empty.
            String strTemp = webPrjs.GetLanguageSettingForProject(this.m_strProject, "WebHelp", "LoadingContentsData", gblData);
            if (strTemp != null) {
                this.m_strLoadingPrompt = strTemp;
                this.m_strLoadingPrompt = EscapeText.forXML(this.m_strLoadingPrompt);
            }
        }

    }

    /**
     * Asks the project for the file using the given locate mode; when GetProjectResourceURL
     * returns false, it falls back to the absolute URL from CServerFolders.
     */
    private String getResourceUrl(GlobalData gblData, HelpProject prj, String resfile, int nType) {
        String resUrl = "";
        HelpProject.PrjResData resData = new HelpProject.PrjResData();
        resData.nLocateMode = nType;
        if (!prj.GetProjectResourceURL(resfile, resData)) {
            resUrl = CServerFolders.getAbsResFileUrl(gblData, resfile);
        } else {
            resUrl = resData.url;
        }
        return resUrl;
    }

    /**
     * Converts the skin value to a URL, maps that URL back to a disk path, and keeps it only if
     * the path is an existing regular file; a directory or a missing file selects strDefImage
     * instead.
     */
    private String GetSkinProperties_Image(GlobalData gblData, String strTag, String strDefImage) {
        String strImage = this.m_cSkinData.get_strProperty(strTag);
        strImage = ServerSkinUtils.getResourceUrl(gblData, this.m_strProject, strImage, 65535);
        String strFile = this.MapUrlToPath(gblData, strImage);
        File temp = new File(strFile);
        if (!temp.isFile()) {
            strImage = ServerSkinUtils.getResourceUrl(gblData, this.m_strProject, strDefImage, 65535);
        }

        return strImage;
    }

    /**
     * Normalizes the ProjectsUrlBase and ProjectsDirBase properties and passes them, with the URL,
     * to UrlUtil.mapUrlToPath to get a disk path.
     */
    private String MapUrlToPath(GlobalData gblData, String url) {
        String strPrjBaseUrl = gblData.getProperty("ProjectsUrlBase");
        String strPrjBaseDir = gblData.getProperty("ProjectsDirBase");
        String strPrjUrlNorm = UrlUtil.normalizeUrl(strPrjBaseUrl);
        String strPrjDirNorm = FileUtil.normalizePath(strPrjBaseDir);
        return UrlUtil.mapUrlToPath(strPrjUrlNorm, strPrjDirNorm, url);
    }
}
