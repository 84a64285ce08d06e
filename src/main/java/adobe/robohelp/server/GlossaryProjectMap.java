package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.HashMap;

/** The WebHelp glossaries of an area, built when first asked for: one merged on the master project, or one a project. */
public class GlossaryProjectMap {
	private HashMap<String, GlossaryProject> m_projects = new HashMap<String, GlossaryProject>();

	public GlossaryProjectMap(DatabaseManager dbMgr) {
	}

	/** The glossary shown for the project; null for a project that is not published. */
	public synchronized GlossaryProject get(GlossaryAgentData agentData, String projName) {
		HelpProjectList webPrjs = agentData.m_gblData.getWebHelpList();
		// An unpublished project gives null and nothing is cached.
		if (webPrjs == null || webPrjs.getProject(projName) == null)
			return null;
		boolean bMerged = agentData.m_gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true");
		// Merged, all projects share one glossary under the master project's name. Otherwise the
		// key is the project's stored name, so any casing of the request finds the same entry.
		String strKey = bMerged ? webPrjs.getDefPrjName() : webPrjs.getProject(projName).getName();
		GlossaryProject prj = m_projects.get(strKey);
		if (prj == null) {
			// Built under the lock, so concurrent first requests build it only once.
			prj = new GlossaryProject(agentData, strKey, bMerged);
			m_projects.put(strKey, prj);
		}
		return prj;
	}

	/** Drops the built glossaries, so that they are built again from the current projects. */
	public synchronized void refresh() {
		m_projects.clear();
	}
}
