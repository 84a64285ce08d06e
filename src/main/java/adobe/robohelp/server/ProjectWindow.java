/*
 * Holds the display settings of one help-project window, each written through a put_ setter and
 * read back through its get_ getter with no checks or conversion. Agent names collect in a list
 * that skips exact duplicates. The skin file is parsed into a DOM on first request and that
 * document is kept for later calls.
 */
package adobe.robohelp.server;

import java.io.FileInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class ProjectWindow
{
	/**
	 * Pane layout of the window; stays null until put_ViewTyp is called.
	 */
	enum ViewType
	{
		onePane, twoPane
	}
	
	/**
	 * Receives skin parse failures and rejected parser features as warnings.
	 */
	private static final Logger logger = Logger.getLogger(ProjectWindow.class.getName());

	//document representing the skin associated with this window
	private Document m_domSkin;
	
	private String strWndName;
	//window caption
	private String strWndCap;
	//window stye
	private String strStyle;
	//window x coordinate
	private long nCoordX;
	//window y coordinate
	private long nCoordY;
	//window height
	private long nHeight;
	//window width
	private long nWidth;
	//name of the project associated to this window
	private String strPrjName;
	//toolbar flag
	private boolean bToolbar;
	//menu flag
	private boolean bMenu;
	//locbar flag
	private boolean bLocBar;
	//status baar flag
	private boolean bStatusBar;
	//resize flag
	private boolean bResize;
	//use default settings flag
	private boolean bUseDefSet;
	//view type of the window
	private ViewType viewTyp;
	//default agent used in the window
	private String strDefAgent;
	//agents of the window, without duplicates
	private Vector<String> vectAgtLst = new Vector<String>();
	//workspace style
	private String strWorkSpace;
	//window ID
	private String strWndID;
	//browse sequence flag
	private boolean bBrowseSeq;
	//search input flag
	private boolean bSearchInp;
	//skin associated to this window
	private String windowSkin;
	//skin instruction when the skin is applied to the window
	private String skinInst;
	//name of the agent project
	private String agtPrjName;
	
	/**
	 * Every field starts at its Java default: null strings and view type, zero sizes and
	 * coordinates, false flags, and an empty agent list.
	 */
	public ProjectWindow()
	{
	}
	
	public void put_WndName(String strWindowName)
	{
		strWndName = strWindowName;
	}
	public String get_WndName()
	{
		return strWndName;
	}
	
	public void put_WndCap(String strWindowCap)
	{
		strWndCap = strWindowCap;
	}
	public String get_WndCap()
	{
		return strWndCap;
	}
	
	public void put_Style(String strStyleSheet)
	{
		strStyle = strStyleSheet;
	}
	public String get_Style()
	{
		return strStyle;
	}
	
	/**
	 * Coordinates and sizes are stored as given, with no range or sign check.
	 */
	public void put_CoordX(long nCoordinateX)
	{
		nCoordX = nCoordinateX;
	}
	public long get_CoordX()
	{
		return nCoordX;
	}
	
	public void put_CoordY(long nCoordinateY)
	{
		nCoordY = nCoordinateY;
	}
	public long get_CoordY()
	{
		return nCoordY;
	}
	
	public void put_Height(long numHeight)
	{
		nHeight = numHeight;
	}
	public long get_Height()
	{
		return nHeight;
	}
	
	public void put_Width(long numWidth)
	{
		nWidth = numWidth;
	}
	public long get_Width()
	{
		return nWidth;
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
		bToolbar = bIsToolbar;
	}
	public boolean get_Toolbar()
	{
		return bToolbar;
	}
	
	public void put_Menu(boolean bIsMenu)
	{
		bMenu = bIsMenu;
	}
	public boolean get_Menu()
	{
		return bMenu;
	}
	
	public void put_LocBar(boolean bIsLocBar)
	{
		bLocBar = bIsLocBar;
	}
	public boolean get_LocBar()
	{
		return bLocBar;
	}
	
	public void put_StatusBar(boolean bIsStatusBar)
	{
		bStatusBar = bIsStatusBar;
	}
	public boolean get_StatusBar()
	{
		return bStatusBar;
	}
	
	public void put_Resize(boolean bIsResize)
	{
		bResize = bIsResize;
	}
	public boolean get_Resize()
	{
		return bResize;
	}
	
	public void put_UseDefSet(boolean bIsUseDefSet)
	{
		bUseDefSet = bIsUseDefSet;
	}
	public boolean get_UseDefSet()
	{
		return bUseDefSet;
	}
	
	public void put_ViewTyp(ViewType vt)
	{
		viewTyp = vt;
	}
	public ViewType get_ViewTyp()
	{
		return viewTyp;
	}
	
	public void put_DefAgent(String strDefaultAgt)
	{
		strDefAgent = strDefaultAgt;
	}
	public String get_DefAgent()
	{
		return strDefAgent;
	}
	
	public void put_WorkSpace(String strWorkSpaceStyle)
	{
		strWorkSpace = strWorkSpaceStyle;
	}
	public String get_WorkSpace()
	{
		return strWorkSpace;
	}
	
	public void put_WndID(String strWindowID)
	{
		strWndID = strWindowID;
	}
	public String get_WndID()
	{
		return strWndID;
	}
	
	public void put_BrowseSeq(boolean bIsBrowseSeq)
	{
		bBrowseSeq = bIsBrowseSeq;
	}
	public boolean get_BrowseSeq()
	{
		return bBrowseSeq;
	}
	
	public void put_SearchInp(boolean bIsSearchInp)
	{
		bSearchInp = bIsSearchInp;
	}
	public boolean get_SearchInp()
	{
		return bSearchInp;
	}
	
	/**
	 * Vector.indexOf compares with equals, so names that differ only in case are both kept.
	 */
	public void put_Agent(String strAgentName)
	{
		//do not allow duplicates
		if(vectAgtLst.indexOf(strAgentName)==-1){
			vectAgtLst.add(strAgentName);
		}
	}
	public int get_AgtLstSize()
	{
		return vectAgtLst.size();
	}
	/**
	 * Agents are read in insertion order from 0 to get_AgtLstSize() - 1; an index outside that
	 * range makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
	 */
	public String get_AgtLstItem(int index)
	{
		return vectAgtLst.elementAt(index);
	}
	
	public void put_skin(String skin)
	{
		windowSkin = skin;
	}
	public String get_skin()
	{
		return windowSkin;
	}
	
	public void put_skinInst(String skinInstruction)
   {
      skinInst = skinInstruction;
   }
   public String get_skinInst()
   {
      return skinInst;
   }
	
	public void put_AgtPrjName(String prjName)
   {
      agtPrjName = prjName;
   }
   public String get_AgtPrjName()
   {
      return agtPrjName;
   }
	
   /**
    * Returns the kept skin DOM if there is one; otherwise reads the file at the project path
    * followed directly by windowSkin, with no separator added, first through UnicodeFileReader
    * and, if that throws, again as Windows-1252. Returns null when both attempts fail.
    */
   public Document get_SkinDom(GlobalData gblData, HelpProject prj)
   {
      InputSource xml = null;
      DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
      dfactory.setNamespaceAware(true);
      // do not resolve external entities while reading skin files
      try
      {
         // A parser that rejects one of these features is logged and parsing goes ahead without
         // that setting.
         dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch(ParserConfigurationException pce)
      {
         logger.warn("", pce);
      }
      // Entity references stay as nodes in the tree rather than being replaced by their text.
      dfactory.setExpandEntityReferences(false);
      try
      {
         // Once a parse has succeeded, later calls skip the file entirely, even if it has changed
         // on disk.
         if(m_domSkin== null)
         {
            String strSkinFilePath = prj.getProjectPath()+ windowSkin;
            xml = new InputSource(
                  new UnicodeFileReader(
                        new FileInputStream(strSkinFilePath)));
            m_domSkin = dfactory.newDocumentBuilder().parse(xml);
            return m_domSkin;
            
         }
         else{
            return m_domSkin;
         }
         
      }
      catch(Exception ex)
      {
         // retry reading the skin with the Windows-1252 encoding
         try
         {
            // This retry also runs when the first attempt failed for reasons other than encoding,
            // such as a missing file; it then throws again and the method falls through to null.
            xml = new InputSource(new FileInputStream(prj.getProjectPath()+ windowSkin));
            xml.setEncoding("Windows-1252");
            m_domSkin = dfactory.newDocumentBuilder().parse(xml);
            return m_domSkin;   
         }
         catch(Exception ex2)
         {
            logger.warn("", ex2);
         }
      }
      // m_domSkin is still null here, so the next call reads the file again.
      return null;
      
   }

	
}
