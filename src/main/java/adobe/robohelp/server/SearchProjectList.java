/*
 * Groups several search projects so one query runs against all of them. Names are matched
 * case-insensitively through uppercased map keys. The list fixes the search order, and each
 * project appends to the same result list, so results build up in the order the projects were
 * added.
 */
package adobe.robohelp.server;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Aggregated project list
 * 
 */
class SearchProjectList  implements SearchIndexData.ISearchInterface{
    public HashMap<String, SearchProject> m_prjsMap;
    public ArrayList<SearchProject> m_prjList;
    public SearchProjectList(){
        m_prjsMap = new HashMap<String,SearchProject>();
        m_prjList = new ArrayList<SearchProject>();
    }
    public SearchProject getProject(String prjName){
        if (null == prjName)
            return null;
        return m_prjsMap.get(prjName.toUpperCase());
    }
    public void addProject(SearchProject prj){
        // Adding a second project with the same name replaces the map entry, but the list keeps
        // both, so both are searched.
        m_prjsMap.put(prj.getName().toUpperCase(), prj);
        m_prjList.add(prj);
    }
    @Override
    public void search(String strQuery, String strLanguage, SearchIndexData.SearchResultList results) {
    	for(SearchProject currPrj : m_prjList)
    		currPrj.search(strQuery, strLanguage, results);
    }
}
