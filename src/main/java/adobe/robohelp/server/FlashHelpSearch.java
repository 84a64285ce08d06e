/*
 * Answers full-text search requests for help projects. doCommand reads the request parameters and
 * picks either the whole project list (when MergeAllProjects is true) or one named project. It
 * runs the search, writes the results as XML and, unless log=0, records the query and results in
 * the database. refresh swaps in a new project list under a read-write lock, so readers always get
 * one whole list; refresh must run before searches, since the list is null until then.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlashHelpSearch
{
  private GlobalData m_gblData;
  private FHSearchProjectList m_projList;
  ReentrantReadWriteLock prjRWLock;
  private DatabaseManager m_dbMgr;
  
  public FlashHelpSearch(GlobalData gblData, DatabaseManager dbMgr)
  {
    this.m_gblData = gblData;
    this.m_projList = null;
    this.prjRWLock = new ReentrantReadWriteLock();
    this.m_dbMgr = dbMgr;
  }
  
  public void doCommand(HttpServletRequest request, HttpServletResponse response)
  {
    String strProj = request.getParameter("prj");
    if (strProj == null) {
      strProj = "";
    }
    String strCmd = request.getParameter("cmd");
    if (strCmd == null) {
      strCmd = "";
    }
    String strQues = request.getParameter("question");
    if (strQues == null) {
      strQues = "";
    }
    String strLog = request.getParameter("log");
    // Logging stays on unless the log parameter is exactly "0".
    boolean bLog = true;
    if ((strLog != null) && (strLog.equals("0"))) {
      bLog = false;
    }
    // Only the "search" command is handled; any other command, or an unknown project, writes
    // nothing to the response.
    if (strCmd.equalsIgnoreCase("search"))
    {
      SearchIndexData.ISearchInterface searchProj;
      if (this.m_gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true")) {
        searchProj = this.m_projList;
      } else {
        searchProj = this.m_projList.getProject(strProj);
      }
      if (searchProj != null)
      {
        SearchIndexData.SearchResultList searchResults = new SearchIndexData.SearchResultList();
        searchProj.search(strQues, "", searchResults);
        String strResult = FormatSearchResult(searchResults);
        ServerCOMUtils.WriteXmlToResponse(response, strResult);
        if (bLog) {
          this.m_dbMgr.LogNLSSolutionData(this.m_gblData.getAreaName(), request, searchResults, strQues);
        }
      }
    }
  }
  
  /**
   * Each hit becomes a topic element whose rank is its 1-based position, e.g. three results get
   * ranks 1, 2 and 3. The summary is left empty when the list has no context; otherwise the
   * context is escaped for XML and then passed through forFlashXML.
   */
  static String FormatSearchResult(SearchIndexData.SearchResultList searchResults)
  {
    StringBuffer strResult = new StringBuffer("<ftstdata>");
    String strLine = "";
    if (!searchResults.bHasCtxt) {
      strLine = "<topic name=\"%s\" url=\"%s\" rank=\"%s\" summary=\"\"/>";
    } else {
      strLine = "<topic name=\"%s\" url=\"%s\" rank=\"%s\" summary=\"%s\"/>";
    }
    for (int i = 0; i < searchResults.size(); i++)
    {
      SearchIndexData.SearchResult item = searchResults.elementAt(i);
      strResult.append(String.format(strLine, new Object[] { EscapeText.forXML(item.strFileName), EscapeText.forXML(item.strFileUrl), 
        Integer.valueOf(i + 1), EscapeText.forFlashXML(EscapeText.forXML(item.strCntxt)) }));
    }
    strResult.append("</ftstdata>");
    strResult.trimToSize();
    return strResult.toString();
  }
  
  /**
   * Passes the current list to the new one so it can draw on existing projects, then publishes it
   * through setPrjList.
   */
  public void refresh(int refreshEvent)
  {
    FHSearchProjectList newPrjs = new FHSearchProjectList(this.m_gblData, 
      this.m_gblData.getFlashHelpList(), getPrjList(), refreshEvent);
    setPrjList(newPrjs);
  }
  
  public FHSearchProjectList getPrjList()
  {
    this.prjRWLock.readLock().lock();
    FHSearchProjectList retPrjs = this.m_projList;
    this.prjRWLock.readLock().unlock();
    return retPrjs;
  }
  
  public void setPrjList(FHSearchProjectList newPrjs)
  {
    this.prjRWLock.writeLock().lock();
    this.m_projList = newPrjs;
    this.prjRWLock.writeLock().unlock();
  }
}
