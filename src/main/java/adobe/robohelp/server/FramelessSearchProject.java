/*
 * Search project for frameless output: construction runs init with the Frameless request type, and
 * getNumUpd reports nTimestamp, which FramelessSearchProjectList compares with the help project's
 * count to decide whether to reuse this object.
 */
package adobe.robohelp.server;

public class FramelessSearchProject
  extends SearchProject
{
  public FramelessSearchProject(GlobalData gblData, HelpProject helpPrj, int refreshEvent)
  {
    super(gblData, helpPrj);
    init(CSystemManager.RequestType.Frameless, refreshEvent);
  }
  
  @Override
  public long getNumUpd()
  {
    return this.nTimestamp;
  }
  
  @Override
  public String getName()
  {
    return this.strProjectName;
  }
}
