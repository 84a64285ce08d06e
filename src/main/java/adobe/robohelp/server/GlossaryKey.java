package adobe.robohelp.server;

class GlossaryKey 
{
	String  m_sName;    // key text
	String  m_svalue;	// key value

	public GlossaryKey()
	{
		m_sName = "";
		m_svalue = "";
	}
	
	public GlossaryKey(String name, String def)
	{
		m_sName = name;
		m_svalue = def;
	}
	
	/**
	 * A null source gives an empty key rather than null fields.
	 */
	public GlossaryKey(GlossaryKey objKey)
	{
		if (objKey != null)
		{
			m_sName = objKey.m_sName;
			m_svalue = objKey.m_svalue;
		}
		else
		{
			m_sName = "";
			m_svalue = "";
		}
	}

	// return escaped xml string for this glossary key
	// nNum counts the keys output
	public String OutputXml(int[] nNum)
	{
		// nNum is a one-element array so the caller sees the count grow across calls.
		nNum[0]++;
		String strName = EscapeText.forXML(m_sName);
		String	strValue = EscapeText.forXML(m_svalue);
		// Only the value gets the Flash escaping, applied on top of the XML-escaped text. The name
		// gets XML escaping only.
		strValue = EscapeText.forFlashXML(strValue);
		return "<entry name=\"" + strName + "\" value=\"" + strValue + "\"/>";
	}
}
