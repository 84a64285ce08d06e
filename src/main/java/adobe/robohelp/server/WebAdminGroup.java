/*
 * Builds one admin group from an XML element: the name from its Name attribute, the View child
 * turned into indented text by XmlUtil.getXml, and lists of command and report names from
 * Commands/Command and Reports/Report. Getters return empty values until Initialize has run.
 */
package adobe.robohelp.server;

import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

class WebAdminGroup
{
	private static final Logger logger = Logger.getLogger(WebAdminGroup.class.getName());

	private String m_strGroupName;
	private String m_strGroupView;
	private ArrayList<String> m_Commands = new ArrayList<String>();
	private ArrayList<String> m_Reports = new ArrayList<String>();

	public WebAdminGroup()
	{
		m_strGroupName = "";
		m_strGroupView = "";
	}

	public void Initialize(Node xmlNode)
	{
		// A null node leaves the name and view as empty strings and both lists empty.
		if (xmlNode == null)
			return;

		try
		{
			// Get the
			//	View Element
			Node viewNode = XPathAPI.selectSingleNode(xmlNode, "View");
			StringBuffer viewBuff = new StringBuffer("");
			XmlUtil.getXml(viewNode, "", viewBuff);
			m_strGroupView = viewBuff.toString();

			//	Group Name
			m_strGroupName = XPathAPI.selectSingleNode(xmlNode, "@Name")
				.getTextContent();
			
			//	Commands of the group
			NodeIterator commandItr = XPathAPI.selectNodeIterator(xmlNode
				, "Commands/Command");
			Node cmdNode;

			while ((cmdNode = commandItr.nextNode()) != null)
			{
				// The lists are never cleared, so calling Initialize twice appends duplicates.
				m_Commands.add(cmdNode.getTextContent());
			}

			//	Reports name
			NodeIterator reportItr = XPathAPI.selectNodeIterator(xmlNode
				, "Reports/Report");
			Node reportNode;

			while ((reportNode = reportItr.nextNode()) != null)
			{
				m_Reports.add(reportNode.getTextContent());
			}
		}
		catch (Exception ex)
		{
			if (logger.isEnabledFor(Level.ERROR))
				logger.error("Failed to initialize a new web admin group."
					, ex);
		}
	}

	public boolean IsCommandOfGroup(String strCmd)
	{
		for (int i = 0; i < m_Commands.size(); ++i)
		{
			// Matching ignores case, so "Refresh" matches a stored "refresh"; a null strCmd
			// matches nothing.
			if (m_Commands.get(i).equalsIgnoreCase(strCmd))
				return true;
		}

		return false;
	}


	public String GetView()
	{
		return m_strGroupView;
	}

	public ArrayList<String> GetGroupReports()
	{
		// Returns the stored list itself, so changes by the caller change the group.
		return m_Reports;
	}

	public String GetGroupName()
	{
		return m_strGroupName;
	}
}
