package adobe.robohelp.server;

public class FramIndexAgent
  extends RespIndexAgent
{
  /**
   * Directs indexing at the frameless project list.
   */
  @Override
  public HelpProjectList getProjects(GlobalData gblData)
  {
    return gblData.getFramelessList();
  }
}
