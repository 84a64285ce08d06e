/*
 * Builds the search project list for every frameless help project, in help-list order, reusing a
 * search project from the previous list when its update count matches and creating a new one
 * otherwise.
 */
package adobe.robohelp.server;

import java.util.ArrayList;
import java.util.HashMap;

public class FramelessSearchProjectList
  extends SearchProjectList
{
  HashMap<String, FramelessSearchProject> m_prjsMap;
  private ArrayList<FramelessSearchProject> m_prjList;
  String m_strDefaultProject;
  private GlobalData m_gblData;
  
  public FramelessSearchProjectList(GlobalData gblData, HelpProjectList helpPrjs, SearchProjectList oldList, int refreshEvent)
  {
    this.m_gblData = gblData;
  
    this.m_prjsMap = new HashMap();
    this.m_prjList = new ArrayList();
    
    this.m_strDefaultProject = helpPrjs.getDefPrjName();
    SearchProject oldPrj = null;
    SearchProject newPrj = null;
    int nSize = helpPrjs.getSize();
    for (int index = 0; index < nSize; index++)
    {
      oldPrj = null;
      newPrj = null;
      HelpProject currPrj = helpPrjs.getItem(index);
      if (oldList != null) {
        oldPrj = oldList.getProject(currPrj.getName());
      }
      // Reuse example: an old project reporting 5 against a help project reporting 5 is kept and
      // only its index is rebuilt for the event; a different count, or no old project of that
      // name, gives a new FramelessSearchProject.
      if ((oldPrj != null) && (oldPrj.getNumUpd() == currPrj.getNumUpd()))
      {
        newPrj = oldPrj;
        newPrj.buildSearchIndex(refreshEvent);
      }
      else
      {
        newPrj = new FramelessSearchProject(gblData, currPrj, refreshEvent);
      }
      addProject(newPrj);
    }
  }
}
