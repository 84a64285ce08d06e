package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// **************************************************************************************************
// Index Agent
//      This class handles an HTTP request from the web client application and returns the
// HTTP response.
//
// 1. Methods
//      a. GetResourceFolderPath - return path to folder containing data files
//      b. doCommand - called by client to execute command and return data
//
// Response creation is handled between the IndexAgentData and IndexCreatorJS classes.
// **************************************************************************************************


public class WHIndexAgent
{
    // **************************************************
    // Resource File List
    // **************************************************
    public static final String strXmlPage = "NDX_IE_Page.xml";           // 1
    public static final String strXmlChunk = "NDX_IE_Chunk.xml";         // 2
    public static final String strXmlPickup = "NDX_IE_Pickup.xml";       // 3
    public static final String strImgIndexN = "ndx_n.gif";               // 4
    public static final String strImgIndexH = "ndx_h.gif";               // 5
    public static final String strXslPage = "NDX_IE_Page.xsl";           // 6
    public static final String strXslPageNS = "ndx_ns_page.xsl";         // 7
    public static final String strXslChunk = "NDX_IE_Chunk.xsl";         // 8
    public static final String strXslPickup = "NDX_IE_Pickup.xsl";       // 9
    public static final String strXslItem = "NDX_IE_Item.xsl";           // 10
    public static final String strJsAgent = "NDX_IE_Agent.js";           // 11
    public static final String strMapUnicode = "ndx_unicode_map.ini";    // 12

    /**
     * Each id equals the number beside its file name above, e.g. nIdXmlPage 1 is NDX_IE_Page.xml
     * and nIdMapUnicode 12 is ndx_unicode_map.ini; change both lists together.
     */
    public static final int nIdXmlPage = 1;
    public static final int nIdXmlChunk = 2;
    public static final int nIdXmlPickup = 3;
    public static final int nIdImgIndxN = 4;
    public static final int nIdImgIndxH = 5;
    public static final int nIdxXslPage = 6;
    public static final int nIdxXslPageNS = 7;
    public static final int nIdXslChunk = 8;
    public static final int nIdXslPickup = 9;
    public static final int nIdXslItem = 10;
    public static final int nIdJsAgent = 11;
    public static final int nIdMapUnicode = 12;

    // **************************************************
    // Members
    // **************************************************
    private IndexAgentData m_agentData;

    // **************************************************
    // Static helper functions
    // **************************************************
    //
    // GetResourceFolderPath
    //
    public static String GetResourceFolderPath(GlobalData gblData)
    {
        // getRealPath("") gives the web application root on disk.
        String strPath = gblData.GetServletContext().getRealPath("");
        // Ends with a separator so a resource name can be appended directly, e.g. root +
        // "/WEB-INF/WHIndexAgent/" + "NDX_IE_Page.xml" on Unix.
        strPath += File.separator + "WEB-INF" + File.separator + "WHIndexAgent" + File.separator;
        return strPath;
    }

    // **************************************************
    // Constructor/Destructor
    // **************************************************
    public WHIndexAgent(GlobalData gblData, DatabaseManager dbMgr)
    {
        // One IndexAgentData per agent, shared by every doCommand call.
        m_agentData = new IndexAgentData(gblData, dbMgr);
    }

    // **************************************************
    // Refresh agent data
    // **************************************************
    public void refresh()
    {
        // Delegates to the shared agent data.
        m_agentData.refresh();
    }

    // **************************************************
    // Execute the given command
    // **************************************************
    public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData)
    {
        // Set current context
        m_agentData.m_gblData = gblData;

        // Create the command object then invoke its processing
        IndexCreatorJS creator = new IndexCreatorJS();
        // The shared agent data is given the caller's GlobalData just before this call, so the
        // creator reads the current context. A new IndexCreatorJS is made for each request and
        // keeps nothing between calls.
        creator.CreateHTML(m_agentData, request, response);
    }
}
