/*
 * Parses one HTML topic file from disk as UTF-8 and builds a TopicSearchData for search indexing.
 * getTopicData starts the Swing parser, which calls back into the handle methods for each tag and
 * text run. Text pieces are grouped into paragraphs and weighted by the heading level in force
 * when they are read. The title and keyword META tags fill topic-level fields. A robots NOODP META
 * tag sets a flag that stops further tag and text handling.
 */
package adobe.robohelp.server;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

public class HTMLExtractor extends HTMLEditorKit.ParserCallback 
{
	private static final Logger logger = Logger.getLogger(HTMLExtractor.class.getName());
    /**
     * Path of the HTML file on disk; getTopicData turns it into a file URL when it parses.
     */
    private String strFilePath;
    /**
     * Collects the paragraphs, title, keywords and exclusion flag; its bExcludeFromSearch flag
     * gates all later tag and text handling.
     */
    private TopicSearchData mTopicData;
    //The current paragraph.
    private TopicParagraph curPara;
    //The boost value of the current text. This value is set when one of the H* tags
    //is encountered.
    private float curBoost;
    //This flag is set to true while the TITLE tag is being read.
    private boolean bTitleTag;
    //Set once the TITLE tag has been seen; passed on to every new paragraph.
    private boolean bIncludeInContext;
    //The temporary storage for storing the Topic title when TITLE Tag is encountered.
    private String strTopicTitle;
    //Names and values of the META tags that are handled
    private static final String strMetaTagKeyword = "search-keywords";
    /**
     * A META tag whose NAME is exactly "robots" and whose CONTENT is exactly "NOODP" excludes the
     * whole topic; both comparisons are case-sensitive.
     */
    private static final String strMetaTagExcludeFrmSrch = "robots";
    private static final String strTagExcFrmSrchVal = "NOODP";
    
    // The boost values for the diff type of texts
    static public final float fKeywordBoost = 64;
    /**
     * Heading weights halve per level, from 64 for H1 to 2 for H6, and ordinary text gets 1; each
     * text piece keeps the weight in force when it was read.
     */
    static public final float fTitleBoost = 128;
    static public final float fH1Boost  = 64;
    static public final float fH2Boost  = 32;
    static public final float fH3Boost  = 16;
    static public final float fH4Boost  = 8;
    static public final float fH5Boost  = 4;
    static public final float fH6Boost  = 2;
    static public final float fDefaultBoost = 1;
    
    /**
     * Only stores the path and creates an empty TopicSearchData for the project language; nothing
     * is read until getTopicData runs.
     */
    public HTMLExtractor(String filePath, String strProjLang)
    {
    	strFilePath = filePath;
        mTopicData = new TopicSearchData(strProjLang);
        curPara = null;
        curBoost = fDefaultBoost;
        bTitleTag = false;
        bIncludeInContext = false;
        strTopicTitle = "";
    }
    
