/*
 * Command-line check of whether a database connection can be opened with the given settings. main
 * parses five options, loads the named JDBC driver from a jar and connects. It exits with 0 only
 * when the connection opens and reports itself valid, and with 1 otherwise. ParseArgs must run
 * first, since TestConnection reads the fields it sets.
 */
package adobe.robohelp.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

//Test if database connection can be established with supplied parameters
public class ConfigMgrCallBack {
		private static final Logger logger = Logger.getLogger(ConfigMgrCallBack.class.getName());
		private String userName;
		private String passWord;
		private String dbUrl;
		private String driverClassName;
		private String jarFile;
		
		public static void main(String[] args) {
			ConfigMgrCallBack configMgr = new ConfigMgrCallBack();
			boolean bRet = configMgr.ParseArgs(args);
			if (bRet == false)
				System.exit(1);
			bRet = configMgr.TestConnection();
			if (bRet == false)
				System.exit(1);
			else
				System.exit(0);
		}

		private boolean ParseArgs(String[] args) {
			// Values are collected in this order, so values.get(0) to get(4) match these five
			// options whatever their order on the command line. Names match case-insensitively,
			// and the first occurrence wins.
			String[] accepted = { "-dname", "-jfile", "-dburl", "-user", "-pwd" };
			Vector<String> values = new Vector<String>();
			for (int i = 0; i < accepted.length; ++i) {
				String opt = accepted[i];
				int j;
				// The scan stops before the last argument, so an option given last with no value
				// after it counts as missing and fails the parse.
				for (j = 0; j < args.length - 1; ++j) {
					String arg = args[j];
					if (arg.equalsIgnoreCase(opt)) {
						values.add(args[j + 1]);
						break;
					}
				}
				// option not found (the loop ran to its end)
				if (j >= args.length - 1) {
					logger.warn("Incorrect command line arguments\r\n. Correct format is java ConfigMgrCallBack -dname \"driverClassName\" -jfile \"jarFile\" -dburl \"URL\" -user \"name\" -pwd \"pass\"");
					return false;
				}
			}
			this.driverClassName = values.get(0);
			this.jarFile = values.get(1);
			this.dbUrl = values.get(2);
			this.userName = values.get(3);
			this.passWord = values.get(4);
			return true;
		}
		
		private boolean TestConnection() {
			try {
				URL[] urls = new URL[] { new File(this.jarFile).toURI().toURL() };
				// The jar is loaded through a child of this class's loader, so the driver class is
				// found there without being on the class path.
				URLClassLoader child = new URLClassLoader(urls, getClass().getClassLoader());
				@SuppressWarnings("unchecked")
				Class<Driver> classToLoad = (Class<Driver>) Class.forName(this.driverClassName, true, child);
				Driver driver = classToLoad.newInstance();
				Properties info = new Properties();
				info.setProperty("user", this.userName);
				info.setProperty("password", this.passWord);
      	// A JDBC driver returns null when it does not accept the URL, and that case returns false.
      	// isValid(0) applies no timeout.
      	Connection conn = driver.connect(dbUrl, info);
				if (conn == null)
					return false;
				boolean bRet = conn.isValid(0);
				conn.close();
				return bRet;

			} catch (Exception ex) {
				logger.warn("", ex);
				return false;
			}
		}
	};
