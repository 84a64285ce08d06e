/*
 * Serves table-of-contents requests. doCommand reads the project, window, tocPath and tocSync
 * query values. When the cache already holds a page for them, that page is returned; otherwise TOC
 * XML is built and handed to TocCreatorJS, which produces the page. The XML comes from parsing one
 * project, or every WebHelp project when MergeAllProjects is true, leaving out projects recorded
 * as sub-projects and empty items, and then filling a TocXmlContainer that writes its chunks into
 * the same cache. Resource file names are registered by numeric ID in the constructor, and refresh
 * empties both the window list and the cache.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WHTOCAgent {
    private HtmlBindList m_resBindList;
    private ResourceFileMap m_resFilesMap;
    private WHTocWindowList m_windowList;
    /**
     * Holds two kinds of entry under different keys: whole pages, keyed by cacheIDFormat in
     * doCommand, and XML chunks and maps, keyed by TocXmlContainer.GetCacheId, which the container
     * writes directly during GenerateMainXML. Only refresh empties it.
     */
    private HashMap<String, String> cache;
    private TocXmlContainer m_cXMLContainer;
    /**
     * Set at the start of each doCommand and read later by ParseAllProjects, so the parsing path
     * depends on doCommand having stored it first.
     */
    private GlobalData m_gblData;
    private DatabaseManager m_dbMgr;
    /**
     * Key for whole rendered pages; all four query values take part, so the same window with a
     * different tocPath or tocSync is cached separately.
     */
    static final String cacheIDFormat = "wnd=%s, proj=%s, tocpath=%s, tocsync=%s";
    static final String strIMG_TOC_H = "toc_h.gif";
    static final String strIMG_TOC_N = "toc_n.gif";
    static final String strIMG_TOC_CLOSED = "TOCClosed.gif";
    static final String strIMG_TOC_CLOSED_NEW = "TOCClosedNew.gif";
    static final String strIMG_TOC_OPENED = "TOCOpened.gif";
    static final String strIMG_TOC_OPENED_NEW = "TOCOpenedNew.gif";
    static final String strIMG_TOC_PAGE = "TOCPage.gif";
    static final String strIMG_TOC_PAGE_NEW = "TOCPageNew.gif";
    static final String strIMG_TOC_REMOTE = "TOCRemote.gif";
    static final String strIMG_TOC_REMOTE_NEW = "TOCRemoteNew.gif";
    static final String strJS_AGENT = "Agent.js";
    static final String strXML_PAGE = "TOCPage.xml";
    static final String strXML_CHUNK = "TOCChunk.xml";
    static final String strXML_SYNC = "TOCSync.xml";
    static final String strXML_ITEM_NODE = "TOCItemNode.xml";
    static final String strXML_ITEM_LEAF = "TOCItemLeaf.xml";
    static final String strXSL_CHUNK_IE = "TOCChunk_IE.xsl";
    static final String strXSL_PAGE_IE = "TOCPage_IE.xsl";
    static final String strXSL_PAGE_NS = "TOCPage_NS.xsl";
    static final String strXSL_SYNC_IE = "TOCSync_IE.xsl";
    static final String strREFRESH_HTML = "TOCErrPage.html";
    static final String strMapUnicode = "TOC_unicode_map.ini";
    static final int nIDIMG_TOC_H = 1;
    static final int nIDIMG_TOC_N = 2;
    static final int nIDIMG_TOC_CLOSED = 3;
    static final int nIDIMG_TOC_CLOSED_NEW = 4;
    static final int nIDIMG_TOC_OPENED = 5;
    static final int nIDIMG_TOC_OPENED_NEW = 6;
    static final int nIDIMG_TOC_PAGE = 7;
    static final int nIDIMG_TOC_PAGE_NEW = 8;
    static final int nIDIMG_TOC_REMOTE = 9;
    static final int nIDIMG_TOC_REMOTE_NEW = 10;
    static final int nIDJS_AGENT = 11;
    static final int nIDXML_PAGE = 12;
    static final int nIDXML_CHUNK = 13;
    static final int nIDXML_SYNC = 14;
    static final int nIDXML_ITEM_NODE = 15;
    static final int nIDXML_ITEM_LEAF = 16;
    static final int nIDXSL_CHUNK_IE = 17;
    static final int nIDXSL_PAGE_IE = 18;
    static final int nIDXSL_PAGE_NS = 19;
    static final int nIDXSL_SYNC_IE = 20;
    static final int nIDREFRESH_HTML = 21;
    static final int nIDMapUnicode = 22;

    public WHTOCAgent(ServerInterfaces.IPropertiesBag propBag, DatabaseManager dbMgr) {
        this.m_dbMgr = dbMgr;
        // Builds RealPath + /WEB-INF/WHTOCAgent/ using the platform separator; it ends with a
        // separator so a bare file name can follow directly.
        String resourcePath = propBag.getProperty("RealPath") + File.separator + "WEB-INF" + File.separator + "WHTOCAgent" + File.separator;
        this.m_resFilesMap = new ResourceFileMap(resourcePath);
        this.m_resBindList = new HtmlBindList(this.m_resFilesMap);
        // Registers each resource file name under its numeric ID, 1 to 22, the same numbers as the
        // nID constants with the matching suffix.
        this.m_resFilesMap.setFileName(1, "toc_h.gif");
        this.m_resFilesMap.setFileName(2, "toc_n.gif");
        this.m_resFilesMap.setFileName(3, "TOCClosed.gif");
        this.m_resFilesMap.setFileName(4, "TOCClosedNew.gif");
        this.m_resFilesMap.setFileName(5, "TOCOpened.gif");
        this.m_resFilesMap.setFileName(6, "TOCOpenedNew.gif");
        this.m_resFilesMap.setFileName(7, "TOCPage.gif");
        this.m_resFilesMap.setFileName(8, "TOCPageNew.gif");
        this.m_resFilesMap.setFileName(9, "TOCRemote.gif");
        this.m_resFilesMap.setFileName(10, "TOCRemoteNew.gif");
        this.m_resFilesMap.setFileName(11, "Agent.js");
        this.m_resFilesMap.setFileName(12, "TOCPage.xml");
        this.m_resFilesMap.setFileName(13, "TOCChunk.xml");
        this.m_resFilesMap.setFileName(14, "TOCSync.xml");
        this.m_resFilesMap.setFileName(15, "TOCItemNode.xml");
        this.m_resFilesMap.setFileName(16, "TOCItemLeaf.xml");
        this.m_resFilesMap.setFileName(17, "TOCChunk_IE.xsl");
        this.m_resFilesMap.setFileName(18, "TOCPage_IE.xsl");
        this.m_resFilesMap.setFileName(19, "TOCPage_NS.xsl");
        this.m_resFilesMap.setFileName(20, "TOCSync_IE.xsl");
        this.m_resFilesMap.setFileName(21, "TOCErrPage.html");
        this.m_resFilesMap.setFileName(22, "TOC_unicode_map.ini");
        this.cache = new HashMap();
        this.m_windowList = new WHTocWindowList();
        // Called after the map has been filled, passing the same ID numbers to
        // createGlobalResource.
        this.createResources(propBag);
    }

    /**
     * The project comes from the project parameter, or from prj when project is empty. On a cache
     * hit the stored page is written straight to the response and nothing is rebuilt. On a miss
     * GenerateXML is always asked for the IE 5.0 variant, and the page from CreateHtml is cached
     * only when it is non-empty, so an empty result is rebuilt on the next request.
     */
    public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) {
        this.m_gblData = gblData;
        CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
        String strProject = query.getParamValue("project");
        if (strProject.isEmpty()) strProject = query.getParamValue("prj");
        String strWindow = query.getParamValue("wnd");
        String buffer = "";
        String strTocPath = query.getParamValue("tocPath");
        String strTocSync = query.getParamValue("tocSync");
        // With wnd main, project demo and empty tocPath and tocSync, the key is "wnd=main,
        // proj=demo, tocpath=, tocsync=".
        String strCacheId = String.format("wnd=%s, proj=%s, tocpath=%s, tocsync=%s", new Object[]{strWindow, strProject, strTocPath, strTocSync});
        String buff = cache.get(strCacheId);
        if (buff != null) {
            ServerCOMUtils.WriteHtmlToResponse(response, buff);
            return;
        }

        buffer = this.GenerateXML(request, strProject, strWindow, TocXmlContainer.IE_VERSION.IEVER_50);
        TocCreatorJS tocCreator = new TocCreatorJS();
        String strOut = tocCreator.CreateHtml(gblData, this.m_windowList, this.m_resBindList, request, response, buffer);
        if (strOut != null && !strOut.isEmpty()) cache.put(strCacheId, strOut);
    }

    /**
     * Chooses what to build from the query: a non-empty tocPath builds the chunk for that path.
     * Otherwise a non-empty tocSync returns an empty string and builds no XML, and when both are
     * empty the main TOC is built with an empty path.
     */
    private String GenerateXML(HttpServletRequest request, String projName, String wndName, TocXmlContainer.IE_VERSION eIEVer) {
        CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
        String strTocPath = query.getParamValue("tocPath");
        String strTocSync = query.getParamValue("tocSync");
        if (!strTocPath.isEmpty()) return this.GenerateMainXML(projName, wndName, TocXmlContainer.CHUNK_TYPE.CT_CHUNK, eIEVer, strTocPath);
        return !strTocSync.isEmpty() ? "" : this.GenerateMainXML(projName, wndName, TocXmlContainer.CHUNK_TYPE.CT_MAIN, eIEVer, "");
    }

    /**
     * Returns the cached XML for this project, window, chunk type, IE version and path when it is
     * present. Otherwise it merges the project TOC, fills a new container, and has it write all
     * chunks (passing 0) and the map into the shared cache. It then looks the key up again; an
     * empty string means the build left no entry under that key.
     */
    private String GenerateMainXML(String projName, String wndName, TocXmlContainer.CHUNK_TYPE eChunkType, TocXmlContainer.IE_VERSION eIEVer, String strTocPath) {
        String strCacheID = TocXmlContainer.GetCacheId(projName, wndName, eChunkType, eIEVer, strTocPath);
        String buffFromCache = cache.get(strCacheID);
        if (buffFromCache != null) return buffFromCache;
        TocTokenHandler tokenHandler = GetMergedHHCList(projName, wndName);
        this.m_cXMLContainer = new TocXmlContainer();
        this.m_cXMLContainer.Fill(this.m_resBindList, tokenHandler.m_tocList, strTocPath);
        this.m_cXMLContainer.GenerateXMLChunks(this.cache, projName, wndName, eChunkType, 0);
        this.m_cXMLContainer.GenerateMap(this.cache, projName, wndName);
        buffFromCache = cache.get(strCacheID);
        if (buffFromCache != null) return buffFromCache;
        return "";
    }

    /**
     * Parses the projects, then replaces the handler's list with only the items whose IsEmpty is
     * false, keeping their order.
     */
    private TocTokenHandler GetMergedHHCList(String projName, String wndName) {
        TocTokenHandler tokenHandler = ParseAllProjects(projName);
        ArrayList tempList = new ArrayList();
        for(int i=0;i<tokenHandler.m_tocList.size();i++)
        {
            if(tokenHandler.m_tocList.get(i).IsEmpty() == false)
                tempList.add(tokenHandler.m_tocList.get(i));
        }
        tokenHandler.m_tocList = tempList;
        return tokenHandler;
    }
    /**
     * Builds one TOC list across projects in two passes. The first pass parses each candidate
     * whose lower-cased name is not yet in m_subProjects, saving that project's list and starting
     * a fresh one so the lists stay separate. The second pass appends, in parse order, the
     * non-null items of every saved project not marked true in m_subProjects. This also drops a
     * project that was parsed before a later parse added it to m_subProjects.
     */
    private TocTokenHandler ParseAllProjects(String projName) {
        TocTokenHandler tokenHandler = new TocTokenHandler(false, m_gblData, m_dbMgr);
        ArrayList<String> ProjList = new ArrayList<String>();
        HelpProjectList whProjList = this.m_gblData.getWebHelpList();
        String merge = this.m_gblData.getProperty("MergeAllProjects");
        ArrayList<String> projNameList = new ArrayList<String>();
        ArrayList<ArrayList<TocItem> > listOfProjectTocList = new ArrayList<ArrayList<TocItem> >();

        // With MergeAllProjects set to true in any letter case, every WebHelp project is a
        // candidate and projName gets no special place; otherwise projName is the only candidate.
        if(merge.equalsIgnoreCase("true"))
        {
        	for(int j=0;j<whProjList.getSize();j++)
        	{
        		ProjList.add(whProjList.getItem(j).getName());
        	}
        }
        else
            ProjList.add(projName);

        for(int i=0;i<ProjList.size();i++)
        {
        	String prjName = ProjList.get(i);
        	// Names are lower-cased only for the m_subProjects lookup; the name as given is the
        	// one parsed and recorded.
        	if(prjName != null)
        		prjName = prjName.toLowerCase();
        	if(tokenHandler.m_subProjects.get(prjName) == null)  // only parse project if not included (sub-project). No point parsing multiple times !!
        	{
        		tokenHandler.parse(ProjList.get(i),0); // save and clear list ready parse next project.
            	listOfProjectTocList.add(tokenHandler.m_tocList);
            	tokenHandler.m_tocList = new ArrayList<TocItem>();
            	projNameList.add(ProjList.get(i));
        	}
        }

        // now re-write the merged list from the per-project lists, in project order
        for(int j=0;j<projNameList.size();j++)
        {
        	String strName = projNameList.get(j);
        	ArrayList<TocItem> itemList = listOfProjectTocList.get(j);
        	if(itemList != null)
        	{
        		boolean included = false;
            	// A project absent from m_subProjects, or mapped to false, counts as top-level and
            	// its items are kept.
            	Boolean bVal = tokenHandler.m_subProjects.get(strName.toLowerCase());
            	if( bVal != null)
            		included = bVal;
            	// copy & push contents in list to list.
            	for(int i=0; i<itemList.size(); i++)
            	{
            		TocItem item = itemList.get(i);
            		if(item == null)
            			continue;
            		/* only elements that are not included (top-level projects only) are added to the merged list
            		 */
            		if(!included)
            			tokenHandler.m_tocList.add(item);
            	}
        	}
        }
        return tokenHandler;
    }

    /**
     * Drops every cached window and every cached page and XML chunk, so the next request rebuilds
     * from current project data.
     */
    public void refresh(GlobalData gblData) {
        this.m_windowList.refresh();
        this.cache.clear();
    }

    /**
     * Passes each mr_ resource name to createGlobalResource together with its ID slot; IDs 12 to
     * 16, the XML templates, get no call here.
     */
    private void createResources(ServerInterfaces.IPropertiesBag propBag) {
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_h.gif", this.m_resFilesMap, 1);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_n.gif", this.m_resFilesMap, 2);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_closed.gif", this.m_resFilesMap, 3);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_closed_new.gif", this.m_resFilesMap, 4);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_opened.gif", this.m_resFilesMap, 5);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_opened_new.gif", this.m_resFilesMap, 6);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_page.gif", this.m_resFilesMap, 7);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_page_new.gif", this.m_resFilesMap, 8);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_remote.gif", this.m_resFilesMap, 9);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_remote_new.gif", this.m_resFilesMap, 10);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_remote_new.gif", this.m_resFilesMap, 10);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_agt.js", this.m_resFilesMap, 11);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_refresh.htm", this.m_resFilesMap, 21);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_agt_ie.xsl", this.m_resFilesMap, 18);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_agt_ns.xsl", this.m_resFilesMap, 19);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_chk_ie.xsl", this.m_resFilesMap, 17);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_syn_ie.xsl", this.m_resFilesMap, 20);
        ServerCOMUtils.createGlobalResource(propBag, "mr_toc_unicode_map.ini", this.m_resFilesMap, 22);
    }
}
