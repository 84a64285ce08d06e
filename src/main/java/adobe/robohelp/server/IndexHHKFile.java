/*
 * Parses an HTML sitemap index file with the Swing HTML parser and collects its entries into a map
 * supplied by the caller. Each text/sitemap OBJECT contributes one key. Its first Name parameter
 * is the key name, and further Name parameters are topic names paired in order with Local
 * parameters as URLs. Each nested UL pushes the most recent key name as a parent level, so keys
 * are stored under their full parent-qualified, lower-cased name, and repeated keys are merged.
 */
package adobe.robohelp.server;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

class IndexHHKFile extends HTMLEditorKit.ParserCallback {
	private static final Logger logger = Logger.getLogger(IndexHHKFile.class.getName());
	private String m_strproject;
	private String m_strLangId;
	private String m_strLastName;
	private String m_strName;
	private ArrayList<String> m_arrNames;
	private ArrayList<String> m_arrUrls;
	private ArrayList<String> m_arrLevelNames;
	private WHIndexKey m_currKey;
	private IndexAgentData m_agentData;
	private HashMap<String, CIndexKeyData> m_keyMap;

	public IndexHHKFile()
	{
		m_strproject = "";
		m_strLangId = "en_US";
		m_strLastName = "";
		m_strName = "";
		m_arrNames = new ArrayList<String>();
		m_arrUrls = new ArrayList<String>();
		m_arrLevelNames = new ArrayList<String>();
	}
	
	/**
	 * The file is read as UTF-8, and any charset declared inside it is ignored. Parse errors and
	 * unreadable files are logged, and any keys added before the failure stay in the map.
	 */
	public void Create(IndexAgentData                agentData, 
			HashMap<String, CIndexKeyData> keyMap, 
			String                 strProj,
			String                 strHHkFile, 
			String				   strLangId)
	{
		m_currKey = null;
		m_agentData = agentData;
		m_keyMap = keyMap;
		m_strLangId = strLangId;
		m_strproject = strProj;
		
		URL indexFileUrl = null;
		try {
			File temp = new File(strHHkFile);
			indexFileUrl = temp.toURI().toURL();
			ParserGetter kit = new ParserGetter();
		    HTMLEditorKit.Parser parser = kit.getParser();
		    try (InputStream in = indexFileUrl.openStream()) {
		    	InputStreamReader r = new InputStreamReader(in, "UTF-8");
		    	parser.parse(r, this, true);
		    }
			
		} catch (Exception ex)
		{
			logger.warn("", ex);
		}
	}
	
	@Override
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos)
	{
		if (tag.equals(HTML.Tag.PARAM) ) {
			if(attributes.containsAttribute(HTML.Attribute.NAME, "Name")) {
				String strValue = (String)attributes.getAttribute(HTML.Attribute.VALUE);
				if (strValue != null) {
					// The first Name in an object is the key itself; any later ones are topic
					// names.
					if (m_strName.isEmpty() )
						m_strName = strValue;
					else
						m_arrNames.add(strValue);
				}
			} else if(attributes.containsAttribute(HTML.Attribute.NAME, "Local")){
				String strValue = (String)attributes.getAttribute(HTML.Attribute.VALUE);
				// A bookmark after '#' is cut off before the local path is resolved to a resource
				// URL and appended again afterwards, so a.htm#top resolves a.htm and then adds
				// #top. Remote URLs are kept as they are.
				int bkmkIndex = strValue.indexOf('#');
				
				String strBkm = "";
				if (bkmkIndex > -1) {
					strBkm = strValue.substring(bkmkIndex);
					strValue = strValue.substring(0, bkmkIndex);
				}
				
				if (UrlUtil.isRemoteUrl(strValue) == false)
					strValue = ServerSkinUtils.getResourceUrl(m_agentData.m_gblData, m_strproject, strValue, 65535);
				
				if ( strBkm.isEmpty() == false )
					strValue += strBkm;
				
				m_arrUrls.add(strValue);
			}
		}
	}
	
	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes,int position)
	{
		// A UL opened after a stored key makes that key the parent of the entries inside it.
		if (tag.equals(HTML.Tag.OBJECT) && attributes.containsAttribute(HTML.Attribute.TYPE, "text/sitemap"))
			ClearIndexData();
		else if (tag.equals(HTML.Tag.UL) && ( m_strLastName != null && m_strLastName.isEmpty() == false))
			m_arrLevelNames.add(m_strLastName);
	}
	
	@Override
	public void handleEndTag(HTML.Tag tag, int position)
	{
		if (tag.equals(HTML.Tag.OBJECT) ) {
			CreateIndexKey();
			ClearIndexData();
		} else if (tag.equals(HTML.Tag.UL)) {
			// Closing a list pops one parent level; a close with no open level is ignored.
			int nSize = m_arrLevelNames.size();
			if (nSize > 0)
				m_arrLevelNames.remove(nSize - 1);
		}
	}
	
	private void ClearIndexData()
	{
		m_arrNames.clear();
		m_arrUrls.clear();
		m_strName = "";
	}
	
	/**
	 * Skips objects with no Name or with unequal counts of topic names and URLs. For parent
	 * Printing and name Margins, the display key is "Printing, Margins", the sort text is
	 * "Printing Margins" and the map tag is "printing, margins".
	 */
	private void CreateIndexKey()
	{
		String strKey = "";
		String strSort = "";
		String strTag = "";
		
		if (m_strName.isEmpty() == false && m_arrNames.size() == m_arrUrls.size()) {
			// we have the basic information for an index key
			// first, let's get the unique tag
			strKey = GetParentNames(", ");
			strKey += m_strName;
			strSort = GetParentNames(" ");
			strSort += m_strName;
			
			strTag = strKey.toLowerCase();
			
			// if the key is already there, we continue merging the data
			CIndexKeyData key = m_keyMap.get(strTag);
			
			if (key != null){
				key.MergeData(m_arrNames, m_arrUrls);
			} else {
				key = new CIndexKeyData(strSort, strKey, m_strName, m_arrLevelNames.size(),
				m_arrNames, m_arrUrls, m_strLangId);			
				m_keyMap.put(strTag, key);
			}
			
			// Only a key that passed the checks above becomes the parent candidate for a following
			// UL.
			m_strLastName = m_strName;
		}
	}
	
	/**
	 * Each level is followed by the separator, so the result ends with it and the key name can be
	 * appended directly; with no levels the result is empty.
	 */
	private String GetParentNames(String strSep)
	{
		if (m_arrLevelNames == null)
			return "";
		
		String strNames = "";
		String strTemp = "";
		int sum = m_arrLevelNames.size();
		for(int i = 0; i < sum; i++)
		{
			strTemp = m_arrLevelNames.get(i);
			strNames = strNames.concat(strTemp).concat(strSep);
		}
		
		return strNames;
	}
}
