package adobe.robohelp.server;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one glossary per Flash help project plus a merged glossary, and serves them for cmd=chunk
 * and cmd=chunks.
 */
public class FHGlossaryAgent {

	private HttpServletRequest m_request;
	private HttpServletResponse m_response;

	String m_sProject;
	String m_sChunk;
	String m_sCommand;

	private ArrayList<GlossarySingleProject> m_listProjectsGlossary = new ArrayList<GlossarySingleProject>();
	private GlossaryMergedProject m_MergedProject = new GlossaryMergedProject();

	/**
	 * Rebuilds the glossary list from the current Flash help project list.
	 * 
	 * 1.
	 * if project is already there and it's burst file is the same one, nothing will be done.
	 * 2.
	 * if project is already there, but it's burst file is changed, then parse that single project.
	 * 3.
	 * if a project is new or projects were removed, the merged glossary is refreshed too.
	 * 
	 */
	public void refresh(GlobalData	gblData) 
	{
		int index = 0;
		HelpProjectList flashPrjList = gblData.getFlashHelpList();
		ArrayList<GlossarySingleProject> newGloList = new ArrayList<GlossarySingleProject>();
		boolean mergedRefreshRequired = false;

		int nPrjListSize = flashPrjList.getSize();
		int	nGloListSize = m_listProjectsGlossary.size();
		//projects number is less with burst now. Need refresh merged glossary.
		if(nPrjListSize < nGloListSize)
			mergedRefreshRequired = true;

		for (; index < nPrjListSize; index++)
		{	
			//-------------------------------------------------------
			//if this project doesn't exist, create new and append to the new list
			//if project exist, but topic file is changed, reparse it.
			//-------------------------------------------------------
			boolean projExists = false;
			HelpProject prj = flashPrjList.getItem(index);
			String projname = prj.getName();
			GlossarySingleProject existingProject = null;

			// Names are matched case-sensitively here, while the command lookups below ignore
			// case.
			for (int index_SingleProjList = 0; index_SingleProjList < nGloListSize; index_SingleProjList++)
			{
				String strProjname = m_listProjectsGlossary.get(index_SingleProjList).GetProjName();
				if (strProjname.equals(projname))
				{
					projExists = true;
					existingProject = m_listProjectsGlossary.get(index_SingleProjList);
					break;
				}
			}

			String projPath = prj.getProjectPath();
			if (!projExists)
			{
				GlossarySingleProject objNewGlossarySingleproject = new GlossarySingleProject();
				objNewGlossarySingleproject.refresh (projPath, projname, gblData);
				newGloList.add(objNewGlossarySingleproject);
				mergedRefreshRequired = true;
			}
			else
			{
				//project exists.. check if changed
				mergedRefreshRequired |= existingProject.refresh(projPath, projname, gblData);
				newGloList.add(existingProject);
			}
		}//end of for loop for Flash projects

		// The list is replaced wholesale, so glossaries of projects no longer listed are dropped,
		// and order follows the project list.
		m_listProjectsGlossary = newGloList;

		if (mergedRefreshRequired)
			m_MergedProject.refresh(gblData, this);

	}

	public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData	gblData) throws IOException
	{
		// Request and response are kept in fields for the helper methods of this call.
		m_request = request;
		m_response = response;

		Initialize();

		// Any other command writes no response.
		if(m_sCommand.equals("chunk"))
		{
			DoCommand_Chunk(gblData);
		}
		else if(m_sCommand.equals("chunks"))
		{
			DoCommand_Chunks(gblData);
		}
	}

	private void DoCommand_Chunk(GlobalData	gblData) throws IOException 
	{

		// A non-numeric chunk value throws NumberFormatException out of doCommand.
		int index = Integer.parseInt(m_sChunk);
		String	glossaryChunk = "";

		// Only "true", ignoring case, serves the merged glossary. Otherwise the first project
		// whose name matches ignoring case is used.
		if (!gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true"))
		{
			for(int i = 0; i < m_listProjectsGlossary.size(); i++)
			{		
				if (m_listProjectsGlossary.get(i).GetProjName().equalsIgnoreCase(m_sProject))
				{
					glossaryChunk = m_listProjectsGlossary.get(i).GetGlossaryChunk(index);
					break;
				}
			}
		}
		else
		{
			glossaryChunk = m_MergedProject.GetGlossaryChunk(index);
		}

		// An unknown project or an empty chunk still returns a well-formed empty document.
		if(glossaryChunk.isEmpty())
		{
			glossaryChunk = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Glossarydata />";
		}

		ServerCOMUtils.WriteXmlToResponse(m_response, glossaryChunk);
	}

	private void DoCommand_Chunks(GlobalData gblData) throws IOException 
	{
		String mergedGlossaryRoot = "";

		if (!gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true"))
		{
			for(int i = 0; i < m_listProjectsGlossary.size(); i++)
			{		
				if (m_listProjectsGlossary.get(i).GetProjName().equalsIgnoreCase(m_sProject))
				{
					mergedGlossaryRoot = m_listProjectsGlossary.get(i).GetGlossaryRoot();
					break;
				}
			}
		}
		else
		{
			mergedGlossaryRoot = m_MergedProject.GetGlossaryRoot();
		}

		if(mergedGlossaryRoot == null || mergedGlossaryRoot.isEmpty())
			mergedGlossaryRoot = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><glossary />";

		ServerCOMUtils.WriteXmlToResponse(m_response, mergedGlossaryRoot);

	}

	private void Initialize()
	{
		String strQuery = m_request.getQueryString();
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);

		m_sCommand = curlQuery.getParamValue("cmd");
		m_sProject = curlQuery.getParamValue("prj");
		//if this is not set, the project may be passed in the parameter 'project'
		if (m_sProject.isEmpty())
			m_sProject = curlQuery.getParamValue("project");
		m_sChunk = curlQuery.getParamValue("chunk");
	}

	public ArrayList<GlossarySingleProject> GetGlossarySingleProjectList(){
		return m_listProjectsGlossary;
	}

}
