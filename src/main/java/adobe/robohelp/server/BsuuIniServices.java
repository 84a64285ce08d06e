/*
 * Reads one value from an INI-style file. It scans for the first line matching "[section]",
 * ignoring case, then returns the trimmed text after "setting=" within that section. A missing
 * file, a read error or no match returns the caller's default.
 */
package adobe.robohelp.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class BsuuIniServices {
	/**
	 * Log4j logger.
	 */
	private static Logger logger = Logger.getLogger(BsuuIniServices.class.getName());
	
	public static String iniGetPrivateProfileString(String section, String setting, String strDefault, String strLngFile)
	{
		String strRet = strDefault;
		section = "[" + section + "]";
		UnicodeFileReader read = null;
		BufferedReader bfr = null;
		try
		{
			read = new UnicodeFileReader(new FileInputStream(strLngFile));
			bfr = new BufferedReader(read);
			String strLine;
			boolean bFoundSection = false;
			while((strLine = bfr.readLine()) != null)
			{
				strLine = StringUtil.trimString(strLine);
				if (strLine.isEmpty())
				{
					continue;
				}
				
				// Only the first matching header opens the search; a later header of the same name
				// ends it through isSection.
				if (bFoundSection == false && strLine.equalsIgnoreCase(section))
				{
					bFoundSection = true;
					continue;
				}
				
				//Inside the section: look for the setting, stop at the next section
				if(bFoundSection)
				{
					// The setting name is case-sensitive and must be followed directly by '=';
					// under the section, "Size= 12" yields "12".
					if(strLine.startsWith(setting) && strLine.charAt(setting.length()) == '=')
					{
						strRet = strLine.substring(setting.length() + 1).trim();
						break;
					}
					if(isSection(strLine))
					{
						break;
					}
				}
			}
		}
		catch(FileNotFoundException fnExcp)
		{
			logger.warn("", fnExcp);
		}
		catch(IOException ioExcp)
		{
			logger.warn("", ioExcp);
		}
		finally
		{
			try 
			{
				if (bfr != null)
					bfr.close();
				if (read != null)
					read.close();
			} 
			catch (IOException e) 
			{
				logger.warn("", e);
			} 
		}
		return(strRet);
	}
	
	/**
	 * Any line at least two characters long that starts with '[' and ends with ']' counts as a
	 * header.
	 */
	private static boolean isSection(String strLine)
	{
		boolean bRet = false;
		if(strLine.length() >= 2)
		{
			if(strLine.charAt(0) == '[' && strLine.endsWith("]"))
			{
				bRet = true;
			}
		}
		return(bRet);
	}
}
