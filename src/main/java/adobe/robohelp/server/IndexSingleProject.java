package adobe.robohelp.server;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import adobe.robohelp.server.utils.ServerUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

/**
 * The index of one FlashHelp project: whproj.xml names the index root file (whidx.xml) in the data folder, whose
 * chunkinfo entries name the data files (whidata*.xml) that hold the keys.
 */
public class IndexSingleProject {
	private static final Logger logger = Logger.getLogger(IndexSingleProject.class.getName());

	private String m_projName;
	private String m_sProjectUrl;
	private GlobalData m_gblData;
	private MonitorFiles monitorLst = null;
	private ArrayList<ArrayList<IndexKey>> m_aChunkKeys;
	private String m_strIndexRoot;

	public String GetProjName() {
		return m_projName;
	}

	/** Reads the index when it is new or its files have changed; true when it was read. */
	public boolean refresh(String projPath, String strProjUrl, String strProject, GlobalData gblData) {
		// The first call always reads. Later calls read only when a monitored file has changed.
		if (monitorLst != null && !monitorLst.haveChanged())
			return false;
		// A fresh monitor, so only the files of this read are watched.
		monitorLst = new MonitorFiles();
		m_gblData = gblData;
		m_projName = strProject;
		m_sProjectUrl = strProjUrl;
		m_aChunkKeys = new ArrayList<ArrayList<IndexKey>>();
		// 11 is the help-system error logged when the index root file is missing.
		for (File chunkFile : GetChunkFiles(gblData.getFlashHelpList().getProject(strProject), gblData, "index", 11, monitorLst)) {
			ArrayList<IndexKey> keys = new ArrayList<IndexKey>();
			try {
				// A chunk whose URL cannot be formed still gets its empty key list, so chunk
				// numbers keep matching the order of chunkinfo.
				new IndexSAXParser().LoadIndexFile(chunkFile.toURI().toURL(), keys, this);
			} catch (MalformedURLException ex) {
				logger.warn("", ex);
			}
			m_aChunkKeys.add(keys);
		}
		CreateIndexRoot();
		return true;
	}

	/**
	 * The data files of a FlashHelp index or glossary: whproj.xml's attribute strAttr names the root file in its data
	 * folder, whose chunkinfo entries name them. A missing root file is logged as help-system error nErrorId.
	 */
	static ArrayList<File> GetChunkFiles(HelpProject prj, GlobalData gblData, String strAttr, int nErrorId,
			MonitorFiles monitor) {
		ArrayList<File> files = new ArrayList<File>();
		String strWhProj = prj.getFileNameList().get("projectdata");
		// whproj.xml is used when the descriptor names no projectdata file.
		if (strWhProj == null || strWhProj.isEmpty())
			strWhProj = "whproj.xml";
		// Registered before parsing, so the file is watched even when it cannot be read.
		monitor.register(prj.getProjectPath() + strWhProj);
		Document doc = FHTocSingleProject.parseXmlFile(prj.getProjectPath() + strWhProj, false);
		// A project without the attribute has no chunks, and nothing is logged.
		if (doc == null || doc.getDocumentElement().getAttribute(strAttr).isEmpty())
			return files;
		Element project = doc.getDocumentElement();
		File dataDir = new File(prj.getProjectPath(), project.getAttribute("datapath"));
		File rootFile = new File(dataDir, project.getAttribute(strAttr));
		// Registered before the existence check, so a missing root file is watched too.
		monitor.register(rootFile.getPath());
		if (!rootFile.isFile()) {
			GlobalData.LogHelpSystemError(gblData.GetServletContext(), nErrorId, prj.getName(), rootFile.getPath(), null, true,
					gblData.getAreaName());
			return files;
		}
		Document rootDoc = FHTocSingleProject.parseXmlFile(rootFile.getPath(), false);
		if (rootDoc == null)
			return files;
		NodeList chunks = rootDoc.getElementsByTagName("chunkinfo");
		for (int i = 0; i < chunks.getLength(); i++) {
			// Chunk URLs are relative to the data folder and are not checked for existence here.
			File chunkFile = new File(dataDir, ((Element) chunks.item(i)).getAttribute("url"));
			monitor.register(chunkFile.getPath());
			files.add(chunkFile);
		}
		return files;
	}

