package adobe.robohelp.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*******************************************************************************
 * XMLUtil class provides following functionalities
 *     a. Load an XML. 
 *     b. Get the DOM object.
 *     c. Get a Node List using XPath
 *     d. Get a Node using XPath
 *     e. Read the value of an attribute of an XML node
 ******************************************************************************/
public class XmlUtil {
	private static final Logger logger = Logger.getLogger(XmlUtil.class
			.getName());
	/**
	 * Both stay null if parsing failed. A null xpath is the marker that getNodeList checks.
	 */
	Document doc;
	XPath xpath;

	/***************************************************************************
	 * XMLUtil(String) constructor. It creates the DOM builder and parses the
	 * given file.
	 * @param filePathName
	 **************************************************************************/
	public XmlUtil(String filePathName) {
		// Any parse or I/O failure is swallowed. The object is still built, with a null xpath.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Must run before newDocumentBuilder, which takes the factory settings at that point.
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(filePathName));
			xpath = XPathFactory.newInstance().newXPath();
		} catch (Exception ex) {
			xpath = null;
		}
		// End of XMLUtil constructor
	}

	/***************************************************************************
	 * XMLUtil(byte[])  constructor
	 * @param xmlBuffer
	 **************************************************************************/
	public XmlUtil(byte[] xmlBuffer) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new ByteArrayInputStream(xmlBuffer));
			xpath = XPathFactory.newInstance().newXPath();
		} catch (Exception ex) {
			xpath = null;
		}
		// End of XMLUtil constructor
	}

	/***************************************************************************
	 * Turns off loading of external entities and external DTDs. Features the
	 * parser does not support are skipped.
	 * @param dbf
	 **************************************************************************/
	private static void disableExternalEntities(DocumentBuilderFactory dbf) {
		// Keeps the parser from fetching external entities or external DTDs named by the document.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			// Each feature gets its own try, so one unsupported feature does not skip the others.
			try {
				dbf.setFeature(feature, false);
			} catch (ParserConfigurationException ex) {
				// Feature not supported by this parser
			}
		}
	}

	/***************************************************************************
	 * GetDom function returns the DOM object representing the XML.
	 * @return
	 **************************************************************************/
	public Document GetDom() {
		return this.doc;
	}

	/***************************************************************************
	 * GetNodeList(String) function retrieves the node list for  a given
	 * XPath expression.
	 * @param xpathExpr
	 * @return
	 **************************************************************************/
	public NodeList getNodeList(String xpathExpr) {
		// Returns null both when loading failed and when the expression fails, so callers must
		// check.
		NodeList nodes = null;
		try {
			if (xpath != null) {
				// Execute the XPath, telling it to return us an ndoelist
				nodes = (NodeList) xpath.evaluate(xpathExpr, doc,
						XPathConstants.NODESET);
			}
		} catch (Exception ex) {
			if (logger.isEnabledFor(Level.WARN))
				logger.warn("Failed to retrieve xml nodes list.", ex);
			nodes = null;
		}
		return nodes;
		// End of getNodeList function
	}

	/***************************************************************************
	 * This function returns a node corresponding to the xpath.
	 * @param strXPath
	 * @return
	 **************************************************************************/
	public Node getNode(String strXPath) {
		try {
			// Builds a fresh XPath on every call and does not check the load-failure marker. Any
			// error gives null.
			XPath xPath = XPathFactory.newInstance().newXPath();

			// Execute the XPath, telling it to return us a node
			Node node = (Node) xPath.evaluate(strXPath, doc,
					XPathConstants.NODE);

			return node;
		} catch (Exception e) {
			if (logger.isEnabledFor(Level.WARN))
				logger.warn("Failed to retrieve xml node.", e);
			return null;
		}
		// End of getNode function
	}

	/***************************************************************************
	 * This function retrieves the value of an attribute of an xml node.
	 * @param xmlNode
	 * @param strAttrName
	 * @return
	 **************************************************************************/
	public static String getAttribute(Node xmlNode, String strAttrName) {
		// Returns "" when the attribute is absent. Names match ignoring case, and the first match
		// wins. xmlNode must be an element, since getAttributes gives null for other node types.
		String strValue = "";

		// Read attributes from Xml
		NamedNodeMap xmlAttr = xmlNode.getAttributes();

		// Number of attributes to lookup
		int nSize = xmlAttr.getLength();

		// Lookup the requested attribute
		for (int index = 0; index < nSize; ++index) {
			Node currNode = xmlAttr.item(index);

			String strCurrName = currNode.getNodeName();
			if (strAttrName.equalsIgnoreCase(strCurrName)) {
				// Attribute found - return its value from here
				strValue = currNode.getNodeValue();
				break;
			}
		}

		return strValue;
	}

	/**
	 * Only the five predefined entities are replaced, and numeric character references are left as
	 * they are. Null input gives "".
	 */
	public static String unEscapeText(String strText) {
		if (strText == null)
			return "";

		strText = strText.replace("&amp;", "&");
		strText = strText.replace("&lt;", "<");
		strText = strText.replace("&gt;", ">");
		strText = strText.replace("&quot;", "\"");
		strText = strText.replace("&apos;", "'");

		return strText;
	}

	/**
	 * Returns "" when the stylesheet or the transformation fails, after only logging the failure.
	 */
	public static String fnXmlTransform(String strXml, String strXsl) {
		String strHtml = "";

		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();

			StringWriter outBuff = new StringWriter();

			// Loading the transformer using the XSL file
			Transformer transformer = tFactory.newTransformer(new StreamSource(
					new StringReader(strXsl)));

			// Performing the transformation using the above loaded XSL style
			transformer
					.transform(new StreamSource(new StringReader(strXml)),
							new StreamResult(outBuff));

			strHtml = outBuff.toString();
		} catch (TransformerConfigurationException tcex) {
			if (logger.isEnabledFor(Level.WARN))
				logger.warn("Failed to transform xml.", tcex);
		} catch (TransformerException tex) {
			if (logger.isEnabledFor(Level.WARN))
				logger.warn("Failed to transform xml.", tex);
		}

		return strHtml;
	}

	/**
	 * Method to display the contents of the DOM tree
	 * 
	 * @param node
	 * @param indentation
	 * @param displayText
	 */
	public static void getXml(Node node, String indentation,
			StringBuffer displayText) {
		// A null node adds nothing, so a missing element renders as an empty string.
		if (node == null) {
			return;
		}

		// Node types not handled below, such as comments, add nothing.
		int type = node.getNodeType();
		int length;

		switch (type) {
		case Node.DOCUMENT_NODE: {
			displayText.append(indentation)
					.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append(System.getProperty("line.separator"));
			// The root element starts again with no indentation.
			getXml(((Document) node).getDocumentElement(), "", displayText);
			break;
		}
		case Node.ELEMENT_NODE: {
			displayText.append(indentation);
			displayText.append('<').append(node.getNodeName());

			Attr[] attrs;
			length = (node.getAttributes() != null) ? node.getAttributes()
					.getLength() : 0;

			attrs = new Attr[length];

			for (int i = 0; i < length; i++) {
				attrs[i] = (Attr) node.getAttributes().item(i);
			}
			for (int i = 0; i < attrs.length; i++) {
				Attr attr = attrs[i];
				// Attribute values are written as stored, without escaping.
				displayText.append(" ").append(attr.getNodeName()).append("=\"")
						.append(attr.getNodeValue()).append("\"");
			}
			displayText.append('>').append(
					System.getProperty("line.separator"));
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null) {
				length = childNodes.getLength();
				// Each level indents four more spaces: children of the root get four, and their
				// children get eight.
				indentation += "    ";
				for (int i = 0; i < length; i++) {
					getXml(childNodes.item(i), indentation, displayText);
				}
			}
			break;
		}
		case Node.TEXT_NODE: {
			displayText.append(indentation);
			// Text that is blank, or that still holds a line break after trimming, is dropped. Its
			// indentation is still written.
			String trimmedNodeValue = node.getNodeValue().trim();
			if (trimmedNodeValue.indexOf("\n") < 0
					&& trimmedNodeValue.length() > 0) {
				displayText.append(trimmedNodeValue)
						.append(System.getProperty("line.separator"));
			}
			break;
		}
		case Node.CDATA_SECTION_NODE: {
			displayText.append(indentation).append("<![CDATA[")
					.append(node.getNodeValue()).append("]]>")
					.append(System.getProperty("line.separator"));
			break;
		}
		case Node.PROCESSING_INSTRUCTION_NODE: {
			displayText.append(indentation).append("<?").append(node.getNodeName());
			String text = node.getNodeValue();
			if (text != null && text.length() > 0) {
				displayText.append(text);
			}
			displayText.append("?>").append(System.getProperty("line.separator"));
			break;
		}
		}

		if (type == Node.ELEMENT_NODE) {
			// Removes the four spaces added for the children, so the closing tag lines up with its
			// opening tag.
			displayText.append(indentation.substring(0,
					(indentation.length() - 4)));
			displayText.append('<').append('/').append(node.getNodeName())
					.append('>').append(System.getProperty("line.separator"));
			indentation += "    ";

		}
		// End of getXml function
	}

	/***************************************************************************
	 * GetXml function retrieves the value of a variable from JS. It reads
	 * var js name = "<xml>..</xml>";. This function returns xml value between "".
	 *  This funciton also converts \" into ".
	 * @param xmlBuffer
	 * @param varName
	 * @return
	 **************************************************************************/
	public static String getXml(String xmlBuffer, String varName) {
		// Example: varName "x" with the buffer var x = "<a b=\"1\"/>"; yields <a b="1"/>. The
		// first occurrence of varName is used, even one inside a longer name. Everything up to the
		// last semicolon in the rest of the buffer is kept before the quotes are cut.
		try {
			// Get the
			//	location of the variable
			int index = xmlBuffer.indexOf(varName);

			if (index == -1) // Not found
				return "";

			// Get the part of the line starting from the var name
			String varValue = xmlBuffer.substring(index + varName.length())
					.trim();

			// Get the part starting from '='
			varValue = varValue.substring(varValue.indexOf("=") + 1).trim();

			// Get the part before the semi-colon
			varValue = varValue.substring(0, varValue.lastIndexOf(";")).trim();

			// Get the part after the first double quoute
			varValue = varValue.substring(varValue.indexOf("\"") + 1).trim();

			// Get the part before the last double quote
			// NOTE: There can be an escaped double quote in the value that we
			// don't want to
			//	pick - so we get the part before the last double quote
			varValue = varValue.substring(0, varValue.lastIndexOf("\"")).trim();

			// Replace the escaped quotes in the xml string
			varValue = varValue.replace("\\\"", "\"");

			return varValue;
		} catch (Exception e) {
			// A missing semicolon or closing quote, or a null buffer, ends up here with "".
			return "";
		}
		// End of getXml function
	}
}
