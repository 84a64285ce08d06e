/*
 * Collects a topic's search data: language, keywords, title, search-exclusion flag and paragraphs.
 * While paragraphs are added, it builds a short context preview from those flagged for inclusion.
 */
package adobe.robohelp.server;

import java.util.ArrayList;
import java.util.Iterator;

class TopicSearchData
{
	public String strTopicLang;
	public String strKeywords;
	public StringBuffer strContext = new StringBuffer("");
	
	private String strTopicTitle = "";
	
	public boolean bExcludeFromSearch;
	public ArrayList<TopicParagraph> paragraphList;
		
	public void setTopicTitle(String szTitle)
	{
		// cache the title
		strTopicTitle = szTitle;
	}
	
	public String getTopicTitle()
	{
		return strTopicTitle;
	}
	
	public TopicSearchData(String strDefLang)
	{
		strTopicLang = strDefLang;
		strKeywords = "";
		bExcludeFromSearch = false;
		paragraphList = new ArrayList<TopicParagraph>();
	}
	
	public void addParagraph(TopicParagraph para)
	{
		if(para != null)
		{
			paragraphList.add(para);
			
			// Context stops growing once it reaches 100 characters. Each run is cut to the room
			// left and followed by "...". For example, with 90 characters present, a 30-character
			// run adds 10 characters plus "..." to reach 103, so later runs are skipped.
			if(para.bIncludeInContext && strContext.length() < 100)	// collect context (paragraphs have a flag)
			{
				Iterator<TopicText> textItr = para.arrText.iterator();
				while (textItr.hasNext()) 
				{
					TopicText text = textItr.next();
					if(strContext.length() < 100)
					{
						if(text.strText.length() > (100 - strContext.length()))
							strContext.append(text.strText.substring(0, 100 - strContext.length()));
						else
							strContext.append(text.strText);
						
						strContext.append("...");
					}
					else
					{
						break;
					}
				}			
			}
		}
	}
	
	public String getTopicLang()
	{
		return strTopicLang;
	}
}
