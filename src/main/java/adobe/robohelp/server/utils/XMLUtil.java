/*
 * Builds an XML string in one forward pass. createStartElement leaves its start tag open so that
 * addAttribute can extend it, and the next element or closeElement finishes that tag. A stack of
 * open element names lets closeElement and close write matching end tags in reverse order.
 */
package adobe.robohelp.server.utils;

import java.util.ArrayDeque;

/** A small forward-only XML text writer; values are written as given (callers escape them). */
public class XMLUtil {
	public static XMLWriter getXMLWriter(boolean bWithDeclaration) {
		return new XMLWriter(bWithDeclaration);
	}

	public static class XMLWriter {
		private final StringBuilder buf = new StringBuilder();
		private final ArrayDeque<String> openElements = new ArrayDeque<String>();
		private boolean bStartTagOpen = false;

		private XMLWriter(boolean bWithDeclaration) {
			if (bWithDeclaration)
				buf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		}

		public XMLWriter createStartElement(String strName) {
			closeStartTag();
			buf.append('<').append(strName);
			openElements.push(strName);
			bStartTagOpen = true;
			return this;
		}

		public XMLWriter addAttribute(String strName, String strValue) {
			// Call this only while a start tag is still open, that is, right after
			// createStartElement or another addAttribute. A null value is written as an empty
			// attribute.
			buf.append(' ').append(strName).append("=\"").append(strValue == null ? "" : strValue).append('"');
			return this;
		}

		public XMLWriter closeElement() {
			String strName = openElements.pop();
			// An element with no content closes itself: starting a, starting b, then calling
			// close() gives <a><b/></a>.
			if (bStartTagOpen) {
				buf.append("/>");
				bStartTagOpen = false;
			} else {
				buf.append("</").append(strName).append('>');
			}
			return this;
		}

		public String close() {
			// Calling closeElement with nothing left open would make ArrayDeque.pop throw, so this
			// loop stops once the stack is empty.
			while (!openElements.isEmpty())
				closeElement();
			return buf.toString();
		}

		private void closeStartTag() {
			if (bStartTagOpen) {
				buf.append('>');
				bStartTagOpen = false;
			}
		}
	}
}
