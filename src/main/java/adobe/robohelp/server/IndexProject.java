/*
 * Base class for a per-project index. create resolves the project's XSL and Unicode map resources,
 * asks the subclass for the project's HHK files, and parses each existing file into one shared key
 * map. It then sorts the keys and builds two outputs in one pass. m_XmlBuff gets each key's
 * XML/HTML plus a BMKLST element per alphabet letter, and m_keys gets a WHIndexKey holding each
 * key's data in sorted order. FindKeyword and GetIndexData address that sorted list by position,
 * so BuildProject must have run first.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import com.ibm.icu.util.ULocale;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

abstract class IndexProject {

	public String				m_strXslAgent = "", m_strXslAgentNS = "" ;
	public String				m_strXslChunk = "";
	public String				m_strXslPickup = "";
	public String				m_strXslItem = "";
	public String				m_strUnicodeMap = "";

	public String				m_strProject;
	/**
	 * Receives each key's XML/HTML in sorted order, followed by the bookmark list.
	 */
	public StringBuffer			m_XmlBuff;
	protected MonitorFiles		monitorLst;
	
	private int					m_nKeyCount;
	protected IndexAgentData	m_agentData;
	private String				m_strSortLangId = "en_US";

	/**
	 * Sorted key and data pairs that FindKeyword searches and GetIndexData reads by position.
	 */
	private ArrayList<WHIndexKey>	m_keys;
	private DatabaseManager		m_dbMgr;
	
	public void create(IndexAgentData agentData, String projName,DatabaseManager dbMgr) {
		m_strProject = projName;
		m_agentData = agentData;
		m_dbMgr = dbMgr;
		BuildProject();
	}

	public void BuildProject() {
		// The monitor list, key list and buffer are all recreated, so calling BuildProject again
		// rebuilds the index rather than appending to it.
		monitorLst = new MonitorFiles();
		
		m_keys = new ArrayList<WHIndexKey>();

		HashMap<String, CIndexKeyData> cKeyMap = new HashMap<String, CIndexKeyData>();

		m_XmlBuff = new StringBuffer("");

		// Resources are resolved first because LoadProjectKeys formats each key with m_strXslItem.
		GetResourceData(m_strProject);

		GetProjectKeys(m_strProject, cKeyMap);


		LoadProjectKeys(cKeyMap);

		m_XmlBuff.trimToSize();
	}

	private void GetResourceData(String strProj) {
		m_strXslAgent = ServerCOMUtils.SetResProperties_file( m_agentData.m_gblData, "mr_ndx_agent.xsl", m_strProject ) ;
		m_strXslAgentNS = ServerCOMUtils.SetResProperties_file( m_agentData.m_gblData, "mr_ndx_agent_ns.xsl", m_strProject ) ;
		m_strXslChunk = ServerCOMUtils.SetResProperties_file( m_agentData.m_gblData, "mr_ndx_chunk.xsl", m_strProject ) ;
		m_strXslPickup = ServerCOMUtils.SetResProperties_file( m_agentData.m_gblData, "mr_ndx_pickup.xsl", m_strProject ) ;
		m_strXslItem = ServerCOMUtils.SetResProperties_file( m_agentData.m_gblData, "mr_ndx_item.xsl", m_strProject ) ;
		m_strUnicodeMap = ServerCOMUtils.SetResProperties_file( m_agentData.m_gblData, "mr_ndx_unicode_map.ini", m_strProject ) ;
	}

	private void GetProjectKeys(String strProj, HashMap<String, CIndexKeyData> cKeyMap) {

		// The project's language id becomes the sort language used for uppercasing initials and
		// for FindKeyword's comparisons.
		m_strSortLangId = m_agentData.m_gblData.getWebHelpList().getProject(m_strProject).GetLanguageId();
		
		ArrayList<String> arrNames = new  ArrayList<String>();
		ArrayList<String> arrFile = new  ArrayList<String>();

		// The subclass fills the two lists in parallel, so arrNames.get(i) names the file at
		// arrFile.get(i).
		GetProjectHHKs(strProj, arrNames, arrFile);

		for (int i = 0; i < arrNames.size(); i++) {
			IndexHHKFile cFile = new IndexHHKFile();
			String strName = arrNames.get(i);
			String strFile = arrFile.get(i);
			File temp = new File(strFile);
			// Every HHK file writes into the same cKeyMap, so keys from a project's several files
			// combine there. A path that is not a file is skipped, and is logged as a help-system
			// error when a database manager exists.
			if(temp.isFile()) {
				cFile.Create(m_agentData, cKeyMap, strName, strFile, m_strSortLangId );
			} else {
				if( m_dbMgr != null ) {
					m_dbMgr.LogHelpSystemError( 11, strProj, strFile, null, true, m_agentData.m_gblData.getAreaName() );
				}
			}
		}
	}

	private void LoadProjectKeys(HashMap<String, CIndexKeyData> cKeyMap) {
		if (cKeyMap == null || cKeyMap.size() == 0) 
			return;

		m_keys.clear();

		String strData = "";
		String strBookmark = "";
		int nBookmarId = 1;
		CIndexKeyData item = null;

		String strAlphabet = "";
		HashMap<Character,String> mapAlphaToBookmark = new HashMap<Character,String>();

		ArrayList<CIndexKeyData> ckeyArray = new ArrayList<CIndexKeyData>();
		ULocale curLocale;
		
		// A null language falls back to en_US so the uppercasing below always has a locale.
		if (m_strSortLangId == null)
			curLocale = new ULocale("en_US");
		else
			curLocale = new ULocale(m_strSortLangId);
		
		SortProjectKeys(cKeyMap, ckeyArray);
		
		HelpProjectList webPrjs = m_agentData.m_gblData.getWebHelpList();
		if (webPrjs != null) {

			/*
			 *  Determine the bookmarks we will need
			 */
			strAlphabet = webPrjs.GetLanguageSettingForProject(m_strProject, "WebHelp", "IndexAlphabetBookmarks", m_agentData.m_gblData);
			if (strAlphabet == null)
				strAlphabet = "";
			
			// Uppercased with the same locale as the key initials below, so lowercase alphabet
			// settings still match.
			strAlphabet = strAlphabet.toUpperCase(curLocale.toLocale());
		}

		// An empty string marks a letter that may get a bookmark but has none yet.
		for (int i = 0; i < strAlphabet.length(); i++)
			mapAlphaToBookmark.put(strAlphabet.charAt(i), "");

		m_nKeyCount = ckeyArray.size();

		if (m_nKeyCount > 0) {
			for (int j = 0; j < m_nKeyCount; j++) {
				item = ckeyArray.get(j);
				if (item != null) {
					strBookmark = "";
					Character strChar = new Character((item.m_strKey.toUpperCase(curLocale.toLocale())).charAt(0));

					// Only the first key starting with each alphabet letter gets a bookmark. With
					// alphabet "ABC" and keys apple, avocado and cherry, apple gets bmk1. avocado
					// gets none, because A now maps to bmk1. cherry gets bmk2. A letter outside
					// the alphabet maps to null and also gets none.
					strBookmark = mapAlphaToBookmark.get(strChar);
					if (strBookmark != null && strBookmark.isEmpty()) {
						strBookmark = "bmk" + nBookmarId;
						nBookmarId++;
						mapAlphaToBookmark.put(strChar,strBookmark);
					}
					else {
						strBookmark = "";
					}

					strData = item.GenerateIndexData(m_strXslItem);
					m_XmlBuff.append(item.GenerateIndexXmlHtml(strBookmark));

					m_keys.add(new WHIndexKey(item.m_strKey, strData));
				}
			}
		}

		String strAttr = "";
		// One BMKLST per alphabet letter, in alphabet order. The B attribute is written only for
		// letters some key claimed, so in the example above B gets a name but no bookmark.
		for (int n = 0; n < strAlphabet.length(); n++) {
			Character strChar = strAlphabet.charAt(n);
			strBookmark = mapAlphaToBookmark.get(strChar);
			m_XmlBuff.append("<BMKLST ");
			strAttr = CIndexKeyData.GetAttr( "N", strChar.toString(), true);
			m_XmlBuff.append(strAttr);
			if( strBookmark != null && !strBookmark.isEmpty()) {
				m_XmlBuff.append( CIndexKeyData.GetAttr("B", strBookmark, true));
			}
			
			m_XmlBuff.append("/>");
		}
	}

	private void SortProjectKeys(HashMap<String, CIndexKeyData> cKeyMap, ArrayList<CIndexKeyData> ckeyArray) {
		Collection<CIndexKeyData> coll = cKeyMap.values();
		Iterator<CIndexKeyData> it = coll.iterator();
		while (it.hasNext()) {
			ckeyArray.add(it.next());
		}
		// Uses CIndexKeyData's natural ordering; the locale in LoadProjectKeys only drives
		// uppercasing.
		Collections.sort(ckeyArray);
	}

	public int GetIndexCount() {
		return m_nKeyCount;
	}

	// implemented by helpsystem subclasses
	protected abstract void GetProjectHHKs(String strProj, ArrayList<String> arrNames, ArrayList<String> arrFile);

	/**
	 * Binary search over m_keys using WHIndexKey.Compare with the sort language. A first key
	 * comparing at least equal returns 0, and a last key comparing at most equal returns the last
	 * index. Otherwise the range halves until start and end are adjacent. Example with 5 keys: end
	 * is 4; mid 2 positive sets end to 2; mid 1 negative sets start to 1; then mid 1 stops the
	 * loop.
	 */
	public int FindKeyword(String strKey) {
		int nRet = 0;
		int nMid = 0, nStart = 0, nEnd = m_nKeyCount - 1;

		// With zero or one key, nEnd is at most 0 and the search returns -1.
		if (nEnd <= 0)
			return -1;

		if (m_keys.get(nStart).Compare(strKey, m_strSortLangId) >= 0)
			return nStart;

		if (m_keys.get(nEnd).Compare(strKey, m_strSortLangId) <= 0)
			return nEnd;

		while (true) {
			nMid = (nStart + nEnd) / 2;
			if (nMid >= nEnd || nMid <= nStart)
				break;	// cannot be divided
			nRet = m_keys.get(nMid).Compare(strKey, m_strSortLangId);
			if (nRet == 0)
				return nMid;	// exact matching
			else if (nRet > 0)
				nEnd = nMid;
			else
				nStart = nMid;
		}

		// Start and end are now neighbours. An exact match at start wins; otherwise an end key
		// comparing greater yields end - 1, which is start, and any other result yields end.
		if (m_keys.get(nStart).Compare(strKey, m_strSortLangId) == 0)
			return nStart;
		else if (nEnd > 0 && m_keys.get(nEnd).Compare(strKey, m_strSortLangId) > 0)
			return nEnd - 1;
		else {
			return nEnd;
		}
	}

	/**
	 * Concatenates the data of keys nPos through nPos + nNum - 1, clipped to the key count. With 5
	 * keys, nPos 3 and nNum 10 return keys 3 and 4, and a start past the end returns an empty
	 * string.
	 */
	public String GetIndexData(int nPos, int nNum) {
		int nIdx, nStart = nPos;
		int nEnd = nPos + nNum;
		int nSum = m_nKeyCount;

		StringBuffer buff = new StringBuffer("");

		for (nIdx = nStart; nIdx < nEnd && nIdx < nSum && nIdx < m_keys.size(); nIdx++) {
			buff.append(m_keys.get(nIdx).m_strData);
		}
		
		buff.trimToSize();
		return buff.toString();
	}
}
