/*
 * Builds one merged, locale-sorted keyword index from several help projects and splits it into XML
 * chunks that are served on demand. refresh pulls each project's key list and merges the lists
 * into one, ordered by an ICU collator. It then serializes the keys into chunk documents,
 * recording each chunk's first key, last key and count. A root XML document lists the chunks with
 * servlet URLs whose chunk number is the chunk's position in m_aIndexChunks. refresh must run
 * before GetIndexChunk or GetIndexRoot.
 */
package adobe.robohelp.server;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;

public class IndexMergedProject {
	private GlobalData					m_gblData;
	/**
	 * Locale that MergeKeys uses for collation; refresh sets it before any merging, and null falls
	 * back to en_US.
	 */
	private String							languageId;
	
	/**
	 * Complete XML documents, one per chunk; a chunk's position here is the chunk number used in
	 * the root's URLs.
	 */
	private ArrayList<String>				m_aIndexChunks;
	
	private String							m_strIndexRoot;

	
	public void refresh(GlobalData gblData, FHIndexAgent indexagent) {

		m_gblData = gblData;
		m_aIndexChunks = new ArrayList<String>();

		languageId = m_gblData.GetFlashHelpLangId();

		ArrayList<IndexSingleProject> listProjectsIndex = indexagent.GetIndexSingleProjectList();
		ArrayList<IndexKey> sortedKeys = GetMergedIndexKeys(listProjectsIndex);

		// Filled in parallel by CreateIndexChunks, one entry per chunk, then read together by
		// CreateIndexRoot.
		ArrayList<String> FirstKeys = new ArrayList<String>();
		ArrayList<String> LastKeys = new ArrayList<String>();
		ArrayList<Integer> Nums = new ArrayList<Integer>();

		CreateIndexChunks(sortedKeys, FirstKeys, LastKeys, Nums);

		// Stays empty when there is no master project, so the URLs carry an empty prj value.
		String strMasterProjName = "";
		HelpProject masterProj = m_gblData.GetMasterFlashHelpProject();
		if (masterProj != null) {
			strMasterProjName = masterProj.getName();
		}

		CreateIndexRoot(strMasterProjName, FirstKeys, LastKeys, Nums);

	}

	private void CreateIndexRoot(String strProjName, ArrayList<String> FirstKeys, ArrayList<String> LastKeys, ArrayList<Integer> Nums) {
		String strBuff = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + System.getProperty("line.separator") + "<index>";

		int nMax = FirstKeys.size();
		if (nMax < LastKeys.size())
			nMax = LastKeys.size();
		for (int i = 0; i < nMax; i++) {
			String strFirst = FirstKeys.get(i);
			String strLast = LastKeys.get(i);
			int nNum = Nums.get(i).intValue();
			// i is the chunk number that GetIndexChunk later looks up.
			String 	strUrl = GetIndexChunkUrl(i, strProjName);
			String 	strItem = "<chunkinfo url=\"" + strUrl + "\" first=\"" + EscapeText.forXML(strFirst) + "\" last=\"" + EscapeText.forXML(strLast) + "\" num=\"" + Integer.toString(nNum) + "\"/>";
			strBuff += (System.getProperty("line.separator") + strItem);
		}
		strBuff += (System.getProperty("line.separator") +  "</index>");

		m_strIndexRoot = strBuff;
	}
	
	private String GetIndexChunkUrl(int nIndex, String strProjName) {
		// Separators are written as &amp; because the URL is placed inside an XML attribute.
		String 	strUrl = m_gblData.getServletUrl() + "?type=" + "flashhelp" + "&amp;mgr=agm&amp;agt=ndx&amp;cmd=chunk&amp;prj=" + strProjName + "&amp;chunk=" + Integer.toString(nIndex) + "&amp;" + "area" + "=" + m_gblData.getAreaName();

		return strUrl;
	}

