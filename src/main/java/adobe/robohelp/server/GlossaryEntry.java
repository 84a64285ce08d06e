/*
 * Holds one glossary term with its definition and a bookmark, orders terms with a caller-supplied
 * ICU collator, and builds XML attribute text.
 */
package adobe.robohelp.server;

import com.ibm.icu.text.Collator;

// Glossary data entry
class GlossaryEntry
{
	String	m_strEntryName;		// Name
	String	m_strDefinition;	// Definition text
	String	m_strBookmark;		// URL bookmark


	// constructor
	public GlossaryEntry(String strEntry, String strDef)
	{
		m_strEntryName = "";
		m_strDefinition = "";
		// The bookmark stays empty; only the name and definition come from the arguments.
		m_strBookmark = "";

		m_strEntryName = strEntry;
		m_strDefinition = strDef;
	}

	// compares entry names with the given collator
	public int Compare(GlossaryEntry entry, Collator coll)
	{
		return coll.compare(this.m_strEntryName, entry.m_strEntryName);
	}
	
	public static String GetAttr(String strName, int nData)
	{
		// The result starts with a space, so attributes can be chained: GetAttr("num", 3) returns
		// a space followed by num="3".
		return String.format(" %s=\"%s\"", strName, nData);
	}
	
	public static String GetAttr(String strName, String strData, boolean bEscXml)
	{
		if(bEscXml)
			strData = EscapeText.forXML(strData);
		return String.format(" %s=\"%s\"", strName, strData);
	}
}
