/*
 * Builds the glossary in one pass in the constructor. It reads the glossary chunk files of every
 * WebHelp project when merged, or only the one whose name matches, ignoring case. It collects each
 * entry's name and value, sorts them, and serializes them into m_XmlBuff. m_nKeyCount holds the
 * number of entries. Merged glossaries keep duplicate terms from different projects.
 */
package adobe.robohelp.server;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

/**
 * The glossary of a WebHelp project, or of all WebHelp projects of the area merged: the terms of the glossary data
 * that whxdata/whproj.xml names, sorted, as &lt;entry name value/&gt; items for the glossary page.
 */
public class GlossaryProject {
	public String m_strProject;
	public StringBuffer m_XmlBuff;
	public int m_nKeyCount;
	public String m_strUnicodeMap;
	public String m_strXslAgent;
	public String m_strXslAgentNS;

	public GlossaryProject(GlossaryAgentData agentData, String strProject, boolean bMerged) {
		GlobalData gblData = agentData.m_gblData;
		m_strProject = strProject;
		// Resolves the project's resource file paths for the glossary agent's transforms and
		// character map.
		m_strXslAgent = ServerCOMUtils.SetResProperties_file(gblData, "mr_GLO_agent.xsl", strProject);
		m_strXslAgentNS = ServerCOMUtils.SetResProperties_file(gblData, "mr_GLO_agent_ns.xsl", strProject);
		m_strUnicodeMap = ServerCOMUtils.SetResProperties_file(gblData, "mr_GLO_unicode_map.ini", strProject);

		HelpProjectList webPrjs = gblData.getWebHelpList();
		ArrayList<GlossaryEntry> entries = new ArrayList<GlossaryEntry>();
		for (int i = 0; i < webPrjs.getSize(); i++) {
			HelpProject prj = webPrjs.getItem(i);
			if (!bMerged && !prj.getName().equalsIgnoreCase(strProject))
				continue;
			// A fresh MonitorFiles is passed and dropped, so no file changes are tracked here; an
			// unparseable file is skipped.
			for (File chunkFile : IndexSingleProject.GetChunkFiles(prj, gblData, "glossary", 65, new MonitorFiles())) {
				Document doc = FHTocSingleProject.parseXmlFile(chunkFile.getPath(), false);
				if (doc == null)
					continue;
				NodeList items = doc.getElementsByTagName("entry");
				for (int j = 0; j < items.getLength(); j++) {
					Element item = (Element) items.item(j);
					entries.add(new GlossaryEntry(item.getAttribute("name"), item.getAttribute("value")));
				}
			}
		}
		// The collator follows the language of the project named strProject. At secondary strength
		// accents count but case does not.
		Collator coll = Collator.getInstance(new ULocale(webPrjs.getProject(strProject).GetLanguageId()));
		coll.setStrength(Collator.SECONDARY);
		entries.sort((a, b) -> a.Compare(b, coll));

		m_XmlBuff = new StringBuffer();
		for (GlossaryEntry entry : entries) {
			m_XmlBuff.append("<entry").append(GlossaryEntry.GetAttr("name", entry.m_strEntryName, true))
					.append(GlossaryEntry.GetAttr("value", entry.m_strDefinition, true)).append("/>");
		}
		// Counts all entries, duplicates included.
		m_nKeyCount = entries.size();
	}
}
