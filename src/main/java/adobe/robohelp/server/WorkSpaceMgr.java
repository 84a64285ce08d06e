/*
 * Routes workspace requests between a web workspace and a default workspace. The constructor
 * builds the resource folder path under WEB-INF from the RealPath property. createWkSp reads the
 * wks query parameter and sends "wksdef" straight to the default workspace; any other value goes
 * to the web workspace first, and to the default workspace only when that returns false.
 */
package adobe.robohelp.server;

import java.io.File;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkSpaceMgr {
	private static final String resFolder = "WorkSpaceManager";
	private static final String resAgt = "Agent.xml";
	private static final String resWksp = "Workspace.xml";
	private static final String TagMoniker = "strMoniker";
	private static final String TagLabel = "strLabel";
	private static final String TagFrameAttr = "strFrameAttr";
	private static final String TagDependency = "strDependency";
	private static final String TagAgents = "strAgents";
	public static final String MonikerWks = "wks";
	public static final String MonikerWksDef = "wksdef";
	public static final String MonikerWksWhp = "wkswhp";

	private String resPath;
	private DefWorkSpace defWksp;
	private WebWorkSpace webWksp;

	public WorkSpaceMgr(ServerInterfaces.IPropertiesBag propBag) {
		String installPath = propBag.getProperty("RealPath");
		String resourcePath = installPath + File.separator + "WEB-INF"
				+ File.separator;
		// With RealPath "/app" and '/' as separator, resPath becomes
		// "/app/WEB-INF/WorkSpaceManager/".
		this.resPath = resourcePath + resFolder + File.separator;
		defWksp = new DefWorkSpace(propBag);
		webWksp = new WebWorkSpace();
	}

	public void refresh(GlobalData gblData, int nRefId) {
		try {
			webWksp.refresh(gblData, nRefId);
		} catch (Exception ex) {

		}
		// Each refresh has its own try, so the default workspace still refreshes when the web one
		// throws; exceptions from either are discarded.
		try {
			defWksp.refresh(gblData, nRefId);
		} catch (Exception ex) {

		}
	}

	public void createWkSp(HttpServletRequest request,
			HttpServletResponse response, GlobalData gblData,
			Vector<String> agtMonikers, Vector<String> agtLabels,
			Vector<String> agtFrameAttrs, Vector<String> agtDepends) {
		CUrlQueryStr urlQuery = new CUrlQueryStr(request.getQueryString());
		String wkspName = urlQuery.getParamValue("wks");
		// The match ignores case, so "WksDef" also selects the default workspace.
		if (wkspName.equalsIgnoreCase(MonikerWksDef)) {
			defWksp.doCommand(request, response, gblData, agtMonikers,
					agtLabels, agtFrameAttrs, agtDepends);
		} else {
			if (!webWksp.doCommand(request, response, gblData, agtMonikers,
					agtLabels, agtFrameAttrs, agtDepends)) {
				defWksp.doCommand(request, response, gblData, agtMonikers,
						agtLabels, agtFrameAttrs, agtDepends);
			}
		}
	}
}
