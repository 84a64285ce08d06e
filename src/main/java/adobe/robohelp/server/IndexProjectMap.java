/*
 * Caches index objects per WebHelp project name, plus one merged index named after the master
 * project. When the MergeAllProjects property is true, get ignores the requested name and returns
 * the merged index. Otherwise get builds a project's index on its first request and reuses it
 * afterwards. refresh re-syncs the cache with the current project list and rebuilds the merged
 * index only when something changed.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class IndexProjectMap {
	private static final Logger logger = Logger.getLogger(IndexProjectMap.class.getName());
	private HashMap<String,WHIndexSingleProject> m_ProjIndexList = new HashMap<String,WHIndexSingleProject>();
	private WHIndexMergedProject m_MergedProj;
	private DatabaseManager m_dbMgr;
	
	public IndexProjectMap(DatabaseManager dbMgr){
		m_dbMgr = dbMgr;
	}
	
	/**
	 * A null name returns null before the merge setting is read.
	 */
	public IndexProject get(IndexAgentData agentData, String projName) {
		if (projName == null) return null;
		if (agentData.m_gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true")) {
			projName = agentData.m_gblData.GetMasterWebHelpProject().getName();
			if (m_MergedProj == null) {
				m_MergedProj = new WHIndexMergedProject();
				m_MergedProj.create(agentData, projName,m_dbMgr);
			}
			return m_MergedProj;
		} else {
			WHIndexSingleProject proj = m_ProjIndexList.get(projName);
			if (proj == null) {
				proj = new WHIndexSingleProject();
				proj.create(agentData, projName,m_dbMgr);
				m_ProjIndexList.put(projName, proj);
			}
			return proj;
		}
	}
	
	public void refresh(IndexAgentData agentData) {
		HelpProjectList	webPrjs = agentData.m_gblData.getWebHelpList();
		if (webPrjs == null) return;
		
		boolean	bMergeRefNeeded = false;
		int nsize = webPrjs.getSize();
		HashMap<String,WHIndexSingleProject> newPrjMap = new HashMap<String,WHIndexSingleProject>();
		// More cached projects than listed ones means some were removed, so the merged index must
		// be rebuilt.
		if (m_ProjIndexList.entrySet().size() > nsize) {
			bMergeRefNeeded = true;
		}
		for (int i = 0; i < nsize; i++) {
			HelpProject helpPrj = webPrjs.getItem(i);
			String strName = helpPrj.getName();
			WHIndexSingleProject prj = m_ProjIndexList.get(strName);
			if (prj != null) {
				// An existing index is kept and refreshed. Its result is ORed in, so a change in
				// any single project triggers the merge rebuild.
				bMergeRefNeeded |= prj.refresh(agentData, helpPrj);
			} else {
				prj = new WHIndexSingleProject();
				prj.create(agentData, strName, m_dbMgr);
				bMergeRefNeeded = true;
			}
			newPrjMap.put( strName, prj );
		}
		//if new project is added to or removed from current project, rebuild the map.
		m_ProjIndexList = newPrjMap;
		//update the merged project
		String projName = agentData.m_gblData.GetMasterWebHelpProject().getName();
		// create already builds a new merged index, so refresh is called only on one that already
		// existed.
		if (m_MergedProj == null) {
			m_MergedProj = new WHIndexMergedProject();
			m_MergedProj.create(agentData, projName,m_dbMgr);
		} else if (bMergeRefNeeded) {
			m_MergedProj.refresh(agentData);
		}
	}
}
