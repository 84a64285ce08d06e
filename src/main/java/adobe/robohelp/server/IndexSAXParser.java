/*
 * SAX handler that loads one project's index XML into a tree of IndexKey objects. Top-level key
 * elements go into the caller's list and nested ones into their parent's sub-keys, with m_Stack
 * holding the chain of open ancestors. Each topic element adds a name, and a URL passed through
 * the project's ResetTopicUrl, to the innermost open key.
 */
package adobe.robohelp.server;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class IndexSAXParser extends DefaultHandler {
	private static final Logger logger = Logger.getLogger(IndexSAXParser.class.getName());
	/**
	 * The caller's list of top-level keys; parsing appends to it and never clears it.
	 */
	private ArrayList<IndexKey>		m_aKeys;
	private IndexKey				m_curKey;
	private ArrayList<IndexKey>		m_Stack;
	private IndexSingleProject		m_objIndexSingleProject;

	public void LoadIndexFile(URL fileUrl,ArrayList<IndexKey> aIndexKeys,IndexSingleProject aIndexSingleProject) {
		m_aKeys = aIndexKeys;
		m_curKey = null;
		m_Stack = new ArrayList<IndexKey>();
		m_objIndexSingleProject = aIndexSingleProject;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Any parse or I/O failure is only logged as a warning, so keys read before the failure
		// stay in the caller's list.
		try {
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(fileUrl.openStream(), this);
		} catch (Exception e) {
			logger.warn("",e); 
		};

	}
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (attributes != null) {
			if (qName.equals("topic")) {
				// A topic outside any key has nowhere to go and is ignored.
				if (m_curKey != null) {
					String strTopicName = attributes.getValue("name");
					String strTopicUrl =  attributes.getValue("url");
					strTopicUrl = m_objIndexSingleProject.ResetTopicUrl(strTopicUrl);
					m_curKey.m_aTopicNames.add(strTopicName);
					m_curKey.m_aTopicUrls.add(strTopicUrl);	
				}
			} else if (qName.equals("key")) {
				if (m_curKey == null) {
					m_curKey = new IndexKey();
					m_aKeys.add(m_curKey);
				} else {
					// The parent is pushed so endElement can restore it when this child key
					// closes.
					IndexKey parentKey = m_curKey;
					m_Stack.add(parentKey);
					m_curKey = new IndexKey();
					parentKey.m_aSubKeys.add(m_curKey);
				}

				if (m_curKey != null) {
					String strKeyName = attributes.getValue("name");
					m_curKey.m_KeyName = strKeyName;
				}
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Closing a key returns to its parent, or to no open key when it was top-level, so the
		// next key starts a new top-level entry.
		if (qName.equals("key")) {
			int size = m_Stack.size();
			if (size > 0) {
				m_curKey = m_Stack.get(size - 1);
				m_Stack.remove(size - 1);
			} else
				m_curKey = null;
		} 

	}
}
