package adobe.robohelp.server.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONObject;

import adobe.robohelp.server.CUrlQueryStr;
import adobe.robohelp.server.RefreshEvent;
import adobe.robohelp.server.ServerData;

/**
 * Helpers shared by the server: where its settings files are, query parameters, replies and XML attributes.
 * The settings are WEB-INF/RoboHelpServer.properties, the areas WEB-INF/areas.xml and each area's settings
 * WEB-INF/area_&lt;area&gt;.properties.
 */
public class ServerUtils {
	private static String getWebInfFile(ServletContext sc, String strName) {
		return sc.getRealPath("/WEB-INF") + File.separator + strName;
	}

	public static String getPropertyFileName(ServletContext sc) {
		return getWebInfFile(sc, "RoboHelpServer.properties");
	}

	public static String getPropertyFileName(ServletContext sc, String strArea) {
		// Area Main gives WEB-INF/area_Main.properties.
		return getWebInfFile(sc, "area_" + strArea + ".properties");
	}

	public static String getAreasXmlFileName(ServletContext sc) {
		return getWebInfFile(sc, "areas.xml");
	}

	/** The settings files a setup export carries: the server's, the areas and each area's own. */
	public static ArrayList<String> getServerSettingsFiles(ServerData svrData) {
		ServletContext sc = svrData.GetServletContext();
		ArrayList<String> files = new ArrayList<String>();
		files.add(getPropertyFileName(sc));
		files.add(getAreasXmlFileName(sc));
		for (ServerData.AreaData area : svrData.getAreaList()) {
			String strFile = getPropertyFileName(sc, area.strAreaName);
			// An area's file is listed only when it exists; the server and areas files are always
			// listed.
			if (new File(strFile).isFile())
				files.add(strFile);
		}
		return files;
	}

	public static CUrlQueryStr getQueryObjFromReq(HttpServletRequest request) {
		return new CUrlQueryStr(request.getQueryString());
	}

	public static String getAreaFromQuery(CUrlQueryStr query) {
		return query.getParamValue("area");
	}

	public static String getProjectFromQuery(CUrlQueryStr query) {
		String strProject = query.getParamValue("prj");
		// prj wins; project is read only when prj is empty.
		if (strProject.isEmpty())
			strProject = query.getParamValue("project");
		return strProject;
	}

	/** Whether indexing for this refresh should store the topic titles in the database. */
	public static boolean ShouldUpdateTitleInfo(int nRefId) {
		// True only for a server start, a publish or scheduled indexing: 0x2|0x40 gives true, 0x40
		// alone gives false.
		return (nRefId & (RefreshEvent.nRefIdSvrStart | RefreshEvent.nRefIdPublishProj
				| RefreshEvent.nRefIdIndexSchedule)) != 0;
	}

	/** Replaces each HTML entity named in the map (one "name=value" a line) by its value. */
	public static String convertHTMLEntities(String strBuf, String strUnicodeMap) {
		if (strUnicodeMap == null || strUnicodeMap.isEmpty())
			return strBuf;
		// Lines may end in LF or CRLF; a line with no '=', or that starts with '=', is skipped.
		for (String strLine : strUnicodeMap.split("\r?\n")) {
			int nIndex = strLine.indexOf('=');
			if (nIndex > 0)
				strBuf = strBuf.replace(strLine.substring(0, nIndex).trim(), strLine.substring(nIndex + 1).trim());
		}
		return strBuf;
	}

	public static String appendSlash(String strUrl) {
		// Appends only when missing: docs gives docs/, and docs/ stays as it is.
		return strUrl.endsWith("/") ? strUrl : strUrl + "/";
	}

	public static String appendPathSeparator(String strPath) {
		return strPath.endsWith(File.separator) ? strPath : strPath + File.separator;
	}

	public static boolean isStringValid(String str) {
		// Both null and "" are invalid; whitespace alone counts as valid.
		return str != null && !str.isEmpty();
	}

	/**
	 * The reply of the reports page: {"cmd":..,"code":..,"data":..}; code 0 is success, 30001 asks for a login at the
	 * URL in data, 30002 is an error whose message is data.
	 */
	public static void sendResponse(String strCmd, HttpServletResponse response, int nCode, String strData)
			throws IOException {
		JSONObject reply = new JSONObject();
		// null becomes "", so every reply carries all three keys.
		reply.put("cmd", strCmd == null ? "" : strCmd);
		reply.put("code", nCode);
		reply.put("data", strData == null ? "" : strData);
		response.setContentType("application/json");
		// Set before getWriter, since a servlet response ignores the character encoding once the
		// writer is taken.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(reply.toString());
	}

	public static void writeStringAttribute(XMLStreamWriter writer, String strName, String strValue)
			throws XMLStreamException {
		// A null value is written as an empty attribute.
		writer.writeAttribute(strName, strValue == null ? "" : strValue);
	}

	public static void writeIntAttribute(XMLStreamWriter writer, String strName, int nValue) throws XMLStreamException {
		writer.writeAttribute(strName, String.valueOf(nValue));
	}

	public static void writeLongAttribute(XMLStreamWriter writer, String strName, long nValue) throws XMLStreamException {
		writer.writeAttribute(strName, String.valueOf(nValue));
	}

	public static void writeDoubleAttribute(XMLStreamWriter writer, String strName, double dValue)
			throws XMLStreamException {
		writer.writeAttribute(strName, String.valueOf(dValue));
	}
}
