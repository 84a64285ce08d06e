/*
 * Holds one index keyword with its display name, indent level and the links (name plus URL) that
 * point to it. Instances sort by their sort string through a locale collator. MergeData folds in
 * links from another occurrence of the keyword, and the Generate methods turn the entry into DIV
 * markup: either plain XML with one DIV per link, or a single DIV passed through an XSL
 * stylesheet. Each link is keyed by its lower-cased name followed by its URL; the URL is recovered
 * by cutting the stored name's length off the front of that key.
 */
package adobe.robohelp.server;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

class CIndexKeyData implements Comparable<CIndexKeyData>
{
	private static final Logger logger = Logger.getLogger(CIndexKeyData.class.getName());
	
	public int m_nLevel;	// Indent level of the key data
	public String m_strName;
	/**
	 * Lower-cased in the constructor; compareTo orders entries by it.
	 */
	public String m_strSort;

	public String m_strKey;                   //Key data
	
	// Lower-cased name + URL mapped to the original name
	public HashMap<String, String> m_cLinks;
	/**
	 * Locale id used both to lower-case link names and to pick the collator.
	 */
	public String m_strLangId;  
	
	
	public CIndexKeyData(String strSort, String strKey, String strName, int nLevel, ArrayList<String> arrNames, ArrayList<String> arrUrls, String strLangId)
	{
		m_cLinks = new HashMap<String, String>();
		if(strSort != null)
			m_strSort = strSort.toLowerCase();
	
		if(strKey != null)
			m_strKey = strKey.toLowerCase();
		
		m_strName = strName;
		m_nLevel = nLevel;
		m_strLangId = strLangId;
		ULocale curLocale = new ULocale(m_strLangId);
		
    	int sum = arrNames.size();
    	for(int nIdx = 0 ; nIdx < sum ; nIdx ++)
    	{
    		String strTemp  = arrNames.get(nIdx);
    		// Example: name "Setup" and URL "a.htm" give the tag "setupa.htm", mapped to "Setup".
    		String strTag = strTemp.toLowerCase(curLocale.toLocale()) + arrUrls.get(nIdx);
    		m_cLinks.put(strTag, strTemp);
    	}
	}
	
	/**
	 * SECONDARY strength ignores case differences while accent differences still count; a null
	 * language falls back to en_US. A new collator is built on every call.
	 */
	public int compareTo(CIndexKeyData key)
	{
		//Compare this.m_strSort with key through the collator
		ULocale curLocale;
		
		if(m_strLangId == null)
			curLocale = new ULocale("en_US");
		else
			curLocale = new ULocale(m_strLangId);
			
		Collator coll = Collator.getInstance(curLocale);
		coll.setStrength(Collator.SECONDARY);
		return coll.compare(m_strSort, key.m_strSort);
	}
	
	public void MergeData(ArrayList<String> arrNames, ArrayList<String> arrUrls)
	{
		String strTag;
		ULocale curLocale = new ULocale(m_strLangId);
		int sum = arrNames.size();
		// Tags are lower-cased, so names differing only in case are treated as the same link
    	for(int nIdx = 0 ; nIdx < sum ; nIdx ++)
    	{
    		strTag = arrNames.get(nIdx).toLowerCase(curLocale.toLocale()) + arrUrls.get(nIdx);
    		// An existing tag keeps its stored name, so the first spelling seen for a link wins.
    		if(false == m_cLinks.containsKey(strTag))
    		{
    			m_cLinks.put(strTag, arrNames.get(nIdx));
    		}
    	}
	}

	/**
	 * Returns the URL of whichever link the HashMap yields first, and HashMap iteration has no
	 * defined order; GenerateIndexXmlHtml calls it only when there is at most one link. An empty
	 * map gives "".
	 */
	public String GenerateIndexXmlFirstUrl()
	{
		Set<String> keySet = m_cLinks.keySet();
		if(keySet != null)
		{
			Iterator<String> i = keySet.iterator();
			if(i.hasNext())
			{
				String strURL = i.next();
				String strName, strHref;
				if(strURL != null)
				{
					strName = m_cLinks.get(strURL);
					// Drops the name's length from the tag, leaving the URL: "setupa.htm" with
					// name "Setup" gives "a.htm".
					strHref = strURL.substring(strName.length());
					return strHref;
				}
			}
		}
		return "";
	    
	}

