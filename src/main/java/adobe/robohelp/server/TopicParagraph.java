/*
 * Holds a paragraph's text runs, its language, and a flag telling TopicSearchData.addParagraph
 * whether the text may go into the topic's context preview.
 */
package adobe.robohelp.server;

import java.util.ArrayList;

class TopicParagraph
{
	public ArrayList<TopicText> arrText = new ArrayList<TopicText>();
	public String strLanguage;
	public boolean bIncludeInContext;
	
	public TopicParagraph(String strDefLang, boolean bIncludeInContext)
	{
		strLanguage = strDefLang;
		this.bIncludeInContext = bIncludeInContext;
	}
	
	public void addText(TopicText text)
	{
		if(text != null)
			arrText.add(text);
	}
}
