/*
 * Handles the "toc" agent by sending each request to one of two sub-agents. The choice rests on
 * the request type that CSystemManager derives from the request and the map of projects by type.
 * Both sub-agents are created together and refreshed together, and the index-schedule refresh is
 * ignored. getAttribute gives frame attribute values for browsers that report support for the
 * navigation applets, and an empty string in other cases.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TOCAgent implements AgentManager.IServerAgent
{
    private FHTOCAgent m_fhTocAgent;
    private WHTOCAgent m_whTocAgent;


    public TOCAgent(ServerInterfaces.IPropertiesBag propBag, DatabaseManager dbMgr)
    {
        super();
        m_fhTocAgent = new FHTOCAgent();
        m_whTocAgent = new WHTOCAgent(propBag, dbMgr);
    }


    @Override
    public void refresh(GlobalData gblData, int nRefId)
    {
        // Refreshes tagged as the index schedule leave both sub-agents untouched.
        if (nRefId == RefreshEvent.nRefIdIndexSchedule)
                return;

        m_fhTocAgent.refresh(gblData);
        m_whTocAgent.refresh(gblData);
    }


    @Override
    public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData)
        throws IOException
    {
        Map<CSystemManager.RequestType, HelpProjectList> type2Proj = CSystemManager.getType2ProjectsMap(gblData);
        CSystemManager.RequestType reqType = CSystemManager.getRequestType(request, type2Proj);

        // A request of any other type gets no output from this agent.
        if( reqType == CSystemManager.RequestType.FlashHelpPro )
        {
            m_fhTocAgent.doCommand(request, response, gblData);
        }

        else if( reqType == CSystemManager.RequestType.WebHelpPro )
        {
            m_whTocAgent.doCommand(request, response, gblData);
        }

        return;
    }


    @Override
    public String getMoniker()
    {
        return "toc";
    }


    @Override
    public String getLabel()
    {
        return "Contents";
    }


    @Override
    public String getDisplayName()
    {
        return getLabel();
    }


    /**
     * Attribute names are compared ignoring case. "FrameBorder" with applet support gives "" for
     * Explorer below major version 5 and for Netscape when tocc is "lhtm", and "no" otherwise.
     * "FrameScrolling" with applet support gives "no". Everything else, including a null browser,
     * gives "".
     */
    @Override
    public String getAttribute(HttpServletRequest request, BrowserPool.IBrowser brow, String strAttribute)
    {
        if( brow != null )
        {
            if( strAttribute.equalsIgnoreCase("FrameBorder") &&
                brow.IsSupportPolarisNavApplets() == true )
            {
                if( brow.IsExplorer() == true )
                {
                    // The major version string is parsed as a decimal integer; for example "4"
                    // gives 4, so the border value is empty.
                    int browVer = Integer.parseInt(brow.GetMajorVer());
                    if( browVer < 5 )
                    {
                        return "";
                    }
                }
                if( brow.IsNetscape() )
                {
                    CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
                    String strTocCommand = query.getParamValue("tocc");
                    if( strTocCommand.equalsIgnoreCase("lhtm") )
                    {
                        return "";
                    }
                }
                return "no";
            }

            if( strAttribute.equalsIgnoreCase("FrameScrolling") )
            {
                if( brow.IsSupportPolarisNavApplets() == true )
                {
                    return "no";
                }
            }
        }

        return "";
    }
}
