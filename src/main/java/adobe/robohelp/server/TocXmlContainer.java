package adobe.robohelp.server;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the flat TocItem list into CXMLNode lines with end-tag markers, then splits them into
 * cached XML chunks sized against m_lMaxChunkSize characters.
 */
public class TocXmlContainer
{
	/**
	 * Either an item line or an end-tag marker. Markers carry only a level and keep an empty ref
	 * and path.
	 */
	class CXMLNode
	{
		String m_cstrXML;
		int    m_nNodeLevel;
		String m_cstrTOCPath;
		boolean m_bIsBook;
		String m_cstrRef;
		
		public CXMLNode()
		{
			m_cstrXML = "";
			m_nNodeLevel = 0;
			m_cstrTOCPath = "";
			m_bIsBook = false;
			m_cstrRef = "";
		}
	};
	
	enum CHUNK_TYPE 
	{ 
		CT_MAIN, 
		CT_CHUNK, 
		CT_SYNC 
	};
	
	enum IE_VERSION 
	{ 
		IEVER_55, 
		IEVER_50, 
		IEVER_NA 
	};
	
	static final int nDefaultMaxChunkSize = 5000; 	// default limit for the size of each chunk

	// XSL stylesheet paths written into the XML headers
	private String m_strXSLMain50Path = "";
	private String m_strXSLMain55Path = "";
	private String m_strXSLChunkPath = "";
	private String m_strXSLSyncPath = "";
	private long m_lMaxChunkSize = 5000;

	private String m_cBuffer;
	private HtmlBind.HtmlBindParams m_cParams;
	private ArrayList<CXMLNode> m_lstNodes;
	
	public TocXmlContainer()
	{
		m_lstNodes = new ArrayList<CXMLNode>();
		m_cParams = new HtmlBind.HtmlBindParams();
	}

	/**
	 * The header declares windows-1252, so whoever writes the string out must encode it that way.
	 * CT_SYNC takes m_strXSLChunkPath with no AdobeToc root, and CT_CHUNK takes m_strXSLSyncPath.
	 */
	public String AddXMLFileInfo(String strXML, CHUNK_TYPE eChunkType, IE_VERSION eIEVer)
	{
		String strHead1 = "<?xml version=\"1.0\" encoding=\"windows-1252\"?>\r\n<?xml:stylesheet type=\"text/xsl\" href=\"";
		String strHead2 = "\"?>\r\n";
		String strHead3 = "<AdobeToc>\r\n";
		String strHead4 = "</AdobeToc>\r\n";

		StringBuffer strNewXML = new StringBuffer("");

		switch (eChunkType)
		{
		case CT_MAIN:
			strNewXML.append(strHead1);
			if (eIEVer == IE_VERSION.IEVER_55)
				strNewXML.append(m_strXSLMain55Path);
			else
				strNewXML.append(m_strXSLMain50Path);
			strNewXML.append(strHead2);
			strNewXML.append(strHead3);
			strNewXML.append(strXML);
			strNewXML.append(strHead4);
			break;
		case CT_SYNC:
			strNewXML.append(strHead1);
			strNewXML.append(m_strXSLChunkPath);
			strNewXML.append(strHead2);
			strNewXML.append(strXML);
			break;
		case CT_CHUNK:
			strNewXML.append(strHead1);
			strNewXML.append(m_strXSLSyncPath);
			strNewXML.append(strHead2);
			strNewXML.append(strHead3);
			strNewXML.append(strXML);
			strNewXML.append(strHead4);
			break;
		}
		return strNewXML.toString();
	}

