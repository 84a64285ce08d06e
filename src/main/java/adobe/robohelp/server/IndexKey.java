/*
 * Holds one index key as a tree node: a name, topic names and URLs kept as parallel lists, and
 * child keys. CopyIndexKey deep-copies another tree into this one, and OutputXml writes the tree
 * out as nested key and topic elements.
 */
package adobe.robohelp.server;

import java.util.ArrayList;

class IndexKey {
	String m_KeyName;
	ArrayList<String> m_aTopicNames;
	ArrayList<String> m_aTopicUrls;
	ArrayList<IndexKey> m_aSubKeys;
	
	public IndexKey() {
		m_KeyName = "";
		m_aTopicNames = new ArrayList<String>();
		m_aTopicUrls = new ArrayList<String>();
		m_aSubKeys = new ArrayList<IndexKey>();
	}
	
	/**
	 * Appends to the existing lists rather than replacing them; a null source does nothing.
	 */
	public void CopyIndexKey(IndexKey objIndexKey) {
		if (objIndexKey == null) return;
		
		m_KeyName = objIndexKey.m_KeyName;
		IndexKey temp = null;
		for (int i=0; i<objIndexKey.m_aSubKeys.size(); i++) {
			temp = new IndexKey();
			temp.CopyIndexKey(objIndexKey.m_aSubKeys.get(i));
			m_aSubKeys.add(temp);
		}
		for (int i=0; i<objIndexKey.m_aTopicNames.size(); i++)
			m_aTopicNames.add(objIndexKey.m_aTopicNames.get(i));
		for (int i=0; i<objIndexKey.m_aTopicUrls.size(); i++)
			m_aTopicUrls.add( objIndexKey.m_aTopicUrls.get(i));
	}
	/**
	 * nNum[0] is incremented once per key visited, so a call on a root starting from 0 leaves the
	 * number of keys in the tree. Topics are paired only up to the shorter of the two lists.
	 */
	public String OutputXml(int[] nNum) {
		nNum[0]++;
		
		String strKey = "<key name=\"" + EscapeText.forXML(m_KeyName) + "\">";
		
		String strTopicName, strTopicUrl;
		
		for (int i=0; i<m_aTopicNames.size() && i<m_aTopicUrls.size(); i++)
		{
			strTopicName = m_aTopicNames.get(i);
			strTopicUrl = m_aTopicUrls.get(i);
			
			//XML Escape the Name
			strTopicName = EscapeText.forXML(strTopicName);
			strKey = strKey.concat(System.getProperty("line.separator"));
			strKey = strKey.concat("<topic name=\"").concat(strTopicName).concat("\" url=\"").concat(strTopicUrl).concat("\"/>");
		}
		for (int i=0; i<m_aSubKeys.size(); i++) {
			strKey += m_aSubKeys.get(i).OutputXml(nNum);
		}
		strKey += System.getProperty("line.separator").concat("</key>");

		return strKey;
	}
}
