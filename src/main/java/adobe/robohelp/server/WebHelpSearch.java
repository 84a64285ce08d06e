/*
 * Answers search requests for a set of help projects. doCommand builds a per-request
 * WebSearchData, which reads the question from a POSTed form or from the URL and a cookie. It then
 * picks one project's index, or every project when MergeAllProjects is true, runs the search, and
 * writes either an HTML page or, when webservice=1, an XML result list. Each project window turns
 * the shared XML templates held by CAgentData into page and item templates by binding its own
 * values and applying a per-browser XSL file, and caches the results under a key built from flags.
 * refresh rebuilds the project list, reusing projects whose timestamp is unchanged, and swaps it
 * in under a read-write lock that each request reads once.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WebHelpSearch
{
    private static final Logger logger = Logger.getLogger(WebHelpSearch.class.getName());
	/**
	 * Current searchable project list, replaced as a whole by setPrjList and read through
	 * getPrjList; it stays null from construction until the first refresh.
	 */
	WebSearchProjectList webPrjsList = null;
	/**
	 * Guards only the swap and read of the webPrjsList reference, not the contents of the list it
	 * points to.
	 */
	ReentrantReadWriteLock webRWLock = new ReentrantReadWriteLock();

	static final int c_nMaxInt = Integer.MAX_VALUE;
	
	
    static final String strNLSAgentName = "Search";

	static final String strNLSGlobalWindow = "MR_NLS_GBL_WND_1_";
	static final String strWNDSystemDefault = "___defaultSystemWindow___";

	/**
	 * The %s is filled with a lower-case file extension, so "pdf" gives "mr_nls_typ_pdf.gif". The
	 * same name is registered as a global resource in createResources and looked up per window in
	 * isSupportedType.
	 */
	static final String strFileTypeFmt  = "mr_nls_typ_%s.gif";
	static final String strFileImageNLS_N = "mr_nls_n.gif";
	static final String strFileImageNLS_H = "mr_nls_h.gif";
	static final String strFileImageGo = "mr_nls_go.gif";
	static final String strFileImageLogo = "mr_nls_logo.gif";
	static final String strFileImageDoc = "mr_nls_doc.gif";
	static final String strFileImageDot = "mr_nls_dot.gif";
	static final String strFileImageBall = "mr_nls_ball.gif";

	static final String strFileExcludeWords = "ExcludeWords.txt";

	/**
	 * These names are registered as global resources by CAgentData and resolved per project in
	 * getWindowProperty. The ...IE variants are applied when bUseIEPage is true, and the ...NS
	 * variants otherwise.
	 */
	static final String strFileXSLAgentIE = "mr_nls_agt_ie.xsl";
	static final String strFileXSLAgentNS = "mr_nls_agt_ns.xsl";
	static final String strFileXSLResult = "mr_nls_rlt.xsl";
	static final String strFileXSLItemIE = "mr_nls_item_ie.xsl";
	static final String strFileXSLItemNS = "mr_nls_item_ns.xsl";

	/**
	 * Extension keys into WebSearchProjectWnd.mapTypes. "unk" is the fallback key for file names
	 * without a dot and for extensions that have no image of their own.
	 */
	static final String strFileExtUnknown = "unk";
	static final String strFileExtDoc = "doc";
	static final String strFileExtPDF = "pdf";
	static final String strFileExtXls = "xls";
	static final String strFileExtPpt = "ppt";
	static final String strFileExtHtm = "htm";
	static final String strFileExtHtml = "html";

	/**
	 * Script names that getWindowProperty resolves per project through
	 * ServerSkinUtils.GetScriptFile before they are bound into page templates.
	 */
	static
  final String strFileSptAgent = "mr_nls_agt.js";
	static
  final String strFileSptMessage = "whmsg.js";
	static
  final String strFileSptProxy = "whproxy.js";

	/**
	 * The strTag... constants are the names under which values are added to
	 * HtmlBind.HtmlBindParams, both when window templates are built and when each request is
	 * rendered.
	 */
	static
  final String strTagImageGo = "strImageGo";
	static
  final String strTagImageLogo = "strImageLogo";
	static
  final String strTagImageDoc = "strImageDoc";
	static
  final String strTagImageDot = "strImageDot";

	static
  final String strTagSheetPolaris = "strSheetPolaris";

	static
  final String strTagFrameRight = "strFrameRight";

	static
  final String strTagQuestion = "strQuestion";
	static
  final String strTagSynonyms = "strSyn";

	static
  final String strTagOldQuestion = "strOldQuestion";
	static
  final String strTagResultItems = "strResultItems";

	static
  final String strTagResultPage = "strResultPage";

	static
  final String strTagImageRank = "strImageRank";
	static
  final String strTagImageBall = "strImageBall";

	static
  final String strTagUseSkin = "bUseSkin";
	static
  final String strTagFontName = "strFontName";
	static
  final String strTagFontSize = "strFontSize";
	static
  final String strTagFontStyle = "strFontStyle";
	static
  final String strTagFontWeight = "strFontWeight";
	static
  final String strTagFontDecoration = "strFontDecoration";
	static
  final String strTagFontColor = "strFontColor";

	static
  final String strTagContentBGColor = "strContentBGColor";
	static
  final String strTagContentBGImage = "strContentBGImage";
	static
  final String strTagContentHLColor = "strContentHLColor";
	static
  final String strTagContentHVColor = "strContentHVColor";

	static
  final String strTagLabelBGColor = "strLabelBGColor";
	static
  final String strTagLabelBGImage = "strLabelBGImage";
	static
  final String strTagLabelFontColor = "strLabelFontColor";

	static
  final String strTagEditPrompt = "strEditPrompt";
	static
  final String strTagEditLabel = "strEditLabel";
	static
  final String strTagBtnGoText = "strBtnGoText";
	static
  final String strTagBtnGoHint = "strBtnGoHint";
	static
  final String strTagBodyInstruct = "strBodyInstruct";
	static
  final String strTagBodyEmpty = "strBodyEmpty";

	static
  final String strTagNameQuestion = "strNameQuestion";
	static
  final String strTagNameOldQuestion = "strNameOldQuestion";
	static
  final String strTagResultScore = "nResultScore";
	static
  final String strTagResultURL = "strResultURL";
	static
  final String strTagResultTitle = "strResultTitle";
	static
  final String strTagResultType = "strResultType";

  static
	final String strTagMaxLength = "nMaxLength";
	static
  final String strTagSptAgent = "strSptAgent";
	static
  final String strTagSptMessage = "strSptMessage";
	static
  final String strTagSptProxy = "strSptProxy";
	static
  final String strTagPageType = "strPageType";
	static
  final String strTagResults = "strResults";
	static
  final String strTagFileStyle = "strStyleSheet";
	static
  final String strTagFileXSL = "strFileXSL";
	static
  final String strTagFormPost = "bFormPost";
	static
  final String strTagImageTypes = "strImageTypes";
	static
  final String strTagUserAgent = "strUserAgent";
	static
  final String strTagIsExplorer = "bIsExplorer";
	static
  final String strTagIsNetscape = "bIsNetscape";
	static
  final String strTagVersion = "strVersion";
	static
  final String strTagHasJScript = "bHasJScript";

	static
  final String strTagErrorText = "strErrText";

	static
  final String strTagItemImg = "strItemImg";
	static
  final String strTagItemType = "strItemType";
	static
  final String strTagItemURL = "strItemURL";
	static
  final String strTagItemRank = "strItemRank";
	/**
	 * Used like the strTag... names: getOneResultItemData binds each result's title order under
	 * it.
	 */
	static
  final String strItemTitleOrder = "strItemTitleOrder";
	static
  final String strTagItemTitle = "strItemTitle";
	static
  final String strTagItemSummary = "strItemSummary";
	static
  final String strTagItemTopic = "strItemTopic";
	static
  final String strTagItemFrame = "strItemFrame";
	
	/**
	 * Parameter that receives the concatenated item XML in the web-service response.
	 */
	static
  final String strTagSearchResults = "strSearchResults";	
	static
  final String strTagItemID = "strItemID";
	static
  final String strTagItemOrder = "strItemOrder";
	static
  final String strErrorProjectNoNLS = "Report from %s, Project %s has no Analysis data!";
	static
  final String strErrorLoadNLSFile = "Report from %s, Can not load analysis file %s!";
	static
  final String strErrorNoProject = "Report from %s, There hasn't any project in the system!";

	static
  final String strErrorNoIndexFile = "No analysis index file.";
	static
  final String strErrorCannotCopyFile = "Can not copy from %s to %s.";
	static
  final String strCacheIDNLSDataMap = "nlsDataMap";
	static
  final String strCacheAgentData = "CachedAgentData";
	static
  final String strCacheExcludeWords = "CachedExcludeWords";
	static
  final String strCacheResource = "CachedResource";
	static
  final String strCacheWindows = "CachedWindows";
	static
  final String strCacheFileList = "CachedFilelist";
	static
  final String strCacheIndexData = "CachedIndexData";
	static
  final String strCacheImageURL = "CachedImageURL";

	static
  final String strTimeTracingNLSDoCommand = "DoCommand";
	static
  final String strTimeTracingNLSDoSearch = "DoSearch";
	static
  final String strXMLFMTResultItem = "<result score=\"%d\" url=\"%s\" title=\"%s\" summary=\"%s\" topic=\"%s\" type=\"%s\"/>\r\n";
	static
  final String strXMLFMTTypeItem = "<ImgType type=\"%s\">%s</ImgType>\r\n";
	static
  final int c_nNLSSummaryLength = 250;
	static
  final String strNLSDotDot ="...";
	static
  final String strEggQuestion1 = "Who designed and built RoboInfo?";
	static
  final String strEggQuestion2 = "Show me the Polaris Team.";	
	static
  final String strIDS_XML_ERROR_CREATE_OBJECT = "Can not create IXMLDOMDocument object, Please install IE5 or later at the server.";
	static
  final String strIDS_XML_ERROR_PARSE_DATA = "Can not parse XML document<p>%s.";
	static
  final String strIDS_XML_ERROR_PARSE_FILE = "%s<br>%s";
	static
  final String strIDS_XML_ERROR_TRANSFORM = "Can not transfrom XML data and XSL file: %s.";
	static
  final String strIDS_XML_ERROR_PARSE = "%s<br>Line %d, Position %d<p>\n<font color=blue><pre style=font-size: 10pt; font-style: normal; font-variant: normal; font-weight: normal; line-height: 12pt>%s\n%s^</pre></font>";

	/**
	 * Built-in texts that getWindowLanguageProp uses whenever the project's language setting for
	 * the matching item comes back empty.
	 */
	static
  final String strIDS_LANG_EDIT_LABEL = "Type in your question:";
	static
  final String strIDS_LANG_BTN_GO_HINT = "Go Search";
	static
  final String strIDS_LANG_BTN_GO_TEXT = "Go";
	static
  final String strIDS_LANG_BODY_INSTRUCT = "Enter your question in the text box above, using plain language, then click GO. \nFor best results, ask a question that is as specific as possible, with no spelling errors. \nYou will receive a list of the most relevant pages to answer your question.\n";
	static
  final String strIDS_LANG_BODY_EMPTY = "Sorry, we were unable to find a good answer for your question. \nAsking a question that is as specific as possible, with no spelling errors, improves our ability to find good results for you. \n";
	static
  final String strIDS_LANG_EDIT_PROMPT = "- Full-text Search -";
	/**
	 * Skin property key read in getSkinProperties; a non-empty value replaces the window's default
	 * go-button image.
	 */
	static
  final String strNLSImgGoButton = "Image.GoButton";

	/**
	 * Holds the three templates loaded from XML resource files (result page, result item, error)
	 * and registers the shipped images, scripts and XSL files as global resources. One instance is
	 * shared by every window, which calls getResultBinder and getItemBinder when building its
	 * templates.
	 */
	private class CAgentData
	{
		/**
		 * Set before the binders are built, so only the first create call on this instance does
		 * any work.
		 */
		private boolean bInitialized = false;

		private HtmlBind m_cResultBinder;
		private HtmlBind m_cItemBinder;
		private HtmlBind m_cErrorBinder;

		/**
		 * GlobalData is passed where an IPropertiesBag is expected, so the resource path comes
		 * from its "RealPath" property.
		 */
		public CAgentData(GlobalData gblData)
		{
			create(gblData);
		}

		/**
		 * Called once from the constructor and again at the start of every doCommand; after the
		 * first call it returns at once.
		 */
		public void create(ServerInterfaces.IPropertiesBag propBag)
		{
			if (!bInitialized)
			{
				String strResPath = getResourcePath(propBag);
				bInitialized = true;

				// Each template file lives in the directory returned by getResourcePath, under the
				// fixed strIDR_... names.
				String strNLS_ResultPath = FileUtil.constructPath(strResPath,strIDR_NLS_XML_RESULT);
				String strNLS_ResultItemPath = FileUtil.constructPath(strResPath,strIDR_NLS_XML_RESULT_ITEM);
				String strNLS_ErrorPath= FileUtil.constructPath(strResPath,strIDR_NLS_XML_ERROR);


				m_cResultBinder = new HtmlBind(strNLS_ResultPath);
				m_cItemBinder = new HtmlBind(strNLS_ResultItemPath);
				m_cErrorBinder = new HtmlBind(strNLS_ErrorPath);
				// Registers the static files after the binders exist. Windows built later resolve
				// these public names through the project or the global resource folder.
				createResources(propBag);
			}
		}

		/**
		 * Maps each public file name to its shipped file. The shipped path is formed by plain
		 * concatenation, which relies on getResourcePath ending with File.separator; for example,
		 * RealPath "/app" gives "/app/WEB-INF/WebHelpSearch/nls_js_agent.js".
		 */
		private void createResources(ServerInterfaces.IPropertiesBag propBag)
		{
			String strFile;
			ServerCOMUtils.createGlobalResource(propBag, strFileSptAgent, getResourcePath(propBag) + strIDR_NLS_JS_AGENT);
			ServerCOMUtils.createGlobalResource(propBag, strFileXSLAgentIE, getResourcePath(propBag) + strIDR_NLS_XSL_AGENT_IE);
			ServerCOMUtils.createGlobalResource(propBag, strFileXSLAgentNS, getResourcePath(propBag) + strIDR_NLS_XSL_AGENT_NS);
			ServerCOMUtils.createGlobalResource(propBag, strFileXSLItemIE, getResourcePath(propBag) + strIDR_NLS_XSL_ITEM_IE);
			ServerCOMUtils.createGlobalResource(propBag, strFileXSLItemNS, getResourcePath(propBag) + strIDR_NLS_XSL_ITEM_NS);
			ServerCOMUtils.createGlobalResource(propBag, strFileXSLResult, getResourcePath(propBag) + strIDR_NLS_XSL_RESULT);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageBall, getResourcePath(propBag) + strIDR_IMAGE_BALL);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageGo, getResourcePath(propBag) + strIDR_IMAGE_GO_BUTTON_N);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageLogo, getResourcePath(propBag) + strIDR_IMAGE_LOGO);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageDoc, getResourcePath(propBag) + strIDR_IMAGE_DOC_N);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageDot, getResourcePath(propBag) + strIDR_IMAGE_DOT);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageNLS_N, getResourcePath(propBag) + strIDR_IMAGE_NLS_N);
			ServerCOMUtils.createGlobalResource(propBag, strFileImageNLS_H, getResourcePath(propBag) + strIDR_IMAGE_NLS_H);

			// Type images are registered under the strFileTypeFmt name. For example, "doc" maps
			// "mr_nls_typ_doc.gif" to the shipped "type_doc.gif".
			strFile = String.format(strFileTypeFmt, strFileExtDoc);
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_DOC);

			strFile = String.format(strFileTypeFmt, "rtf");
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_RTF);

			strFile = String.format(strFileTypeFmt, strFileExtXls);
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_XLS);

			strFile = String.format(strFileTypeFmt, strFileExtPpt);
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_PPT);

			strFile = String.format(strFileTypeFmt, strFileExtPDF);
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_PDF);

			strFile = String.format(strFileTypeFmt, strFileExtHtm);
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_HTM);

			strFile = String.format(strFileTypeFmt, strFileExtUnknown);
			ServerCOMUtils.createGlobalResource(propBag, strFile, getResourcePath(propBag) + strIDR_IMG_NLS_TYPE_UNK);

		}
		
		public HtmlBind getResultBinder()
		{
			return m_cResultBinder;
		}

		public HtmlBind getItemBinder() 
		{
			return m_cItemBinder;
		}
		
		public HtmlBind getErrorBinder() 
		{
			return m_cErrorBinder;
		}

	}
	
	/**
	 * Per-request state. A new instance is created for each doCommand, so its fields are never
	 * shared between requests. A single HtmlBindParams, m_cParams, collects the values for every
	 * bind made during the request: items, the result page and the web-service list.
	 */
	private class WebSearchData
	{
		HttpServletRequest request;
		HttpServletResponse response;
	
		GlobalData gblData;
		WebSearchProjectList searchPrjList;
		
		WebSearchProjectWnd prjWindow;
		/**
		 * Either the whole project list, for a merged search, or one project from getProject. The
		 * latter is null when the requested project name is not in the list.
		 */
		SearchIndexData.ISearchInterface m_pIndex;
		
		boolean bIsExplorer;
		boolean bIsNetscape;
		boolean bIsPrimary;
		boolean bHasJavaScript;
		String strUserAgent;
		String browserVer;
		boolean bUseIEPage;
		String strQuestion;
		String strOldQuestion;
		String strQueryFromCookie;
		boolean bGlobalQuery;
		/**
		 * True when the question should be written to the database through
		 * m_dbMgr.LogNLSSolutionData during the search.
		 */
		boolean bNeedLoggingNLSData;
		
		String strTemplate;
		boolean bAskResult;
		boolean bIsWebService;
		
		boolean bUserXMLInBrowser;
		boolean bPosted;
		boolean bQueryFromForm;
		
		/**
		 * Target frame for result links, taken from the "frm" query parameter and defaulting to
		 * "bsscright"; it is XML-escaped before use.
		 */
		String strTopicFrameName;
		
		HtmlBind.HtmlBindParams m_cParams;

		/**
		 * Precondition: GlobalData must supply a "MergeAllProjects" property, because
		 * equalsIgnoreCase is called on it directly. Any value other than "true", in any case,
		 * selects single-project search.
		 */
		public WebSearchData(HttpServletRequest req,
							HttpServletResponse resp,
							GlobalData data,
							WebSearchProjectList prjsList)
		{
			request = req;
			response = resp;
			gblData = data;
			searchPrjList = prjsList;

			m_cParams = new HtmlBind.HtmlBindParams();

			strQuestion = "";
			strOldQuestion = "";
			strQueryFromCookie  =  "";

			if (gblData.getProperty("MergeAllProjects").equalsIgnoreCase("true"))
			{
				bGlobalQuery = true;
			}
			else
			{
				bGlobalQuery = false;
			}

		}

		/**
		 * initialize must run first, because it sets bIsWebService, m_pIndex and prjWindow, which
		 * both render paths use.
		 */
		public void createHtml()
		{
			String strHtml = "";
			initialize();

			if (bIsWebService)
			{
				strHtml = createResultPage_WebService();
				ServerCOMUtils.WriteXmlToResponse(response,strHtml);
			}
			else
			{
				strHtml = createResultPage();
				ServerCOMUtils.WriteHtmlToResponse(response,strHtml);
			}
		}
		
		/**
		 * The browser is queried first because bUseIEPage needs browserVer. The question source
		 * depends on the HTTP method; only after the question is final is it XML-escaped, and the
		 * project, window and index are chosen.
		 */
		private void initialize()
		{
			getBrowserInfo();

			// The script-enabled page needs bIsExplorer, bHasJavaScript and a version of at least
			// 4. For example, version "6.0" gives true and "3.02" gives false.
			bUseIEPage =  bIsExplorer && bHasJavaScript && (Float.parseFloat(browserVer) >= 4.0);
			bPosted = request.getMethod().equalsIgnoreCase("POST");

			if (bPosted)
			{
				initReqDataFromForm();
			}
			else
			{
				initReqDataFromUrlCookie();
			}

			// The cookie written by setNLSCookies during the read step holds the question from
			// before this escaping. The escaped form is what is searched, logged and bound into
			// pages.
			strQuestion = XmlUtil.unEscapeText(strQuestion);
			strQuestion = EscapeText.forXML(strQuestion);

			// The query string is parsed again here for the project, window, webservice and frame
			// parameters. The results are used without null checks.
			CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());

			String lstrProject = query.getParamValue("project");
            String	lstrWindow = query.getParamValue("wnd");
            String lstrWebService = query.getParamValue("webservice");
            bIsWebService = lstrWebService.equals("1");
            
            // The names go through ServerCOMUtils.ResetProjectWindow in a mutable holder together
            // with the help project list. The possibly adjusted names are read back before any
            // lookup.
            ServerCOMUtils.PrjWnd data = new ServerCOMUtils.PrjWnd();
            data.strProj = lstrProject;
            data.strWindow = lstrWindow;
            ServerCOMUtils.ResetProjectWindow(gblData.getWebHelpList(),data);
            lstrProject = data.strProj;
            lstrWindow  = data.strWindow;
            
            strTopicFrameName = query.getParamValue("frm");
            
            if (strTopicFrameName.isEmpty())
            {
            	strTopicFrameName = "bsscright";
            }

            strTopicFrameName = EscapeText.forXML(strTopicFrameName);

			// In merged mode the list itself acts as the index, because WebSearchProjectList
			// implements ISearchInterface.
			if (bGlobalQuery)
			{
				m_pIndex = searchPrjList;
			}
			else
			{
				m_pIndex = searchPrjList.getProject(lstrProject);
			}

			// The window always comes from the named project, even in merged mode, so page and
			// item templates follow that project's settings.
			prjWindow = searchPrjList.getWindow(lstrProject, lstrWindow);
		}

		/**
		 * A POST runs the search and renders a result page, or an empty page when no item text was
		 * produced. Any other method renders the instruction page without searching.
		 */
		private String createResultPage()
		{
			EPolarisPageType ePageType;
			HtmlBind pBinder = null;
			StringBuffer cResults = new StringBuffer("");
			String strSynonyms;

			if (bPosted)
			{
				SearchIndexData.SearchResultList searchResults = new SearchIndexData.SearchResultList();
				// Must run before getWindowBinder: it performs the search, fills cResults and
				// decides the page type that selects the template.
				ePageType = getResultItemsData(searchResults,cResults);

				String strResult = cResults.toString();

				// An empty result string selects the EPPT_Empty page inside getWindowBinder_Page,
				// whatever page type was computed.
				pBinder = prjWindow.getWindowBinder(true,bUseIEPage,true,strResult.isEmpty(),ePageType);

				m_cParams.addParam(strTagResults,strResult);
				m_cParams.addParam(strTagQuestion,strQuestion);

				strSynonyms = "";

				// Each synonym is prefixed with a space, so ["car", "auto"] becomes " car auto".
				for (String strSyn : searchResults.synonyms)
				{
					strSynonyms +=" " +strSyn;
				}

				m_cParams.addParam(strTagSynonyms,strSynonyms);
			}
			else
			{
				pBinder = prjWindow.getWindowBinder(true,bUseIEPage,false,false,EPolarisPageType.EPPT_Instruct);
			}

			if (pBinder != null)
			{
				return pBinder.bindParams(m_cParams);
			}

			return "";
		}
		
		/**
		 * XML output for the web-service mode. Both templates are loaded from their files on every
		 * call rather than cached, and each item is XML-escaped and numbered from 1 in result
		 * order.
		 */
		private String createResultPage_WebService()
		{
			String strResPath = getResourcePath(gblData);
	        String strItemPath = FileUtil.constructPath(strResPath,strIDR_NLS_WEBSERVICE_SEARCH_ITEM);
	        String strResultPath = FileUtil.constructPath(strResPath,strIDR_NLS_WEBSERVICE_SEARCH);
	        HtmlBind pItemBinder = new HtmlBind(strItemPath);
	        HtmlBind pSearchBinder = new HtmlBind(strResultPath);
	        StringBuffer cResults = new StringBuffer("");
	        SearchIndexData.SearchResultList searchResults = new SearchIndexData.SearchResultList();
	        SearchIndexData.SearchResult pItem = null;
	        String strOneResult = "";
	        int index = 0;
	        int nSize = 0;
			HashMap<String, String> mapURLs = new HashMap<String, String>();
	        getSearchResults(searchResults);
			nSize = searchResults.size();

			for (index = 0; index < nSize; index++)
			{
				pItem = searchResults.getSearchResult(index);

				strOneResult = getOneResultItemData(pItemBinder,pItem,mapURLs,true,index+1);
				cResults.append(strOneResult);
			}
			
			m_cParams.addParam(strTagSearchResults, cResults.toString());
			return pSearchBinder.bindParams(m_cParams);
		}

		/**
		 * Searches, then picks the page type from the last result. The page is ranked only when
		 * that result's weight is above zero and the window does not hide rank, and it shows
		 * context when the list reports bHasCtxt. Finally, every result is bound through the
		 * window's item template.
		 */
		private EPolarisPageType getResultItemsData(SearchIndexData.SearchResultList searchResults,StringBuffer cResults)
		{
			HtmlBind pBinder = null;
			EPolarisPageType pageType;
			SearchIndexData.SearchResult pItem = null;
			boolean ranked;
			String strOneResult = "";
			int index = 0;
			int nSize = 0;
			HashMap<String,String> mapURLs = new HashMap<String,String>();

			getSearchResults(searchResults);
			// Added before any item is bound, so every item template can use the target frame
			// name.
			m_cParams.addParam(strTagItemFrame, strTopicFrameName);
			pageType = EPolarisPageType.EPPT_Results;
			nSize = searchResults.size();

			// With zero results the type stays EPPT_Results and cResults stays empty, which makes
			// createResultPage choose the empty page.
			if (nSize > 0)
			{
				pItem = searchResults.getSearchResult(nSize-1);
				// Example: the last weight is 0.7, bHideRank is false and bHasCtxt is true, giving
				// EPPT_Results_Rank_Ctxt (4). The item template is then cached under key "01004"
				// when bUseIEPage is true.
				ranked = (pItem.nWeight > 0.0f) && !prjWindow.bHideRank;

				if (ranked)
				{
					if (searchResults.bHasCtxt)
					{
						pageType = EPolarisPageType.EPPT_Results_Rank_Ctxt;
					}
					else
					{
						pageType = EPolarisPageType.EPPT_Results_Rank;
					}
				}
				else
				{
					if (searchResults.bHasCtxt)
					{
						pageType = EPolarisPageType.EPPT_Results_Ctxt;
					}
					else
					{
						pageType  = EPolarisPageType.EPPT_Results;
					}
				}

				pBinder = prjWindow.getWindowBinder(false,bUseIEPage,false,false,pageType);

				for (index = 0; index < nSize; index++)
				{
					pItem = searchResults.getSearchResult(index);

					strOneResult = getOneResultItemData(pBinder,pItem,mapURLs,false,index+1);
					cResults.append(strOneResult);
				}
			}

			return pageType;
		}

		private void getSearchResults(SearchIndexData.SearchResultList searchResList)
		{
			String strLanguage = "";
			// The language is always passed as an empty string. Results accumulate in the caller's
			// list, which in merged mode is shared across projects.
			m_pIndex.search(strQuestion,strLanguage,searchResList);

			if (bNeedLoggingNLSData)
			{
				m_dbMgr.LogNLSSolutionData(gblData.getAreaName(),request,searchResList,strQuestion);
			}
		}

		/**
		 * Renders one result, or returns "" when its URL has already been rendered in this call
		 * sequence. The check uses the raw URL, before escaping. rank is the 1-based list position
		 * including skipped duplicates, so if result 2 repeats result 1's URL, the output shows
		 * ranks 1 and 3.
		 */
		private String getOneResultItemData(HtmlBind pBinder,SearchIndexData.SearchResult pItem,HashMap<String,String> mapURLs,boolean bXmlEscape,int rank)
		{
			String strResult = "";
			float nWeight = pItem.nWeight;
			String strProject = pItem.strProject;
			String strURL = pItem.strFileUrl;
			String strTitle = pItem.strFileName;
			String strSummary = pItem.strCntxt;
			String strType;
			String strImg;

			// The type is the lower-cased text after the last dot of the file name. "Guide.PDF"
			// gives "pdf"; "README" gives "unk".
			int index = pItem.strFileName.lastIndexOf('.');
			int nTitleOrder = 0;

			if (index != -1)
			{
				strType = pItem.strFileName.substring(index + 1);
				strType = strType.toLowerCase();
			}
			else
			{
				strType = strFileExtUnknown;
			}

			nTitleOrder = pItem.nTitleOrder;

			if (null == mapURLs.get(strURL))
			{
				mapURLs.put(strURL,strURL);

				if (bXmlEscape)
				{
					strURL = EscapeText.forXML(strURL);
					strTitle = EscapeText.forXML(strTitle);
					strSummary = EscapeText.forXML(strSummary);
				}

				strImg = prjWindow.mapTypes.get(strType);

				// Extensions with no cached image fall back to the "unk" image, which
				// getWindowProperty caches when the window is built.
				if (strImg == null || strImg.isEmpty())
				{
					strImg = prjWindow.mapTypes.get(strFileExtUnknown);
				}

				m_cParams.addParam(strTagItemImg, strImg);
				m_cParams.addParam(strTagItemType, strType);
				m_cParams.addParam(strTagItemTitle, strTitle);
				m_cParams.addParam(strTagItemURL, strURL);
				m_cParams.addParam(strTagItemRank, rank);
				m_cParams.addParam(strTagItemSummary, strSummary);
				m_cParams.addParam(strItemTitleOrder, nTitleOrder);

				strResult = pBinder.bindParams(m_cParams);
			}

			return strResult;
		}

		/**
		 * Reads the question from POSTed form fields. The encoding is set before the first
		 * getParameter call because the servlet API ignores it after parameters have been read; a
		 * failure is only logged at WARN level.
		 */
		private void initReqDataFromForm()
		{
			try
			{
				request.setCharacterEncoding("UTF-8");
			}
			catch(Exception ex)
			{
                if(logger.isEnabledFor(Level.WARN)) logger.warn("", ex);
			}

			strQuestion = request.getParameter("quesn");

			if (strQuestion == null)
			{
				strQuestion = "";
			}

			if ((strQuestion != null) && !strQuestion.isEmpty())
			{
				// The question is cut to 256 characters before line breaks are replaced and before
				// trimming.
				if (strQuestion.length() > 256)
				{
					strQuestion = strQuestion.substring(0,256);
				}

				//change the return value to space
				strQuestion = strQuestion.replace("\r\n"," ");
				strQuestion = strQuestion.replace("\r"," ");
				strQuestion = strQuestion.replace("\n"," ");

				strQuestion = strQuestion.trim();
				// bQueryFromForm is true only when something remains after trimming.
				bQueryFromForm = !strQuestion.isEmpty();
			}

			strTemplate = request.getParameter("templ");

			if (strTemplate == null)
			{
				strTemplate = "";
			}
			
			bAskResult = false;
			strOldQuestion = request.getParameter("oldquesn");

			// A missing "oldquesn" is null, and equalsIgnoreCase(null) is false, so any non-empty
			// question without a previous question is logged. A repeat of the previous question,
			// ignoring case, is not.
			if ((strQuestion != null) && !strQuestion.equalsIgnoreCase(strOldQuestion) && !strQuestion.isEmpty())
			{
				bNeedLoggingNLSData = true;
			}

			setNLSCookies();
		}

		/**
		 * For non-POST requests, the question starts from the "ctxshrqy" cookie and is replaced by
		 * the URL's "quesn" parameter when that is non-empty. Any non-empty result is marked for
		 * logging, with no comparison to a previous question.
		 */
		private void initReqDataFromUrlCookie()
		{
			Cookie[] cookies = request.getCookies();

			if (cookies != null)
			{
				strQuestion = getCookie(cookies,"ctxshrqy");

				if (strQuestion.length() > 256)
				{
					strQuestion = strQuestion.substring(0,256);
				}
			}

			CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
			query.putScript(request.getRequestURL().toString());

			String strNLSQuestion = query.getParamValue("quesn");

			strQuestion = strNLSQuestion.isEmpty() ? strQuestion : strNLSQuestion;
			bNeedLoggingNLSData = !strQuestion.isEmpty();

			strTemplate = query.getParamValue("templ");

			String strAskResult = query.getParamValue("askrlt");
			bAskResult = strAskResult.equals("1");

			// A second truncation to 256 characters, because the URL value may have replaced the
			// cookie value.
			if (strQuestion.length() > 256)
			{
				strQuestion = strQuestion.substring(0,256);
			}
			
			setNLSCookies();
		}

		/**
		 * Cookie names match ignoring case, and the first match wins. The method returns "" when
		 * no cookie matches.
		 */
		private String getCookie(Cookie[] cookies,String cookieName)
		{
			int len = cookies.length;

			for (int index = 0; index < len; index++)
			{

				

				if (cookieName.equalsIgnoreCase(cookies[index].getName()))
				{
					return cookies[index].getValue();
				}
			}

			return "";

		}

		/**
		 * Only runs when the request carried cookies, so a request without cookies gets none set.
		 * The question cookie is rewritten only when the question differs, ignoring case, from the
		 * unescaped stored value. The global flag cookie holds "1" or "0"; for example, a missing
		 * "ctxshrglb" reads as "", which differs from "0", so the cookie is set.
		 */
		private void setNLSCookies()
		{
			Cookie[]cookies = request.getCookies();

			if (cookies != null)
			{
				strQueryFromCookie = getCookie(cookies,"ctxshrqy");

				strQueryFromCookie = CUrlQueryStr.unescape(strQueryFromCookie);

				if (!strQuestion.equalsIgnoreCase(strQueryFromCookie))
				{
					String strQuest = strQuestion;

					strQuest = CUrlQueryStr.escape(strQuest);
					Cookie cookQuest = new Cookie("ctxshrqy", strQuest);
		            response.addCookie(cookQuest);
				}

				String strGlobal = bGlobalQuery ? "1" : "0";

				String strCookieGlobal = getCookie(cookies,"ctxshrglb");

				if (!strCookieGlobal.equalsIgnoreCase(strGlobal))
				{
					Cookie cookGlobal = new Cookie("ctxshrglb",strGlobal);
		            response.addCookie(cookGlobal);
				}
			}
		}

		/**
		 * Browser capabilities come from a pool in GlobalData, keyed by the raw User-Agent header.
		 */
		private void getBrowserInfo()
		{
			strUserAgent = request.getHeader("User-Agent");
			BrowserPool.IBrowser brow = gblData.getBrowser(strUserAgent);
			bIsExplorer = brow.IsExplorer();
			bIsNetscape = brow.IsNetscape();
			bIsPrimary = brow.IsPrimaryBrowser();
			bHasJavaScript = brow.IsSupportJavaScript();
			browserVer = brow.GetVersion();
		}
		
	}

	/**
	 * Searchable projects kept in two forms: a map keyed by the upper-case name for lookups that
	 * ignore case, and a Vector that keeps help-list order for searching. It implements
	 * ISearchInterface so it can replace a single project index in merged mode.
	 */
	private class WebSearchProjectList implements SearchIndexData.ISearchInterface
	{
		HashMap<String,WebSearchProject> prjsMap;
		Vector<WebSearchProject> prjsList;
		String strDefaultProject;

		private GlobalData m_gblData;

		/**
		 * Builds the list in help-list order. A project from oldList is reused when its timestamp
		 * equals the help project's getNumUpd, and it still rebuilds its index with refreshEvent.
		 * Otherwise a new WebSearchProject is constructed. Projects missing from helpPrjs are
		 * dropped.
		 */
		public WebSearchProjectList(GlobalData gblData,HelpProjectList helpPrjs,WebSearchProjectList oldList,CAgentData agtData,int refreshEvent)
		{
			m_gblData = gblData;
			prjsMap = new HashMap<String,WebSearchProject>();
			prjsList = new Vector<WebSearchProject>();
			strDefaultProject = helpPrjs.getDefPrjName();

			WebSearchProject oldPrj = null;
			WebSearchProject newPrj = null;
			int index;

			HelpProject currPrj;

			int nSize = helpPrjs.getSize();

			for (index = 0; index < nSize; index++)
			{
				oldPrj = null;
				newPrj = null;
				currPrj = helpPrjs.getItem(index);

				if (oldList != null)
				{
					oldPrj = oldList.getProject(currPrj.getName());
				}

				if ((oldPrj != null) && (oldPrj.getNumUpd() == currPrj.getNumUpd()))
				{
					newPrj = oldPrj;

					//build nls
					//=============
					newPrj.buildSearchIndex(refreshEvent);
				}
				else
				{
					newPrj = new WebSearchProject(gblData,currPrj,agtData,refreshEvent);
				}

				addProject(newPrj);

			}
		}

		public void search(String strQuery,String strLanguage,SearchIndexData.SearchResultList results)
		{
			// Each project appends its hits to the same results list in list order. Ordering
			// across projects is left to SearchResultList.
			for (WebSearchProject searchPrj : prjsList)
			{
				searchPrj.search(strQuery,strLanguage,results);
			}
		}

		
		private void addProject(WebSearchProject prj)
		{
			// Two names that differ only in case share one map entry, where the later one wins,
			// but both stay in prjsList and are both searched.
			prjsMap.put(prj.getName().toUpperCase(), prj);
			prjsList.add(prj);
		}
		
		public WebSearchProject getDefaultPrj()
		{
			return getProject(strDefaultProject);
		}

		/**
		 * Fills the holder with the project's default window and topic. wndName is left as passed
		 * when the project is unknown or has no default window. Precondition: topicUrl must
		 * already be non-null for an unknown project, since isEmpty is called on it. An empty
		 * topic becomes "mr_sys_welcome.htm".
		 */
		public void getDefTpcWnd(ServerCOMUtils.PrjWndData data)
		{
			String defWndName = null;
			WebSearchProject prj = getProject(data.prjName);

			if (prj != null)
			{
				defWndName = prj.getDefWndName();
				data.topicUrl = prj.getDefTopic();
			}

			if (defWndName != null)
			{
				data.wndName = defWndName;
			}

			if (data.topicUrl.isEmpty())
			{
				data.topicUrl = "mr_sys_welcome.htm";
			}
		}

		/**
		 * Returns null for a null name and for an unknown name; matching ignores case.
		 */
		public WebSearchProject getProject(String prjName)
		{
			if (prjName == null)
			{
				return null;
			}

			return prjsMap.get(prjName.toUpperCase());
		}

		/**
		 * The window name first goes through HelpProject.getWndFromPrjWndName. The result is null
		 * when the project is unknown or has no such window.
		 */
		public WebSearchProjectWnd getWindow(String prjName,String wndName)
		{
			WebSearchProject webPrj;

			webPrj = getProject(prjName);
			wndName = HelpProject.getWndFromPrjWndName(wndName);

			WebSearchProjectWnd webPrjWnd = null;

			if (webPrj != null)
			{
				webPrjWnd = webPrj.getWindow(wndName);
			}

			return webPrjWnd;
		}

		public boolean isEmpty() 
		{
			return prjsList.isEmpty();
		}

		/**
		 * Returns null for an index outside the list instead of throwing.
		 */
		public WebSearchProject getProjectAtIndex(int index) 
		{
			if (index >= 0 && index < prjsList.size())
			{
				return prjsList.elementAt(index);
			}
			
			return null;
		}
	}

	/**
	 * Search project for one help project. The SearchProject base is initialized for the
	 * WebHelpPro request type, and one WebSearchProjectWnd is built per help window, all sharing
	 * the same CAgentData.
	 */
	private class WebSearchProject extends SearchProject implements ServerCOMUtils.IProject
	{
		private String defWndName;
		HashMap<String,WebSearchProjectWnd> windowMap;
		Vector<WebSearchProjectWnd> windowList;

		public WebSearchProject(GlobalData gblData,HelpProject helpPrj,CAgentData agtData,int refreshEvent)
		{
			super(gblData,helpPrj);
			init(CSystemManager.RequestType.WebHelpPro, refreshEvent);
			
			windowMap = new HashMap<String,WebSearchProjectWnd>();
			windowList = new Vector<WebSearchProjectWnd>();
			defWndName = helpPrj.getDefWndName();
			// strDefTopic is a field of SearchProject; getDefTpcWnd reads it through getDefTopic.
			strDefTopic = helpPrj.getDefTopic();

			ProjectWindowList helpPrjsWndList = helpPrj.getWndList();
			ProjectWindow prjWnd = null;
			int index;

			int nSize = helpPrjsWndList.getSize();

			for (index = 0; index < nSize; index++)
			{
				prjWnd = helpPrjsWndList.elementAt(index);

				WebSearchProjectWnd webSearchWindow = new WebSearchProjectWnd(gblData,helpPrj,prjWnd,agtData);
				addWindow(webSearchWindow);
			}
		}

		private void addWindow(WebSearchProjectWnd wnd)
		{
			windowMap.put(wnd.getWindowName().toUpperCase(), wnd);
			windowList.add(wnd);
		}
		
		public String getName()
		{
			return strProjectName;
		}

		/**
		 * Returns the inherited nTimestamp. The WebSearchProjectList constructor compares it with
		 * HelpProject.getNumUpd to decide whether to reuse the project.
		 */
		public long getNumUpd()
		{
			return nTimestamp;
		}

		WebSearchProjectWnd getWindow(String wndName)
		{
			// Lookup ignores case because addWindow stores upper-case keys.
			return windowMap.get(wndName.toUpperCase());
		}

		String getDefWndName()
		{
			return defWndName;
		}

	}
	/**
	 * One help window's search settings. All resource URLs, language texts and skin values are
	 * resolved once, in the constructor, through getWindowProperty. Page and item templates are
	 * built on first use and kept in m_mapBinders.
	 */
	private class WebSearchProjectWnd implements ServerCOMUtils.IPrjWindow
	{
		public String strPrjForAgent;
		public String strWindow;
		public String strProject;

		public String strImageDot;
		public String strImageGo;

		public String strImageLogo;
		public String strImageDoc;
		public String strImageBall;

		public String strStyleSheetIE;
		public String strStyleSheetNS;

		public String strXSLAgentIE;
		public String strXSLAgentNS;
		public String strXSLItemIE;
		public String strXSLItemNS;

		public String strSptAgent;
		public String strSptMessage;
		public String strSptProxy;

		public long nLevelCount;
		public long nLevelScore;

		public  String strEditPrompt;
		public  String strEditLabel;
		public  String strBtnGoText;
		public  String strBtnGoHint;
		public  String strBodyInstruct;
		public  String strBodyEmpty;

		public  boolean bHideRank;
		public  boolean bUseSkin;
		String strURLSkinDefine;
		String strURLSkinInstruct;
		CServerSkinSearchAgent m_cSkinData;

		/**
		 * Template cache keyed by the five-digit string from getWindowBinder.
		 */
		public HashMap<String,HtmlBind> m_mapBinders;
		/**
		 * Extension to image URL. Only extensions whose image resolved to something other than the
		 * bare file name are stored.
		 */
		public HashMap<String,String> mapTypes = new HashMap<String,String>();

		private CAgentData m_pAgtData;

		public WebSearchProjectWnd(GlobalData gblData,HelpProject helpPrj,ProjectWindow helpWindow,CAgentData agtData)
		{
			strPrjForAgent = helpWindow.get_AgtPrjName();
			strWindow = helpWindow.get_WndName();
			strProject = helpPrj.getName();
			bHideRank = false;
	
			m_mapBinders = new HashMap<String,HtmlBind>();
			m_pAgtData = agtData;
			m_cSkinData = new CServerSkinSearchAgent();
	
			getWindowProperty(gblData,helpPrj,helpWindow);
		}

		/**
		 * Normalizes the type: null gives false, an empty type becomes "unk", a leading dot is
		 * dropped and the text is lower-cased. For example, ".PDF" becomes "pdf" and is looked up
		 * as "mr_nls_typ_pdf.gif". A result equal to the bare file name, ignoring case, counts as
		 * unresolved; it is not cached and gives false, so a later call tries again.
		 */
		public boolean isSupportedType(String strType,GlobalData gblData,HelpProject helpPrj)
		{
			boolean bRet = false;
			String strImage;
			String strFile;

			if (strType == null)
			{
				return false;
			}

			if (strType.isEmpty())
			{
				strType = strFileExtUnknown;
			}

			if (strType.charAt(0) == '.')
			{
				strType = strType.substring(1);
			}

			strType = strType.toLowerCase();
			strImage = mapTypes.get(strType);

			if (strImage == null)
			{
				strFile = String.format(strFileTypeFmt,strType);
				strImage = strFile;
				strImage = getImageUrl(gblData,helpPrj,strImage,65535);

				if (!strFile.equalsIgnoreCase(strImage))
				{
					mapTypes.put(strType, strImage);
					bRet = true;
				}
			}
			else
			{
				bRet = true;
			}

			return bRet;
		}

		/**
		 * The key joins bPage, bIEPage, bPost, bEmpty (each 0 or 1) and the page-type value. For
		 * example, a posted, non-empty IE page of EPPT_Results gives "11102". Page templates
		 * ignore epageType when not posted, yet the value is still part of the key, so equal
		 * templates can be cached under several keys.
		 */
		public HtmlBind getWindowBinder(boolean bPage,boolean bIEPage,boolean bPost,boolean bEmpty,EPolarisPageType epageType)
		{
			HtmlBind pRet = null;
			String strKey = String.format("%d%d%d%d%d",
										convertBoolToInt(bPage),
										convertBoolToInt(bIEPage),
										convertBoolToInt(bPost),
										convertBoolToInt(bEmpty),
										epageType.getValue());

			pRet = m_mapBinders.get(strKey);

			if(pRet == null)
			{
				if(bPage)
				{
					pRet = getWindowBinder_Page(bIEPage,bPost,bEmpty,epageType);
				}
				else
				{
					pRet = getWindowBinder_Item(bIEPage,epageType);
				}

				m_mapBinders.put(strKey, pRet);
			}

			return pRet;
		}

		/**
		 * Builds a page template. Scripts, images, skin, language texts, the page type and the
		 * stylesheet are bound into the shared result XML, which is then transformed with the
		 * window's XSL file. The output is wrapped as a new HtmlBind that is bound again for each
		 * request.
		 */
		private HtmlBind getWindowBinder_Page(boolean bIEPage,boolean bPost,boolean bEmpty,EPolarisPageType epageType)
		{
			HtmlBind pRet = null;
			String strStyle;
			String strXSLData;
			int nType;
			String strbuf;
			String strTemplate;
			HtmlBind resultBinder;

			HtmlBind.HtmlBindParams cParams = new HtmlBind.HtmlBindParams();
			cParams.addParam(strTagSptAgent, strSptAgent);
			cParams.addParam(strTagSptMessage, strSptMessage);
			cParams.addParam(strTagSptProxy, strSptProxy);

			cParams.addParam(strTagImageBall, strImageBall);
			cParams.addParam(strTagImageDot, strImageDot);
			cParams.addParam(strTagImageGo, strImageGo);
			cParams.addParam(strTagImageLogo, strImageLogo);

			setWindowSkinProperties(cParams);
			setWindowLanguageProperty(cParams);

			// Not posted gives EPPT_Instruct (0). Posted with empty results gives EPPT_Empty (1).
			// Otherwise the caller's type is used.
			nType = EPolarisPageType.EPPT_Instruct.getValue();

			if (bPost)
			{
				if (bEmpty)
				{
					nType = EPolarisPageType.EPPT_Empty.getValue();
				}
				else
				{
					nType = epageType.getValue();
				}
			}

			strStyle = bIEPage ? strStyleSheetIE : strStyleSheetNS;
			strXSLData = bIEPage ? strXSLAgentIE : strXSLAgentNS;

			cParams.addParam(strTagPageType, nType);
			cParams.addParam(strTagFileStyle, strStyle);

			resultBinder = m_pAgtData.getResultBinder();
			strbuf = resultBinder.bindParams(cParams);

			strTemplate = XmlUtil.fnXmlTransform(strbuf, strXSLData);

			// The XSL transform outputs the "<%" and "%>" placeholder markers as "&lt;%" and
			// "%&gt;". Restoring them lets the new HtmlBind find the placeholders that are filled
			// for each request.
			strTemplate = strTemplate.replace("&lt;%", "<%");
			strTemplate = strTemplate.replace("%&gt;", "%>");

			pRet = new HtmlBind(strTemplate,true);

			return pRet;
		}

		/**
		 * The skin values are bound even when bUseSkin is false, in which case they are whatever
		 * the CServerSkinSearchAgent instance holds without SetData having succeeded.
		 */
		private void setWindowSkinProperties(HtmlBind.HtmlBindParams cParams)
		{
			cParams.addParam(strTagUseSkin, bUseSkin);
			cParams.addParam(strTagFontName, m_cSkinData.m_cFont.m_strName);
			cParams.addParam(strTagFontSize, m_cSkinData.m_cFont.m_strSize);
			cParams.addParam(strTagFontStyle, m_cSkinData.m_cFont.m_strStyle);
			cParams.addParam(strTagFontWeight, m_cSkinData.m_cFont.m_strWeight);
			cParams.addParam(strTagFontDecoration, m_cSkinData.m_cFont.m_strDecoration);
			cParams.addParam(strTagFontColor, m_cSkinData.m_cFont.m_strColor);

			cParams.addParam(strTagContentBGColor, m_cSkinData.m_strBGColor);
			cParams.addParam(strTagContentBGImage, m_cSkinData.m_strBGImage);
			cParams.addParam(strTagContentHLColor, m_cSkinData.m_cLink.m_strActiveColor);
			cParams.addParam(strTagContentHVColor, m_cSkinData.m_cLink.m_strHoverColor);

			cParams.addParam(strTagLabelBGColor, m_cSkinData.m_cForm.m_strBGColor);
			cParams.addParam(strTagLabelBGImage, m_cSkinData.m_cForm.m_strBGImage);
			cParams.addParam(strTagLabelFontColor, m_cSkinData.m_cForm.m_cFont.m_strColor);
		}

		private void setWindowLanguageProperty(HtmlBind.HtmlBindParams cParams)
		{
			cParams.addParam(strTagEditPrompt, strEditPrompt);
			cParams.addParam(strTagEditLabel, strEditLabel);

			cParams.addParam(strTagBtnGoText, strBtnGoText);
			cParams.addParam(strTagBtnGoHint, strBtnGoHint);

			cParams.addParam(strTagBodyInstruct, strBodyInstruct);
			cParams.addParam(strTagBodyEmpty, strBodyEmpty);
		}

		/**
		 * Same bind-transform-restore steps as getWindowBinder_Page, but with the item XML, the
		 * item XSL and only the page type bound.
		 */
		private HtmlBind getWindowBinder_Item(boolean bIEPage,EPolarisPageType epageType)
		{
			HtmlBind pRet = null;
			HtmlBind.HtmlBindParams cParams;
			String strXslData;
			String strBuffer;
			String strTemplate;
			int nType;
			HtmlBind cBnd;

			cParams = new HtmlBind.HtmlBindParams();
			nType = epageType.getValue();
			cParams.addParam(strTagPageType, nType);
			strXslData = bIEPage ? strXSLItemIE : strXSLItemNS;

			cBnd = m_pAgtData.getItemBinder();

			strBuffer = cBnd.bindParams(cParams);
			strTemplate = XmlUtil.fnXmlTransform(strBuffer,strXslData);

			strTemplate = strTemplate.replace("&lt;%", "<%");
			strTemplate = strTemplate.replace("%&gt;", "%>");

			pRet = new HtmlBind(strTemplate,true);

			return pRet;
		}

		private int convertBoolToInt(boolean bVal)
		{
			return (bVal ? 1 : 0);
		}

		/**
		 * Order matters here. Language texts and skin are read before changeCharSet, so a skin
		 * go-button image is XML-escaped along with the defaults. The type images are cached early
		 * so "unk" is available as the fallback in getOneResultItemData.
		 */
		private void getWindowProperty(GlobalData gblData,HelpProject helpPrj,ProjectWindow helpWindow)
		{
			strStyleSheetIE = helpWindow.get_Style();
			strURLSkinDefine = helpWindow.get_skin();
			strURLSkinInstruct = helpWindow.get_skinInst();

			// A window stylesheet, when present, is used for both browser variants; otherwise each
			// variant gets its own default file.
			if (strStyleSheetIE != null && !strStyleSheetIE.isEmpty())
			{
				strStyleSheetNS = strStyleSheetIE;
			}
			else
			{
				strStyleSheetIE = "mr_wsm_style.css";
				strStyleSheetNS = "mr_wsm_style_ns.css";
			}

			strStyleSheetIE = getImageUrl(gblData,helpPrj,strStyleSheetIE,65535);
			strStyleSheetNS = getImageUrl(gblData,helpPrj,strStyleSheetNS,65535);

			strImageGo = strFileImageGo;
			strImageLogo = strFileImageLogo;
			strImageDoc = strFileImageDoc;
			strImageDot = strFileImageDot;
			strImageBall = strFileImageBall;

			strImageGo = getImageUrl(gblData,helpPrj,strImageGo,65535);
			strImageLogo = getImageUrl(gblData,helpPrj,strImageLogo,65535);
			strImageDoc = getImageUrl(gblData,helpPrj,strImageDoc,65535);
			strImageDot = getImageUrl(gblData,helpPrj,strImageDot,65535);
			strImageBall = getImageUrl(gblData,helpPrj,strImageBall,65535);

			// cache the type images
			//=====================================
			isSupportedType(strFileExtUnknown,gblData,helpPrj);
			isSupportedType(strFileExtDoc,gblData,helpPrj);
			isSupportedType(strFileExtPDF,gblData,helpPrj);
			isSupportedType(strFileExtXls,gblData,helpPrj);
			isSupportedType(strFileExtPpt,gblData,helpPrj);
			isSupportedType(strFileExtHtm,gblData,helpPrj);
			isSupportedType(strFileExtHtml,gblData,helpPrj);

			strSptAgent = ServerSkinUtils.GetScriptFile(helpPrj, gblData, strFileSptAgent);
			strSptMessage = ServerSkinUtils.GetScriptFile(helpPrj, gblData, strFileSptMessage);
			strSptProxy = ServerSkinUtils.GetScriptFile(helpPrj, gblData, strFileSptProxy);

			strXSLAgentIE = ServerCOMUtils.SetResProperties_file(gblData,strFileXSLAgentIE,helpPrj.getName());
			strXSLAgentNS = ServerCOMUtils.SetResProperties_file(gblData,strFileXSLAgentNS,helpPrj.getName());
			strXSLItemIE = ServerCOMUtils.SetResProperties_file(gblData,strFileXSLItemIE,helpPrj.getName());
			strXSLItemNS = ServerCOMUtils.SetResProperties_file(gblData,strFileXSLItemNS,helpPrj.getName());

			getWindowLanguageProp(gblData,helpPrj);

			getSkinProperties(gblData,helpPrj,helpWindow);
			changeCharSet();

			// The "hiderankcolumn" setting is read through GetRelativeFilePathFromMoniker. Only
			// the value "1" hides rank, and a null value keeps it shown.
			String strHideRank = helpPrj.GetRelativeFilePathFromMoniker("hiderankcolumn");

			if (strHideRank != null)
			{
				bHideRank = strHideRank.equals("1");
			}
		}

		/**
		 * XML-escapes the URLs and texts that getWindowBinder_Page binds into the result XML
		 * before the XSL transform.
		 */
		private void changeCharSet()
		{
			strImageDot = EscapeText.forXML(strImageDot);
			strImageGo = EscapeText.forXML(strImageGo);
			strImageLogo = EscapeText.forXML(strImageLogo);
			strImageDoc = EscapeText.forXML(strImageDoc);
			strImageBall = EscapeText.forXML(strImageBall);
			strStyleSheetIE = EscapeText.forXML(strStyleSheetIE);
			strStyleSheetNS = EscapeText.forXML(strStyleSheetNS);
			strSptAgent = EscapeText.forXML(strSptAgent);
			strSptMessage = EscapeText.forXML(strSptMessage);
			strSptProxy = EscapeText.forXML(strSptProxy);
			strEditPrompt = EscapeText.forXML(strEditPrompt);
			strEditLabel = EscapeText.forXML(strEditLabel);
			strBtnGoText = EscapeText.forXML(strBtnGoText);
			strBtnGoHint = EscapeText.forXML(strBtnGoHint);
			strBodyInstruct = EscapeText.forXML(strBodyInstruct);
			strBodyEmpty = EscapeText.forXML(strBodyEmpty);
		}

		/**
		 * Each text comes from the project's "WebHelp" language section and falls back to the
		 * matching built-in text when empty. The values must be non-null, since isEmpty is called
		 * on them.
		 */
		private void getWindowLanguageProp(GlobalData gblData,HelpProject helpPrj)
		{
			strEditPrompt = fnGetLangValue(gblData,helpPrj, "WebHelp", "SearchPrompt");
			strEditLabel = fnGetLangValue(gblData,helpPrj, "WebHelp", "nls_edit_label");

			strBtnGoHint = fnGetLangValue(gblData,helpPrj, "WebHelp", "nls_button_go_hint");
			strBtnGoText = fnGetLangValue(gblData,helpPrj, "WebHelp", "nls_button_go_text");

			strBodyInstruct = fnGetLangValue(gblData,helpPrj, "WebHelp", "nls_body_instruction");
			strBodyEmpty = fnGetLangValue(gblData,helpPrj, "WebHelp", "nls_body_empty");

			if (strEditPrompt.isEmpty())
			{
				strEditPrompt = strIDS_LANG_EDIT_PROMPT;
			}

			if (strEditLabel.isEmpty())
			{
				strEditLabel = strIDS_LANG_EDIT_LABEL;
			}

			if (strBtnGoHint.isEmpty())
			{
				strBtnGoHint = strIDS_LANG_BTN_GO_HINT;
			}

			if (strBtnGoText.isEmpty())
			{
				strBtnGoText = strIDS_LANG_BTN_GO_TEXT;
			}

			if (strBodyInstruct.isEmpty())
			{
				strBodyInstruct = strIDS_LANG_BODY_INSTRUCT;
			}

			if (strBodyEmpty.isEmpty())
			{
				strBodyEmpty = strIDS_LANG_BODY_EMPTY;
			}
		}

		private String fnGetLangValue(GlobalData gblData,HelpProject helpPrj, String strSection, String strItem)
		{
			HelpProjectList webHelpPrjList = gblData.getWebHelpList();
			return webHelpPrjList.GetLanguageSettingForProject(helpPrj.getName(),strSection, strItem, gblData);
		}

		/**
		 * bUseSkin becomes true only when SetData succeeds. The skin's background images are then
		 * resolved like any other resource, and its go-button image, if set, replaces the default.
		 */
		private void getSkinProperties(GlobalData gblData,HelpProject helpPrj, ProjectWindow helpWindow)
		{
			String strImage;

			bUseSkin = false;

			if (m_cSkinData.SetData(gblData, helpWindow, helpPrj))
			{
				m_cSkinData.m_strBGImage = getImageUrl(gblData,helpPrj,m_cSkinData.m_strBGImage);
				m_cSkinData.m_cForm.m_strBGImage = getImageUrl(gblData,helpPrj,m_cSkinData.m_cForm.m_strBGImage);
				strImage = m_cSkinData.get_strProperty(strNLSImgGoButton);

				if (strImage != null && !strImage.isEmpty())
				{
					strImageGo = getImageUrl(gblData,helpPrj,strImage);
				}

				bUseSkin = true;
			}
		}

		/**
		 * Uses the same locate mode value, 65535, that the other resource lookups in this class
		 * pass.
		 */
		private String getImageUrl(GlobalData gblData,HelpProject prj, String imgfile){
			return getImageUrl(gblData,prj,imgfile,65535);
		}

		/**
		 * A resource found in the project gives the URL reported by GetProjectResourceURL.
		 * Otherwise the URL of the global resource with the same name is returned.
		 */
		private String getImageUrl(GlobalData gblData,HelpProject prj, String imgfile, int nType)
		{
			String imageUrl = "";
			HelpProject.PrjResData resData = new HelpProject.PrjResData();
			resData.nLocateMode = nType;
			
			if(!prj.GetProjectResourceURL(imgfile, resData)){
				imageUrl = CServerFolders.getAbsResFileUrl(gblData, imgfile);
			}
			else{
				imageUrl = resData.url;
			}

			return imageUrl;
		}
        
        @Override
		public String getPrjNameForAgt() {
        	return strPrjForAgent;
		}

		public String getWindowName() {
			return strWindow;
		}
	}

	/**
	 * Receives the search logging calls made from getSearchResults.
	 */
	DatabaseManager m_dbMgr;
	CAgentData m_cAgtData;

	/**
	 * The numeric values are used as the last digit of the template cache key and are bound as
	 * strTagPageType. For example, EPPT_Results_Ctxt binds 5.
	 */
	enum EPolarisPageType
	{
		EPPT_Instruct(0),
		EPPT_Empty(1),
		EPPT_Results(2),
		EPPT_Results_Rank(3),
		EPPT_Results_Rank_Ctxt(4),
		EPPT_Results_Ctxt(5);

		private int val;

		EPolarisPageType(int num)
		{
			val = num;
		}

		public int getValue()
		{
			return val;
		}
	}

	/**
	 * Shipped files in the resource directory. createResources registers each one under a public
	 * name, and the XML ones are loaded by CAgentData and createResultPage_WebService.
	 */
	static final String strIDR_IMAGE_LOGO = "logo.gif";
	static final String strIDR_IMAGE_GO_BUTTON_N = "go_n.gif";
	static final String strIDR_IMAGE_DOC_N = "doc_n.gif";
	static final String strIDR_IMAGE_DOT = "dot.gif";
	static final String strIDR_IMAGE_BALL = "ball.gif";
	static final String strIDR_IMAGE_NLS_N = "nls_n.gif";
	static final String strIDR_IMAGE_NLS_H = "nls_h.gif";

	static final String strIDR_IMG_NLS_TYPE_DOC = "type_doc.gif";
	static final String strIDR_IMG_NLS_TYPE_RTF = "type_rtf.gif";
	static final String strIDR_IMG_NLS_TYPE_XLS = "type_xls.gif";
	static final String strIDR_IMG_NLS_TYPE_PPT = "type_ppt.gif";
	static final String strIDR_IMG_NLS_TYPE_PDF = "type_pdf.gif";
	static final String strIDR_IMG_NLS_TYPE_HTM = "type_htm.gif";
	static final String strIDR_IMG_NLS_TYPE_UNK = "type_unk.gif";

	static final String strIDR_NLS_JS_AGENT = "nls_js_agent.js";
	static final String strIDR_NLS_XML_RESULT	= "nls_xml_result.xml";
	static final String strIDR_NLS_XML_RESULT_ITEM	= "nls_xml_result_item.xml";
	static final String strIDR_NLS_XML_ERROR	= "nls_xml_error.asp";

	static final String strIDR_NLS_XSL_AGENT_IE	= "nls_xsl_agent_ie.xsl";
	static final String strIDR_NLS_XSL_AGENT_NS	= "nls_xsl_agent_ns.xsl";
	static final String strIDR_NLS_XSL_RESULT = "nls_xsl_result.xsl";
	static final String strIDR_NLS_EGG_IE = "ie_nls_egg.asp";
	static final String strIDR_NLS_EGG_NS = "ns_nls_egg.asp";

    static final String strIDR_NLS_XSL_ITEM_NS = "nls_xsl_item_ns.xsl";
    static final String strIDR_NLS_XSL_ITEM_IE = "nls_xsl_item_ie.xsl";
    
    static final String strIDR_NLS_WEBSERVICE_SEARCH = "nls_Webservice_search.xml";
    static final String strIDR_NLS_WEBSERVICE_SEARCH_ITEM = "nls_webservice_search_item.xml";
    
    /**
     * CAgentData is built at once and reads RealPath from gblData. The project list stays null
     * until refresh is called.
     */
    public WebHelpSearch(GlobalData gblData,DatabaseManager dbMgr)
    {
    	m_cAgtData = new CAgentData(gblData);
    	m_dbMgr = dbMgr;
    }
    
    /**
     * The new list is built outside the lock, from the current list, then swapped in. A request
     * sees either the old list or the new one as a whole.
     */
    public void refresh(GlobalData gblData, int refreshEvent)
    {
    	WebSearchProjectList newPrjs = new WebSearchProjectList(gblData,gblData.getWebHelpList(),getPrjList(),m_cAgtData,refreshEvent);
    	setPrjList(newPrjs);
    }
    
    public WebSearchProjectList getPrjList()
    {
    	WebSearchProjectList retPrjs;
    	webRWLock.readLock().lock();
    	retPrjs = webPrjsList;
    	webRWLock.readLock().unlock();
    	return retPrjs;
    }
    
    public void setPrjList(WebSearchProjectList newPrjs)
    {
    	webRWLock.writeLock().lock();
    	webPrjsList = newPrjs;
    	webRWLock.writeLock().unlock();
    }

	/**
	 * The project list is read once per request, so a refresh that runs during the request does
	 * not change the list that request uses.
	 */
	public void doCommand(HttpServletRequest request, HttpServletResponse response, GlobalData gblData) 
	{
		m_cAgtData.create(gblData);
		WebSearchData dataProcess = new WebSearchData(request,response,gblData,getPrjList());
		dataProcess.createHtml();
	}
	
	/**
	 * Example: RealPath "/srv/app" with "/" as separator gives "/srv/app/WEB-INF/WebHelpSearch/",
	 * always ending with a separator.
	 */
	private String getResourcePath(ServerInterfaces.IPropertiesBag propBag)
	{
		String installPath = propBag.getProperty("RealPath");
		String resourcePath = installPath + File.separator + "WEB-INF" + File.separator;
		return resourcePath + "WebHelpSearch" + File.separator;	
	}
	
}
