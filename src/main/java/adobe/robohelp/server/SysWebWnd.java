/*
 * Holds a copy of one project window's display settings. The constructor reads each property from
 * a ProjectWindow and stores it through the matching put_ setter. The window name is stored with
 * its project as "project|window". equalsName accepts either that full form or the bare window
 * part, ignoring case. put_Agent keeps the agent list free of duplicates, and the other members
 * are plain getter and setter pairs with no validation.
 */
package adobe.robohelp.server;

import java.util.Vector;

public class SysWebWnd
{
    private String strWndName;
    private String strWndCap;
    private String strStyle;

    private long nCoordX;
    private long nCoordY;
    private long nHeight;
    private long nWidth;

    private String strPrjName;

    private boolean bToolbar;
    private boolean bMenu;
    private boolean bLocBar;
    private boolean bStatusBar;
    private boolean bResize;
    private boolean bUseDefSet;

    private ProjectWindow.ViewType viewTyp;

    private String strDefAgent;

    private Vector<String> vectAgtLst;

    private String strWorkSpace;

    private boolean bBrowseSeq;
    private boolean bSearchInp;

    private String windowSkin;
    private String skinInst;

    private String agtPrjName;


    public SysWebWnd(ProjectWindow helpWnd, String prjName)
    {
        // Builds the full name: project "Help" and window "Main" give "Help|Main". getProjectName
        // and equalsName both depend on the "|" separator.
        this.strWndName = prjName + "|" + helpWnd.get_WndName();

        // Created before the loop below because put_Agent reads this vector.
        vectAgtLst = new Vector<String>();

        for( int nIdx = 0; nIdx < helpWnd.get_AgtLstSize(); nIdx++ )
        {
            String currAgt = helpWnd.get_AgtLstItem(nIdx);
            // Goes through put_Agent, so an agent listed twice in the source window is stored
            // once, in the position of its first occurrence.
            put_Agent(currAgt);
        }
        put_AgtPrjName(helpWnd.get_AgtPrjName());
        put_BrowseSeq(helpWnd.get_BrowseSeq());
        put_CoordX(helpWnd.get_CoordX());
        put_CoordY(helpWnd.get_CoordY());
        put_DefAgent(helpWnd.get_DefAgent());
        put_Height(helpWnd.get_Height());
        put_LocBar(helpWnd.get_LocBar());
        put_Menu(helpWnd.get_Menu());
        // Kept apart from the project prefix in strWndName: this copies whatever project name the
        // source window holds.
        put_PrjName(helpWnd.get_PrjName());
        put_Resize(helpWnd.get_Resize());
        put_SearchInp(helpWnd.get_SearchInp());
        put_skin(helpWnd.get_skin());
        put_skinInst(helpWnd.get_skinInst());
        put_StatusBar(helpWnd.get_StatusBar());
        put_Style(helpWnd.get_Style());
        put_Toolbar(helpWnd.get_Toolbar());
        put_UseDefSet(helpWnd.get_UseDefSet());
        put_ViewTyp(helpWnd.get_ViewTyp());
        put_Width(helpWnd.get_Width());
        put_WndCap(helpWnd.get_WndCap());
        put_WorkSpace(helpWnd.get_WorkSpace());
    }


    public String getName()
    {
        return this.strWndName;
    }


    /**
     * Derives the project from the full window name rather than from strPrjName, so it follows
     * whatever the constructor or put_WndName last stored.
     */
    public String getProjectName()
    {
        return HelpProject.getPrjFromPrjWndName(this.strWndName);
    }


    /**
     * Tries the whole full name first, then the part after the first "|". For example "Help|Main"
     * matches "help|main" and "MAIN" but not "Help".
     */
    public boolean equalsName(String sWndName)
    {
        if( this.strWndName.equalsIgnoreCase(sWndName) )
        {
            return true;
        }
        else
        {
            int index = this.strWndName.indexOf("|");
            // index > 0 rules out a leading "|". A name with no "|", or one that starts with it,
            // matches only on the full string.
            if( index > 0 )
            {
                return this.strWndName.substring(index+1).equalsIgnoreCase(sWndName);
            }
            else
            {
                return false;
            }
        }
    }



    /**
     * Replaces the full name outright. A value without "|" makes equalsName match only on the full
     * string, and getProjectName parses whatever is stored.
     */
    public void put_WndName(String strWindowName)
    {
        this.strWndName = strWindowName;
    }


    /**
     * Returns the full "project|window" form, not the bare window name read from the source
     * window.
     */
    public String get_WndName()
    {
        return getName();
    }


