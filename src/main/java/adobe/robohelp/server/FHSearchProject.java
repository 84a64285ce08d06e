/*
 * FlashHelp search project that sets up its SearchProject base as a FlashHelpPro request and
 * exposes the base's timestamp and name.
 */
package adobe.robohelp.server;

public class FHSearchProject extends SearchProject {
	
	public FHSearchProject(GlobalData gblData, HelpProject helpPrj, int refreshEvent) {
		super(gblData, helpPrj);
		
		init(CSystemManager.RequestType.FlashHelpPro, refreshEvent);
	}
	
	@Override
	public long getNumUpd() {
		return nTimestamp;
	}
	
	@Override
	public String getName() {
		return strProjectName;
	}

}
