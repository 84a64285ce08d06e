/*
 * Server agent with moniker "ndx" that serves the help index. It owns four sub-agents, one each
 * for FlashHelp Pro, WebHelp Pro, Responsive and Frameless output. Every command is handed to the
 * sub-agent that matches the request type. On refresh, only the FlashHelp and WebHelp sub-agents
 * are refreshed, and index-schedule refresh events are ignored. getAttribute supplies frame
 * settings only to an Internet Explorer primary browser with JavaScript at major version 4 or
 * higher, and returns "" in every other case.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/************************************************************************************************
   Index Agent
*************************************************************************************************/
public class IndexAgent
        implements
        AgentManager.IServerAgent
{
    private FHIndexAgent m_fhIndexAgent = new FHIndexAgent();
    private WHIndexAgent m_whIndexAgent;
    private RespIndexAgent m_rsIndexAgent;
    private FramIndexAgent m_fsIndexAgent;

    public IndexAgent(GlobalData gblData, DatabaseManager dbMgr) {
        m_whIndexAgent = new WHIndexAgent(gblData, dbMgr);
        m_rsIndexAgent = new RespIndexAgent();
        m_fsIndexAgent = new FramIndexAgent();
    }

    @Override
    public String getMoniker() {
        return "ndx";
    }

    @Override
    public String getLabel() {
        return "Index";
    }

    @Override
    public String getDisplayName() {
        return getLabel();
    }

    @Override
    public String getAttribute(HttpServletRequest request, BrowserPool.IBrowser brow, String strAttribute) {
        if (brow != null) {
            boolean bIEPrimJava = brow.IsExplorer() && brow.IsPrimaryBrowser() && brow.IsSupportJavaScript();
            // GetMajorVer must return a decimal integer string, or parseInt throws
            // NumberFormatException.
            int browVer = Integer.parseInt(brow.GetMajorVer());

            if (bIEPrimJava && browVer >= 4) {
                if (strAttribute.equalsIgnoreCase("FrameBorder")) {
                    return "0";
                } else if (strAttribute.equalsIgnoreCase("FrameScrolling")) {
                    return "no";
                }
            }
        }
        return "";
    }

    @Override
    public void refresh(GlobalData gblData, int nRefId) {
        // Refresh events with the index-schedule id return here without refreshing anything.
        if (nRefId == RefreshEvent.nRefIdIndexSchedule)
            return;

        // The Responsive and Frameless sub-agents are not refreshed here.
        m_fhIndexAgent.refresh(gblData);
        m_whIndexAgent.refresh();
    }

    // Dispatches the request to the agent matching the project's output type
    @Override
    public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) throws IOException
    {
        // When the request type matches none of the four branches, nothing is written to the
        // response.
        Map<CSystemManager.RequestType, HelpProjectList> type2Proj = CSystemManager.getType2ProjectsMap(gblData);
        CSystemManager.RequestType reqType = CSystemManager.getRequestType(request, type2Proj);
        if (reqType == CSystemManager.RequestType.FlashHelpPro) {
            m_fhIndexAgent.doCommand(request, response, gblData);
        } else if (reqType == CSystemManager.RequestType.WebHelpPro) {
            m_whIndexAgent.doCommand(request, response, gblData);
        } else if (reqType == CSystemManager.RequestType.ResponsiveHelp) {
            m_rsIndexAgent.doCommand(request, response, gblData);
        } else if (reqType == CSystemManager.RequestType.Frameless) {
            m_fsIndexAgent.doCommand(request, response, gblData);
        }
    }
}
