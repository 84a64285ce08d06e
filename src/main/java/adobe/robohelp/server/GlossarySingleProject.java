/*
 * Holds the glossary of one FlashHelp project and serves it in chunks. refresh reads each chunk
 * file into its own key list and then builds a root document. The root has one chunkinfo per
 * non-empty chunk, and each one points back to the servlet with the chunk's index.
 * GetGlossaryChunk serves a chunk by that index, and GetGlossaryKeyList flattens all chunks and
 * sorts them. The fields stay null until refresh runs.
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
 * The glossary of one FlashHelp project: whproj.xml names the glossary root file (whglo.xml), whose chunkinfo entries
 * name the data files (whgdata*.xml) of &lt;entry name value/&gt; terms.
 */
public class GlossarySingleProject {
	private String m_projName;
	private GlobalData m_gblData;
	/**
	 * Null until the first read, which makes the first refresh always read.
	 */
	private MonitorFiles monitorLst = null;
	/**
	 * One key list per chunk file, in file order, so a list's index is the chunk number in the
	 * URLs.
	 */
	private ArrayList<ArrayList<GlossaryKey>> m_aChunkKeys;
	private String m_strGlossaryRoot;

	public String GetProjName() {
		return m_projName;
	}

	/** Reads the glossary when it is new or its files have changed; true when it was read. */
	public boolean refresh(String projPath, String strProject, GlobalData gblData) {
		if (monitorLst != null && !monitorLst.haveChanged())
			return false;
		// A new monitor records the files found by this read, for the next change check.
		monitorLst = new MonitorFiles();
		m_gblData = gblData;
		m_projName = strProject;
		m_aChunkKeys = new ArrayList<ArrayList<GlossaryKey>>();
		for (File chunkFile : IndexSingleProject.GetChunkFiles(gblData.getFlashHelpList().getProject(strProject), gblData,
				"glossary", 65, monitorLst)) {
			ArrayList<GlossaryKey> keys = new ArrayList<GlossaryKey>();
			Document doc = FHTocSingleProject.parseXmlFile(chunkFile.getPath(), false);
			if (doc != null) {
				NodeList entries = doc.getElementsByTagName("entry");
				for (int i = 0; i < entries.getLength(); i++) {
					Element entry = (Element) entries.item(i);
					keys.add(new GlossaryKey(entry.getAttribute("name"), entry.getAttribute("value")));
				}
			}
			// Empty or unparseable chunks still get a list, so later indices stay aligned.
			m_aChunkKeys.add(keys);
		}
		CreateGlossaryRoot();
		return true;
	}

	private void CreateGlossaryRoot() {
		StringBuilder buff = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + System.lineSeparator() + "<glossary>");
		for (int i = 0; i < m_aChunkKeys.size(); i++) {
			ArrayList<GlossaryKey> keys = m_aChunkKeys.get(i);
			// Empty chunks are left out of the root but keep their index, e.g. chunks 0 and 2 are
			// listed when chunk 1 is empty.
			if (keys.isEmpty())
				continue;
			// first and last are the chunk's first and last names in file order; num is its term
			// count.
			buff.append(System.lineSeparator()).append("<chunkinfo url=\"").append(m_gblData.getServletUrl())
					.append("?type=flashhelp&amp;mgr=agm&amp;agt=gls&amp;cmd=chunk&amp;prj=").append(m_projName)
					.append("&amp;chunk=").append(i).append("&amp;area=").append(m_gblData.getAreaName())
					.append("\" first=\"").append(EscapeText.forXML(keys.get(0).m_sName))
					.append("\" last=\"").append(EscapeText.forXML(keys.get(keys.size() - 1).m_sName))
					.append("\" num=\"").append(keys.size()).append("\"/>");
		}
		buff.append(System.lineSeparator()).append("</glossary>");
		m_strGlossaryRoot = buff.toString();
	}

	public String GetGlossaryRoot() {
		return m_strGlossaryRoot;
	}

	/** The terms of one chunk as glossary data; "" when there is no such chunk. */
	public String GetGlossaryChunk(int nIndex) {
		// Out-of-range indices yield "".
		if (nIndex < 0 || nIndex >= m_aChunkKeys.size())
			return "";
		StringBuilder buff = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + System.lineSeparator() + "<glossarydata>");
		// A one-element array, starting at 0 for each chunk, is shared by every key's OutputXml
		// call.
		int[] nNum = new int[1];
		for (GlossaryKey key : m_aChunkKeys.get(nIndex))
			buff.append(key.OutputXml(nNum));
		buff.append(System.lineSeparator()).append("</glossarydata>");
		return buff.toString();
	}

	/** All terms of the project, sorted for the FlashHelp language. */
	public ArrayList<GlossaryKey> GetGlossaryKeyList() {
		ArrayList<GlossaryKey> keys = new ArrayList<GlossaryKey>();
		for (ArrayList<GlossaryKey> chunk : m_aChunkKeys)
			keys.addAll(chunk);
		// Uses the FlashHelp language of the global data; List.sort is stable, so equal names keep
		// file order.
		Collator coll = Collator.getInstance(new ULocale(m_gblData.GetFlashHelpLangId()));
		coll.setStrength(Collator.SECONDARY);
		keys.sort((a, b) -> coll.compare(a.m_sName, b.m_sName));
		return keys;
	}
}