    /**
     * Drives the whole parse, then flushes the paragraph still open at the end, since paragraphs
     * are otherwise saved only when the next P tag starts.
     */
    public TopicSearchData getTopicData()
    {
    	URL HTMLFileUrl = null;
    	try
    	{
    		File temp = new File(strFilePath);
    		HTMLFileUrl = temp.toURI().toURL();
    		ParserGetter kit = new ParserGetter();
    		HTMLEditorKit.Parser parser = kit.getParser ();
    		InputStream in = HTMLFileUrl.openStream();
    		InputStreamReader r = new InputStreamReader(in, "UTF-8");
    		
    	    // The true argument tells the Swing parser to ignore any charset declared in the
    	    // document, so the UTF-8 reader decides the decoding.
    	    parser.parse(r, this, true);
    	    in.close();
    	}
    	catch(Exception ex)
    	{
    		// A read or parse failure is only logged; whatever was collected before it is still
    		// returned, with the open paragraph flushed below.
    		logger.warn("", ex);
    	}
    	if(curPara != null)
    	{
    		mTopicData.addParagraph(curPara);
    	}
    	
    	return mTopicData;
    }
    
    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes,
			int pos) 
    {
    	// Once a robots NOODP tag has been seen, later tags are ignored, so content after it is
    	// not indexed.
    	if(!mTopicData.bExcludeFromSearch)
    	{
    		handleTag(tag, attributes, pos);
    	}
    }
    
    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes,
	    		int position) 
    {
    	if(!mTopicData.bExcludeFromSearch)
    	{
    		handleTag(tag, attributes, position);
    	}
	}
    
    @Override
    public void handleEndTag(HTML.Tag tag, int pos) 
    {
    	 // Closing any heading sets the weight back to 1; nesting isn't tracked, so an H2 inside
    	 // an H1 leaves weight 1 after the H2 closes.
    	 if(tag.equals(HTML.Tag.H1) || tag.equals(HTML.Tag.H2) || tag.equals(HTML.Tag.H3) ||
         		tag.equals(HTML.Tag.H4) || tag.equals(HTML.Tag.H5) || tag.equals(HTML.Tag.H6))
         {
         	curBoost = fDefaultBoost;
         }
         // The title is stored only at the closing TITLE tag, using the last text piece read while
         // the flag was set.
         if(bTitleTag && tag.equals(HTML.Tag.TITLE))
         {
        	 mTopicData.setTopicTitle(strTopicTitle);
        	 bTitleTag = false;
         }	
	}
    private void handleTag(HTML.Tag tag, MutableAttributeSet attributes, int position)
    {
    	// Any start or simple tag clears the title flag, so text after a tag nested inside TITLE
    	// isn't taken as the title; TITLE sets the flag again below.
    	bTitleTag = false;
    	if(tag.equals(HTML.Tag.P))
        {
    		//<p> tag has been encountered
        	if(curPara != null)
        	{
        		mTopicData.addParagraph(curPara);
        	}
        	// Each P tag saves the previous paragraph and opens a new one; a LANG attribute such
        	// as "en-US" is stored as "en_US".
        	curPara = new TopicParagraph(mTopicData.getTopicLang(), bIncludeInContext);
        	Object langObj = attributes.getAttribute(HTML.Attribute.LANG);
        	if(langObj != null)
        	{
        		String strParaLang = (String)langObj;
                strParaLang = strParaLang.replace('-', '_');
        		curPara.strLanguage = strParaLang;
        	}       		
        }
        else if(tag.equals(HTML.Tag.TITLE))
        {
        	bTitleTag = true;
        	// From here on, every new paragraph is created with the include-in-context flag set,
        	// including any paragraph handleText opens.
        	bIncludeInContext = true;
        }
        else if(tag.equals(HTML.Tag.META))
        {
        	if(attributes.containsAttribute(HTML.Attribute.NAME, strMetaTagKeyword))
        	{
        		Object attrVal = attributes.getAttribute(HTML.Attribute.CONTENT);
        		if(attrVal != null)
        		{
        			String strKeywords = (String)attrVal;
        			StringBuilder builder = new StringBuilder();
        			// The content is concatenated onto the keywords already held, so several
        			// keyword META tags accumulate in document order.
        			mTopicData.strKeywords = builder.append(mTopicData.strKeywords).append(strKeywords).toString();
        		}
        	}	
        	else if(attributes.containsAttribute(HTML.Attribute.NAME, strMetaTagExcludeFrmSrch))
        	{
        		Object attrVal = attributes.getAttribute(HTML.Attribute.CONTENT);
        		if(attrVal != null && attrVal.equals(strTagExcFrmSrchVal))
        		{
        			mTopicData.bExcludeFromSearch = true;
        		}
        	}
        }
        else if(tag.equals(HTML.Tag.H1))
        {
         	curBoost = fH1Boost;
         }
        else if(tag.equals(HTML.Tag.H2))
        {
        	curBoost = fH2Boost;
        }
        else if(tag.equals(HTML.Tag.H3))
        {
        	curBoost = fH3Boost;
        }
        else if(tag.equals(HTML.Tag.H4))
        {
        	curBoost = fH4Boost;
        }
        else if(tag.equals(HTML.Tag.H5))
        {
        	curBoost = fH5Boost;
        }
        else if(tag.equals(HTML.Tag.H6))
        {
        	curBoost = fH6Boost;
        }
        else if(tag.equals(HTML.Tag.TITLE))
        {
        	curBoost = fTitleBoost;
        }
        else
        {
	        	// Any other tag, such as IMG, adds its ALT text to the open paragraph at the
	        	// current weight.
	        	appendAltAttr(attributes);           
        }
    }
    
    private void appendAltAttr(MutableAttributeSet attributes)
    {
    	Object attr = attributes.getAttribute(HTML.Attribute.ALT);
    	//Add the text only if ALT Attribute was found and current paragraph is valid.
    	if((attr != null)&&(curPara != null)) 
    	{    	
    		TopicText text = new TopicText();
    		text.fBoost = curBoost;
    		text.strText = (String)attr;
    		curPara.addText(text);
    	}
    }
    
    @Override
    public void handleText(char[] data, int pos) 
	{
    	if(!mTopicData.bExcludeFromSearch)
    	{
        	//Start a paragraph if none is open yet
        	if(curPara == null)
        	{
        		// Text seen before any P tag still gets a paragraph, opened here with the topic's
        		// language.
        		curPara = new TopicParagraph(mTopicData.getTopicLang(), bIncludeInContext);
        	}
    		
    		//Create a new text node for this piece of text.
    		TopicText text = new TopicText();
    		text.fBoost = curBoost;
    		StringBuffer temp = new StringBuffer("");
    		temp.append(data);
    		text.strText = temp.toString();
    		curPara.addText(text);
    		if(bTitleTag)
    		{
    			strTopicTitle = text.strText;
    		}
    	}
	}
}
