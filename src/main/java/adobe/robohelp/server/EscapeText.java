package adobe.robohelp.server;

/** Escaping of text for XML, Flash XML, HTML and SQL literals. */
public class EscapeText {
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
		return strText.replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
	}

	public static String escapeTextForHTMLContent(String strText) {
		return forXML(strText);
	}

	/** Doubles the single quotes of a SQL string literal. */
	public static String forSql(String strText) {
		if (strText == null)
			return "";
		return strText.replace("'", "''");
	}

	public static String UnescapeForXml(String strText) {
		return XmlUtil.unEscapeText(strText);
	}
}