	private void CreateIndexChunks(ArrayList<IndexKey> sortedKeys, ArrayList<String> FirstKeys, ArrayList<String> LastKeys, ArrayList<Integer> Nums) {
		if (sortedKeys == null)
			return;

		// A one-element array hands OutputXml a reference it can write a count into; the count is
		// reset to 0 after each chunk, so Nums holds per-chunk values.
		int nNum[] = new int[1];
		nNum[0] = 0;
		String strBuff = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + System.getProperty("line.separator") + "<indexdata>";
		IndexKey curKey;
		IndexKey firstKey;
		int posFirst = 0;

		for (int i = 0; i < sortedKeys.size(); i++) {
			curKey = sortedKeys.get(i);
			strBuff += curKey.OutputXml(nNum);
			// close the current chunk once it grows past 12288 characters, or at the last key
			if (strBuff.length() > 12288 || i == sortedKeys.size() - 1) {
				strBuff += (System.getProperty("line.separator") +  "</indexdata>");
				m_aIndexChunks.add(strBuff);
				strBuff = new String("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+System.getProperty("line.separator") + "<indexdata>");
				// posFirst is the key after the previous chunk's last key, so the chunk spans keys
				// posFirst through i.
				firstKey = sortedKeys.get(posFirst);
				if (firstKey != null) {
					FirstKeys.add(firstKey.m_KeyName);
					LastKeys.add(curKey.m_KeyName);
					Nums.add(new Integer(nNum[0]));
				}
				
				posFirst = i + 1;
				nNum[0] = 0;
			}
		}
	}
	
	private ArrayList<IndexKey> GetMergedIndexKeys(ArrayList<IndexSingleProject> indexProjectList) {
		ArrayList<IndexKey> sortedKeys = new ArrayList<IndexKey>();
		IndexSingleProject singleProj = null;
		ArrayList<IndexKey> SingleProjKeys = null;
		int len = 0;
		if (indexProjectList != null)
			len = indexProjectList.size();

		for (int i = 0; i < len; i++) {
			singleProj = indexProjectList.get(i);
			SingleProjKeys = singleProj.GetIndexKeyList();
			MergeKeys(sortedKeys, SingleProjKeys);
		}
		return sortedKeys;
	}
	
	private void MergeKeys(ArrayList<IndexKey> sortedKeys,
			ArrayList<IndexKey> keysToBoMerged) {

		Collator coll;
		ULocale curLocale;
		if (languageId == null)
			curLocale = new ULocale("en_US");
		else
			curLocale = new ULocale(languageId);

		coll = Collator.getInstance(curLocale);
		// SECONDARY strength compares base letters and accents but not case, so "Apple" and
		// "apple" count as one key and get merged.
		coll.setStrength(Collator.SECONDARY);

		if (keysToBoMerged == null)
			return;

		if (sortedKeys == null) {
			sortedKeys = keysToBoMerged;
			return;
		}

		// Both lists are taken to be in collator order. Example: sorted [B, D] and new [A, D, E].
		// A<B inserts a copy at 0, giving [A, B, D], and the loop increment lands back on B. D>B
		// only advances. D=D merges topics and subkeys. The loop then ends and E is appended,
		// giving [A, B, D, E].
		int indexNewKeys = 0;
		for (int indexSorted = 0; indexSorted < sortedKeys.size()
				&& indexNewKeys < keysToBoMerged.size(); indexSorted++) {
			IndexKey curSortedKey = sortedKeys.get(indexSorted);
			IndexKey curNewKey = keysToBoMerged.get(indexNewKeys);
			String curSortedKeyName = curSortedKey.m_KeyName;
			String curNewKeyName = curNewKey.m_KeyName;
			int compVal;
			compVal = coll.compare(curNewKeyName, curSortedKeyName);
			if (compVal == 0) {
				MergeTopics(curSortedKey, curNewKey, coll);
				// Subkeys are merged recursively with the same rules, so nested levels are
				// combined too.
				MergeKeys(curSortedKey.m_aSubKeys, curNewKey.m_aSubKeys);
				indexNewKeys++;
			} else if (compVal < 0) {
				IndexKey temp = new IndexKey();
				temp.CopyIndexKey(curNewKey);
				sortedKeys.add(indexSorted, temp);
				indexNewKeys++;
			}
		}
		while (indexNewKeys < keysToBoMerged.size()) {
			IndexKey temp = new IndexKey();
			temp.CopyIndexKey(keysToBoMerged.get(indexNewKeys));
			sortedKeys.add(temp);
			indexNewKeys++;
		}
	}

	private void MergeTopics(IndexKey DestKey, IndexKey SourceKey,
			Collator coll) {
		// Names and URLs are inserted at the same index so the two parallel lists stay aligned;
		// source entries left over after the loop are appended at the end.
		int j = 0;
		for (int i = 0; i < DestKey.m_aTopicNames.size()
				&& j < SourceKey.m_aTopicNames.size(); i++) {
			if (coll.compare(DestKey.m_aTopicNames.get(i),
					SourceKey.m_aTopicNames.get(j)) <= 0) {
				DestKey.m_aTopicNames.add(i, SourceKey.m_aTopicNames.get(j));
				DestKey.m_aTopicUrls.add(i, SourceKey.m_aTopicUrls.get(j));
				j++;
			}
		}
		while (j < SourceKey.m_aTopicNames.size()) {
			DestKey.m_aTopicNames.add(SourceKey.m_aTopicNames.get(j));
			DestKey.m_aTopicUrls.add(SourceKey.m_aTopicUrls.get(j));
			j++;
		}
	}

	public String GetIndexChunk(int id) {
		// An id past the last chunk yields an empty string rather than an exception.
		if (id < m_aIndexChunks.size())
			return m_aIndexChunks.get(id);
		else
			return "";
	}
	
	public String GetIndexRoot() {
		// Null until refresh has run.
		return m_strIndexRoot;
	}
}
