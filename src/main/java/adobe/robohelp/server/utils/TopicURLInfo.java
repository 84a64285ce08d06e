package adobe.robohelp.server.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adobe.robohelp.server.ServerData;

/**
 * The parts of a topic URL under the projects URL:
 * /(server|secure_server)/&lt;area&gt;/(projects|projects_fhpro|projects_responsive|projects_frameless)/&lt;project&gt;/&lt;relPath&gt;
 */
public class TopicURLInfo {
	/**
	 * Group 5 stops at the first ? or #, so a query or fragment never reaches the relative path.
	 * The leading slash is optional, so a key without one also matches.
	 */
	private static final Pattern topicPattern = Pattern.compile(
			"^/?(server|secure_server)/([^/]+)/(projects|projects_fhpro|projects_responsive|projects_frameless)/([^/]+)/([^?#]+)");
	private boolean bValid;
	private boolean bConfidential;
	private boolean bWebHelp;
	private String strArea = "";
	private String strProject = "";
	private String strRelPath = "";

	/** A full topic URL, with or without the server part. */
	public TopicURLInfo(ServerData svrData, String strUrl) {
		this(svrData, strUrl, false);
	}

	/**
	 * @param bKey true when strUrl is already the key of the topic, relative to the projects URL
	 */
	public TopicURLInfo(ServerData svrData, String strUrl, boolean bKey) {
		// A null URL leaves the info invalid, with every part "".
		if (strUrl == null)
			return;
		String strBase = svrData.getProperty("ProjectsUrlBase");
		if (!bKey && strBase != null && !strBase.isEmpty()) {
			int nIndex = strUrl.indexOf(strBase);
			if (nIndex < 0)
				return;
			// Everything up to the end of the first occurrence of the base is dropped, so any host
			// or context in front of it does not matter.
			strUrl = strUrl.substring(nIndex + strBase.length());
		}
		Matcher m = topicPattern.matcher(strUrl);
		if (!m.find())
			return;
		bValid = true;
		bConfidential = m.group(1).equals("secure_server");
		strArea = m.group(2);
		bWebHelp = m.group(3).equals("projects");
		strProject = m.group(4);
		strRelPath = m.group(5);
	}

	public boolean isValid() {
		return bValid;
	}

	public String getPageName() {
		// With no slash, lastIndexOf gives -1, so the whole path is the page name; it is "" when
		// the info is invalid.
		return strRelPath.substring(strRelPath.lastIndexOf('/') + 1);
	}

	public String getArea() {
		return strArea;
	}

	public String getProjectName() {
		return strProject;
	}

	public boolean isConfidential() {
		return bConfidential;
	}

	public boolean isWebHelp() {
		return bWebHelp;
	}

	public String getRelPath() {
		return strRelPath;
	}
}