    public void put_WndCap(String strWindowCap)
    {
        this.strWndCap = strWindowCap;
    }


    public String get_WndCap()
    {
        return this.strWndCap;
    }


    public void put_Style(String strStyleSheet)
    {
        this.strStyle = strStyleSheet;
    }


    public String get_Style()
    {
        return this.strStyle;
    }


    public void put_CoordX(long nCoordinateX)
    {
        this.nCoordX = nCoordinateX;
    }


    public long get_CoordX()
    {
        return this.nCoordX;
    }


    public void put_CoordY(long nCoordinateY)
    {
        this.nCoordY = nCoordinateY;
    }


    public long get_CoordY()
    {
        return this.nCoordY;
    }


    public void put_Height(long numHeight)
    {
        this.nHeight = numHeight;
    }


    public long get_Height()
    {
        return this.nHeight;
    }


    public void put_Width(long numWidth)
    {
        this.nWidth = numWidth;
    }


    public long get_Width()
    {
        return this.nWidth;
    }


    public void put_PrjName(String strProjectName)
    {
        strPrjName = strProjectName;
    }


    public String get_PrjName()
    {
        return strPrjName;
    }


    public void put_Toolbar(boolean bIsToolbar)
    {
        this.bToolbar = bIsToolbar;
    }


    public boolean get_Toolbar()
    {
        return this.bToolbar;
    }


    public void put_Menu(boolean bIsMenu)
    {
        this.bMenu = bIsMenu;
    }


    public boolean get_Menu()
    {
        return this.bMenu;
    }


    public void put_LocBar(boolean bIsLocBar)
    {
        this.bLocBar = bIsLocBar;
    }


    public boolean get_LocBar()
    {
        return this.bLocBar;
    }


    public void put_StatusBar(boolean bIsStatusBar)
    {
        this.bStatusBar = bIsStatusBar;
    }


    public boolean get_StatusBar()
    {
        return this.bStatusBar;
    }


    public void put_Resize(boolean bIsResize)
    {
        this.bResize = bIsResize;
    }


    public boolean get_Resize()
    {
        return this.bResize;
    }


    public void put_UseDefSet(boolean bIsUseDefSet)
    {
        this.bUseDefSet = bIsUseDefSet;
    }


    public boolean get_UseDefSet()
    {
        return this.bUseDefSet;
    }


    public void put_ViewTyp(ProjectWindow.ViewType vt)
    {
        this.viewTyp = vt;
    }


    public ProjectWindow.ViewType get_ViewTyp()
    {
        return this.viewTyp;
    }


    public void put_DefAgent(String strDefaultAgt)
    {
        this.strDefAgent = strDefaultAgt;
    }


    public String get_DefAgent()
    {
        return this.strDefAgent;
    }


    public void put_WorkSpace(String strWorkSpaceStyle)
    {
        this.strWorkSpace = strWorkSpaceStyle;
    }


    public String get_WorkSpace()
    {
        return this.strWorkSpace;
    }


    public void put_BrowseSeq(boolean bIsBrowseSeq)
    {
        this.bBrowseSeq = bIsBrowseSeq;
    }


    public boolean get_BrowseSeq()
    {
        return this.bBrowseSeq;
    }


    public void put_SearchInp(boolean bIsSearchInp)
    {
        this.bSearchInp = bIsSearchInp;
    }


    public boolean get_SearchInp()
    {
        return this.bSearchInp;
    }


    /**
     * Vector.indexOf compares with String.equals, so agents that differ only in case are both
     * kept.
     */
    public void put_Agent(String strAgentName)
    {
        if( vectAgtLst.indexOf(strAgentName) == -1 )
        {
            vectAgtLst.add(strAgentName);
        }
    }


    public int get_AgtLstSize()
    {
        return vectAgtLst.size();
    }


    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to get_AgtLstSize()-1.
     */
    public String get_AgtLstItem(int index)
    {
        return vectAgtLst.elementAt(index);
    }


    public void put_skin(String skin)
    {
        this.windowSkin = skin;
    }


    public String get_skin()
    {
        return this.windowSkin;
    }

    public void put_skinInst(String skinInstruction)
    {
        this.skinInst = skinInstruction;
    }


    public String get_skinInst()
    {
        return this.skinInst;
    }


    public void put_AgtPrjName(String prjName)
    {
        this.agtPrjName = prjName;
    }


    public String get_AgtPrjName()
    {
        return this.agtPrjName;
    }
}
