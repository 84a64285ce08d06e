/*
 * Serves FlashHelp tables of contents over HTTP, keeping one FHTocSingleProject per FlashHelp
 * project plus a merged TOC built from the top-level projects. refresh rebuilds the per-project
 * list from GlobalData and reuses entries by name. It then rebuilds the merged TOC only when a
 * project was added, dropped or reported a change. doCommand reads the query into fields and
 * handles "chunk" and "chunks". With MergeAllProjects set to "true", the root comes from the
 * merged TOC; that root's URL asks for chunk -1, the only chunk served from the merged project.
 */
package adobe.robohelp.server;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FHTOCAgent
{
	/**
	 * Overwritten by each doCommand call and read by the handlers it invokes.
	 */
	private HttpServletRequest   m_request;   // http request object
	private HttpServletResponse  m_response;  // http response object
	private String               m_sCommand;  // Command from "cmd" parameter
	private String               m_sProject;  // Project from "project" (or "prj") parameter
	private String               m_sChunk;    // Chunk from "chunk" parameter
	
	private ArrayList<FHTocSingleProject>  m_listProjectsToc = new ArrayList<FHTocSingleProject>();

	private  FHTocMergedProject m_MergedProject = new FHTocMergedProject();

	public  void  refresh(GlobalData gblData)
	{	
		int index =0;
		
		HelpProjectList flashPrjList = gblData.getFlashHelpList();
		
		ArrayList<FHTocSingleProject>  newFhList=new  ArrayList<FHTocSingleProject> ();
		
        boolean mergedRefreshRequired = false;

        //If there are less projects than before, then we
        //definitely need to refresh the merged project
        int nPrjListSize = flashPrjList.getSize();;
        int nTocListSize = m_listProjectsToc.size();
        if(nPrjListSize < nTocListSize)
        	mergedRefreshRequired = true;

        //Loop through the project list
		for (; index < nPrjListSize; ++index)
		{
			boolean projExists = false;

			HelpProject prj = flashPrjList.getItem(index);
			String projname = prj.getName();
			
			FHTocSingleProject existingProject = null;
			int index_SingleProjList = 0;

			//Now look for the project in the old list
			for(; index_SingleProjList < nTocListSize; ++index_SingleProjList) {
				// Names match exactly and case-sensitively; the first hit is carried over into the
				// new list as the same object.
				String strProjname=m_listProjectsToc.get(index_SingleProjList).GetProjName();
				if(strProjname.equals(projname)) {
             		projExists = true;
             		existingProject=m_listProjectsToc.get(index_SingleProjList);
                    break;
                }
			}
			
			String projPath = prj.getProjectPath();
			String strProjUrl = prj.getProjectUrl(gblData.getProperty("ProjectsUrlBase"),
					  gblData.getProperty("ProjectsDirBase"));
			if(!projExists) {
				
				FHTocSingleProject objNewTocSingleproject=new FHTocSingleProject();
				objNewTocSingleproject.refresh(projPath,strProjUrl, projname, gblData);
				
				newFhList.add(objNewTocSingleproject);   
				
                //As the new project is added, the merged prject need to be refreshed
				mergedRefreshRequired = true;
			}
			else {
				
                // A reused project forces the merged rebuild only when its refresh returns true;
                // the OR keeps any earlier true.
                mergedRefreshRequired |= existingProject.refresh(projPath, strProjUrl, projname, gblData);
	
				newFhList.add(existingProject);
			}

		}
		
		gblData.GetServletContext().log("refreshed single project list");

		// Set before the merged refresh because FHTocMergedProject reads the top-level projects
		// back through GetTocSingleProjectList.
		m_listProjectsToc=newFhList;

        if(mergedRefreshRequired) {
           m_MergedProject.refresh(gblData, this);
        }
	}

	
	public void doCommand(HttpServletRequest request,
                          HttpServletResponse response,
                          GlobalData gblData) throws IOException
	{		
		m_request = request;
		m_response = response;

		// Initialize query
		Initialize();

		// Process command
		if (m_sCommand.equals("chunk")) {
			              
            DoCommand_Chunk(gblData);
		}
        else if (m_sCommand.equals("chunks")) {

            DoCommand_Chunks(gblData);
        }
	}

	
	private void DoCommand_Chunk(GlobalData gblData) throws IOException
	{	
		int index = Integer.parseInt(m_sChunk);
		String tocChunk ="<?xml version=\"1.0\" encoding=\"utf-8\" ?><tocdata />";
		
		// The per-project lookup runs unless merging is on and chunk -1 is asked for. Example:
		// with merging on, chunk=-1 returns the merged tocdata, while chunk=3 still looks up chunk
		// 3 of the named project. Names match case-sensitively; with no match, the empty tocdata
		// default is sent.
		if (!gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true") || index!=-1) {
			for(int i=0;i<m_listProjectsToc.size();i++) {
				if(m_listProjectsToc.get(i).GetProjName().equals(m_sProject)) {
					tocChunk=m_listProjectsToc.get(i).GetTocChunk(index);
					break;
				}
			}
		}
		else
		{
			tocChunk = m_MergedProject.GetTocChunk(index);
		}
	
		ServerCOMUtils.WriteXmlToResponse(m_response, tocChunk);
			
	}

	
	private void DoCommand_Chunks(GlobalData gblData) throws IOException
	{
		String TocRoot = "";
		
		if (!gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true")) {
			
			for(int i=0;i<m_listProjectsToc.size();i++) {
				
				if(m_listProjectsToc.get(i).GetProjName().equals(m_sProject)) {
					TocRoot = m_listProjectsToc.get(i).GetTocRoot();
					break;
				}
			}
		}
		else
		{
			TocRoot = m_MergedProject.GetTocRoot();
		}
		
		// Only null selects the empty toc fallback; an empty string, as left when no project name
		// matches, is written unchanged.
		if(TocRoot!=null)
			ServerCOMUtils.WriteXmlToResponse(m_response, TocRoot);
		else
			ServerCOMUtils.WriteXmlToResponse(m_response, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><toc />");
		
	}

	
	private void Initialize()
	{
		String strQuery = m_request.getQueryString();
	  	
	  	CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
	  	m_sCommand = curlQuery.getParamValue("cmd");
	  	m_sProject = curlQuery.getParamValue("project");
	  	// "project" takes priority here, the reverse of the index agent; the merged root URL uses
	  	// "prj", which is read when "project" is empty.
	  	if (m_sProject.isEmpty())
	  		m_sProject = curlQuery.getParamValue("prj");
	  	m_sChunk = curlQuery.getParamValue("chunk");
	}
	
	public ArrayList<FHTocSingleProject> GetTocSingleProjectList() {
		return m_listProjectsToc;
	}
	
}