	/**
	 * Books and leaves are bound through different templates. Children are never included, and an
	 * empty or null frame becomes "bsscright".
	 */
	public String GenerateXMLLine(HtmlBindList tocAgentBindList, String strTocPath, TocItem tocItem)
	{
		String	strTitle = tocItem.m_strName;
		String	strURL = tocItem.m_strLocal;
		String	strComment = tocItem.m_strComment;
		String	strFrame = tocItem.m_strFrame;
		String  strNodeType;
		String	strChildren = "";
		
		// Escape for XML
		strTitle = (EscapeText.forXML(strTitle));
		strComment = (EscapeText.forXML(strComment));

		if (tocItem.m_bIsBook == true)
			strNodeType = "node";
		else
			strNodeType = "leaf";

		strURL = EscapeText.forXML(strURL);
		if (strURL == null)
			strURL = "";

		m_cParams.addParam("strTocPath", strTocPath);
		m_cParams.addParam("strTitle", strTitle);
		m_cParams.addParam("strComment", strComment);
		m_cParams.addParam("strNodeType", strNodeType);
		m_cParams.addParam("strURL", strURL);
		m_cParams.addParam("nImageIndex", tocItem.m_nImageIndex);
		m_cParams.addParam("bNew", tocItem.m_bNew);
		m_cParams.addParam("bRemote", tocItem.m_bRemoteURL);
		m_cParams.addParam("strChildren", strChildren);

		if (strFrame == null || strFrame.isEmpty())
			strFrame = "bsscright";

		m_cParams.addParam("strFrame", strFrame);

		if (tocItem.m_bIsBook == true)
		{
			// at this point, we are not sending any information about children
			m_cBuffer = tocAgentBindList.bindParams(15, m_cParams);
			return m_cBuffer;
		}
		else
		{
			m_cBuffer = tocAgentBindList.bindParams(16, m_cParams);
			return m_cBuffer;
		}
	}

	// *************************************************************
	// Fill - function that recursively fills out a customized CXML
	//       structure, so that we can generate chunks based on
	//       specific levels in the TOC
	//
	// Parameters:
	//           tocAgentBindList - bind list for parsing
	//           - various TOC info
	//
	// Return:
	//           "true" if filled up all the nodes
	//           "false" if exited before all were filled
	//
	// *************************************************************
	public boolean Fill(HtmlBindList tocAgentBindList, ArrayList<TocItem> tocList, String strTocPath)
	{
		String strEndNodeTag = "</ETN>\r\n";
		String strNewTocPath = "";
		int currLevel = 0;
		int nSibbling = 0;
		boolean nFirstPass = true;
		boolean bOpenBook = false;

		CXMLNode pNewXMLNode = null;
		TocItem pTocItem = null;

		while (tocList.size() > 0)
		{
			pTocItem = tocList.get(0);
			if (nFirstPass)
			{
				currLevel = pTocItem.m_nLevel;
				nFirstPass = false;
			}
			if (pTocItem.m_nLevel == currLevel) // sibbling
			{
				strNewTocPath = strTocPath + nSibbling;
				nSibbling++;
				pNewXMLNode = new CXMLNode();
				pNewXMLNode.m_cstrXML = GenerateXMLLine(tocAgentBindList, strNewTocPath, pTocItem);
				pNewXMLNode.m_nNodeLevel = pTocItem.m_nLevel;
				pNewXMLNode.m_bIsBook = pTocItem.m_bIsBook;
				
				if(pTocItem.m_strLocal !=null && pTocItem.m_strLocal.isEmpty() == false)
					pNewXMLNode.m_cstrRef = pTocItem.m_strLocal.toLowerCase();
							
				pNewXMLNode.m_cstrTOCPath = strNewTocPath;

				m_lstNodes.add(pNewXMLNode);
				tocList.remove(0);
			}
			else if (pTocItem.m_nLevel > currLevel) // child
			{
				// The child path uses the last sibling emitted, which is the book that owns these
				// deeper items.
				strNewTocPath = strTocPath + (nSibbling - 1) + "-";        // needs a '-' because now we have two tokens
				bOpenBook = Fill(tocAgentBindList, tocList, strNewTocPath);
			}
			else	// we moved back to a parent level
			{
				// The shallower item is left in the list for the caller. A jump back of several
				// levels makes each enclosing call add its own end tag.
				pNewXMLNode = new CXMLNode();
				pNewXMLNode.m_cstrXML = strEndNodeTag;
				currLevel--;
				pNewXMLNode.m_nNodeLevel = currLevel;
				m_lstNodes.add(pNewXMLNode);
				return false;
			}
		}
		// This is true only when the last child call ran out of items, so that book never got an
		// end tag from the return branch. Each level on the way out adds one.
		if (bOpenBook)
		{
			// we finished iterating on, so add one more TAG for the last thing in this node
			pNewXMLNode = new CXMLNode();
			pNewXMLNode.m_cstrXML = strEndNodeTag;
			pNewXMLNode.m_nNodeLevel = currLevel--;
			m_lstNodes.add(pNewXMLNode);
		}
		return true;
	}

