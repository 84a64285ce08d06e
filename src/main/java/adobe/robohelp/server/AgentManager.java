/*
 * Routes help-server requests to a fixed set of four agents (TOC, index, glossary, search) by the
 * "agt" query parameter, and fans refresh calls out to those agents and a WorkSpaceMgr. A request
 * for "wsm" builds an HTML workspace instead. For that, createSuppAgents collects each agent's
 * moniker, project-specific label, frame attributes and an empty dependency into a per-request
 * WorkSpData, which is then handed to WorkSpaceMgr.createWkSp.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentManager {

	/**
	 * Per-request holder whose four vectors are parallel, so index i in each describes the same
	 * agent; createSuppAgents fills them and createHtmlWorkSpace passes them on.
	 */
	private class WorkSpData {
		boolean bNoSupp = false;
		Vector<String> agtMonikers = new Vector<String>();
		Vector<String> agtLabels = new Vector<String>(); 
		Vector<String> agtFrameAttrs = new Vector<String>(); 
		Vector<String> agtDepends = new Vector<String>();
		String 	prjName;
		String	wndName;
		GlobalData gblData;
	}

	/**
	 * Filled only in the constructor; this order is the order in which agents are matched,
	 * refreshed and listed in the workspace.
	 */
	private Vector<IServerAgent> agtList = new Vector<IServerAgent>();  
	private WorkSpaceMgr m_wkspMgr;
	

	public AgentManager(GlobalData gblData, DatabaseManager dbMgr) {
		agtList.add(new TOCAgent(gblData, dbMgr));
		agtList.add(new IndexAgent(gblData, dbMgr));
		agtList.add(new GlossaryAgent(gblData, dbMgr));
		agtList.add(new SearchAgent(gblData, dbMgr));
		m_wkspMgr = new WorkSpaceMgr(gblData);
	}
	
	/**
	 * Each agent refresh sits in its own try block, so an exception from one agent does not skip
	 * the later agents or the workspace manager.
	 */
	public void refresh(GlobalData gblData, int nRefId) {
		for(int nIdx = 0; nIdx < agtList.size(); nIdx++) {
			try {
				IServerAgent agent = agtList.elementAt(nIdx);
				agent.refresh(gblData, nRefId);
			} catch(Exception e) {
				
			}
		}
		
		try {
			m_wkspMgr.refresh(gblData, nRefId);
		}
		catch(Exception e) {
			
		}
	}
	
	public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData)	throws IOException {
		boolean bAgentReq = false;
		String strQuery = request.getQueryString();
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		String strAgent = curlQuery.getParamValue("agt");

		// The loop does not break, so every agent whose moniker matches case-insensitively handles
		// the request.
		for(int nIdx = 0; nIdx < agtList.size(); nIdx++) {
			IServerAgent agent = agtList.elementAt(nIdx);
			if(strAgent.equalsIgnoreCase(agent.getMoniker())) {
				bAgentReq = true;
				agent.doCommand(request, response, gblData);
			}
		}
		
		// "wsm" builds the workspace only when no agent claimed the moniker; for example, agt=WSM
		// with no agent named wsm reaches createHtmlWorkSpace.
		if(!bAgentReq && strAgent.equalsIgnoreCase("wsm")) {
			createHtmlWorkSpace(request, response, gblData);
		}
	}	

	public interface IServerAgent {
		public String getAttribute(HttpServletRequest request, BrowserPool.IBrowser brow, String attrName);	
		public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) throws IOException;
		public String getMoniker();
		public String getLabel();
		public String getDisplayName();
		public void refresh(GlobalData gblData, int nRefId);
	}
	
	public void createHtmlWorkSpace(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) {
		CUrlQueryStr curlQuery = new CUrlQueryStr(request.getQueryString());
		WorkSpData wkspData = new WorkSpData();
		
		// The project name is derived from the "wnd" value, and nosup is treated as set only when
		// it is exactly "1".
		wkspData.wndName = curlQuery.getParamValue("wnd");
		wkspData.prjName = HelpProject.getPrjFromPrjWndName(wkspData.wndName);
		String strNoSupport = curlQuery.getParamValue("nosup");
		wkspData.bNoSupp = strNoSupport.equals("1");
		wkspData.gblData = gblData;
		
		createSuppAgents(request, response, wkspData);
		m_wkspMgr.createWkSp(request, response, wkspData.gblData, wkspData.agtMonikers, wkspData.agtLabels, wkspData.agtFrameAttrs, wkspData.agtDepends);
	}
	
	private void createSuppAgents(HttpServletRequest request, HttpServletResponse response, WorkSpData wkspData) {

		ArrayList<String> monikers = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();	
		GetSupportedAgentList(monikers, labels);
		
		// If the window or project name is null or empty, nothing is added, and the workspace
		// manager receives empty vectors.
		if ((wkspData.wndName != null) && (wkspData.prjName != null) && !wkspData.wndName.isEmpty() && !wkspData.prjName.isEmpty())
		{
			HelpProjectList webPrjList = wkspData.gblData.getWebHelpList();
			// The dependency stays "" for every agent. Because the monikers come from agtList
			// itself, each one finds its agent below and frameAttrs is recomputed on every pass.
			String dependency = "";
			String frameAttrs = "";
			String label = "";
			String moniker = "";
			
			for (int i = 0; i < monikers.size(); i++) {
				moniker = monikers.get(i);
				label = labels.get(i);				
				// The agent's label is replaced by the project's language setting looked up under
				// "Common", with the agent label passed in.
				label = webPrjList.GetLanguageSettingForProject(wkspData.prjName, "Common", label, wkspData.gblData);
				
				for(int nIdx = 0; nIdx < agtList.size(); nIdx++) {
					IServerAgent agent = agtList.elementAt(nIdx);
					if(moniker.equalsIgnoreCase(agent.getMoniker())) {
						frameAttrs = getFrameAttrs(agent, request, wkspData.gblData);
					}
				}
				
				wkspData.agtMonikers.add(moniker);
				wkspData.agtLabels.add(label);
				wkspData.agtFrameAttrs.add(frameAttrs);
				wkspData.agtDepends.add(dependency);
			}
		}				
	}
	
	/**
	 * Fills the two lists in agtList order, so monikers.get(i) and labels.get(i) belong to the
	 * same agent.
	 */
	private void GetSupportedAgentList(ArrayList<String> monikers, ArrayList<String> labels)
	{		
		
		for(int nIdx = 0; nIdx < agtList.size(); nIdx++) {
			IServerAgent agent = agtList.elementAt(nIdx);
			monikers.add(agent.getMoniker());
			labels.add(agent.getLabel());
		}
	}
	
	/**
	 * Builds an attribute string from the agent's FrameBorder and FrameScrolling values for the
	 * caller's browser. For example, "0" and "no" give "frameborder=0 scrolling=no ", including
	 * the trailing space. The result is "" when there is no User-Agent header or no browser is
	 * found for it, and each attribute is skipped when its value is empty.
	 */
	public String getFrameAttrs(IServerAgent agent, HttpServletRequest request, GlobalData gblData) {
		StringBuffer bufAttrs = new StringBuffer("");
		String userAgent = request.getHeader("User-Agent");
		BrowserPool.IBrowser brow = null;
		
		if(userAgent != null) {
			brow = gblData.getBrowser(userAgent);
		}
		
		if(brow != null) {
			String strAttrValue = agent.getAttribute(request, brow, "FrameBorder");
			if(!strAttrValue.isEmpty()) {
				bufAttrs.append("frameborder=" + strAttrValue + " ");
			}
			
			strAttrValue = agent.getAttribute(request, brow, "FrameScrolling");
			if(!strAttrValue.isEmpty()) {
				bufAttrs.append("scrolling=" + strAttrValue + " ");
			}
		}
		
		return bufAttrs.toString();
	}
}
