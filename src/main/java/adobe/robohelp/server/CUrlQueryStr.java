package adobe.robohelp.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Edits a query string held in a buffer. Values are escaped when written and unescaped when read.
 */
public class CUrlQueryStr {
	private StringBuffer queryBuf;
	private String strUrlPath;
	private String strScript;

	// Constructor.
	public CUrlQueryStr(String strQueryStr) {
		if (strQueryStr != null)
			queryBuf = new StringBuffer(strQueryStr);
		else
			queryBuf = new StringBuffer("");
	}

	// Get the value of the given parameter.
	public String getParamValue(String strParam) {
		// A match at position 0 is taken as is. A later match not preceded by '&' is part of a
		// longer name, so the search retries with "&name=". Example: in "xid=1&id=2", id resolves
		// to 2.
		strParam += "=";
		int nIndex = queryBuf.indexOf(strParam);

		// Find out the exact parameter.
		if ((nIndex > 0) && (queryBuf.charAt(nIndex - 1) != '&')) {
			strParam = "&" + strParam;
			nIndex = queryBuf.indexOf(strParam);
		}

		if (nIndex >= 0) {
			nIndex += strParam.length();

			int nLastIndex = queryBuf.indexOf("&", nIndex);
			if (nLastIndex < 0)
				nLastIndex = queryBuf.length();

			return unescape(queryBuf.substring(nIndex, nLastIndex));
		} else {
			// Return a blank string if the parameter not found.
			return "";
		}
	}

	// Put a parameter-value pair at the end of the query.
	public void putParam(String name, String value) {
		// Removing the name first keeps only one pair with that name.
		delParam(name);
		if (queryBuf.length() == 0)
			queryBuf.append(name + "=" + escape(value));
		else
			queryBuf.append("&" + name + "=" + escape(value));
	}

	// Delete the given parameter.
	public void delParam(String name) {
		name += "=";
		int nIndex = queryBuf.indexOf(name);
		// Same rule as getParamValue: a match after position 0 is looked up again as "&name=", and
		// that '&' is deleted with the pair.
		if (nIndex > 0)
			nIndex = queryBuf.indexOf("&" + name);

		if (nIndex >= 0) {
			int valIndex = nIndex + name.length();
			int nLastIndex = queryBuf.indexOf("&", valIndex);
			if (nLastIndex < 0)
				nLastIndex = queryBuf.length();
			queryBuf.delete(nIndex, nLastIndex);
		}
	}

	// Return the URL with the query string.
	public String getUrl() {
		return queryBuf.toString();
	}

	// Escape a string.
	public static String escape(String str) {
		String escapeStr;
		try {
			escapeStr = URLEncoder.encode(str, "UTF-8");

			// URLEncoder writes a space as '+'. It becomes %20 here, while a literal '+' is
			// already %2B. Example: "a b+c" becomes "a%20b%2Bc".
			escapeStr = escapeStr.replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			escapeStr = str;
		}

		return escapeStr;
	}

	// Escape a string. Support coverting '/' and ':'.
	public static String escape(String str, boolean bUrlPath) {
		String strRet = escape(str);
		if (bUrlPath) {
			// Example: "C:/a b" gives "C:/a%20b".
			strRet = strRet.replace("%3A", ":");
			strRet = strRet.replace("%2F", "/");
		}

		return strRet;
	}

	// Unescape as string.
	public static String unescape(String str) {
		String unescapeStr;
		try {
			// URLDecoder turns '+' into a space, so a raw '+' is encoded first to keep it a plus.
			str = str.replace("+", "%2B");
			unescapeStr = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			unescapeStr = "";
		}

		return unescapeStr;
	}

	// Put the script name and query string.
	public void putScript(String requestUrlPath) 
	{
		if ((requestUrlPath == null) || requestUrlPath.isEmpty()) {
			return;
		}

		int nPos = requestUrlPath.lastIndexOf("/");
		// Only a slash after position 0 splits the path. "/a/run" gives "run", but "/run" is kept
		// whole.
		if (nPos > 0) {
			strScript = requestUrlPath.substring(nPos + 1);
		} else {
			strScript = requestUrlPath;
		}
	}

	// Get the script query string.
	public String getScriptQuery() {
		return escape(strScript) + "?" + getUrl();
	}

	// Put the URL path.
	public void putUrlPath(String urlPath) {
		if ((urlPath == null) || urlPath.isEmpty())
			return;
		strUrlPath = urlPath;
		putScript(urlPath);
	}

	// Get the URL path query string.
	public String getUrlPathQuery() {
		return escape(strUrlPath, true) + '?' + getUrl();
	}
}
