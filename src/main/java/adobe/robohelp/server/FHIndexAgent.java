/*
 * Serves a help index over HTTP for the FlashHelp project list, keeping one IndexSingleProject per
 * project plus an IndexMergedProject across all of them. refresh rebuilds the per-project list
 * from GlobalData, reusing entries whose names match, and refreshes the merged index only when
 * something changed. doCommand reads the query into fields, then sends "chunk" requests to return
 * one index chunk and "chunks" requests to return the index root. When the MergeAllProjects
 * property is "true" the merged project answers; otherwise the answer comes from the project named
 * in the request.
 */
package adobe.robohelp.server;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Index agent - program agent which provides API for using project index data
 *
 */
public class FHIndexAgent
{
	/**
	 * Set by doCommand and read by the handlers it calls, so these fields describe only the latest
	 * request.
	 */
	private HttpServletRequest   m_request;   // http request object
	private HttpServletResponse  m_response;  // http response object
	private String               m_sCommand;  // Command from "cmd" parameter
	private String               m_sProject;  // Project from "prj" (or "project") parameter
	private String               m_sChunk;    // Chunk from "chunk" parameter
	
	/**
	 * Per-project indexes in the order of the FlashHelp project list; each refresh replaces the
	 * whole list.
	 */
	private ArrayList<IndexSingleProject>  m_listProjectsIndex = new ArrayList<IndexSingleProject>();
	private IndexMergedProject m_MergedProject = new IndexMergedProject();
	
	
	public void refresh(GlobalData gblData)
	{
		int index =0;
		
		HelpProjectList flashPrjList = gblData.getFlashHelpList();
		ArrayList<IndexSingleProject>  newFhList=new  ArrayList<IndexSingleProject> ();
		
        boolean mergedRefreshRequired = false;

        //If there are less projects than before, then we
        //definitely need to refresh the merged project
        int nPrjListSize = flashPrjList.getSize();;
        int nIdxListSize = m_listProjectsIndex.size();
        // A shorter list means some project was dropped, which none of the per-project checks
        // below would notice.
        if(nPrjListSize < nIdxListSize)
        	mergedRefreshRequired = true;

        //Loop through the project list
		for (; index < nPrjListSize; ++index)
		{
			boolean projExists = false;

			HelpProject prj = flashPrjList.getItem(index);
			String projname = prj.getName();
			
			IndexSingleProject existingProject = null;
			int index_SingleProjList = 0;

			//Now look for the project in the old list
			for(; index_SingleProjList < nIdxListSize; ++index_SingleProjList)
			{
				// Names match exactly and case-sensitively; the first match wins.
				String strProjname = m_listProjectsIndex.get(index_SingleProjList).GetProjName();

				if(strProjname.equals(projname))
                {
             		projExists = true;
             		existingProject = m_listProjectsIndex.get(index_SingleProjList);
                    break;
                }
			}
			
			String projPath = prj.getProjectPath();
			String strProjUrl = prj.getProjectUrl(gblData.getProperty("ProjectsUrlBase"),
						gblData.getProperty("ProjectsDirBase"));

			// A name absent from the old list gets a fresh index, and that always forces a merged
			// refresh.
			if(!projExists) {
				
				IndexSingleProject objNewIndexSingleproject = new IndexSingleProject();
				objNewIndexSingleproject.refresh(projPath, strProjUrl, projname, gblData);
				
				newFhList.add(objNewIndexSingleproject);     
				
				
                //As the new project is added, the merged prject need to be refreshed
				mergedRefreshRequired = true;
			}
			else {
				
                // A reused entry forces a merged refresh only when its own refresh returns true;
                // the OR keeps any earlier true.
                mergedRefreshRequired |= existingProject.refresh(projPath, strProjUrl, projname, gblData);
	
				newFhList.add(existingProject);
			}
		}
		
		// Projects no longer in the FlashHelp list are dropped here, since only entries visited
		// above are kept. This is assigned before the merged refresh, which is handed this agent
		// and can read the current list through GetIndexSingleProjectList.
		m_listProjectsIndex = newFhList;

        if(mergedRefreshRequired) {
        	
            m_MergedProject.refresh(gblData, this);
        }
	}

	
	/**
	 * Commands other than "chunk" and "chunks" write nothing to the response.
	 */
	public void doCommand(HttpServletRequest request,
                          HttpServletResponse response,
                          GlobalData gblData) throws IOException
	{
		m_request = request;
		m_response = response;

		// Initialize query
		Initialize();

        // Process command
        if (m_sCommand.equals("chunk"))
            DoCommand_Chunk(gblData);

        else if (m_sCommand.equals("chunks"))
            DoCommand_Chunks(gblData);
	}

	
	private void DoCommand_Chunk(GlobalData gblData) throws IOException
	{	
		// A non-numeric chunk parameter makes parseInt throw NumberFormatException.
		int index = Integer.parseInt(m_sChunk);
		String indexChunk = "";
		// Here project names match ignoring case, unlike the exact match used by refresh.
		if (!gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true")) {
			
			for(int i=0;i<m_listProjectsIndex.size();i++) {
				
				if(m_listProjectsIndex.get(i).GetProjName().equalsIgnoreCase(m_sProject))
                {
                    indexChunk = m_listProjectsIndex.get(i).GetIndexChunk(index);
                    break;
                }
			}
		}
		else
		{
			indexChunk = m_MergedProject.GetIndexChunk(index);
		}
		// An empty result, for example when no project name matches, is replaced by an empty
		// Indexdata document so the client still gets XML.
		if (indexChunk.isEmpty() )
            indexChunk = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Indexdata />";

		ServerCOMUtils.WriteXmlToResponse(m_response, indexChunk);		
	}
	
	private void DoCommand_Chunks(GlobalData gblData) throws IOException
	{
		String mergedIndexRoot = "";
		
		if (!gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true")) {
				
				for(int i=0;i<m_listProjectsIndex.size();i++) {
					if(m_listProjectsIndex.get(i).GetProjName().equalsIgnoreCase(m_sProject))
	                {
						mergedIndexRoot = m_listProjectsIndex.get(i).GetIndexRoot();
	                    break;
	                }
				}
		}
		else
		{
			mergedIndexRoot = m_MergedProject.GetIndexRoot();
		}
		// A null or empty root, including the no-match case, falls back to an empty index element.
		if (mergedIndexRoot == null || mergedIndexRoot.isEmpty())
			ServerCOMUtils.WriteXmlToResponse(m_response, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><index />");
		else
			ServerCOMUtils.WriteXmlToResponse(m_response, mergedIndexRoot);
	}
	
	
	private void Initialize()
	{
		String strQuery = m_request.getQueryString();
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		m_sCommand = curlQuery.getParamValue("cmd");
		m_sProject = curlQuery.getParamValue("prj");
		// The "prj" parameter takes priority; "project" is read only when "prj" is empty.
		if (m_sProject.isEmpty())
			m_sProject = curlQuery.getParamValue("project");
		m_sChunk = curlQuery.getParamValue("chunk");
	}
	
	/**
	 * Returns the list object itself; refresh swaps in a new list rather than editing it, so a
	 * reference held across a refresh keeps the old projects.
	 */
	public ArrayList<IndexSingleProject> GetIndexSingleProjectList() {
		return m_listProjectsIndex;
	}
	

}