	public String GenerateIndexXmlHtml(String strBookmark)
	{
		StringBuffer xmlBuff = new StringBuffer("");
		boolean bMulti = (m_cLinks.size() > 1);
		String strKey;
		String strUrl, strName;
		
		// K gets only the upper-cased first character of the key, so m_strKey must be non-empty.
		strKey = m_strKey.substring(0, 1);
		strKey = strKey.toUpperCase();
		
		xmlBuff.append("<DIV ");
		xmlBuff.append(CIndexKeyData.GetAttr("K", strKey, true));
		xmlBuff.append(CIndexKeyData.GetAttr("L", m_nLevel));
		xmlBuff.append(CIndexKeyData.GetAttr("N", m_strName, true)); //  Add the escape character
		if(strBookmark != null && !strBookmark.isEmpty())
		{
			xmlBuff.append(CIndexKeyData.GetAttr("B", strBookmark, true));
		}
        
		// A single link goes on the keyword's own DIV as H. With several links the keyword DIV has
		// no H, and each link becomes a child DIV one level deeper.
		if(bMulti == false)
		{
			strUrl = GenerateIndexXmlFirstUrl();
			xmlBuff.append(CIndexKeyData.GetAttr("H", strUrl, true));
		}
		xmlBuff.append("/>");
		
    	ArrayList<String> cList;
    	int nLevel;
		if(bMulti)
		{
	    	cList = new ArrayList<String>();
	    	// Sorting the tags orders the links by lower-cased name, then by URL.
	    	cList.addAll(m_cLinks.keySet());
			//First sort the list according to name
			Collections.sort(cList);
			
			nLevel = m_nLevel + 1;
	    	for(int i = 0, sum = cList.size() ; i < sum ; i ++)
	    	{
	    		strUrl = cList.get(i);
	    		strName = m_cLinks.get(strUrl);
	    		strUrl = strUrl.substring(strName.length());
				xmlBuff.append("<DIV ");
				xmlBuff.append(CIndexKeyData.GetAttr("K", strKey, true));
				xmlBuff.append(CIndexKeyData.GetAttr("L", nLevel));
				xmlBuff.append(CIndexKeyData.GetAttr("N", strName, true));
				xmlBuff.append(CIndexKeyData.GetAttr("H", strUrl, true));
				xmlBuff.append("/>");
	    	}
		}
        return xmlBuff.toString();
	}
	
	/**
	 * Unlike GenerateIndexXmlHtml, K holds the whole key, and the links become numbered attributes
	 * N0/H0, N1/H1 on one element, with the escaped name as its text. The DIV is then transformed
	 * by the XSL in strXslItem; any failure is logged and yields "".
	 */
	public String GenerateIndexData(String strXslItem)
	{
		StringBuffer htmlBuff = new StringBuffer("");
		htmlBuff.append("<DIV ");
		htmlBuff.append(CIndexKeyData.GetAttr("K", m_strKey, true));
		htmlBuff.append(CIndexKeyData.GetAttr("L", m_nLevel));
		ArrayList<String> cList = new ArrayList<String>();
		cList.addAll(m_cLinks.keySet());

		Collections.sort(cList);

		String strItem;
		String strUrl, strName;
    	for(int j = 0 ; j < cList.size() ; j ++)
    	{
    		strUrl = cList.get(j);					//URL
    		strName = m_cLinks.get(strUrl);			//Name
    		strUrl = strUrl.substring(strName.length());
    		strItem = "N" + j;
    		htmlBuff.append(CIndexKeyData.GetAttr(strItem, strName, true));
    		strItem = "H" + j;
    		htmlBuff.append(CIndexKeyData.GetAttr(strItem, strUrl, true));
    	}

		//Add main content
		htmlBuff.append(">");
		htmlBuff.append(EscapeText.forXML(m_strName));
		htmlBuff.append("</DIV>");

		htmlBuff.trimToSize();
		
		try
		{
			// Create transformer factory
			TransformerFactory tFactory = TransformerFactory.newInstance();
			
			// Use the factory to create a transformer from the xsl text
			Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(strXslItem)));
			//Write result
			StringWriter outBuff = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(htmlBuff.toString())), new StreamResult(outBuff));
			return outBuff.toString();
		}
		catch(Exception ex)
		{
			logger.warn("", ex);
		}
		return "";
	}
	
	/**
	 * Produces a leading space and a quoted value: GetAttr("L", 2) gives L="2" preceded by a
	 * space.
	 */
	public static String GetAttr(String strName, int nData)
	{
		return String.format(" %s=\"%s\"", strName, nData);
	}
	
	/**
	 * The value is escaped only when bEscXml is true; every caller in this class passes true.
	 */
	public static String GetAttr(String strName, String strData, boolean bEscXml)
	{
		String strDataEsc = strData;
		if(bEscXml)
			strDataEsc = EscapeText.forXML(strData);
		
		return String.format(" %s=\"%s\"", strName, strDataEsc);
	}
}
