/*
 * Builds and queries full-text search for one published help project. The constructor reads the
 * project's search manifest to find the topic-list, keyword, synonym and stop-word files, loads
 * the synonyms, and registers those files for change monitoring. init then picks one of two modes
 * from the reindex property: a server-side Lucene index that indexFiles builds from the project's
 * files, or the published index data wrapped by SearchIndexData. search answers a query in
 * whichever mode was picked, and buildSearchIndex reloads synonyms and rebuilds. init must run
 * before search, since the mode, project type and sort order are set there.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.search.SearchUtils;
import adobe.robohelp.server.search.SimpleFormatter;
import adobe.robohelp.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.QueryTermExtractor;
import org.apache.lucene.search.highlight.WeightedTerm;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchProject implements SearchIndexData.ISearchInterface{
	private static final Logger logger = Logger.getLogger(SearchProject.class.getName());
	protected String strProjectName;				//Name of the project
	protected ArrayList<String> strTopicListFile;	//Topic list file
	protected ArrayList<String> strKeywordsFile;	//Keyword list file
	protected String strSynonymFile;				//Synnonym list file
	/**
	 * Starts as an empty list so searching and SearchIndexData get a usable list when the project
	 * has no synonym file; loadSynonymList replaces it.
	 */
	protected ArrayList<SearchSynonym> synList = new ArrayList<SearchSynonym>();		//Synonym list
	protected LanguageUtil.Linguist m_Linguist;		//Linguist instance used for both indexing and searching for this project
	protected boolean m_bOldHelpFormat = false;		//Old Help file format switch
	protected String m_strlangId;					//Language ID 
	protected String strStopFile;					//StopFile file paths
	protected MonitorFiles filesToMonitor;			//File objects to monitor, for checking if update/refresh is needed
	protected String strDefTopic;					//Default topic for topic list
	protected long nTimestamp;						//time stamp of this project
	protected SearchIndexData searchIndex;			//A list of index data for searching
	protected CSystemManager.RequestType m_projectType;				//project type
	protected boolean m_bClientIndex;				//True when searching uses the published index data instead of a server-built Lucene index
	protected GlobalData gblData;
	protected HelpProject helpPrj; 

    /**
     * Set only in reindex mode and used as the hit order of the Lucene search.
     */
    protected Sort resultSortOrder;
    /**
     * Cached by getStopWords; null means not loaded yet.
     */
    private String[] stopWords = null;
	public static final String strContentField="contents";	//Content Field
	public static final String strUrlField="url";			//URL field
	public static final String strNameField="name";			//Name field
	public static final String strStaticCtxField = "ctx"; 	//static context
	public static final String strTitleField = "title";     //TOPIC TITLE
	public static final int maxLenContext = 100;			//Maximum text length for teh context in the search result
	public static final String synXPath =      "//DirectionalSyn";	//For older Help Projects (RoboHelp 7)
	public static final String synNodeFrom =   "From";				//For older Help Projects (RoboHelp 7)
	public static final String synNodeTo =     "To";				//For older Help Projects (RoboHelp 7)
	
	/**
	 * setSearchFiles must run before the monitor registrations, because it fills in the file paths
	 * being registered.
	 */
	public SearchProject(GlobalData gblData, HelpProject helpPrj){
		this.gblData = gblData;
		this.helpPrj = helpPrj;
		nTimestamp = helpPrj.getNumUpd();
		strProjectName = helpPrj.getName();
		m_strlangId = LanguageUtil.LanguageConvert(helpPrj.GetLanguageId());
		m_Linguist = LanguageUtil.getLinguist(m_strlangId);
		setSearchFiles(helpPrj);
		filesToMonitor = new MonitorFiles();
		filesToMonitor.register(strTopicListFile); 
		filesToMonitor.register(strKeywordsFile);
		filesToMonitor.register(strSynonymFile);
		filesToMonitor.register(strStopFile);
	}
	/**
	 * @return Returns the strProjectName.
	 */
	public String getName() {
		return strProjectName;
	}
	public long getNumUpd(){
		return nTimestamp;
	}
	/**
	 * The project type is stored first because initIndexing and indexFiles use it to pick the
	 * index path.
	 */
	public void init(CSystemManager.RequestType projectType, int refreshEvent) {
		m_projectType = projectType;
		initIndexing(refreshEvent);
	}
	/**
	 * The reindex and substringsearch properties count as true only for the exact text "true";
	 * "TRUE" or "yes" counts as false because equals is case-sensitive.
	 */
	public void initIndexing(int refreshEvent){
		String strProjectUrl = helpPrj.getProjectUrl(gblData.getProperty("ProjectsUrlBase"),gblData.getProperty("ProjectsDirBase") );
		String strSubstrSearch = gblData.getProperty("substringsearch");
		boolean bSubstrsearch = strSubstrSearch.equals("true")? true:false; 
		String strReIndex = gblData.getProperty("reindex");
		boolean bReIndex = strReIndex.equals("true")? true:false;
		if (bReIndex) {
			m_bClientIndex = false;
			indexFiles(refreshEvent);
			// Score comes first so relevance decides the order; the file name only breaks ties,
			// and it can be a sort key because it is indexed untokenized.
			SortField sortFields[] = new SortField[2];
			sortFields[0] = SortField.FIELD_SCORE;
			sortFields[1] = new SortField(strNameField, SortField.STRING);
			resultSortOrder = new Sort(sortFields);
		} else {
			m_bClientIndex = true;
			if (CSystemManager.RequestType.ResponsiveHelp != m_projectType || CSystemManager.RequestType.Frameless != m_projectType) {
				searchIndex = new SearchIndexData(helpPrj, strProjectName, strProjectUrl, strTopicListFile, strKeywordsFile, strStopFile, m_strlangId, bSubstrsearch,synList, m_Linguist);
				searchIndex.rebuild(refreshEvent);
			}
		}
	}
	
	/**
	 * Loads the stop list once and keeps it as an array for the analyzers. An empty list gives a
	 * zero-length array, which is not null, so it is not reloaded.
	 */
	private String[] getStopWords(){
		if (stopWords == null) {
			ArrayList<String> arrStopWords = SearchUtils.loadStopWords(this.strStopFile, m_strlangId, m_Linguist);
			stopWords = new String[arrStopWords.size()];
			arrStopWords.toArray(stopWords);
		}
		return stopWords;
	}
	/**
	 * The manifest's root element name decides the format. The older format lists topic and
	 * keyword files relative to the data folder and takes the synonym file from the project
	 * moniker. The newer format lists package files relative to the project root and sorts them by
	 * name pattern.
	 */
	protected void setSearchFiles(HelpProject helpPrj)
	{
		String strProjectPath = helpPrj.getProjectPath();
		strProjectPath = FileUtil.normalizePath(strProjectPath);
		String strWhxDataFolder = strProjectPath + SearchIndexData.strWhxDataFolder + File.separator;

		String whftsXmlPath = strWhxDataFolder + SearchIndexData.strWhftsFile;
		XmlUtil xmlWhfts = new XmlUtil(whftsXmlPath);
		strTopicListFile = new ArrayList<String>();
        strKeywordsFile = new ArrayList<String>(); 
		// Reset so the newer format's loop can tell whether a synonym file was already chosen.
		strSynonymFile = null;
		String ftsRootName = xmlWhfts.GetDom().getDocumentElement().getNodeName();
		NodeList nodesTopicFile = null;
		if (ftsRootName.equalsIgnoreCase(SearchIndexData.strWhftRootElement_7)) {
			m_bOldHelpFormat = true;
			nodesTopicFile = xmlWhfts.getNodeList(SearchIndexData.strXPathTopicListFile );
			NodeList nodesKeywordFile = xmlWhfts.getNodeList(SearchIndexData.strXPathKeywordsFile);
			if (nodesKeywordFile != null) {
				for (int i=0; i < nodesKeywordFile.getLength(); i++) {
					String strTemp = strWhxDataFolder + XmlUtil.getAttribute(nodesKeywordFile.item(i), SearchIndexData.strXAttrUrl);
					strKeywordsFile.add(strTemp);
				}
			}
			strSynonymFile = helpPrj.GetFilePathNameFromMoniker("sym");
			if (nodesTopicFile != null) {
				for (int i=0; i < nodesTopicFile.getLength(); i++) {
					String strTemp = strWhxDataFolder + XmlUtil.getAttribute(nodesTopicFile.item(i), SearchIndexData.strXAttrUrl);
					strTopicListFile.add(strTemp);
				}
			}
		} else {
			NodeList nodesFile = xmlWhfts.getNodeList(SearchIndexData.strXpathPackageFiles);
			if (nodesFile != null) {
				for (int i=0; i < nodesFile.getLength(); i++) {
					// Lowercasing and turning backslashes into the platform separator let the name
					// checks below match. For example, "WhXData\Package_1.js" becomes
					// "whxdata/package_1.js" on a server using slashes.
					String strTemp = XmlUtil.getAttribute(nodesFile.item(i),SearchIndexData.strXAttrUrl).toLowerCase().replace('\\', File.separatorChar);
					if(strTemp.indexOf("whxdata" + File.separator + "package_")!=-1){
						strTemp = strProjectPath + strTemp;
						strKeywordsFile.add(strTemp);
					}
					else if (strTemp.indexOf("whxdata" + File.separator + "topictable_")!=-1) {
						strTemp = strProjectPath + strTemp;
						strTopicListFile.add(strTemp);
					}
					else if (strTemp.indexOf("whxdata" + File.separator + "synonym")!=-1) {
						// Once a .js synonym file is chosen, later synonym entries are skipped; a
						// non-.js choice is replaced by any later synonym entry.
						if(strSynonymFile != null && !strSynonymFile.isEmpty()) {
							String ext = FileUtil.getFileExtension(strSynonymFile);
							if(ext.equalsIgnoreCase(".js")) {
								continue;
							}
						}
						strTemp = strProjectPath + strTemp;
						strSynonymFile = strTemp;
					}
				}
			}
		}
		strStopFile = helpPrj.GetFilePathNameFromMoniker("wh_stoplist");
		// Synonyms are loaded last, after m_bOldHelpFormat is set, because loadSynonymList parses
		// differently for each format.
		loadSynonymList();
	}
	/**
	 * A missing path keeps the current list. A read or parse error is logged and keeps whatever
	 * pairs were added before the failure.
	 */
	private void loadSynonymList(){
	    if (StringUtil.isEmpty(strSynonymFile)) {
            return;
	    }
		synList = new ArrayList<SearchSynonym>();
		try {
			XmlUtil synXML = null;
			String ext = FileUtil.getFileExtension(strSynonymFile);
			// For .js synonym files, XmlUtil.getXml pulls out the XML held under the name
			// gXMLBuffer, which is then parsed from its UTF-8 bytes.
			if(ext.equalsIgnoreCase(".js")) {
				String textScript = new String(Files.readAllBytes(Paths.get(strSynonymFile)), StandardCharsets.UTF_8);
				String xml = XmlUtil.getXml(textScript, "gXMLBuffer").trim();
				synXML = new XmlUtil(xml.getBytes(StandardCharsets.UTF_8));
			} else {
				synXML = new XmlUtil(strSynonymFile);
			}
			Locale locale = new Locale(m_strlangId);
			// In the older format each DirectionalSyn has From and To children, which are stemmed
			// as well as lowercased. The newer format reads attributes of wd elements and only
			// lowercases them.
			if (m_bOldHelpFormat) {
				NodeList synNodes = synXML.getNodeList(synXPath);
				for(int i=0; i< synNodes.getLength(); i++) {
					Node synNode = synNodes.item(i);
					SearchSynonym srchSyn = new SearchSynonym();
					NodeList childList = synNode.getChildNodes();
					for (int j=0; j < childList.getLength(); j++) {
						if (childList.item(j).getNodeName().equals(synNodeFrom) ) {
							srchSyn.strOrg = m_Linguist.getStemmedWord(childList.item(j).getTextContent().toLowerCase(locale));
						}
						else if (childList.item(j).getNodeName().equals(synNodeTo) ) {
							srchSyn.strSyn = m_Linguist.getStemmedWord(childList.item(j).getTextContent().toLowerCase(locale));
						}
						
					}
					// A pair missing either word is dropped.
					if(!srchSyn.isEmpty())
						synList.add(srchSyn);
				}
			} else {
				NodeList synNodes = synXML.getNodeList("//wd");
				for(int i=0; i< synNodes.getLength(); i++) {
					Node synNode = synNodes.item(i);
					NamedNodeMap attrs = synNode.getAttributes();
					Node orgNode = attrs.getNamedItem(SearchIndexData.strwhfwdata_AttrName8);
					SearchSynonym srchSyn = new SearchSynonym();
					
					if (orgNode != null)
						srchSyn.strOrg = orgNode.getNodeValue().toLowerCase(locale);
					Node  syNode =  attrs.getNamedItem(SearchIndexData.strWhfwdata_TagSyn);
					if (syNode != null)
						srchSyn.strSyn = syNode.getNodeValue().toLowerCase(locale);
					if(!srchSyn.isEmpty())
						synList.add(srchSyn);
				}
			}
		} catch(Exception ex) {
			logger.warn("", ex);
		}
	}
	/**
	 * In client-index mode, Responsive and Frameless projects only flag the result list, and other
	 * types pass the query to SearchIndexData. In server mode the Lucene index is opened and
	 * queried with synonyms applied, and results are appended in sort order. Errors are logged and
	 * keep the results added so far.
	 */
	@Override
	public void search(String strQuery,String strLanguage,SearchIndexData.SearchResultList results){
		// The query arrives XML-escaped and is unescaped so the parser sees the characters as
		// typed.
		strQuery = XmlUtil.unEscapeText(strQuery);
		if (m_bClientIndex) {
			if (m_projectType == CSystemManager.RequestType.ResponsiveHelp || m_projectType == CSystemManager.RequestType.Frameless) {
				results.bClientIndex = true;
			} else {
				searchIndex.search(strQuery,strLanguage,results);
			}
			
		} else {
			String strIndexPath = CServerFolders.getProjectIndexPath(gblData, strProjectName, m_projectType);
			try {
				IndexReader indexReader =
					IndexReader.open(strIndexPath);
                IndexSearcher searcher = new IndexSearcher(indexReader);
                // The finally block closes the searcher and reader even when parsing or searching
                // throws.
                try {
				if (strLanguage == null || strLanguage.isEmpty())
					strLanguage = helpPrj.GetLanguageId();
                Analyzer analyzer = SearchUtils.getAnalyzer(strLanguage, this.getStopWords());
                QueryParser parser = new QueryParser(strContentField, analyzer);
                // Synonyms are substituted into the query text before parsing, using the project
                // locale and linguist as loading did.
                strQuery =  SearchUtils.replaceSynonyms(strQuery,this.synList, new Locale(m_strlangId), m_Linguist);
                Query query = parser.parse(strQuery);
			    // Rewriting turns multi-term queries such as wildcards into the concrete terms
			    // found in the index, so the scorer and QueryTermExtractor see real terms.
			    query=query.rewrite(indexReader);
			    Highlighter highlighter;

			    // FlashHelpPro and ResponsiveHelp use SimpleFormatter for the fragment markup;
			    // other types use the Highlighter's default formatter.
			    if(m_projectType == CSystemManager.RequestType.FlashHelpPro || CSystemManager.RequestType.ResponsiveHelp == m_projectType){
			    	highlighter = new Highlighter(new SimpleFormatter(),new QueryScorer(query));
			    }
			    else{
			    	highlighter = new Highlighter(new QueryScorer(query));
			    }
			    // The synonyms of each query term are gathered into results.synonyms so the
			    // response carries them.
			    WeightedTerm[] weightedTerm = QueryTermExtractor.getTerms(query);
			    for (WeightedTerm term : weightedTerm)
			    	LanguageUtil.addSynonymsForTerm(term.getTerm(), m_Linguist, results.synonyms, this.synList);
			    Hits hits;
			    hits = ((Searcher) searcher).search(query,resultSortOrder);
			    // A topic indexed as many paragraph documents can produce many hits with one URL.
			    // Only the first in sort order is reported, so hits in 3 paragraphs give one
			    // result with the best-ranked paragraph's context and boost.
			    HashMap<String, Boolean> searchMap = new HashMap<String, Boolean>();
				for (int i = 0; i < hits.length(); i++)
				{
					Document doc = hits.doc(i);
					String strUrl = doc.get(strUrlField);
					String strName = doc.get(strTitleField);
					String text = hits.doc(i).get(strContentField);
					TokenStream tokenStream = analyzer.tokenStream(strContentField, new StringReader(text));
					// Keyword and external-URL documents store a ready context; paragraph
					// documents do not, so their context is the best highlighted fragment of the
					// stored content.
					String context = doc.get(strStaticCtxField); //already set at the construction time of keywords field
					if(context == null){//could be paragraph data
						context = highlighter.getBestFragment(tokenStream, text);
					}
					// Keyword documents have no title field, and whole-file documents may have an
					// empty title, so the file name is used.
					if (strName == null || strName.isEmpty())
						strName = doc.get(strNameField);
					if (searchMap.get(strUrl) == null) {
						searchMap.put(strUrl, true);
						results.addSearchResult(strProjectName, strName, strUrl, context,doc.getBoost());
					}
				}
				} finally {
				((Searcher) searcher).close();
				indexReader.close();
				}
			}
			catch(Exception ex){
				logger.warn("", ex);
			}
		}
	}
	public String getDefTopic(){
		return strDefTopic;
	}
	/**
	 * Reports whether any registered file changed, as judged by MonitorFiles.
	 */
	public boolean hasChanged(){
	    return filesToMonitor.haveChanged();
	}
	/**
	 * Synonyms reload on every call. In client mode with changed files, the published data is
	 * rebuilt with the new synonyms unless the project is ResponsiveHelp. In every other case,
	 * including client mode with no change, indexFiles rebuilds the Lucene index.
	 */
	public void buildSearchIndex(int refreshEvent){
		loadSynonymList();
		if (m_bClientIndex && hasChanged()) {
			if (CSystemManager.RequestType.ResponsiveHelp != m_projectType) {
				searchIndex.setSynonymList(this.synList);
				searchIndex.rebuild(refreshEvent);
			}
			//No server-side index is rebuilt for Responsive Help
		} else {
			indexFiles(refreshEvent);
		}		
	}
	/**
	 * Returns the extension with its dot, so "docs/report.PDF" gives ".PDF". With no dot,
	 * substring(-1) throws and "" is returned.
	 */
	private String getFileExtWithDot(String name) {
	    try {
	        return name.substring(name.lastIndexOf("."));
	    } catch (Exception e) {
	        return "";
	    }
	}
	/**
	 * Rebuilds the Lucene index from scratch; the writer's create flag drops earlier contents. PDF
	 * and Office files and plain text files become one document each. HTML topics become one
	 * document per paragraph text plus an optional keyword document. Keyword-mapped external URLs
	 * are added last. Any exception stops the build and is logged.
	 */
	private void indexFiles(int refreshEvent){
		// The refresh event decides whether topic titles are written to the database.
		boolean bShouldUpdateTitleInfo = ServerUtils.ShouldUpdateTitleInfo(refreshEvent);
		String strIndexPath = CServerFolders.getProjectIndexPath(gblData, strProjectName, m_projectType);
		File indexDir = new File(strIndexPath);
		if (!indexDir.exists()) {
	        indexDir.mkdirs();
		}
		
		Analyzer analyzer = SearchUtils.getAnalyzer(helpPrj.GetLanguageId(), this.getStopWords());
		String prjPath = helpPrj.getProjectPath();
		File prjDir = new File(prjPath);

		ArrayList<String> fileList = FileUtil.getFileListForIndexing(prjDir);
		// With no files, the index directory is left untouched, so an earlier index stays.
		if (fileList == null || fileList.size() == 0)
			return;

		try
		{
			//Index files
	        IndexWriter indexWriter = new IndexWriter(indexDir, analyzer, true);
	        try {

			String strProjectUrl = helpPrj.getProjectUrl(gblData.getProperty("ProjectsUrlBase"),gblData.getProperty("ProjectsDirBase") );
			// The map gives a quick check of whether a relative path is a listed topic.
			HashMap<String,Boolean> topicMap = new HashMap<String,Boolean>();
    	    Vector<String> topicList = helpPrj.getTopicList() ;
    	    for (int j=0; j < topicList.size(); j++) {
    	    	topicMap.put(topicList.elementAt(j), true);
    	    }
			int nPrjPathLen = prjPath.length(); 
			for (int i=0; i < fileList.size(); i++) {
				String fullPath = fileList.get(i);
				if (fullPath == null)
					continue;
				String strRelPath = fullPath;
				// The relative path cuts the project path off the front, so each file path must
				// start with it. For example, "/help/p" and "/help/p/a/t.htm" give "/a/t.htm".
				strRelPath = fullPath.substring(nPrjPathLen);
				String strFileUrl = UrlUtil.constructUrlPath(strProjectUrl , strRelPath);
				String strFileTitle = "";
				strFileUrl  = strFileUrl.replace(File.separatorChar, '/');
				String strText = "" ;
				TopicSearchData searchData = null;
				String lowerFullPath = fullPath.toLowerCase();
				String fileExt = getFileExtWithDot(fullPath).toLowerCase();
				String[] externalFileList  = { ".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx" };
				ArrayList<String> fileExtList = new ArrayList<String>(Arrays.asList(externalFileList));
				// The extension picks the reader. Any Throwable while reading is logged at debug
				// level and leaves the text empty, so nothing is indexed for that file.
				if (fileExtList.contains(fileExt)){
					try{
						if(lowerFullPath.endsWith(".pdf")){
							strText =  ExternalFileReader.getPDFText(fullPath);
						}else if(lowerFullPath.endsWith(".doc")){
							strText = ExternalFileReader.getDocText(fullPath);
						}else if(lowerFullPath.endsWith(".docx")){
							strText = ExternalFileReader.getDocXText(fullPath);
						}else if(lowerFullPath.endsWith(".ppt")){
							strText = ExternalFileReader.getPPTText(fullPath);
						}else if(lowerFullPath.endsWith(".pptx")){
							strText = ExternalFileReader.getPPTXText(fullPath);
						}
						else if(lowerFullPath.endsWith(".xls")){
							strText = ExternalFileReader.getXcelText(fullPath);
						}else if(lowerFullPath.endsWith(".xlsx")){
							strText = ExternalFileReader.getXcelXText(fullPath);
						}
					}catch(Throwable t){
						logger.debug("Throwable caught in reading the external file: fullPath ",t);
					}
				}else if(lowerFullPath.endsWith(".htm") || lowerFullPath.endsWith(".html")){
					// An HTML file is indexed only if its relative path exactly matches a
					// topic-list entry.
					if (topicMap.get(strRelPath) != null) { 
						HTMLExtractor extractor = new HTMLExtractor(fullPath, helpPrj.GetLanguageId());
						searchData =  extractor.getTopicData();
						strFileTitle = searchData.getTopicTitle();
						if(strFileTitle == null)
							strFileTitle = "";
						if(bShouldUpdateTitleInfo){
							DatabaseManager dbm = DatabaseManager.getInstance();
							dbm.SetTitleForURL(strFileUrl,strFileTitle);
						}
					}
				}else if(lowerFullPath.endsWith(".txt") && !lowerFullPath.endsWith("bsscftp.txt") && !lowerFullPath.endsWith("rhlog.txt")){
					UnicodeFileReader textReader =
						new UnicodeFileReader(new FileInputStream(fullPath));
					StringBuffer buff = new StringBuffer("");
					char bufArr[] = new char[512];
					while(true) {
						int nRead = textReader.read(bufArr);
						if (nRead < 1)
							break;
						buff.append(bufArr, 0, nRead);
					}
					textReader.close();
					strText = buff.toString();
				}
				// Non-empty text means a whole-file document; HTML topics leave the text empty and
				// use the paragraph branch below.
				if (!strText.isEmpty()) {
					Document doc = new Document();
					File temp = new File(fullPath);
					doc.add(new Field(strContentField,
							strText,
							Field.Store.YES,
							Field.Index.TOKENIZED));
					doc.add(new Field(strUrlField,
							strFileUrl,
							Field.Store.YES,
							Field.Index.UN_TOKENIZED));
					doc.add(new Field(strNameField,
							temp.getName(),
							Field.Store.YES,
							Field.Index.UN_TOKENIZED));
					doc.add(new Field(strTitleField,
							strFileTitle,
							Field.Store.YES,
							Field.Index.UN_TOKENIZED));					
					indexWriter.addDocument(doc);
				} else {
					if (null != searchData && !searchData.bExcludeFromSearch) {
						File temp = new File(fullPath);
						String strFileName = temp.getName();
						// Each paragraph's texts are analyzed with the analyzer for that
						// paragraph's language, and each keeps its own boost, which search reports
						// for the hit.
						for (int j=0; j < searchData.paragraphList.size(); j++) {
							TopicParagraph curPara = searchData.paragraphList.get(j);
							Analyzer paraAnalyzer = SearchUtils.getAnalyzer(curPara.strLanguage, this.getStopWords());
							for(int k = 0; k < curPara.arrText.size(); k++) {
								TopicText text = curPara.arrText.get(k);

								Document doc = new Document();
								doc.setBoost(text.fBoost);
								doc.add(new Field(strContentField,
										text.strText,
										Field.Store.YES,
										Field.Index.TOKENIZED));
								doc.add(new Field(strUrlField,
										strFileUrl,
										Field.Store.YES,
										Field.Index.UN_TOKENIZED));
								doc.add(new Field(strNameField,
										strFileName,
										Field.Store.YES,
										Field.Index.UN_TOKENIZED));
								doc.add(new Field(strTitleField,
										strFileTitle,
										Field.Store.YES,
										Field.Index.UN_TOKENIZED));
								indexWriter.addDocument(doc, paraAnalyzer);
							}
						}
						// The keyword document gets a boost of 64 to weight keyword matches. Its
						// stored context field supplies the result snippet without highlighting.
						if (!searchData.strKeywords.isEmpty()) {
							Analyzer topicAnalyzer = SearchUtils.getAnalyzer(searchData.strTopicLang, this.getStopWords());
							Document doc = new Document();
							doc.setBoost(64.0f);
							doc.add(new Field(strContentField,
									searchData.strKeywords,
									Field.Store.YES,
									Field.Index.TOKENIZED));
							doc.add(new Field(strUrlField,
									strFileUrl,
									Field.Store.YES,
									Field.Index.UN_TOKENIZED));
							doc.add(new Field(strNameField,
									strFileName,
									Field.Store.YES,
									Field.Index.UN_TOKENIZED));
							doc.add(new Field(strStaticCtxField,
									searchData.strContext.toString(),
									Field.Store.YES,	//We need to load the data in the doc when we get the hit!
									Field.Index.NO));
							indexWriter.addDocument(doc, topicAnalyzer);
						}
					}
				}

			}
			// External URL entries from the search options are indexed like keyword documents, and
			// their names are recorded as titles when the refresh event calls for it.
			if(helpPrj.getSearchOptions().getUseKWordMapSearch()){
				ArrayList<ProjectSearchOption.ExternalURLInfo> extURLInfo =
					helpPrj.getSearchOptions().getExtURLInfo();
				for(ProjectSearchOption.ExternalURLInfo urlInfo : extURLInfo){
					Document doc = new Document();
					doc.setBoost(64.0f);
					doc.add(new Field(strContentField,
							urlInfo.keywords,
							Field.Store.YES,
							Field.Index.TOKENIZED));
					doc.add(new Field(strUrlField,
							urlInfo.url,
							Field.Store.YES,
							Field.Index.UN_TOKENIZED));
					doc.add(new Field(strNameField,
							urlInfo.name,
							Field.Store.YES,
							Field.Index.UN_TOKENIZED));
					doc.add(new Field(strStaticCtxField,
							urlInfo.desc,
							Field.Store.YES,
							Field.Index.NO));
					indexWriter.addDocument(doc);
					if (bShouldUpdateTitleInfo) {
						DatabaseManager dbm = DatabaseManager.getInstance();
						dbm.SetTitleForURL(urlInfo.url, urlInfo.name);
					}
				}
			}
			// optimize merges the index segments before the finally block closes the writer.
			indexWriter.optimize();
			} finally {
			indexWriter.close();
			}
		}
		catch(Exception ex){
			logger.warn("", ex);
		}
	}
}
