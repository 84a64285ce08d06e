/*
 * Search over frameless help projects. refresh builds a new FramelessSearchProjectList from the
 * current one and swaps it in under this class's own lock. getProjectPath resolves a project's URL
 * from the ProjectsUrlBase and ProjectsDirBase properties.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FramelessSearch
  extends Search
{
  /**
   * Guards reads and writes of the inherited m_projList, so a refresh swaps the whole list at
   * once.
   */
  ReentrantReadWriteLock prjRWLock = new ReentrantReadWriteLock();
  
  public FramelessSearch(GlobalData gblData, DatabaseManager dbMgr)
  {
    super(gblData, dbMgr);
  }
  
  public void refresh(int refreshEvent)
  {
    FramelessSearchProjectList newPrjs = new FramelessSearchProjectList(getM_gblData(), 
      getM_gblData().getFramelessList(), getPrjList(), refreshEvent);
    setPrjList(newPrjs);
  }
  
  @Override
  public String getProjectPath(String strProj)
  {
    HelpProjectList projList = getM_gblData().getFramelessList();
    HelpProject proj = projList.getProject(strProj);
    String strProjUrl = proj.getProjectUrl(getM_gblData().getProperty("ProjectsUrlBase"), 
      getM_gblData().getProperty("ProjectsDirBase"));
    return strProjUrl;
  }
  
  public SearchProjectList getPrjList()
  {
    this.prjRWLock.readLock().lock();
    SearchProjectList retPrjs = this.m_projList;
    this.prjRWLock.readLock().unlock();
    return retPrjs;
  }
  
  public void setPrjList(SearchProjectList newPrjs)
  {
    this.prjRWLock.writeLock().lock();
    this.m_projList = newPrjs;
    this.prjRWLock.writeLock().unlock();
  }
}
