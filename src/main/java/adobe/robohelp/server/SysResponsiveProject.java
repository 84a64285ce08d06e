package adobe.robohelp.server;

/**
 * The <code>SysResponsiveProject</code> class is a responsive HTML5 project.
 */
public class SysResponsiveProject extends HTML5Project {
	/**
	 * @param helpPrj HelpProject object
	 * @param upd The updates of the project
	 * @param strPrjBaseUrl The address of the server
	 * @param strPrjBaseDir The directory of the projects
	 */
	public SysResponsiveProject(HelpProject helpPrj, long upd, String strPrjBaseUrl, String strPrjBaseDir) {
		// Adds nothing to HTML5Project; the subtype lets SysResponsiveProjList cast its previous
		// entries.
		super(helpPrj, upd, strPrjBaseUrl, strPrjBaseDir);
	}
}
