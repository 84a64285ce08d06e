/*
 * Rewrites a project's table-of-contents XML into a new XML string while parsing it with SAX.
 * parseDocument resets the state, then the callbacks append one line per tag. Chunk, project and
 * item elements become self-closing tags whose URLs are rebuilt through FHTocSingleProject. Books
 * get an escaped name and a reset url, and any other element is copied with escaped attributes.
 * Parsing also registers chunk files and sub-project names on the FHTocSingleProject, and
 * m_bIgnoreCloseTag drops the end tag of an element already written as self-closing.
 */
package adobe.robohelp.server;

import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class TocSAXParser extends DefaultHandler
{
    private static final Logger logger = Logger.getLogger(TocSAXParser.class.getName());

    /**
     * Output under construction. It starts with an XML declaration and grows by one line per start
     * or end tag.
     */
    private String strXml;
    private boolean m_bIgnoreCloseTag;
    private FHTocSingleProject m_objTocSingleProject;


    public String parseDocument(URL fileUrl, FHTocSingleProject objTocSingleProject)
    {
        String curXml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
        strXml = curXml;
        m_objTocSingleProject = objTocSingleProject;
        m_bIgnoreCloseTag = false;

        // parse
        SAXParserFactory spf = SAXParserFactory.newInstance();

        try
        {
            // Turns off loading of external general and parameter entities during the parse.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            sp.parse(fileUrl.openStream(), this);
        }

        catch(Exception se)
        {
            // A parse or I/O failure is logged, and whatever was built up to that point is
            // returned.
            logger.warn("", se);
        }

        return strXml;
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if( attributes != null )
        {
            if( qName.equals("chunk") )
            {
                m_bIgnoreCloseTag = true;
                String strChunkFileName = attributes.getValue("ref");
                String strChunkName = attributes.getValue("name");
                // Registers the chunk file with the project and uses the returned index to build
                // the chunk URL. The chunk name and the URL are written without escaping.
                int chunkIndex = m_objTocSingleProject.AddChunkDataFile(strChunkFileName);
                String newUrl = m_objTocSingleProject.GetTocChunkURL(chunkIndex, m_objTocSingleProject.GetProjName());
                String formattedTag = "<chunk name=\"" + strChunkName + "\" ref=\"" + newUrl + "\"/>";
                strXml = strXml + System.getProperty("line.separator") + formattedTag;
            }

            else if( qName.equals("project") )
            {
                m_bIgnoreCloseTag = true;
                String subProjectName = attributes.getValue("name");
                m_objTocSingleProject.m_SubProjects.add(subProjectName);
                // A sub-project reference points at chunk index 0 of that sub-project.
                String newUrl = m_objTocSingleProject.GetTocChunkURL(0, subProjectName);
                String formattedTag = "<project name=\"" + subProjectName + "\" ref=\"" + newUrl + "\"/>";
                strXml = strXml + System.getProperty("line.separator") + formattedTag;
            }

            else if( qName.equals("book") )
            {
                String bookname = attributes.getValue("name");
                String bookurl = "";
                String formattedTag = "";
                bookurl = attributes.getValue("url");

                // A book without a url attribute is written with its name only. Its end tag is
                // written later by endElement.
                if( bookurl != null )
                {
                    bookurl = m_objTocSingleProject.ResetTopicUrl(bookurl);
                    formattedTag = "<book name=\"" + EscapeText.forXML(bookname) + "\" url=\"" + bookurl + "\">";
                }

                else
                {
                    formattedTag = "<book name=\"" + EscapeText.forXML(bookname) + "\">";
                }

                strXml = strXml + System.getProperty("line.separator") + formattedTag;
            }

            else if( qName.equals("item") )
            {
                // The item is written as self-closing, so its own end tag must be dropped.
                m_bIgnoreCloseTag = true;
                String itemname = attributes.getValue("name");
                String itemurl = attributes.getValue("url");
                itemurl = m_objTocSingleProject.ResetTopicUrl(itemurl);
                String formattedTag = "<item name=\"" + EscapeText.forXML(itemname) + "\" url=\"" + itemurl + "\"/>";
                strXml = strXml + System.getProperty("line.separator") + formattedTag;
            }

            else
            {
                OutputXMLData(qName, attributes);
            }
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // The flag covers exactly one end tag, so this holds only while chunk, project and item
        // have no child elements. For example, after <item .../> is written, the next endElement
        // is the item's own and is skipped.
        if(m_bIgnoreCloseTag)
        {
            m_bIgnoreCloseTag = false;
        }
        else
            strXml = strXml + System.getProperty("line.separator") + "</" + qName + ">";
    }


    /**
     * Copies the element name and every attribute, escaping both names and values. The tag is left
     * open so that endElement writes the closing tag.
     */
    public void OutputXMLData(String qName, Attributes attributes)
    {
        String curTag = "<" + qName;
        for( int i = 0; i < attributes.getLength(); i++ )
        {
            String attrName = attributes.getQName(i);
            String atrrval = attributes.getValue(i);
            curTag = curTag + " " + EscapeText.forXML(attrName) + "=\"" + EscapeText.forXML(atrrval) + "\"";
        }
        curTag = curTag + ">";
        strXml = strXml + System.getProperty("line.separator") + curTag;
    }
}
