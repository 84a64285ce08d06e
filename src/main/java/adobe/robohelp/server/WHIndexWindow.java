package adobe.robohelp.server;

import java.io.File;

// **************************************************************************************************
// Index Window Data
//      This class is all the window and associated project data that the NDX agent needs to process
// requests - These are the *ALL* the properties available to the agent - NOTHING ELSE
// **************************************************************************************************

public class WHIndexWindow
{
    /**
     * The constructor sets every string field below to "", and Create does not reset them.
     */
    public String m_strWindow;              // Window Name
    public String m_strProject;             // Project Name
    public String m_strStyleSheet;          // [Window Properties] Style

    public String m_strSptAgent;            // Agent Script File
    public String m_strSptMessage;          // Standard Script File - Message Box
    public String m_strSptProxy;            // Standard Script File - Call Proxy
    public String m_strSptLang;             // Standard Script File - Language Text

    // **************************************************
    // Skinning Items
    // **************************************************
    public boolean m_bUseSkin;
    public String m_strUrlSkinInstruction;
    public CServerSkinNDXAgent m_cSkinData;

    // **************************************************
    // Constructor/Destructor
    // **************************************************
    public WHIndexWindow()
    {
        // Defaults are set here rather than in Create, so for an unknown project these empty
        // strings are what remain.
        m_cSkinData = new CServerSkinNDXAgent();

        m_strWindow = "";
        m_strProject = "";
        m_strStyleSheet = "";

        m_strSptAgent = "";
        m_strSptMessage = "";
        m_strSptProxy = "";
        m_strSptLang = "";

        m_strUrlSkinInstruction = "";
    }

    // **************************************************
    // Create window properties
    // **************************************************
    public void Create(IndexAgentData agentData, String strWindow, String strProj)
    {
        // Initialize data
        m_strWindow = strWindow;
        // A null project name skips every lookup, leaving the constructor defaults and m_bUseSkin
        // false.
        m_strProject = strProj;

        // Set Window Properties
        if (m_strProject != null)
        {
            HelpProject prj = agentData.m_gblData.getWebHelpList().getProject(m_strProject);
            if (prj != null) {
                // Only the name returned by getWndFromPrjWndName is looked up in the project's
                // window list.
                String strWindowName = HelpProject.getWndFromPrjWndName(m_strWindow);
                // The window may be null; SetWindowProperties then still applies the default style
                // and the script files.
                SetWindowProperties(prj, prj.getWndList().getWindow(strWindowName), agentData);
                SetSkinProperties(agentData, prj, prj.getWndList().getWindow(strWindowName));
            }
        }
    }

    // **************************************************
    // Match proejct window name to actual window data
    // **************************************************
    private void SetWindowProperties(HelpProject prj, ProjectWindow wnd, IndexAgentData agentData)
    {
        // Get window properties
        String strStyleSheet = (wnd != null) ? wnd.get_Style() : null;
        // A window with no style keeps the current value, which the default below replaces if it
        // is empty.
        if (strStyleSheet != null)
        {
            m_strStyleSheet = strStyleSheet;
        }

        String strSkinIns = (wnd != null) ? wnd.get_skinInst() : null;
        if (strSkinIns != null)
        {
            m_strUrlSkinInstruction = strSkinIns;
        }

        // Handle default values and localization
        if (m_strStyleSheet == null || m_strStyleSheet.isEmpty())
            m_strStyleSheet = "mr_wsm_style.css";
        // Runs after the default is applied, so "mr_wsm_style.css" is resolved through
        // getResourceUrl too.
        m_strStyleSheet = ServerSkinUtils.getResourceUrl(agentData.m_gblData, prj, m_strStyleSheet, 0xffff);
        m_strUrlSkinInstruction = ServerSkinUtils.getResourceUrl(agentData.m_gblData, prj, m_strUrlSkinInstruction, 0xffff);

        // Get script files
        m_strSptAgent = ServerSkinUtils.GetScriptFile(prj, agentData.m_gblData, "mr_ndx_agt.js");
        m_strSptMessage = ServerSkinUtils.GetScriptFile(prj, agentData.m_gblData, "whmsg.js");
        m_strSptProxy = ServerSkinUtils.GetScriptFile(prj, agentData.m_gblData, "whproxy.js");
        m_strSptLang = ServerSkinUtils.GetScriptFile(prj, agentData.m_gblData, "whlang.js");
    }

    // **************************************************
    // Determine some properties of the skin
    // **************************************************
    private void SetSkinProperties(IndexAgentData agentData, HelpProject prj, ProjectWindow wnd) {
        // Cleared first so the flag is true only when SetData succeeds.
        m_bUseSkin = false;
        if (m_cSkinData.SetData(agentData.m_gblData, wnd, prj)) {
            // Fix paths for resources
            m_cSkinData.m_strBGImage = ServerSkinUtils.getResourceUrl(agentData.m_gblData, prj, m_cSkinData.m_strBGImage, 0xffff);
            // The resolved URL is mapped to a disk path; if no regular file is there, the image
            // becomes "" instead of pointing at a missing file.
            String temp = UrlUtil.mapUrlToPath(agentData.m_gblData, m_cSkinData.m_strBGImage);
            File tempFile = new File(temp);
            if (!tempFile.isFile())
                m_cSkinData.m_strBGImage = "";

            // Same check for the form's background image.
            m_cSkinData.m_cForm.m_strBGImage = ServerSkinUtils.getResourceUrl(agentData.m_gblData, prj, m_cSkinData.m_cForm.m_strBGImage, 0xffff);
            temp = UrlUtil.mapUrlToPath(agentData.m_gblData, m_cSkinData.m_cForm.m_strBGImage);
            tempFile = new File(temp);
            if (!tempFile.isFile())
                m_cSkinData.m_cForm.m_strBGImage = "";

            m_bUseSkin = true;
        }
    }
}
