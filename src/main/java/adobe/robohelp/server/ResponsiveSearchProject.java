/*
 * Search project that initialises itself for the ResponsiveHelp request type at the given refresh
 * event.
 */
package adobe.robohelp.server;

public class ResponsiveSearchProject extends SearchProject
{

  public ResponsiveSearchProject(GlobalData gblData, HelpProject helpPrj, int refreshEvent)
  {
    super(gblData, helpPrj);
    init(CSystemManager.RequestType.ResponsiveHelp, refreshEvent);
  }
  
}
