/*
 * Bundles the shared glossary state: the area data, a string cache, a page binder, the resource
 * file map, the glossary projects and the window list. The constructor builds these from the
 * area's resource folder, maps eight numeric resource ids to file names and then calls refresh.
 * refresh republishes the global resources, reloads windows, empties the cache and reloads
 * projects.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.HashMap;

public class GlossaryAgentData
{
	public GlobalData m_gblData;
	/**
	 * Emptied on every refresh, so entries never outlive a reload of windows and projects.
	 */
	public HashMap<String,String> m_cache;
	public HtmlBind m_pageBinder;
	public ResourceFileMap m_resFilesMap;
	public GlossaryProjectMap m_projects;
	public WHGlossaryWindowList m_Windows;

	public GlossaryAgentData( GlobalData gblData, DatabaseManager dbMgr )
	{
		m_gblData = gblData;
		m_cache = new HashMap<String,String>();
		final String strResourceFolder = WHGlossaryAgent.GetResourceFolderPath(m_gblData);
		m_resFilesMap = new ResourceFileMap(strResourceFolder);
		// Built on the same file that resource id 1 names below.
		m_pageBinder = new HtmlBind(strResourceFolder + "GLO_ie_page.xml");
		m_projects = new GlossaryProjectMap(dbMgr);
		m_Windows = new WHGlossaryWindowList();
		// resource type ids mapped to their file names
		m_resFilesMap.setFileName(3, "GLO_h.gif");
		m_resFilesMap.setFileName(2, "GLO_n.gif");
		m_resFilesMap.setFileName(7, "GLO_IE_Agent.js");
		m_resFilesMap.setFileName(1, "GLO_ie_page.xml");
		m_resFilesMap.setFileName(6, "GLO_IE_Item.xsl");
		m_resFilesMap.setFileName(4, "GLO_IE_Page.xsl");
		m_resFilesMap.setFileName(5, "GLO_NS_Page.xsl");
		m_resFilesMap.setFileName(8, "glo_unicode_map.ini");
		
		// Runs after the file names are set, because createResources looks them up by id.
		refresh();
	}
	
	/**
	 * Publishes seven of the eight mapped files as global resources under mr_ names; id 1, the
	 * page XML given to m_pageBinder, is not among them.
	 */
	private void createResources(ServerInterfaces.IPropertiesBag propBag)
	{
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLS_h.gif", m_resFilesMap, 3);
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLS_n.gif", m_resFilesMap, 2);
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLO_agt.js", m_resFilesMap, 7);
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLO_agent.xsl", m_resFilesMap, 4);
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLO_agent_ns.xsl", m_resFilesMap, 5);
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLO_item.xsl", m_resFilesMap, 6);
		ServerCOMUtils.createGlobalResource(propBag, "mr_GLO_unicode_map.ini", m_resFilesMap, 8);
	}

	public void refresh()
	{
		createResources( m_gblData);
		m_Windows.refresh();
		m_cache.clear();
		m_projects.refresh();
	}

}
