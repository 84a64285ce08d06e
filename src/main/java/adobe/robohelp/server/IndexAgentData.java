/*
 * Shared state for the WebHelp index agent. It holds three page templates loaded from the resource
 * folder at construction, a cache of generated HTML, a map from resource ids to file names, and
 * the window and project lists. The constructor runs its steps in a fixed order: register file
 * names, create the global resources, then refresh. The refresh passes this fully built object to
 * the project map. Calling refresh again reloads the windows and projects and empties the cache.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.HashMap;

public class IndexAgentData
{
    // --------------------------------------------------------------------------------------------
    //  Data for Index Agent
    //
    public GlobalData m_gblData;
    public HtmlBind m_pageBinder;
    public HtmlBind m_chunkBinder;
    public HtmlBind m_pickupBinder;
    /**
     * Generated output keyed by strings built by callers; IndexCreatorHTML stores full index pages
     * here under "Html:Prj:...:Win:...:Frame:..." keys. Emptied by refresh.
     */
    public HashMap<String, String> m_cache;
    public ResourceFileMap m_resFilesMap;
    public WHIndexWindowList m_Windows;
    public IndexProjectMap m_projects;

    public IndexAgentData(GlobalData gblData, DatabaseManager dbMgr) {
        m_gblData = gblData;
        String strResourceFolder = WHIndexAgent.GetResourceFolderPath(m_gblData);

        // The folder string is joined directly to the file name, so it must end with a path
        // separator. The templates are parsed once, here, and refresh does not reload them.
        m_pageBinder = new HtmlBind(strResourceFolder+"NDX_IE_Page.xml");
        m_chunkBinder = new HtmlBind(strResourceFolder+"NDX_IE_Chunk.xml");
        m_pickupBinder = new HtmlBind(strResourceFolder+"NDX_IE_Pickup.xml");
        m_cache = new HashMap<String, String>();

        m_resFilesMap = new ResourceFileMap(strResourceFolder);
        m_Windows = new WHIndexWindowList();
        m_projects = new IndexProjectMap(dbMgr);

        // File names must be registered by id before createResources refers to those ids. refresh
        // runs last because the project map receives this object.
        SetResources();
        createResources(m_gblData);
        refresh();
    }

    // Resource ids match the slots assigned in SetResources
    private void createResources(ServerInterfaces.IPropertiesBag propBag)
    {
        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_h.gif", m_resFilesMap, 5);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_n.gif", m_resFilesMap, 4);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_agent.xsl", m_resFilesMap, 6);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_agent_ns.xsl", m_resFilesMap, 7);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_chunk.xsl", m_resFilesMap, 8);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_pickup.xsl", m_resFilesMap, 9);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_item.xsl", m_resFilesMap, 10);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_agt.js", m_resFilesMap, 11);

        ServerCOMUtils.createGlobalResource(propBag, "mr_ndx_unicode_map.ini", m_resFilesMap, 12);
    }

    /**
     * Ids 1 to 3 are the page, chunk and pickup templates, 4 and 5 the two images, 6 to 11 the
     * stylesheets and script, and 12 the Unicode map.
     */
    private void SetResources() {
        m_resFilesMap.setFileName(1, "NDX_IE_Page.xml");
        m_resFilesMap.setFileName(2, "NDX_IE_Chunk.xml");
        m_resFilesMap.setFileName(3, "NDX_IE_Pickup.xml");

        m_resFilesMap.setFileName(4, "ndx_n.gif");
        m_resFilesMap.setFileName(5, "ndx_h.gif");

        m_resFilesMap.setFileName(6, "NDX_IE_Page.xsl");
        m_resFilesMap.setFileName(7, "ndx_ns_page.xsl");
        m_resFilesMap.setFileName(8, "NDX_IE_Chunk.xsl");
        m_resFilesMap.setFileName(9, "NDX_IE_Pickup.xsl");
        m_resFilesMap.setFileName(10, "NDX_IE_Item.xsl");
        m_resFilesMap.setFileName(11, "NDX_IE_Agent.js");

        m_resFilesMap.setFileName(12, "ndx_unicode_map.ini");
    }

    /**
     * The cache is emptied between reloading the windows and reloading the projects, so pages
     * built from old window or project data are not served again.
     */
    public void refresh() {
        m_Windows.refresh();
        m_cache.clear();
        m_projects.refresh(this);
    }
}