	/**
	 * The range from posStart is the node and its deeper followers plus the next node. The chunk
	 * holds every level that fits and recurses for books at the cutoff level; deeper nodes go only
	 * into those sub-chunks.
	 */
	public void GenerateXMLChunks(HashMap<String, String> cache, String szProject, String szWindow, CHUNK_TYPE eChunkType, int posStart)
	{
		if (m_lstNodes == null || m_lstNodes.size() == 0 || posStart >= m_lstNodes.size())
			return;

		int nCurrLevel = 0,
			posRunner = posStart,
			posEnd,					// position where this range ENDS
			numNodes = 0;
		boolean bKeepCounting;
		int nInitialLevel = m_lstNodes.get(posRunner).m_nNodeLevel;

		posRunner++;
		if (posRunner < m_lstNodes.size())
		{
			switch (eChunkType)
			{
			case CT_MAIN:		// we continue until we hit a level lower than posStart
				while (posRunner < m_lstNodes.size() && m_lstNodes.get(posRunner).m_nNodeLevel >= nInitialLevel)
				{
					numNodes++;
					posRunner++;
				}
				posRunner++;            // we did the last numNodes++, so re-adjust here
				break;
			// If the list ends before a node at or above the initial level, nothing is cached for
			// this book.
			case CT_CHUNK:		// we continue until we hit the initial level or lower
				while (posRunner < m_lstNodes.size() && m_lstNodes.get(posRunner).m_nNodeLevel > nInitialLevel)
				{
					numNodes++;
					posRunner++;
					if (posRunner == m_lstNodes.size())
					{
						return;				// reached the end of the list, nothing is cached
					}
				}
				posRunner++;		// we did the last numNodes++, so re-adjust here
				break;
			}
		}
		else
		{
			numNodes++;
		}

		posEnd = posRunner;

		// we have the range of how many items have to be included in this chunk
		// find what level we can achieve so that we can determine the depth
		bKeepCounting = true;
		nCurrLevel = nInitialLevel;
		// The size adds up across levels, shallowest first, so a level fits only if it and all
		// shallower levels in the range stay within the limit.
		int uiRunningSize = 0;

		while (bKeepCounting)
		{
			posRunner = posStart;
			do
			{
				if (posRunner < m_lstNodes.size() && m_lstNodes.get(posRunner) != null
						&& m_lstNodes.get(posRunner).m_nNodeLevel == nCurrLevel)
				{
					uiRunningSize += m_lstNodes.get(posRunner).m_cstrXML.length();
					if (uiRunningSize > m_lMaxChunkSize)	// this level doesn't fit
					{
						nCurrLevel--;       // adjust back to level that fit
						bKeepCounting = false;
						break;
					}
					if (--numNodes <= 0)
					{
						bKeepCounting = false;
						break;
					}
				}
				posRunner++;
			} while ((posRunner < m_lstNodes.size()) && (posRunner != posEnd));

			// On overflow this undoes the decrement, so the loop ends at the first level that
			// overflowed, or one past the last level counted.
			nCurrLevel++;
		}
		// For example, with an initial level of 1, if the level-1 nodes alone exceed the limit,
		// the cutoff still becomes 2.
		if (nCurrLevel == nInitialLevel)
			nCurrLevel++;       // add 1 because we know we have a MAIN that fits

		// now we have NodeLevel that we need to go to each time for our chunk
		StringBuffer strChunk = new StringBuffer("");
		posRunner = posStart;
		CXMLNode pCurrNode = null;

		String strToAdd = "";

		while ((posRunner < m_lstNodes.size()) && (posRunner != posEnd))
		{
			pCurrNode = m_lstNodes.get(posRunner);
			if (pCurrNode != null)
			{
				// this item is part of the chunk
				if (pCurrNode.m_nNodeLevel < nCurrLevel)
				{
					strChunk.append(pCurrNode.m_cstrXML.trim());       
				}
				else
				{
					// this is at the chunk level we need to generate chunks
					if (pCurrNode.m_nNodeLevel <= nCurrLevel)
					{
						strToAdd = pCurrNode.m_cstrXML;
						if (pCurrNode.m_bIsBook == true)
						{
							// we have children in this chunk, so go generate them too
							GenerateXMLChunks(cache, szProject, szWindow, CHUNK_TYPE.CT_CHUNK, posRunner);

							// since it is going to have children, change what we put in the node type
							// we look for the first nodeType (if there are any)
							String strSearch = "nodeType=\"node\"";
							// Only the first nodeType is rewritten, marking the book as having its
							// own chunk.
							int temp = strToAdd.indexOf(strSearch);
							if (temp != -1)
							{
								strToAdd = strToAdd.substring(0, temp) + "nodeType=\"coll\"" + strToAdd.substring(temp
										+ strSearch.length());
							}
						}
						strChunk.append(strToAdd.trim());
					}
				}
			}
			posRunner++;
		}

		String strCacheID = "";
		String strCache = strChunk.toString();

		if (strCache != null && strCache.isEmpty() == false)	// don't cache empty chunks
		{
			// The main chunk is stored under both IE keys with the same text.
			if (eChunkType == CHUNK_TYPE.CT_MAIN)
			{
				strCacheID = GetCacheId(szProject, szWindow, CHUNK_TYPE.CT_MAIN, IE_VERSION.IEVER_50, m_lstNodes.get(posStart).m_cstrTOCPath);
				cache.put(strCacheID, strCache);
				strCacheID = "";
				strCacheID = GetCacheId(szProject, szWindow, CHUNK_TYPE.CT_MAIN, IE_VERSION.IEVER_55, m_lstNodes.get(posStart).m_cstrTOCPath);
				cache.put(strCacheID, strCache);
			}
			else
			{
				strCacheID = GetCacheId(szProject, szWindow, eChunkType, IE_VERSION.IEVER_NA, m_lstNodes.get(posStart).m_cstrTOCPath);
				cache.put(strCacheID, strCache);
			}
		}
	}
	
