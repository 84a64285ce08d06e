package adobe.robohelp.server.db;

import java.io.File;
import java.io.FileFilter;

/** Accepts the table data files of a setup: &lt;Table&gt;.csv. */
public class DBDataFileFilter implements FileFilter {
	public static final String strExtension = ".csv";

	public boolean accept(File file) {
		// The extension test ignores case, so TUser.CSV is accepted; folders never are.
		return file.isFile() && file.getName().toLowerCase().endsWith(strExtension);
	}
}
