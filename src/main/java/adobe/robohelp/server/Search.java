package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Full-text search of the Responsive HTML5 or Frameless projects of an area (cmd=search, project or prj, quesn or
 * question), answered in FlashHelp's result form: &lt;ftstdata&gt;&lt;topic name url rank summary/&gt;...&lt;/ftstdata&gt;.
 * A project searched with its own published index answers &lt;ftstdata clientindex="1" url="project URL"/&gt;.
 */
public abstract class Search {
	protected SearchProjectList m_projList;
	private GlobalData m_gblData;
	private DatabaseManager m_dbMgr;

	public Search(GlobalData gblData, DatabaseManager dbMgr) {
		m_gblData = gblData;
		m_dbMgr = dbMgr;
	}

	public GlobalData getM_gblData() {
		return m_gblData;
	}

	/** The URL of the project. */
	public abstract String getProjectPath(String strProj);

	private static String parameter(HttpServletRequest request, String strName, String strOtherName) {
		// The first name wins unless it is missing or empty; the result is never null.
		String strValue = request.getParameter(strName);
		if (strValue == null || strValue.isEmpty())
			strValue = request.getParameter(strOtherName);
		return (strValue == null) ? "" : strValue;
	}

	public void doCommand(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String strProj = parameter(request, "project", "prj");
		String strQues = parameter(request, "quesn", "question");
		// Without cmd=search or a project list, nothing is written to the response.
		if (!"search".equalsIgnoreCase(request.getParameter("cmd")) || m_projList == null)
			return;
		SearchIndexData.ISearchInterface searchProj;
		// With merging on, every project is searched and the project name does not pick one.
		if (m_gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true"))
			searchProj = m_projList;
		else
			searchProj = m_projList.getProject(strProj);
		// An unknown project gets no answer at all.
		if (searchProj == null)
			return;
		SearchIndexData.SearchResultList searchResults = new SearchIndexData.SearchResultList();
		searchProj.search(strQues, "", searchResults);
		// The client searches its own published index, so only the project's URL is sent, and
		// nothing is logged.
		if (searchResults.bClientIndex) {
			ServerCOMUtils.WriteXmlToResponse(response,
					"<ftstdata clientindex=\"1\" url=\"" + EscapeText.forXML(getProjectPath(strProj)) + "\"/>");
			return;
		}
		ServerCOMUtils.WriteXmlToResponse(response, FlashHelpSearch.FormatSearchResult(searchResults));
		// Logging is skipped only for log=0; a missing log parameter still logs.
		if (!"0".equals(request.getParameter("log")))
			m_dbMgr.LogNLSSolutionData(m_gblData.getAreaName(), request, searchResults, strQues);
	}
}
