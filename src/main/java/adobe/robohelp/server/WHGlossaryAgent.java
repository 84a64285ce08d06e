package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves glossary output for a request using agent data built once at construction.
 */
public class WHGlossaryAgent {
    // these are the filenames of the glossary resources...

    // Contains metadata for project.	
    public static final String strXmlPage = "GLO_ie_page.xml";
    // Contains glossary icons.		
    public static final String strImgGloN = "GLO_n.gif";
    public static final String strImgGloH = "GLO_h.gif";
    //Contains the IE version of the page.	
    public static final String strXslPage = "GLO_IE_Page.xsl";
    // Contains the Netscape version of the page.
    public static final String strXslPageNS = "GLO_NS_Page.xsl";
    //Contains IE page data.	
    public static final String strXslItem = "GLO_IE_Item.xsl";
    // Contains JavaScript that does the work.
    public static final String strJsAgent = "GLO_IE_Agent.js";
    // Contains character map.
    public static final String strMapUnicode = "glo_unicode_map.ini";

    /**
     * Numeric ids for the resource files above, one for each, in the same order.
     */
    public static final int nIdXmlPage = 1;
    public static final int nIdImgGloN = 2;
    public static final int nIdImgGloH = 3;
    public static final int nIdXslPage = 4;
    public static final int nIdXslPageNS = 5;
    public static final int nIdXslItem = 6;
    public static final int nIdJsAgent = 7;
    public static final int nIdMapUnicode = 8;

    private GlossaryAgentData m_agentData;

    public WHGlossaryAgent(GlobalData gblData, DatabaseManager dbMgr) {
        m_agentData = new GlossaryAgentData(gblData, dbMgr);
    }

    public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) {
        // The latest global data replaces the stored one on every call, before the output is
        // built.
        m_agentData.m_gblData = gblData;

        // Output the contents of a glossary item to the response stream.
        GlossaryCreatorJS creator = new GlossaryCreatorJS();
        creator.CreateHTML(m_agentData, request, response);
    }

    public static String GetResourceFolderPath(GlobalData gblData) {
        // The result ends with a separator, so callers can append a file name such as strXmlPage
        // directly.
        String strPath = gblData.GetServletContext().getRealPath("");
        strPath += (File.separator + "WEB-INF" + File.separator + "WHGlossaryAgent" + File.separator);
        return strPath;
    }

    public void refresh(GlobalData gblData) {
        m_agentData.refresh();
    }
}