	private void CreateIndexRoot() {
		StringBuilder buff = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + System.lineSeparator() + "<index>");
		for (int i = 0; i < m_aChunkKeys.size(); i++) {
			ArrayList<IndexKey> keys = m_aChunkKeys.get(i);
			// An empty chunk gets no chunkinfo, but i still counts it, so later chunks keep their
			// numbers.
			if (keys.isEmpty())
				continue;
			// The count starts at 0 for each chunk; what OutputXml leaves in it is written as num.
			int[] nNum = new int[1];
			for (IndexKey key : keys)
				key.OutputXml(nNum);
			// first and last are taken in file order, not sorted order.
			buff.append(System.lineSeparator()).append("<chunkinfo url=\"").append(GetIndexChunkUrl(i))
					.append("\" first=\"").append(EscapeText.forXML(keys.get(0).m_KeyName))
					.append("\" last=\"").append(EscapeText.forXML(keys.get(keys.size() - 1).m_KeyName))
					.append("\" num=\"").append(nNum[0]).append("\"/>");
		}
		buff.append(System.lineSeparator()).append("</index>");
		m_strIndexRoot = buff.toString();
	}

	private String GetIndexChunkUrl(int nIndex) {
		// "&amp;" because the URL goes into an XML attribute.
		return m_gblData.getServletUrl() + "?type=flashhelp&amp;mgr=agm&amp;agt=ndx&amp;cmd=chunk&amp;prj=" + m_projName
				+ "&amp;chunk=" + nIndex + "&amp;area=" + m_gblData.getAreaName();
	}

	public String GetIndexRoot() {
		return m_strIndexRoot;
	}

	/** The keys of one chunk as index data; "" when there is no such chunk. */
	public String GetIndexChunk(int nIndex) {
		// An out-of-range number gives "" rather than an exception.
		if (nIndex < 0 || nIndex >= m_aChunkKeys.size())
			return "";
		StringBuilder buff = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + System.lineSeparator() + "<indexdata>");
		int[] nNum = new int[1];
		for (IndexKey key : m_aChunkKeys.get(nIndex))
			buff.append(key.OutputXml(nNum));
		buff.append(System.lineSeparator()).append("</indexdata>");
		return buff.toString();
	}

	/** All keys of the project, sorted for the FlashHelp language. */
	public ArrayList<IndexKey> GetIndexKeyList() {
		ArrayList<IndexKey> keys = new ArrayList<IndexKey>();
		for (ArrayList<IndexKey> chunk : m_aChunkKeys)
			keys.addAll(chunk);
		Collator coll = Collator.getInstance(new ULocale(m_gblData.GetFlashHelpLangId()));
		// SECONDARY: accents make keys differ, but case does not, so "Apple" and "apple" compare
		// equal.
		coll.setStrength(Collator.SECONDARY);
		// List.sort is stable, so keys that compare equal keep their chunk order.
		keys.sort((a, b) -> coll.compare(a.m_KeyName, b.m_KeyName));
		return keys;
	}

	/** A topic URL relative to the project made absolute. */
	public String ResetTopicUrl(String topicUrl) {
		// Rooted paths, URLs with a scheme and drive-letter paths are returned unchanged.
		if (topicUrl.startsWith("/") || topicUrl.startsWith("\\") || topicUrl.contains("://") || topicUrl.contains(":\\"))
			return topicUrl;
		return (ServerUtils.appendSlash(m_sProjectUrl) + topicUrl).replace('\\', '/');
	}

}
