package adobe.robohelp.server;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class parse a keyword file from SAX parser */
class SearchKeywordSAXParser extends DefaultHandler {

	private static final Logger logger = Logger.getLogger(SearchKeywordSAXParser.class.getName());
	private HashMap<String, Vector<SearchIndexData.TopicRecord>> m_keywordsFileList;
	
	// parser flag
	private boolean bInsideKeyTag     = false;
	private String  strKeyName        = "";
	private StringBuilder strKeyText  = new StringBuilder();

	//emphasis flags, use combination of these to decide weight of keywords.
	public static final int keywordFlag = 0x40;
	public static final int TitleFlag   = 0x80;
	
	public static final float WEIGHT_OF_SINGLE_WORD_SCORE = 0.5f; // keyword weight - single word 


	/** 
	 * given a keyword file, load the keywords from the file into a hash table.
	 * @param fileUrl the keyword file url 
	 * @param keywordsFileList the hash table used to store the keywords read from the file
	 */
	public void LoadKeywordFile(URL fileUrl, HashMap<String, Vector<SearchIndexData.TopicRecord>> keywordsFileList ) {
		m_keywordsFileList  = keywordsFileList;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try{
			// do not resolve external entities or load external DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			
			// in case the file extension is JS, we will parse the file separately.
			String ext = FileUtil.getFileExtension(fileUrl.toString());
			if ( ext.equalsIgnoreCase(".js")) {
				// extract the XML buffer from the script and parse it as UTF-8.
				String textScript = StringUtil.convertStreamToString( fileUrl.openStream() );
				String safeXML = XmlUtil.getXml(textScript, "gXMLBuffer");
				// The XML declaration must be the first thing in the input, or SAX rejects the
				// document.
				safeXML = safeXML.trim();
				sp.parse(  new ByteArrayInputStream( safeXML.getBytes(StandardCharsets.UTF_8)) , this);
			} else {
				sp.parse( fileUrl.openStream(), this );
			}
		}catch(Exception ex){
			// Failures are only logged, so the map may be partly filled.
			logger.warn("", ex);
		}
		return;
	}

	/** given keyword frequency string, get keyword weight in the range of [ 0, 1 ] */
	public float getWeight(String strWeight) {
		// Return default score when the keyword has no field weight information. 
		if (strWeight == null || strWeight.isEmpty()) {
			return 0;
		}
		boolean bKeyword		= false;
		boolean bTitle			= false;

		int index = strWeight.indexOf(':');
		if ( index == -1 ) { // default keyword weight
			return 0;
		} else {
			String strEmphasis = strWeight.substring(0, index);
			String strFreq     = strWeight.substring(index + 1);
			int numOfOcc = StringUtil.countOf(strFreq, ',');
			try {
				int nEmphasis = Integer.parseInt(strEmphasis);
				bKeyword       = ( nEmphasis & keywordFlag) != 0;
				bTitle         = ( nEmphasis & TitleFlag) != 0;

				if (nEmphasis == 0)
				{
					// With no emphasis, use the frequency as the emphasis score.
					nEmphasis = numOfOcc;
				}
				else
				{
					// When emphasis is non-zero, use the emphasis flags.
					nEmphasis = emphasisToScore(nEmphasis);
				}

				// ULaw maps a score of 0 or more into [0, 1), and weakening by 0.5 lifts it into
				// [0.5, 1). For example, emphasis 0 with frequency "1,2,3" counts 2 commas, which
				// gives 2/3, then 0.833, and 0.278 on the default branch.
				float fWeightScore = rank_ULaw(nEmphasis);
				fWeightScore = rank_Weaken ( fWeightScore, WEIGHT_OF_SINGLE_WORD_SCORE );
				// The keyword flag is tested first, so when both flags are set it wins. The ranges
				// are about [0.5, 0.667) for keywords, [0.833, 1) for titles and [0.167, 0.333)
				// otherwise.
				if ( bKeyword ) {
					fWeightScore = 1.f/3 * fWeightScore + 1.f/3;
				} else if ( bTitle ) {
					fWeightScore = 1.f/3 * fWeightScore + 1.f/3 * 0x02;
				} else // default weight
				{
					fWeightScore = 1.f/3 * fWeightScore;
				}
				
				return fWeightScore;
			} catch(Exception ex) {
				// A non-numeric emphasis ends up here and gives weight 0.
				logger.warn("", ex);
			}
		}

		return 0;
	}

