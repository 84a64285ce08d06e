/*
 * Reads a topic list, either an XML file or a .js script that carries XML, with a SAX parser and
 * fills a caller-supplied map of TopicInfo entries keyed by topic index. LoadTopicFile stores the
 * map in m_topicList before it parses, so the startElement callbacks that SAX makes during the
 * parse can add to it. Two element forms are recognised, each with its own attributes and its own
 * way of choosing the key. Parse and I/O errors are only logged, and the map keeps whatever
 * entries were added before the error.
 */
package adobe.robohelp.server;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SearchTopicSAXParser extends DefaultHandler {
    private static final Logger logger = Logger
            .getLogger(SearchTopicSAXParser.class.getName());
    /**
     * Set by LoadTopicFile before each parse; startElement writes into it, so it is meaningful
     * only while a LoadTopicFile call is running.
     */
    private HashMap<Integer, SearchIndexData.TopicInfo> m_topicList;

    public void LoadTopicFile(
            java.net.URL fileUrl,
            HashMap<Integer, SearchIndexData.TopicInfo> topicList) {
        // A null map means nothing is read and the file is never opened.
        if (topicList == null) {
            return;
        }
        m_topicList = topicList;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // Turning off external general and parameter entities keeps the parser from loading
            // content that the document references from outside itself.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            String ext = FileUtil.getFileExtension(fileUrl.toString());
            // The extension check ignores case, so both .js and .JS take the script path.
            if (ext.equalsIgnoreCase(".js")) {
                String textScript = StringUtil.convertStreamToString(fileUrl
                        .openStream());
                // XmlUtil.getXml receives the whole script text and the name gXMLBuffer, and its
                // trimmed result is parsed as UTF-8; the trim matters because a parser rejects
                // whitespace before an XML declaration.
                String safeXML = XmlUtil.getXml(textScript, "gXMLBuffer").trim();
                sp.parse(new ByteArrayInputStream(safeXML
                        .getBytes(StandardCharsets.UTF_8)), this);
            } else {
                sp.parse(fileUrl.openStream(), this);
            }
        } catch (Exception ie) {
            // Every failure lands here, including a non-numeric index thrown out of startElement,
            // and it is only logged; the caller sees no error, just a partly filled map.
            logger.warn("", ie);
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (attributes != null) {
            // In this form, entries that lack name or url are skipped, and the key is the current
            // map size, so a map that starts empty gets keys 0, 1, 2 in document order.
            if (qName.equals(SearchIndexData.strWhftdata_TagTopic7)) {
                String strTopicName = attributes.getValue("name");
                String strTopicUrl = attributes.getValue("url");
                if (strTopicName != null && strTopicUrl != null) {
                    // A key equal to the size can already be taken when the map holds explicitly
                    // indexed entries, for example keys 0 and 5 give size 2; put then replaces the
                    // entry stored under that key.
                    m_topicList
                            .put(m_topicList.size(),
                                    new SearchIndexData.TopicInfo(strTopicName,
                                            strTopicUrl, ""));
                }
            } else if (qName.equals(SearchIndexData.strWhftdata_TagTopic8)) {
                String strTopicNameUrl = attributes.getValue(SearchIndexData.strWhftdata_TagTopicRD);
                String strTopicCtxt = attributes
                        .getValue(SearchIndexData.strWhftdata_TagTopicCtx);
                // The combined attribute is split at its first '|', URL first and name second, so
                // "a.htm|Intro" gives URL a.htm and name Intro; a value without '|' adds nothing.
                int index = strTopicNameUrl.indexOf('|');
                if (index != -1) {
                    String strTopicUrl = strTopicNameUrl.substring(0, index);
                    String strTopicName = strTopicNameUrl.substring(index + 1);
                    // The entry is stored under the index given in the element rather than the map
                    // size, and it replaces any earlier entry with the same index.
                    int topicIndex = Integer
                            .parseInt(attributes
                                    .getValue(SearchIndexData.strWhftdata_TagTopicIndx));
                    if (strTopicName != null && strTopicUrl != null) {
                        m_topicList.put(topicIndex,
                                new SearchIndexData.TopicInfo(strTopicName,
                                        strTopicUrl, strTopicCtxt));
                    }
                }
            }
        }
    }

}