	// ****************************************************************************
	//
	// GetCacheId - static function that returns the CacheId for the string buffers in the 
	//              TOC Agent
	//
	// Parameters:
	//             strProj - project name
	//             strWnd - window name
	//             eChunkType - one of the SYNC, MAIN, CHUNK types
	//             eIEVer - (SYNC or INITIAL) this will contain the IE Versin (50 or 55)
	//             strTocPath - the toc path for the CHUNK type only
	//
	//  Return
	//          A string containing the "id" that makes up the cache key
	// 
	// ****************************************************************************

	public static String GetCacheId(String strProj, String strWnd, CHUNK_TYPE eChunkType, IE_VERSION eIEVer, String strTocPath)
	{
		// For example, ("p","w",CT_CHUNK,IEVER_NA,"1-0") gives
		// "wnd=w\proj=p\ct=CT_CHUNK\tocp=1-0". CT_SYNC gives "".
		switch (eChunkType)
		{
		case CT_MAIN:
			return ("wnd=" + strWnd + "\\proj=" + strProj + "\\ct=" + eChunkType + "\\ie=" + eIEVer);
		case CT_CHUNK:
			return ("wnd=" + strWnd + "\\proj=" + strProj + "\\ct=" + eChunkType + "\\tocp=" + strTocPath);
		}
		return "";
	}



	// ****************************************************************************
	//
	// GetMapCacheId - function that returns the CacheId for the TOC Maps
	//                 Caches
	//
	// Parameters:
	//             szProject - project name
	//             szWindow - window name
	//
	//  Return
	//          A string containing the "id" that makes up the cache key
	// 
	// ****************************************************************************
	public String GetMapCacheID (String szProject, String szWindow )
	{
		// For example, ("p","w") gives "wnd=w\proj=p\\tocmap", with two backslashes before tocmap.
		return ("wnd=" + szWindow + "\\proj=" + szProject + "\\\\tocmap");
	}

	// GenerateMap - function that generates a map from CRefs to TocPaths
	public void GenerateMap (HashMap<String, String> cache, String cstrProject, String cstrWindow)
	  {
		CXMLNode			pXMLNode = null;
		StringBuffer             pMapBuffer = new StringBuffer("");

		for (int i = 0; i < m_lstNodes.size(); i ++)
		{
		  pXMLNode = m_lstNodes.get(i);
		  // End-tag markers have an empty ref and are skipped. Output is space-separated pairs
		  // such as "a.htm 0 b.htm 1-0 ".
		  if ( (pXMLNode != null) && !pXMLNode.m_cstrRef.isEmpty() )
		  {
			  {
				pMapBuffer.append( pXMLNode.m_cstrRef );
				pMapBuffer.append(" ");
				pMapBuffer.append( pXMLNode.m_cstrTOCPath );
				pMapBuffer.append(" ");
			  }
		  }
		}

		String cstrMapCacheID = this.GetMapCacheID(cstrProject, cstrWindow);
		String strCache = pMapBuffer.toString();

		if (strCache != null && strCache.isEmpty() == false)	// don't cache empty chunks
		{
			cache.put(cstrMapCacheID, strCache);
		}
	  }
}