	public static float rank_Weaken ( float weight, float percent ) {
		// The percent is clamped to [0, 1], and the result moves linearly from 1 at 0 to the
		// weight at 1.
		float fPercent = percent < 0 ? 0 : ( percent > 1 ? 1 : percent );
		return 1.0f - fPercent + weight * fPercent;
	}

	public static float rank_ULaw ( float x ) {
		if ( x < 0 ) {
			return 0;
		}
		return ( 1 - 1 / (x + 1) );
	}

	/** 
	 * translate emphasis flags to emphasis score
	 * @param emphasis emphasis flags bit array
	 * @return emphasis score
	 */
	public static int emphasisToScore( int emphasis ) {
		int nScore = 0;

		// use only the low 6 bits of the emphasis.
		int nInc = 2;
		// The bit order is reversed, so bit 5 counts 2 and bit 0 counts 64. Bits 6 and 7, the
		// keyword and title flags, add nothing, so 0x41 scores 64 and 0x80 alone scores 0.
		for ( int i = 5; i >= 0; --i ) {
			int currBit = emphasis >> i;
			currBit &= 0x01;
			nScore += nInc * currBit;
			nInc *= 2;
		}

		return nScore;
	}

	@Override
	public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException {
		if ( attributes == null ) {
			return;
		}
		if ( qName.equals(SearchIndexData.strWhfwdata_TagKey7) ) {
			// keyword tag with old format
			bInsideKeyTag = true;
			// This clears the text left over from the previous key.
			strKeyText.setLength(0);
			strKeyName=attributes.getValue( SearchIndexData.strwhfwdata_AttrName7 );
		}else if (qName.equals( SearchIndexData.strWhfwdata_TagKey8 ) ) {
			strKeyName=attributes.getValue( SearchIndexData.strwhfwdata_AttrName8 );
			String strText = attributes.getValue( SearchIndexData.strWhfwdata_AttrTopic8 );
			Vector<SearchIndexData.TopicRecord> currFileIdxList = new Vector<SearchIndexData.TopicRecord>();
			StringTokenizer st = new StringTokenizer(strText, "|");
			// This is declared outside the loop, so a token with no ',' reuses the weight of the
			// last token that had one.
			String weightRecord = null;
			while (st.hasMoreTokens()) {
				String currToken = st.nextToken();
				currToken = StringUtil.trimString(currToken);
				// each file idx 'may' store the keyword weight 
				int index = currToken.indexOf(',');
				if ( index != -1 ) {
					weightRecord = currToken.substring(index + 1);
					currToken = currToken.substring(0, index);
				}
				// A token that is not a number throws out of the parse, which stops loading, but
				// the keywords stored so far remain.
				int value = Integer.parseInt(currToken);
				SearchIndexData.TopicRecord rec = new SearchIndexData.TopicRecord();
				rec.topicIndex      = value;
				rec.topicWeight     = getWeight(weightRecord);
				// add the idx 
				currFileIdxList.add(rec);
			}
			// A repeated key name replaces the earlier list.
			m_keywordsFileList.put(strKeyName, currFileIdxList);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ( qName.equals(SearchIndexData.strWhfwdata_TagKey7) ) {
			// keyword tag with old format
			bInsideKeyTag = false;
			strKeyName="";
		} else     if (qName.equals( SearchIndexData.strWhfwdata_TagKey8  ) ) {
			strKeyName="";
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if( bInsideKeyTag ) {
			// The parser may deliver text in several chunks, so the list is rebuilt from all the
			// text gathered so far, and the last put holds every index.
			Vector<SearchIndexData.TopicRecord> currFileIdxList = new Vector<SearchIndexData.TopicRecord>();
			strKeyText.append(ch, start, length);
			String strText = strKeyText.toString();
			StringTokenizer st = new StringTokenizer(strText, ",");
			while (st.hasMoreTokens()) {
				String currToken = st.nextToken();
				currToken = StringUtil.trimString(currToken);
				try {
					int value = Integer.parseInt(currToken);
					SearchIndexData.TopicRecord rec = new SearchIndexData.TopicRecord();
					rec.topicIndex = value;
					currFileIdxList.add(rec);
				}
				catch (NumberFormatException e) {
					// skip tokens that are not topic indexes
				}
			}
			m_keywordsFileList.put(strKeyName, currFileIdxList);
		}

	}
}
