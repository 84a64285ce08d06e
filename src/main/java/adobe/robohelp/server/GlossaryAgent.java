/*
 * Serves glossary requests under the moniker "gls" by sending each one to a FlashHelp or a WebHelp
 * glossary handler, chosen from the request type that CSystemManager derives from the area's
 * project lists. refresh passes area changes to both handlers, and getAttribute gives frame
 * settings for suitable browsers.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlossaryAgent implements AgentManager.IServerAgent
{
	private FHGlossaryAgent m_fhGlossaryAgent;
	private WHGlossaryAgent m_whGlossaryAgent;
    
	public GlossaryAgent( GlobalData gblData, DatabaseManager dbMgr )
	{
		m_fhGlossaryAgent = new FHGlossaryAgent();
		m_whGlossaryAgent = new WHGlossaryAgent(gblData, dbMgr);
	}

	public void refresh(GlobalData gblData, final int nRefId)
	{
		// Index-schedule refreshes are ignored; otherwise both handlers refresh, FlashHelp first.
		if (nRefId == RefreshEvent.nRefIdIndexSchedule)
			return;
		m_fhGlossaryAgent.refresh( gblData);
		m_whGlossaryAgent.refresh( gblData);
	}
	public void doCommand( HttpServletRequest request, HttpServletResponse response, GlobalData gblData ) throws IOException
	{
		// Any request type other than FlashHelpPro or WebHelpPro gets no response written here.
		Map<CSystemManager.RequestType, HelpProjectList> type2Proj = CSystemManager.getType2ProjectsMap(gblData);
		CSystemManager.RequestType reqType = CSystemManager.getRequestType(request, type2Proj);
		if (reqType == CSystemManager.RequestType.FlashHelpPro )
		{
			m_fhGlossaryAgent.doCommand( request, response, gblData);

		}
		else if (reqType == CSystemManager.RequestType.WebHelpPro)
		{
			m_whGlossaryAgent.doCommand( request, response,gblData);
		}
	}
	
	public String getMoniker()
	{
		return "gls";
	}
	
	public String getLabel()
	{
		return "Glossary";
	}

	public String getDisplayName()
	{
		return getLabel();
	}
	
	public String getAttribute( HttpServletRequest request, BrowserPool.IBrowser brow, String strAttribute )
	{
		if (brow != null)
		{
			boolean bIEPrimJava = (brow.IsExplorer() && brow.IsPrimaryBrowser() && brow.IsSupportJavaScript());
			// GetMajorVer must return a whole number, or parseInt throws NumberFormatException.
			final int browVer = Integer.parseInt(brow.GetMajorVer());
			// Only a primary Internet Explorer with JavaScript at major version 4 or later gets
			// "0" and "no"; every other browser or attribute gets an empty string.
			if (bIEPrimJava && (browVer >= 4))
			{
				if (strAttribute.equalsIgnoreCase("FrameBorder"))
					return "0";
				if (strAttribute.equalsIgnoreCase("FrameScrolling"))
					return "no";
			}
		}
		return "";
	}
}
