package adobe.robohelp.server;

/**
 * The <code>SysFramelessProject</code> class is a frameless HTML5 project.
 */
public class SysFramelessProject extends HTML5Project {
	/**
	 * @param helpPrj HelpProject object
	 * @param upd The updates of the project
	 * @param strPrjBaseUrl The address of the server
	 * @param strPrjBaseDir The directory of the projects
	 */
	public SysFramelessProject(HelpProject helpPrj, long upd, String strPrjBaseUrl, String strPrjBaseDir) {
		// Adds nothing to HTML5Project; the subtype lets SysFramelessProjList cast its previous
		// entries.
		super(helpPrj, upd, strPrjBaseUrl, strPrjBaseDir);
	}
}
