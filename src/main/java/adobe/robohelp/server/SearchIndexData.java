/*
 * Holds the server-side search data for one help project and answers word queries against it.
 * rebuild clears and reloads four parts in order: the topic table, optionally the topic titles
 * pushed to the database, the keyword-to-topic records, and then the stop words, so search gives
 * useful results only after a rebuild. search splits the query with an ICU word break iterator and
 * drops stop words that are not operators. buildResultSet then evaluates AND, OR and NOT from the
 * right end of the word list by recursion. It merges per-word result lists through equality on
 * project, file name and URL, and sorts the final list by descending weight.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.search.SearchUtils;
import adobe.robohelp.server.utils.ServerUtils;

import com.ibm.icu.text.BreakIterator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SearchIndexData {
	/** Output stream for logging data */
	private static final Logger logger = Logger.getLogger(SearchIndexData.class.getName());
	
	/** Name of the data folder */
	public static String strWhxDataFolder  = "whxdata";
	/**
	 * These names are public static and not final, so any code in the program can reassign them.
	 */
	public static String strWhftsFile      = "whfts.xml";
	
	// Attributes for file: whftstdata
	public static String strWhftRootElement_7 = "fts";
	public static String strWhftRootElement_8 = "odb";
	
	public static String strWhftdata_TagFtsTData  = "ftstdata";
	public static String strWhftdata_TagTopic7    = "topic";
	public static String strWhftdata_TagTopic8    = "di";
	public static String strWhftdata_TagTopicCtx  = "ct";
	public static String strWhftdata_TagTopicRD	  = "rd";
	
    public static String strWhftdata_AttrName  = "name";
    public static String strWhftdata_AttrUrl   = "url";	
    public static String strWhftdata_TagTopicIndx  =  "ky";
	
	// Attributes for keyword files
	public static String strwhfwdata_AttrName7 = "name";
	public static String strwhfwdata_AttrName8 = "nm";
	public static String strwhfwdata_AttrSynFrm  = "fm";
    public static String strwhfwdata_AttrSynTo   = "to";	
    public static String strWhfwdata_TagKey7     = "key";
    public static String strWhfwdata_TagKey8     = "wd";	
    public static String strWhfwdata_TagSyn      = "sy";
    public static String strWhfwdata_AttrTopic8     = "rd";    
	
    public static String strwhfwdata_PathKeys          = "/ftswdata/key";


	//modified strings for server reading of whfts.xml
	public static String strXPathTopicListFile		= "/fts/tchunkinfo";
	public static String strXPathKeywordsFile		= "/fts/chunkinfo";
	public static String strXAttrUrl				= "url";
	public static String strXAttrFirst				= "first";
	public static String strXAttrLast				= "last";
	
	//modified strings for the package based whfts.xml
	public static String strXpathIndexTopicType	    = "/odb/index[@type='TopicIndex']";
	public static String strXpathIndexPackageType	= "/odb/index[@type='PackageIndex']";
	public static String strXpathPackageFiles       = "/odb/files/file";
	public static String strXAttrIndexType			= "type";
	public static String strXAttrValTypeTopic		= "TopicIndex";
	public static String strXAttrValTypePackage		= "PackageIndex";
	/**
	 * Meant for String.format with an int; for example, 3 gives "package_3.xml".
	 */
	public static String strIndexFileNameFormat		= "package_%d.xml";
    
	/** project name */
	String strProject;
	
	/** project url */
	String strProjectUrl;

	private HelpProject helpProject;
	
	/** file list hashtable */
	private HashMap<Integer, TopicInfo> topicList;

	/**
	 * Used as a set: only whether a key is present matters, and every value is an empty string.
	 */
	private HashMap<String, String> mapStopWordList;
	
	/** keywords file list */
	private HashMap<String, Vector<TopicRecord>> keywordsFileList;
	
	private String m_strLangId;
	
	Locale m_Locale;
	
	/** list of topic files */
	private ArrayList<String> arrTopicListFiles;

	/** list of keywords files */
	private ArrayList<String> arrKeywordsFiles;
	
	private String strStopFile;

	private ArrayList<SearchSynonym> synList;

	/**
	 * When true, a query word matches every keyword that contains it, not only an exact key.
	 */
	private boolean bSubstrSearch;
	
	/**
	 * Stems query words and tells whether a word is an AND, OR or NOT operator.
	 */
	LanguageUtil.Linguist m_pLinguist;
    /**
     * sortType for searching
     */
   public enum SortType{
	  title,
	  rank
   }
   /**
	 * Structure to store search result
	 */
	public static class SearchResult implements Comparable<SearchResult> {
		/** project name */
		public String strProject;
		
		/** filename */
		public String strFileName;
	
		/** file url */
		public String strFileUrl;
				
		/** file context */
		public String strCntxt;
	
		/** weight */
		public float nWeight;
		
		/**
		 * The list size at the moment addSearchResult added this entry, so it records insertion
		 * order.
		 */
		public int nTitleOrder;
		
		/**
		 * Compares the given object with this object
		 */

		public int compareTo(SearchResult result) 
		{
			// A higher weight sorts first, so Collections.sort gives descending weight. Equal
			// weights compare as 0, and because that sort is stable, tied entries keep their
			// insertion order.
			if (nWeight > result.nWeight)
			{
				return -1;
			}
			else if (nWeight == result.nWeight)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		
		/**
		 * Compares the given object with this object for equality.
		 * @param v		Source object for comparison.
		 * @return		true if both Objects are equal, false otherwise.
		 */
		public boolean equals(Object v) 
		{
			boolean retVal = false;
			if (v instanceof SearchResult)
			{
				SearchResult result = (SearchResult)v;
				// Matches on project, file name and URL, ignoring case and weight. The contains
				// calls in the set operations therefore treat the same topic with different
				// weights as one entry.
				if ((strProject.compareToIgnoreCase(result.strProject) == 0 && strFileName.compareToIgnoreCase(result.strFileName) == 0
						&& strFileUrl.compareToIgnoreCase(result.strFileUrl) == 0))
				{
					return true;
				}
			}
			return retVal;
		}	
	}
	
	/**
	 * List of search results
	 */
	public static class SearchResultList extends Vector<SearchResult>
	{
		/** default Serial ID */
		static final long serialVersionUID = 0;
		
		/**
		 * Starts true and turns false once any result without context is added; nothing here sets
		 * it back.
		 */
		public boolean bHasCtxt = true;
		
		public boolean bClientIndex = false;
		
		/** Synonym list*/
		public ArrayList<String> synonyms = new ArrayList<String>();
		
		/**
		 * Adds a new search result.
		 * @param strProject		Project name.
		 * @param strFileName		File Name.
		 * @param strUrl			URL of the file.
		 * @param strCtxt			Context to find in the file.
		 * @param nWeight			Weight of the search result
		 */
		public void addSearchResult(String strProject, String strFileName, String strUrl, String strCtxt, float nWeight)
		{
			SearchResult resultItem = new SearchResult();
			
			resultItem.strProject   = strProject;
			resultItem.strFileName  = strFileName;
			// Normalizes separators; on Windows, for example, "a\b.htm" becomes "a/b.htm".
			resultItem.strFileUrl   = strUrl.replace(File.separatorChar, '/');
			resultItem.strCntxt     = strCtxt;
			
			if (strCtxt == null || strCtxt.isEmpty())
			{
				bHasCtxt = false;
			}
			
			resultItem.nWeight      = nWeight;
			// Adding to a list of two entries gives the new one order 2.
			resultItem.nTitleOrder  = size();
			add(resultItem);
		}
		
		/**
		* Returns the SearchResult at the specified index.
		* @param index		Index of the element to fetch.
		* @return				Target element.
		*/
		public SearchResult getSearchResult(int index)
		{
			return  elementAt(index);
		}
	}
	
	/**
	 * 
	 * Structure to store a Topic data
	 *
	 */
	public static class TopicInfo{
		
		/** Name of the topic */
		private String topicName;
		
		/** Url of the topic */
		private String topicUrl;
		/** Context of the topic */
		private String topicCtxt;
		
		public TopicInfo(String tpc, String url, String ctxt){
			topicName = tpc;
			topicUrl = url;
			topicCtxt = ctxt;
		}
		
		public String getTopicName(){
			return topicName;
		}
		public String getTopicUrl(){
			return topicUrl;
		}
		
		public String getTopicCtxt(){
			return topicCtxt;
		}
	}
	
	/**
	 * One occurrence of a keyword in a topic. The index refers to a key in topicList.
	 */
	public static class TopicRecord
	{
		public int topicIndex;
		public float topicWeight = (float)0.0;
	}

	/**
	 * Constructor
	 * Creates and initializes the default file list object.
	 */
	public SearchIndexData(
			HelpProject	helpPrj,
			String 		strProjectName, 
			String 		strPrjUrl, 
			ArrayList<String> strTpcFile, 
			ArrayList<String> strKeyFile, 
			String		strStopFile, 
			String 		strLangID, 
			boolean     bSubstr,
			ArrayList<SearchSynonym> synList,
			LanguageUtil.Linguist linguist)
	{
		// The file lists and the synonym list are kept as the references passed in.
		helpProject = helpPrj;
		strProject = strProjectName;
		strProjectUrl = strPrjUrl;
		topicList = new HashMap<Integer, TopicInfo>();
		keywordsFileList = new HashMap<String, Vector<TopicRecord>>();
		mapStopWordList = new HashMap<String, String>();
		arrTopicListFiles = strTpcFile;
		arrKeywordsFiles = strKeyFile;
		this.synList = synList;
		this.strStopFile = strStopFile;
		m_strLangId = strLangID;
		// Built from the language id alone. It drives both word breaking and lowercasing in
		// search.
		m_Locale = new Locale(m_strLangId);
		m_pLinguist = linguist;
		bSubstrSearch = bSubstr;
	}

	
	/**
	 * set synonym list
	 */
	
	public void setSynonymList(ArrayList<SearchSynonym> synList)
	{
		this.synList = synList;
	}
	
	/**
	 * Rebuild the search data 
	 */
	public void rebuild(int refreshEvent) 
	{
		// Clearing first keeps topics, keywords or stop words that are gone from the files from
		// surviving a rebuild.
		topicList.clear();
		keywordsFileList.clear();
		mapStopWordList.clear();

		// /TOPICLIST element
		loadTopicListFile();
		
		// Titles are written to the database only for refresh events that ServerUtils accepts.
		boolean bShouldUpdateTitleInfo = ServerUtils.ShouldUpdateTitleInfo(refreshEvent);
		if(bShouldUpdateTitleInfo)
		{
			// With no DatabaseManager instance, title registration is skipped, but loading
			// continues.
			if(DatabaseManager.getInstance()!=null)
			{
				DatabaseManager dbm =  DatabaseManager.getInstance();
				
				Iterator<TopicInfo> it = topicList.values().iterator();
				if (it != null)
				{
					while (it.hasNext())
					{
						TopicInfo ti = it.next();
						// Built the same way as the result URLs in getFilesForKeyword, so database
						// titles are keyed by the same URLs that searches return.
						String strURL   = UrlUtil.constructUrlPath(strProjectUrl, ti.getTopicUrl());
						String strTitle = ti.getTopicName();
						dbm.SetTitleForURL(strURL, strTitle);
					}
				}
				
				// When keyword map search is on, external URLs also get their display names as
				// titles.
				if( helpProject.getSearchOptions().getUseKWordMapSearch()){
					ArrayList<ProjectSearchOption.ExternalURLInfo>  extURLInfo= helpProject.getSearchOptions().getExtURLInfo();
					for(ProjectSearchOption.ExternalURLInfo urlInfo : extURLInfo){
						dbm.SetTitleForURL(urlInfo.url, urlInfo.name);
					}
				}				
			}
		}
		
		// /KEYWORDLIST element
		loadKeywordListFiles();

		// Load stop words list
		loadStopWords();
	}
	
	/**
	 * Searches the file for the context string passed, adds matches to results data structure
	 * @param strQuery
	 * @param strLanguage
	 * @param results
	 */
	public void search(String strQuery, String strLanguage,  SearchResultList results)
	{
		// For "cats and dogs", the iterator yields "cats", " ", "and", " ", "dogs". The spaces
		// trim to empty and are skipped, and "and" is kept even if it is a stop word, because it
		// is an operator.
		Vector<String> wordList = new Vector<String>();
		BreakIterator brkIter = BreakIterator.getWordInstance(m_Locale);
		brkIter.setText(strQuery);
		int nStart = brkIter.first();
		int nEnd = brkIter.next();
		
		while ( nEnd != BreakIterator.DONE ){
			String strCurrWord = strQuery.substring(nStart, nEnd);
			strCurrWord = strCurrWord.trim();
			if (!strCurrWord.isEmpty())
			{
				strCurrWord = strCurrWord.toLowerCase(m_Locale); 
				//Is it a stop word ?
				boolean bIsStopWord = isStopWord(m_pLinguist.getStemmedWord(strCurrWord));
				boolean bIsOperator = m_pLinguist.isWordOfType(strCurrWord, LanguageUtil.Linguist_ty.Operator);
				//we want to keep Operator in List even if they are stop words
				if (!bIsStopWord || bIsOperator)
				{
					wordList.add(strCurrWord);
				}
			}
			
			nStart = nEnd;
			nEnd = brkIter.next();			
		}
		
		buildResultSet(wordList, results);
	}
	
	/**
	 * Consumes wordList from its end. For ["cats","dogs"], "dogs" goes to rightResults; then
	 * "cats" is the last word, goes to tempResults, and is unioned with rightResults, so words
	 * without operators act as OR. For ["cats","and","dogs"], "dogs" fills rightResults, and at
	 * "and" the recursive call consumes every remaining word into leftResults before the
	 * intersection.
	 */
	private boolean buildResultSet(Vector<String> wordList, SearchResultList results) 
	{
		boolean bRet = true;
		String strWord;
		String strWord1;
		SearchResultList leftResults = new SearchResultList();
		SearchResultList rightResults = new SearchResultList();
		SearchResultList tempResults = new SearchResultList();
		boolean bRightOperand = false;
		
		while(wordList.isEmpty() == false)
		{
			strWord = wordList.elementAt(wordList.size() - 1);
			if(wordList.size() >= 2)
				strWord1 = wordList.elementAt(wordList.size() - 2);
			else
				strWord1 = null;
			wordList.remove(wordList.size() - 1);

			if(m_pLinguist.isWordOfType(strWord, LanguageUtil.Linguist_ty.OperatorAnd))
			{
				// An AND is skipped, and the method returns false, when no right operand is loaded
				// yet or the word before it is NOT, as in "cats not and dogs".
				if(!bRightOperand || m_pLinguist.isWordOfType(strWord1, LanguageUtil.Linguist_ty.OperatorNot))
				{
					bRet = false;  // Missing operand
					continue;
				}

				buildResultSet(wordList, leftResults);

				resultSetAnd(tempResults, leftResults, rightResults);
			}
			else if(m_pLinguist.isWordOfType(strWord, LanguageUtil.Linguist_ty.OperatorOr))
			{
				if(!bRightOperand || m_pLinguist.isWordOfType(strWord1, LanguageUtil.Linguist_ty.OperatorNot))
				{
					bRet = false;
					continue;  // Missing operand
				}

				buildResultSet(wordList, leftResults);

				resultSetOr(tempResults, leftResults, rightResults);
			}
			else if(m_pLinguist.isWordOfType(strWord, LanguageUtil.Linguist_ty.OperatorNot))
			{
				// Reached when NOT has no word after it to apply to, for example when the query
				// ends in "not".
				bRet = false;    // should not get here
				continue;
			}
			else
			{
				// A NOT before the word is removed together with it, and the word's complement set
				// is used instead of its matches.
				if(strWord1 != null && m_pLinguist.isWordOfType(strWord1, LanguageUtil.Linguist_ty.OperatorNot))
				{
					wordList.remove(wordList.size() - 1);

					if(wordList.isEmpty() == false)
					{
						getFilesForKeyword(rightResults, strWord, true);
						bRightOperand = true;
						continue;
					}
					else
						getFilesForKeyword(tempResults, strWord, true);

					resultSetAdd(tempResults, rightResults);
				}
				else
				{
					if(wordList.isEmpty() == false)
					{
						getFilesForKeyword(rightResults, strWord, false);
						bRightOperand = true;
						continue;
					}
					else
						getFilesForKeyword(tempResults, strWord, false);

					resultSetAdd(tempResults, rightResults);
				}
			}
		}
		// Appends the combined entries to the caller's list, skipping any already there, and then
		// sorts the whole list by weight.
		resultSetAdd(results, tempResults);
		Collections.sort(results);
		return bRet;
	}
	
	/**
	 * Clears result, then keeps each left entry that right also contains. Weights come from the
	 * left side.
	 */
	private boolean resultSetAnd(SearchResultList result, SearchResultList left, SearchResultList right) 
	{
		boolean bRet = true;
		result.removeAllElements();
		int index = 0;
		int nSize = left.size();
		for (; index < nSize; ++index)
		{
			SearchResult currResult = left.elementAt(index);
			if(right.contains(currResult))
				result.add(currResult);
		}
		return bRet;
	}

	/**
	 * Clears result, then takes every left entry followed by the right entries missing from left,
	 * so on an overlap the left weight wins.
	 */
	private boolean resultSetOr(SearchResultList result, SearchResultList left,SearchResultList right) 
	{
		boolean bRet = true;
		result.removeAllElements();
		int index = 0;
		int nSize = left.size();
		for (; index < nSize; ++index)
		{
			SearchResult currResult = left.elementAt(index);
			result.add(currResult);
		}

		index = 0;
		nSize = right.size();
		for (; index < nSize; ++index)
		{
			SearchResult currResult = right.elementAt(index);
			if(!left.contains(currResult))
				result.add(currResult);
		}
		return bRet;
	}
	
	/**
	 * Unlike the AND and OR helpers, this keeps what result already holds and only appends missing
	 * entries.
	 */
	private boolean resultSetAdd(SearchResultList result, SearchResultList toAdd)
	{
		boolean bRet = true;
		int index = 0;
		int nSize = toAdd.size();
		for (; index < nSize; ++index)
		{
			SearchResult currResult = toAdd.elementAt(index);
			if(!result.contains(currResult))
				result.add(currResult);
		}
		return bRet;
	}
	
	private boolean isStopWord(String strCurrWord) 
	{
		//Is it a stop word ?
		if (mapStopWordList.get(strCurrWord) != null)
		{
			return true;
		}
            return false;
	}

	/**
	 * Synonyms whose original equals the stemmed word are added to this list's synonyms, and
	 * repeated calls can add duplicates.
	 */
	private void getFilesForKeyword(SearchResultList result, String strWord, boolean notFlag) 
	{
		
		String strStemmedWord = m_pLinguist.getStemmedWord(strWord);
		// Check if there are any synonym
		for (SearchSynonym syn : synList)
		{
			if (syn.strOrg.equals(strStemmedWord))
			{
				result.synonyms.add(syn.strSyn);
			}
		}
		
		Vector<TopicRecord> indexList = null;
		// Substring mode: the query "run" matches keys such as "run", "rerun" and "running". For
		// each topic index the record with the higher weight is kept, and HashMap iteration leaves
		// their order unspecified.
		if (bSubstrSearch)
		{
			HashMap<Integer, TopicRecord> topicMap = new HashMap<Integer, TopicRecord> ();
			String strQuery = strStemmedWord.toLowerCase(m_Locale);
			/* Get a set of the entries */
			Set<Map.Entry<String, Vector<TopicRecord>>> keywordsSetEntry = keywordsFileList.entrySet();

			/* Get an iterator */
			Iterator<Map.Entry<String, Vector<TopicRecord>>> setIter = keywordsSetEntry.iterator();
			while(setIter.hasNext())
			{
			     /* Get the current entry */
				Map.Entry<String, Vector<TopicRecord>> currEntry = setIter.next();
				
			     /* Get the key */
				String strKey = currEntry.getKey();
				if (strKey.indexOf(strQuery) != -1)
				{
					Vector<TopicRecord>  topicList = currEntry.getValue();
					//avoid duplicate but keep the highest weight
					for ( int i = 0; i < topicList.size(); i++)
					{
						TopicRecord newRec = topicList.elementAt(i);
						TopicRecord oldRec = topicMap.get(newRec.topicIndex);
						if (oldRec == null)
						{
							topicMap.put(newRec.topicIndex, newRec);
						}
						else
						{
							if (oldRec.topicWeight < newRec.topicWeight)
							{
								topicMap.put(newRec.topicIndex, newRec);
							}
						}
					}
				}
			}
			indexList = new Vector<TopicRecord> ();
			indexList.addAll(topicMap.values());
		}
		else
		{
			// Exact mode does one lookup; a missing keyword gives null and adds nothing.
			indexList = keywordsFileList.get(strStemmedWord.toLowerCase(m_Locale));
		}	
		if (indexList != null)
		{
			// Need to get:
			// 1) its URL from the <TOPIC> element whose 'name' attribute matches the Keyword record's 'topic' attribute
			// 2) its weight
			Vector<TopicInfo> tpcList = new Vector<TopicInfo>();
			
			Vector<Float> topicWeightage = new Vector<Float>();
			
			if ( notFlag )			    			
				getTopicList_Not( indexList, tpcList, topicWeightage);
			else
			    getTopicList(indexList, tpcList, topicWeightage);
		    
			int nSize = tpcList.size();
			for (int index = 0; index < nSize; ++index)
			{
				String strFileName  	= tpcList.elementAt(index).topicName;
				String strUrl 			= tpcList.elementAt(index).topicUrl;
				strUrl = UrlUtil.constructUrlPath(strProjectUrl, strUrl);

				String strCtx		= tpcList.elementAt(index).topicCtxt;
				// topicWeightage is filled in step with tpcList, so the same position gives the
				// weight of that topic.
				float nWeight 			= topicWeightage.elementAt(index).floatValue();
				result.addSearchResult(strProject, strFileName, strUrl, strCtx, nWeight);
			}	
		}
	}
	
	void getTopicList_Not(Vector<TopicRecord> indexList, Vector<TopicInfo> tpcList, Vector<Float> topicWeightage)
	{
		// With topics 0 to 3 and the word found in topics 1 and 3, this returns topics 0 and 2,
		// each with weight 0. Records that point to no known topic are ignored.
		boolean[] selectFlags = new boolean[topicList.size()];
		
		int index = 0;
		int nSize = 0;
		for ( index = 0, nSize = selectFlags.length; index < nSize; ++index ) 
		{
			selectFlags[index] = true;
		}
		
		for ( index = 0, nSize = indexList.size(); index < nSize; ++index ) 
		{
			int currIndex = indexList.elementAt(index).topicIndex;
			if (topicList.get(currIndex) != null)
			    selectFlags[currIndex] = false;
		}
		for ( index = 0, nSize = selectFlags.length; index < nSize; ++index ) 
		{
			if ( selectFlags[index] ) {
				tpcList.add(topicList.get(index));	
				topicWeightage.add(new Float(0)); // a topic without the word has no weight from it
			}
		}	
	}
				
	/**
	 * Records whose topic index is not in topicList are skipped for both vectors, so the two stay
	 * aligned.
	 */
	void getTopicList(Vector<TopicRecord> indexList, Vector<TopicInfo> tpcList, Vector<Float> topicWeightage)
	{
		int index = 0;
		int nSize = indexList.size();
		for (; index < nSize; ++index)
		{
			int currIndex = indexList.elementAt(index).topicIndex;
			TopicInfo topicInf = topicList.get(currIndex);
			
			if (topicInf != null)
			{
			    tpcList.add(topicInf);	
				topicWeightage.add(new Float(indexList.elementAt(index).topicWeight));
			}
		}
	
	}
	
		
	/**
	 * Parses the filelist file
	 */
	private void loadTopicListFile()
	{
		// A null list leaves the topic table empty. Each file is parsed on its own, and a failure
		// is logged while the rest still load, so the table can be partial.
		if (arrTopicListFiles == null)
		{
			return;
		}
		
        String filePathName = null;
		for(int i =0; i<arrTopicListFiles.size(); i++){
			filePathName=arrTopicListFiles.get(i);
			try
			{
				SearchTopicSAXParser topicListParser = new SearchTopicSAXParser();
				File temp = new File(filePathName);
				URL fileUrl = temp.toURI().toURL();
				topicListParser.LoadTopicFile(fileUrl, topicList);
				
			}
			catch(Exception Ex)
			{
				logger.warn("", Ex);
			}
		}		
	}
	
	
	
   /**
	* Parse keywords file (keywords<nn>.xml).
	* This file contains list of keywords found in topics and the %weight of the keyword within the topic in which keyword was found. 
	*/
	private void loadKeywordListFiles()
	{
		// As with topic files, a file that fails to parse is logged and skipped, and records from
		// the other files are kept.
		for(int i =0; i<arrKeywordsFiles.size(); i++){
			
			String strKeywordFile=arrKeywordsFiles.get(i);
			
			try
			{
				SearchKeywordSAXParser parser = new SearchKeywordSAXParser();
				File temp = new File(strKeywordFile);
				URL fileUrl = temp.toURI().toURL();
				parser.LoadKeywordFile(fileUrl,keywordsFileList);
				
			}
			catch (Exception ex)
			{
				logger.warn("", ex);
			}
		}		
	}
	
	/** Parse Stop words file (stopwords<nn>.txt).
	*/
	private void loadStopWords()
	{	 
		// The linguist is passed along. isStopWord is always called with stemmed query words, so
		// lookups compare against these keys.
		ArrayList<String> arrStopWords = SearchUtils.loadStopWords(strStopFile, m_strLangId, m_pLinguist);
		for (String strWord : arrStopWords)
		{
			mapStopWordList.put(strWord,"");
		}
	}
	
	/**
	 * Declares the same search signature as SearchIndexData.search, though this class does not
	 * declare that it implements it.
	 */
	public interface ISearchInterface
	{
	    public void search(String strQuery, String strLanguage, SearchResultList results);
    }
}
