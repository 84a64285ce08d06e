/*
 * STAND-IN for the maker's licence check, which is not part of this repository.
 * It always refuses: getLicense() is false whatever the install path, setting or date.
 */
package adobe.robohelp.server;

public class RHLicenseManager {
	public static RHLicenseManager getInstance(String strInstallPath) {
		return new RHLicenseManager();
	}

	public boolean getLicense() {
		return false;
	}
}
