/*
 * Search over responsive help projects, whose project list can be swapped at runtime behind a
 * read-write lock.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ResponsiveSearch extends Search
{
  ReentrantReadWriteLock prjRWLock = new ReentrantReadWriteLock();
  
  public ResponsiveSearch(GlobalData gblData, DatabaseManager dbMgr)
  {
    super(gblData, dbMgr);
  }

  public void refresh(int refreshEvent)
  {
    // The new list is built from the responsive help projects and the current list, so unchanged
    // projects can be reused, then replaces the current list in a single locked assignment.
    ResponsiveSearchProjectList newPrjs = new ResponsiveSearchProjectList(this
        .getM_gblData(), getM_gblData().getResponsiveList(), getRespPrjList(),
        refreshEvent);
    this.setPrjList(newPrjs);
  }
  
  @Override
  public String getProjectPath(String strProj)
  {
    // Resolves the project URL from the ProjectsUrlBase and ProjectsDirBase properties.
    HelpProjectList projList = getM_gblData().getResponsiveList();
    HelpProject proj = projList.getProject(strProj);
    String strProjUrl = proj.getProjectUrl(
        this.getM_gblData().getProperty("ProjectsUrlBase"), 
        this.getM_gblData().getProperty("ProjectsDirBase"));
    return strProjUrl;
  }
  
  public SearchProjectList getRespPrjList()
  {
    SearchProjectList retPrjs;
    prjRWLock.readLock().lock();
    retPrjs = m_projList;
    prjRWLock.readLock().unlock();
    return retPrjs;
  }

  public void setPrjList(ResponsiveSearchProjectList newPrjs)
  {
    prjRWLock.writeLock().lock();
    m_projList = newPrjs;
    prjRWLock.writeLock().unlock();
  }

}
