/*
 * Builds the search project list in the same order as the help project list, reusing a previous
 * entry by name when its update count is unchanged.
 */
package adobe.robohelp.server;

class ResponsiveSearchProjectList extends SearchProjectList
{

  String m_strDefaultProject;
  private GlobalData m_gblData;

  public ResponsiveSearchProjectList(GlobalData gblData, HelpProjectList helpPrjs,
    SearchProjectList oldList, int refreshEvent)
  {

    m_gblData = gblData;
    m_strDefaultProject = helpPrjs.getDefPrjName();

    SearchProject oldPrj = null;
    SearchProject newPrj = null;

    int nSize = helpPrjs.getSize();
    for (int index = 0; index < nSize; index++)
    {
      oldPrj = null;
      newPrj = null;
      HelpProject currPrj = helpPrjs.getItem(index);

      if (oldList != null)
      {
        oldPrj = oldList.getProject(currPrj.getName());
      }

      // Reuse the old search project if the help project has not been updated
      if (oldPrj != null && oldPrj.getNumUpd() == currPrj.getNumUpd())
      {
        newPrj = oldPrj;
        newPrj.buildSearchIndex(refreshEvent);
      }
      else
      {
        newPrj = new ResponsiveSearchProject(gblData, currPrj, refreshEvent);
      }

      this.addProject(newPrj);
    }
  }
  
  
}
