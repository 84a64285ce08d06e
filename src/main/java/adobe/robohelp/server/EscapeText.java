package adobe.robohelp.server;

/** Escaping of text for XML, Flash XML and HTML, and text for SQL statement parameters. */
public class EscapeText {
	/**
	 * Escapes all five XML special characters, so the result fits element text and attribute
	 * values in either quote style. A null text gives "". Example: a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	public static String forXML(String strText) {
		if (strText == null)
			return "";
		StringBuilder buf = new StringBuilder(strText.length());
		for (char c : strText.toCharArray()) {
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Keeps the line breaks and tabs that attribute-value normalisation would turn into spaces. */
	public static String forFlashXML(String strText) {
		if (strText == null)
			return "";
		// Only these three characters change; &, < and quotes are left as they are.
		return strText.replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
	}

	public static String escapeTextForHTMLContent(String strText) {
		return forXML(strText);
	}

	/** Text for a SQL statement parameter: the driver quotes a bound value, so the text stays as it is. */
	public static String forSql(String strText) {
		if (strText == null)
			return "";
		return strText;
	}

	public static String UnescapeForXml(String strText) {
		return XmlUtil.unEscapeText(strText);
	}
}
