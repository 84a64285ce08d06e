/*
 * Builds the FlashHelp search set from the help project list, reusing a project from the earlier
 * list when its update number is unchanged and creating a new one otherwise; a search runs over
 * every project in list order.
 */
package adobe.robohelp.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class FHSearchProjectList implements SearchIndexData.ISearchInterface
{
	/**
	 * Keys are upper-cased names, so lookups ignore case; a later project whose name differs only
	 * in case replaces the map entry but also stays in m_prjList.
	 */
	HashMap<String, FHSearchProject> m_prjsMap;
	ArrayList<FHSearchProject>       m_prjList;
	String                           m_strDefaultProject;
	private GlobalData               m_gblData;
	
	public FHSearchProjectList(GlobalData gblData, HelpProjectList helpPrjs, FHSearchProjectList oldList, int refreshEvent) {
			m_gblData = gblData;
			m_prjsMap = new HashMap<String, FHSearchProject>();
			m_prjList = new ArrayList<FHSearchProject>();

			m_strDefaultProject = helpPrjs.getDefPrjName();
            FHSearchProject oldPrj = null;
            FHSearchProject newPrj = null;
            int nSize = helpPrjs.getSize();
            for(int index = 0; index < nSize ; ++index) {
            	oldPrj = null;
            	newPrj = null;
            	HelpProject currPrj = helpPrjs.getItem(index);
            	if (oldList != null)
            		oldPrj = oldList.getProject(currPrj.getName());
            	// Reuse needs both a same-named old project and an equal update number; a reused
            	// project still rebuilds its search index for this refresh event.
            	if (oldPrj != null && oldPrj.getNumUpd() == currPrj.getNumUpd()) {
            		// Old project needs no update - use it
            		newPrj = oldPrj; 
            		newPrj.buildSearchIndex(refreshEvent);
            	} else
            		// Nothing to handover - reset or new project
            		newPrj = new FHSearchProject(gblData, currPrj, refreshEvent);  
            	addProject(newPrj);
            }
	}
	
	public FHSearchProject getProject(String prjName) {
		if(prjName == null) return null;
		return m_prjsMap.get(prjName.toUpperCase());
	}
	
	private void addProject(FHSearchProject prj) {
		m_prjsMap.put(prj.getName().toUpperCase(), prj);
		m_prjList.add(prj);
	}

	@Override
	public void search(String strQuery, String strLanguage, SearchIndexData.SearchResultList results)
	{
		// Each project appends its hits to the shared results object.
		Iterator<FHSearchProject> iter = m_prjList.iterator();;
		FHSearchProject currPrj;
		while (iter.hasNext()) {
			currPrj = iter.next();
			currPrj.search(strQuery, strLanguage, results);
		}
	}
}
