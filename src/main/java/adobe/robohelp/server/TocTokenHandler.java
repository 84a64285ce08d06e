/*
 * Parses a web help project's TOC file, an HTML sitemap of nested UL lists holding OBJECT and
 * PARAM entries, into a flat list of TocItem records, each tagged with its UL nesting depth. parse
 * finds the project's toc file, saves the handler's per-project state, runs the Swing HTML parser
 * with this object as callback, and then restores that state. handleStartTag opens an item on an
 * OBJECT of type text/sitemap, handleSimpleTag fills it from PARAM tags, and handleEndTag closes
 * it. A Merge param replaces the current item with the items of another project, parsed
 * recursively into the same shared lists.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class TocTokenHandler extends HTMLEditorKit.ParserCallback
{
	private static final Logger logger = Logger.getLogger(WHTOCAgent.class.getName());
	
	private GlobalData m_gbldata;

	/**
	 * Lowercased names of projects whose parse is under way; a cycle of Merge references returns
	 * early here instead of recursing forever.
	 */
	private HashMap<String, Boolean> m_InfiniteLoopProtector = new HashMap<String,Boolean>();
	/**
	 * Items from every parsed project, merged ones included, in document order.
	 */
	public ArrayList<TocItem> m_tocList = new ArrayList<TocItem>();	
	private ArrayList<TocItem> m_TocListForThisProject = new ArrayList<TocItem>();

	/**
	 * Maps a UL level to the most recent item opened at that level; entries are overwritten, never
	 * removed, so a lookup gives the latest item at that depth.
	 */
	private HashMap<Integer, TocItem> m_curParentArray = new HashMap<Integer,TocItem>();

	private boolean m_bdone;
	private TocItem m_prevTocItem;
	private TocItem m_curTocItem;
	/**
	 * Count of currently open UL tags; each new item takes this as its level.
	 */
	private int m_nULLevel;

	public HashMap<String, Boolean> m_subProjects = new HashMap<String,Boolean>();		// sub-merged projects
	private String m_strCurProject;
	/**
	 * Prefix that ResolvePath puts before relative Local paths.
	 */
	private String m_strCurProjUrl; // to resolve relative path	
		
	private boolean m_bJustCheckIfAnyTocItems;		// true implies we just want to check if there are one or more TocItem

	private DatabaseManager m_dbMgr;

	public TocTokenHandler(boolean bJustCheckIfAnyTocItems, GlobalData gblData, DatabaseManager dbMgr)
	{
		m_nULLevel = 0;
		m_bJustCheckIfAnyTocItems = bJustCheckIfAnyTocItems;
		m_bdone = false;

		m_curTocItem = null;
		m_prevTocItem = null;
		
		m_gbldata = gblData;
		
		m_dbMgr = dbMgr;
	}

	/**
	 * PARAM tags count only while an item is open, between its OBJECT start and end tags.
	 */
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos)
	{
		if (m_curTocItem != null)
		{
			if (tag.equals(HTML.Tag.PARAM))
			{
				if (attributes.containsAttribute(HTML.Attribute.NAME, "Name"))
				{
					m_curTocItem.m_strName = (String)attributes.getAttribute(HTML.Attribute.VALUE);
				}
				else if (attributes.containsAttribute(HTML.Attribute.NAME, "Local"))
				{
					// Local param in WHTML file is unresolved.
					String strUnResolvedPath = (String) attributes.getAttribute(HTML.Attribute.VALUE);
					String resolvedPath = ResolvePath(strUnResolvedPath);
					m_curTocItem.m_strLocal = resolvedPath;
										
					m_curTocItem.m_bRemoteURL = UrlUtil.isRemoteUrl(resolvedPath);
					
					// Set that there is a valid ref in this tree for all parents of this item
					TocItem parentItem;
					// Starts at the item's own level, which maps to the item itself, then walks
					// up. For example, an item at level 3 marks itself and then its level-2 and
					// level-1 ancestors. The walk stops at a missing level or at an already marked
					// ancestor, since that ancestor's own parents were marked when it was.
					for (int ix = m_curTocItem.m_nLevel; ix > 0; ix--)
					{
						parentItem = m_curParentArray.get(new Integer(ix));
						if (parentItem == null)
							break;
						else
						{
							if (parentItem.m_bTreeHasLink)
								break;
						
							parentItem.m_bTreeHasLink = true;
						}
					}
				}
				else if (attributes.containsAttribute(HTML.Attribute.NAME, "New"))
				{
					String strVal = (String)attributes.getAttribute(HTML.Attribute.VALUE);
					if (strVal.equalsIgnoreCase("1"))
						m_curTocItem.m_bNew = true;
				}
				else if (attributes.containsAttribute(HTML.Attribute.NAME, "Comment"))
				{
					String strVal = (String)attributes.getAttribute(HTML.Attribute.VALUE);
					if (strVal != null)
						m_curTocItem.m_strComment = strVal;
				}
				else if (attributes.containsAttribute(HTML.Attribute.NAME, "ImageNumber"))
				{
					String strVal = (String)attributes.getAttribute(HTML.Attribute.VALUE);
					// A value that is not a number falls back to image index 0, and a null value
					// leaves the index as it was.
					try
					{
						if(strVal != null)
							m_curTocItem.m_nImageIndex = Integer.parseInt(strVal);
					}
					catch (Exception ex) 
					{
						m_curTocItem.m_nImageIndex = 0;
					}
				}
				else if (attributes.containsAttribute(HTML.Attribute.NAME, "FrameName"))
				{
					m_curTocItem.m_strFrame = (String)attributes.getAttribute(HTML.Attribute.VALUE);
				}
				else if (attributes.containsAttribute(HTML.Attribute.NAME, "Merge"))
				{
					String strMerge = (String)attributes.getAttribute(HTML.Attribute.VALUE);
					if(strMerge != null)
					{
						// handle cases of Index.chm::Index.hhk and Index.chm::Index.hhc 
						// Example:  c:\temp\Index\Index.chm::Index.hhk
						int index = strMerge.indexOf(".chm::");
						if(index > 0)
						{
							// Removes the dot before "::", so "c:\temp\Index\Index.chm::Index.hhk"
							// becomes "c:\temp\Index\Indexchm::Index.hhk".
							strMerge = strMerge.substring(0,index) + strMerge.substring(index+1);
						}
						
						// this node isn't a TerminalNode
						// we remove it from TocList and replace it
						// with the included web help project

						m_tocList.remove(m_tocList.size()-1);
						// The merge item was the last one added to both lists, so it is dropped
						// from each.
						if(m_TocListForThisProject.size() > 0)
							m_TocListForThisProject.remove(m_TocListForThisProject.size()-1);
						// Clearing the open item means any later PARAMs of this OBJECT are
						// ignored, because parse restores this null afterwards.
						m_curTocItem = null;
						// Passing one level less lets the merged file's outer UL raise the depth
						// back to the merge item's level. For example, a merge item at level 2
						// parses with 1, and the merged top-level items land at 2.
						parse(strMerge, m_nULLevel-1);
						
						// record the merged project unless it is still marked in the loop protector
						if(m_InfiniteLoopProtector.get(strMerge.toLowerCase()) == null)
							m_subProjects.put(strMerge.toLowerCase(), new Boolean(true));
					}
				}
			}
		}
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position)
	{
		if (tag.equals(HTML.Tag.UL))
		{
			m_nULLevel++;
		}
		// A new item opens only when none is open, so OBJECT tags nested inside an item are
		// ignored.
		if (m_curTocItem == null && tag.equals(HTML.Tag.OBJECT) && attributes.containsAttribute(HTML.Attribute.TYPE, "text/sitemap"))
		{
			m_curTocItem = new TocItem();
			m_curTocItem.m_nLevel = m_nULLevel;
			// Records this item as the latest at its level, for the ancestor walk over Local
			// params.
			m_curParentArray.put(new Integer(m_nULLevel), m_curTocItem);
			m_tocList.add(m_curTocItem);
			m_TocListForThisProject.add(m_curTocItem);

			// if previous was a smaller nesting level then it must be a book
			if (m_prevTocItem != null && m_prevTocItem.m_nLevel < m_curTocItem.m_nLevel)
				m_prevTocItem.m_bIsBook = true;
		}
	}
		
	// if the path contains a pipe, it means the TOC path is in Zip archive and unresolved.
	// So we cannot resolve it here.
	private String ResolvePath(String unResolvedPath)
	{
		// Only relative paths get the project URL prepended. Remote URLs, paths starting with a
		// backslash or slash, paths containing a pipe, and an empty project URL all leave the
		// value unchanged. Separators are rewritten to '/' only when the platform separator
		// differs from it.
		String resolvedPath = unResolvedPath;
		// if remote or "\\" or "/" or absolute path
		if(unResolvedPath != null &&  
				!UrlUtil.isRemoteUrl(unResolvedPath) &&  
				m_strCurProjUrl.isEmpty() == false &&  
				unResolvedPath.startsWith("\\", 0) == false &&  
				unResolvedPath.startsWith("/", 0) == false &&  
				unResolvedPath.indexOf('|') == -1)
		{
			resolvedPath = m_strCurProjUrl + unResolvedPath;
			resolvedPath = resolvedPath.replace(File.separatorChar, '/');
		}
		
		return resolvedPath;
	}

	public void handleEndTag(HTML.Tag tag, int position)
	{
		if (tag.equals(HTML.Tag.UL))
		{
			m_nULLevel--;
		}
		if (tag.equals(HTML.Tag.OBJECT) && m_curTocItem != null)
		{
			m_prevTocItem = m_curTocItem;	// save off this TocItem (so we can determine if it is a book or not)
			m_curTocItem = null;

			// In check-only mode this only records, in m_bdone, that a non-empty item was seen.
			if (m_bJustCheckIfAnyTocItems)
			{
				if (m_prevTocItem != null && !m_prevTocItem.IsEmpty())
				{
					m_bdone = true;
				}
			}
		}
	}

	/**
	 * nULLevel is the UL depth the parse starts from.
	 */
	public void parse(String projName, int nULLevel)
	{
		if(m_InfiniteLoopProtector.get(projName.toLowerCase()) != null)
			return;
		
		m_InfiniteLoopProtector.put(projName.toLowerCase(), new Boolean(true));
		
		// An unknown project returns here, and its name stays in the loop protector.
		HelpProject helpPrj = m_gbldata.getWebHelpList().getProject(projName);
		
		if (helpPrj == null)
		{
			return;
		}
		
		String hhcFile = helpPrj.GetFilePathNameFromMoniker("toc");

		if (hhcFile == null || hhcFile.isEmpty())
		{
			return;
		}
		
		URL tocFileUrl = null;
		
		try
		{
			File temp = new File(hhcFile);
			tocFileUrl = temp.toURI().toURL();			
			
			// The per-project state is saved so a recursive Merge parse can give back the caller's
			// state. m_tocList and m_curParentArray are shared and are not restored.
			TocItem oldCurTocItem = m_curTocItem;
			int oldULLevel = m_nULLevel;
			ArrayList<TocItem> oldTocListForThisProject = m_TocListForThisProject;
			String oldCurProject = m_strCurProject;
			String oldProjectUrl = m_strCurProjUrl;
			try
			{
				m_curTocItem = null;
				m_nULLevel = nULLevel;
				m_TocListForThisProject = new ArrayList<TocItem>();
				m_strCurProject = projName;
				m_strCurProjUrl = m_gbldata.getWebHelpList().getProject(projName).getProjectUrl(m_gbldata.getProperty("ProjectsUrlBase"), m_gbldata.getProperty("ProjectsDirBase"));			
				
				ParserGetter kit = new ParserGetter();
		
				HTMLEditorKit.Parser parser = kit.getParser();
				
				// The stream is read as UTF-8 and closed after parsing. The true argument tells
				// the parser to ignore any charset declaration in the file.
				try (InputStream in = tocFileUrl.openStream())
				{
					InputStreamReader r = new InputStreamReader(in,"UTF-8");
					parser.parse(r, this, true);
				}
			}
			finally
			{
				// The state is restored even when parsing throws.
				m_curTocItem = oldCurTocItem;
				m_nULLevel = oldULLevel;
				m_TocListForThisProject = oldTocListForThisProject;
				m_strCurProject = oldCurProject;
				m_strCurProjUrl = oldProjectUrl;
			}
			
			m_InfiniteLoopProtector.remove(projName.toLowerCase());
		}
		catch (IOException ex)
		{
			if (logger.isEnabledFor(Level.ERROR)) 
			{
				logger.error("Failed to find/parse toc file for the project: " + projName, ex);
			}
			// The failure is also recorded through the database manager when one was supplied.
			if(m_dbMgr != null)
				m_dbMgr.LogHelpSystemError(14, projName, hhcFile, null, true, m_gbldata.getAreaName());
		}
	}
}
