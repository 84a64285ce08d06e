/*
 * Prepares text and tools for searching: it rewrites a query so that words with synonyms become OR
 * groups, picks a Lucene analyzer for a language name, and loads a stop-word list from a file. The
 * query rewrite and the stop-word loader both use the caller's Linguist stemmer, so stop words and
 * rewritten query terms are stemmed the same way. The methods share no state and can be called in
 * any order.
 */
package adobe.robohelp.server.search;

import adobe.robohelp.server.FileUtil;
import adobe.robohelp.server.LanguageUtil;
import adobe.robohelp.server.SearchIndexData;
import adobe.robohelp.server.SearchSynonym;
import adobe.robohelp.server.UnicodeFileReader;
import adobe.robohelp.server.XmlUtil;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.ru.RussianCharsets;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.memory.AnalyzerUtil;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchUtils 
{
	private final static Logger logger = Logger.getLogger(SearchUtils.class.getName());
	
	/**
	 * Splits the query into word-break segments, which include spaces and punctuation, and
	 * rebuilds it segment by segment, so the text between words is kept as it was.
	 */
	public static String replaceSynonyms(String query, ArrayList<SearchSynonym> synList, Locale locale, LanguageUtil.Linguist stemmer)
	{
		StringBuffer modifiedQuery = new StringBuffer("");
		
		BreakIterator brkIter = BreakIterator.getWordInstance(locale);
		brkIter.setText(query);
		com.ibm.icu.util.ULocale uLocale = com.ibm.icu.util.ULocale.forLocale(locale);
		if( uLocale == null )
			uLocale = new com.ibm.icu.util.ULocale("en_US");
		com.ibm.icu.text.Collator coll = com.ibm.icu.text.Collator.getInstance(uLocale);
		// Secondary strength makes comparisons ignore case but still tell accents apart, so "Car"
		// equals "car" while "resume" differs from "résumé".
		coll.setStrength(com.ibm.icu.text.Collator.SECONDARY);
		
		int nStart = brkIter.first();
		int nEnd = brkIter.next();
		String strCurrWord="";
		
		while( nEnd != BreakIterator.DONE )
		{
			strCurrWord = query.substring(nStart, nEnd);
			
			{
				String strTrimmed = strCurrWord.trim();
				
				strTrimmed = stemmer.getStemmedWord(strTrimmed);
				
				// If the trimmed, stemmed segment is empty, as for a run of spaces, the original
				// segment is copied unchanged.
				if( strTrimmed.isEmpty() == false )
				{
					String strNewQuery=strTrimmed;
					// The candidate group starts with the stem and the original word; it is used
					// only if at least one synonym pair matches.
					strNewQuery = strNewQuery +" OR "+strCurrWord;
					boolean bFoundSyn=false;
					//is strTrimmed (like word) exists in sysn list.if yes then add it as "OR" to query.
					for(SearchSynonym syn : synList)
					{
						//add synonyms
						if(coll.compare(syn.strOrg,strTrimmed) == 0 
								|| coll.compare(syn.strOrg,strCurrWord) == 0)
						{
							// A pair matches in either direction, and every matching pair adds to
							// the group. For example, if the stemmer turns "Cars" into "car" and a
							// pair maps "car" to "auto", the group becomes "(car OR Cars OR auto
							// OR " plus the stem of "auto" and ")".
							strNewQuery = strNewQuery + " OR " + syn.strSyn + " OR " + stemmer.getStemmedWord(syn.strSyn);
							bFoundSyn = true;
						}
						//add original word
						else if(coll.compare(syn.strSyn,strTrimmed) == 0 
								|| coll.compare(syn.strSyn,strCurrWord) == 0)
						{
							strNewQuery = strNewQuery + " OR " + syn.strOrg + " OR " + stemmer.getStemmedWord(syn.strOrg);
							bFoundSyn = true;
						}
					}
					
					//if synonyms does not exist
					//then simply add current word to query.
					if(bFoundSyn)
					{
						// Parentheses keep the OR group together as one unit in the rebuilt query.
						// With no match, only the unstemmed word is appended and the stem is
						// dropped.
						strNewQuery ="("+strNewQuery+")";
						modifiedQuery.append(strNewQuery  );
					}
					else
					{
						modifiedQuery.append(strCurrWord);
					}
				}
				else
					modifiedQuery.append(strCurrWord);
			}
			// The end of this segment becomes the start of the next; the loop ends when the
			// iterator returns DONE.
			nStart = nEnd;
			nEnd = brkIter.next();
		}
		
		return modifiedQuery.toString();
	}
	
	/**
	 * Language names are compared without regard to case. A null, empty or unlisted language gets
	 * a StandardAnalyzer wrapped with Porter stemming. The Chinese and Greek analyzers are built
	 * without the given stop words.
	 */
	public static Analyzer getAnalyzer( String strLang, String[] stopWords )
	{
		Analyzer analyzer=null;
		if( strLang!= null && strLang.isEmpty() == false )
		{
			if( strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_JAPANESE) || strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_KOREAN) )
			{
				analyzer = new CJKAnalyzer( stopWords );
			}
			else if( strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_CHINESE_SIMPLIFIED) || strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_CHINESE_TRADITIONAL) )
			{
				analyzer = new ChineseAnalyzer();
			}
			else if( strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_GERMAN) || strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_GERMAN_SWISS) )
			{
				analyzer = new GermanAnalyzer( stopWords );
			}
			else if( strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_CZECH) )
			{
				analyzer = new CzechAnalyzer( stopWords );
			}
			else if( strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_RUSSIAN) )
			{
				analyzer = new RussianAnalyzer( RussianCharsets.UnicodeRussian, stopWords );
			}
			else if( strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_PORTUGUESE_BRAZILIAN) )
			{
				analyzer = new BrazilianAnalyzer( stopWords );
			}
			else if (strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_GREEK))
			{
				analyzer = new GreekAnalyzer();
			}
			else if (strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_FRENCH) || strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_FRENCH_CANADIAN))
			{
				analyzer = new FrenchAnalyzer(stopWords);
			}
			else if(strLang.equalsIgnoreCase(LanguageUtil.strPPF7_LANG_DUTCH))
			{
				analyzer = new DutchAnalyzer(stopWords);
			}
			else
			{
				StandardAnalyzer std = new StandardAnalyzer( stopWords );
				analyzer = AnalyzerUtil.getPorterStemmerAnalyzer( std );
			}
		}
		else
		{
			StandardAnalyzer std = new StandardAnalyzer( stopWords );
			analyzer = AnalyzerUtil.getPorterStemmerAnalyzer( std );
		}
		
		return analyzer;
	}
	
	/**
	 * The file extension picks the parser. For .xml, one attribute is read from each wd element.
	 * For .js, the XML held in the gXMLBuffer variable is extracted and read line by line. Any
	 * other file is read line by line directly. Failures are logged, and the words gathered so far
	 * are returned; the list is empty if none were read.
	 */
	public static ArrayList<String> loadStopWords(String strStopFile, String strLangId, LanguageUtil.Linguist pLinguist)
	{
		ArrayList<String> arrStopWords = new ArrayList<String>(); 
		FileInputStream in = null;
		
		try
		{
			// The language ID becomes the locale used for lowercasing, so case folding follows
			// that language's rules.
			Locale locale = new Locale(strLangId);
			
			UnicodeFileReader read = null;
			String ext = FileUtil.getFileExtension(strStopFile);
			if( ext.equalsIgnoreCase(".xml") )
			{
				XmlUtil synXML = new XmlUtil(strStopFile);
				NodeList synNodes = synXML.getNodeList("//wd");
				for(int i = 0; i < synNodes.getLength(); i++)
				{
					Node synNode = synNodes.item(i);
					NamedNodeMap attrs = synNode.getAttributes();
					Node orgNode = attrs.getNamedItem(SearchIndexData.strwhfwdata_AttrName7);
					if( orgNode != null )
						arrStopWords.add(orgNode.getNodeValue().toLowerCase(locale));
				}
			}
			else
			{
				if( ext.equalsIgnoreCase(".js") )
				{
					String textScript = new String(Files.readAllBytes(Paths.get(strStopFile)), StandardCharsets.UTF_8);
					String xml = XmlUtil.getXml(textScript, "gXMLBuffer").trim( );
					read = new UnicodeFileReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
				}
				else
				{
					read = new UnicodeFileReader( new FileInputStream(strStopFile) );
				}
	
				BufferedReader bfr=new BufferedReader(read);
				String strLine="";
				while((strLine = bfr.readLine())!=null)
				{
					strLine = strLine.trim();
					strLine = strLine.toLowerCase(locale);
					// Each line is stored trimmed, lowercased and stemmed; a line left empty after
					// these steps is skipped.
					strLine = pLinguist.getStemmedWord(strLine);
					if( strLine.isEmpty() == false )
						arrStopWords.add(strLine);
				}
	
				bfr.close();
			}
		}
		catch(Exception ex)
		{
			logger.warn("",ex);
		}
		finally
		{
			try
			{
				if( in != null )
					in.close();
			}
			catch(Exception ex){}
		}
		
		return arrStopWords;
	}
}
