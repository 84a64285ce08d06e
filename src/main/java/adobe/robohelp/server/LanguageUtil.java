/*
 * Converts language identifiers given in three forms (native display names, upper-case codes such
 * as "DE" or "PT-BR", and locale-style ids such as "de_DE") to one canonical id, and hands out a
 * per-language Linguist that recognises boolean search operators and may stem words. The static
 * initializer fills every identifier string and builds exactly one instance of each linguist, and
 * getLinguist returns those shared instances. Linguist_English strips English suffixes, while
 * Linguist_Dumb and every language class below it return words unchanged and only add native
 * operator words on top of the English ones. addSynonymsForTerm ties these together by stemming a
 * search term with a chosen linguist and collecting the synonyms whose source word equals the
 * stem.
 */
package adobe.robohelp.server;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Handles the conversion of language ID strings, and provides the
 * per-language linguists used for search.
 */
public class LanguageUtil {
    
    /**
     * Native display names, which LanguageConvert matches case-insensitively and maps to the
     * upper-case codes below.
     */
    public static String strPPF_LANG_ENGLISH;
    public static String strPPF_LANG_SPANISH;
    public static String strPPF_LANG_DANISH;
    public static String strPPF_LANG_GERMAN;
    public static String strPPF_LANG_FRENCH;
    public static String strPPF_LANG_ITALIAN;
    public static String strPPF_LANG_NETHERLANDS;
    public static String strPPF_LANG_NORWEGIAN;
    public static String strPPF_LANG_PORT_BRAZIL;
    public static String strPPF_LANG_PORT_PORTUGAL;
    public static String strPPF_LANG_SWEDISH;
    
    public static String strISOLI_LANG_ENGLISH;        //the standard ISO language designation
    public static String strISOLI_LANG_SPANISH;
    public static String strISOLI_LANG_DANISH;
    public static String strISOLI_LANG_GERMAN;
    public static String strISOLI_LANG_FRENCH;
    public static String strISOLI_LANG_ITALIAN;
    public static String strISOLI_LANG_NETHERLANDS;
    public static String strISOLI_LANG_NORWEGIAN;
    public static String strISOLI_LANG_PORT_BRAZIL;
    public static String strISOLI_LANG_PORT_PORTUGAL;
    public static String strISOLI_LANG_SWEDISH;
    /**
     * Returned by LanguageConvert for any input it does not recognise, and also accepted as an
     * input that maps to itself; getLinguist has no entry for it, so it yields the Dumb linguist.
     */
    public static String strISOLI_LANG_NONE;

    /**
     * Locale-style ids pass through LanguageConvert unchanged; these first twelve each select a
     * specific linguist in getLinguist.
     */
    public static String strPPF7_LANG_DANISH;
    public static String strPPF7_LANG_GERMAN;
    public static String strPPF7_LANG_ENGLISH_US;
    public static String strPPF7_LANG_ENGLISH_UK;
    public static String strPPF7_LANG_SPANISH_MODERN;
    public static String strPPF7_LANG_FRENCH;
    public static String strPPF7_LANG_ITALIAN;
    public static String strPPF7_LANG_DUTCH;
    public static String strPPF7_LANG_NORWEGIAN_BOKMAL;
    public static String strPPF7_LANG_PORTUGUESE_BRAZILIAN;
    public static String strPPF7_LANG_SWEDISH;
    public static String strPPF7_LANG_PORTUGUESE;

    /**
     * From here to the end of the block, ids are recognised by LanguageConvert but have no branch
     * in getLinguist, so they get the Dumb linguist.
     */
    public static String strPPF7_LANG_JAPANESE;
    public static String strPPF7_LANG_GREEK;
    public static String strPPF7_LANG_FINNISH;
    public static String strPPF7_LANG_CATALAN;
    public static String strPPF7_LANG_RUSSIAN;

    public static String strPPF7_LANG_BULGARIAN;
    public static String strPPF7_LANG_CZECH;
    public static String strPPF7_LANG_POLISH;
    public static String strPPF7_LANG_ROMANIAN;
    public static String strPPF7_LANG_TURKISH;
    public static String strPPF7_LANG_HUNGARIAN;
    public static String strPPF7_LANG_CROATIAN;
    public static String strPPF7_LANG_ESTONIAN;
    public static String strPPF7_LANG_LATVIAN;
    public static String strPPF7_LANG_LITHUANIAN;
    public static String strPPF7_LANG_SLOVENIAN;
    public static String strPPF7_LANG_KOREAN;
    public static String strPPF7_LANG_CHINESE_TRADITIONAL;
    public static String strPPF7_LANG_CHINESE_SIMPLIFIED;
    public static String strPPF7_LANG_THAI;
    public static String strPPF7_LANG_VIETNAMESE;
    public static String strPPF7_LANG_NORWEGIAN_NYNORSK;
    public static String strPPF7_LANG_FRENCH_CANADIAN;
    public static String strPPF7_LANG_GERMAN_SWISS;
    
    /**
     * One shared instance per language, built in the static block; every getLinguist caller
     * receives these same objects.
     */
    public static Linguist_Dumb        m_Linguist_Dumb;
    public static Linguist_English     m_Linguist_English;
    public static Linguist_German      m_Linguist_German;
    public static Linguist_Swedish     m_Linguist_Swedish;
    public static Linguist_Norwegian   m_Linguist_Norwegian;
    public static Linguist_Danish      m_Linguist_Danish;
    public static Linguist_Portuguese  m_Linguist_Portuguese;
    public static Linguist_Brazilian   m_Linguist_Brazilian;
    public static Linguist_Dutch       m_Linguist_Dutch;
    public static Linguist_Italian     m_Linguist_Italian;
    public static Linguist_French      m_Linguist_French;
    public static Linguist_Spanish     m_Linguist_Spanish;

    // hardwire the language strings
    static {
        // All identifier strings are assigned here rather than at declaration, so they hold their
        // values before any static method of the class can run.
        strPPF_LANG_ENGLISH = "English";
        strPPF_LANG_SPANISH = "Español";
        strPPF_LANG_DANISH = "Dansk";
        strPPF_LANG_GERMAN = "Deutsch";
        strPPF_LANG_FRENCH = "Français";
        strPPF_LANG_ITALIAN = "Italiano";
        strPPF_LANG_NETHERLANDS = "Nederlands";
        strPPF_LANG_NORWEGIAN = "Norsk";
        strPPF_LANG_PORT_BRAZIL = "Português(Brasil)";
        strPPF_LANG_PORT_PORTUGAL = "Português(Portugal)";
        strPPF_LANG_SWEDISH = "Svenska";
        
        strISOLI_LANG_ENGLISH = "EN";
        strISOLI_LANG_SPANISH = "ES";
        strISOLI_LANG_DANISH = "DA";
        strISOLI_LANG_GERMAN = "DE";
        strISOLI_LANG_FRENCH = "FR";
        strISOLI_LANG_ITALIAN = "IT";
        strISOLI_LANG_NETHERLANDS = "NL";
        strISOLI_LANG_NORWEGIAN = "NO";
        strISOLI_LANG_PORT_BRAZIL = "PT-BR";
        strISOLI_LANG_PORT_PORTUGAL = "PT";
        strISOLI_LANG_SWEDISH = "SV";
        strISOLI_LANG_NONE = "NEUTRAL";
        
        strPPF7_LANG_DANISH = "da_DK";
        strPPF7_LANG_GERMAN = "de_DE";
        strPPF7_LANG_ENGLISH_US = "en_US";
        strPPF7_LANG_ENGLISH_UK = "en_UK";
        strPPF7_LANG_SPANISH_MODERN = "es_ES";
        strPPF7_LANG_FRENCH = "fr_FR";
        strPPF7_LANG_ITALIAN = "it_IT";
        strPPF7_LANG_DUTCH = "nl_NL";
        strPPF7_LANG_NORWEGIAN_BOKMAL = "no_NO";
        strPPF7_LANG_PORTUGUESE_BRAZILIAN = "pt_BR";
        strPPF7_LANG_SWEDISH = "sv_SE";
        strPPF7_LANG_PORTUGUESE = "pt_PT";

        strPPF7_LANG_JAPANESE = "ja_JP";
        strPPF7_LANG_GREEK = "el_GR";
        strPPF7_LANG_FINNISH = "fi_FI";
        strPPF7_LANG_CATALAN = "ca_ES";
        strPPF7_LANG_RUSSIAN = "ru_RU";

        strPPF7_LANG_BULGARIAN = "bg_BG";
        strPPF7_LANG_CZECH = "cs_CZ";
        strPPF7_LANG_POLISH = "pl_PL";
        strPPF7_LANG_ROMANIAN = "ro_RO";
        strPPF7_LANG_TURKISH = "tr_TR";
        strPPF7_LANG_HUNGARIAN = "hu_HU";
        strPPF7_LANG_CROATIAN = "hr_HR";
        strPPF7_LANG_ESTONIAN = "et_ET";
        strPPF7_LANG_LATVIAN = "lv_LV";
        strPPF7_LANG_LITHUANIAN = "lt_LT";
        strPPF7_LANG_SLOVENIAN = "sl_SI";
        strPPF7_LANG_KOREAN = "ko_KP";
        strPPF7_LANG_CHINESE_TRADITIONAL = "zh_TW";
        strPPF7_LANG_CHINESE_SIMPLIFIED = "zh_CN";
        strPPF7_LANG_THAI = "th_TH";
        strPPF7_LANG_VIETNAMESE = "vi_VN";
        strPPF7_LANG_NORWEGIAN_NYNORSK = "nn_NO";
        strPPF7_LANG_FRENCH_CANADIAN = "fr_CA";
        strPPF7_LANG_GERMAN_SWISS = "de_CH";

        // Danish, Portuguese and Brazilian have no constructor of their own, so they take the
        // no-argument path down to Linguist_English and carry no native operator words.
        m_Linguist_Dumb        = new Linguist_Dumb();
        m_Linguist_English     = new Linguist_English();
        m_Linguist_German      = new Linguist_German();
        m_Linguist_Swedish     = new Linguist_Swedish();
        m_Linguist_Norwegian   = new Linguist_Norwegian();
        m_Linguist_Danish      = new Linguist_Danish();
        m_Linguist_Portuguese  = new Linguist_Portuguese();
        m_Linguist_Brazilian   = new Linguist_Brazilian();
        m_Linguist_Dutch       = new Linguist_Dutch();
        m_Linguist_Italian     = new Linguist_Italian();
        m_Linguist_French      = new Linguist_French();
        m_Linguist_Spanish     = new Linguist_Spanish();
    }

    /**
     * Takes the language string and converts it to the corresponding ISO entry
     * @param strLanguage language name or id
     * @return the matching language id, or NEUTRAL if unknown
     */
    public static String LanguageConvert( String strLanguage ) {
        
        // Display names match regardless of case, so "deutsch" or "DEUTSCH" both return "DE"; a
        // null argument throws NullPointerException at this first call.
        if ( strLanguage.equalsIgnoreCase( strPPF_LANG_ENGLISH ) ) {
            return LanguageUtil.strISOLI_LANG_ENGLISH;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_SPANISH ) ) {
            return LanguageUtil.strISOLI_LANG_SPANISH;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_DANISH ) ) {
            return LanguageUtil.strISOLI_LANG_DANISH;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_GERMAN ) ) {
            return LanguageUtil.strISOLI_LANG_GERMAN;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_FRENCH ) ) {
            return LanguageUtil.strISOLI_LANG_FRENCH;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_ITALIAN ) ) {
            return LanguageUtil.strISOLI_LANG_ITALIAN;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_NETHERLANDS ) ) {
            return LanguageUtil.strISOLI_LANG_NETHERLANDS;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_NORWEGIAN ) ) {
            return LanguageUtil.strISOLI_LANG_NORWEGIAN;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_PORT_BRAZIL ) ) {
            return LanguageUtil.strISOLI_LANG_PORT_BRAZIL;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_PORT_PORTUGAL ) ) {
            return LanguageUtil.strISOLI_LANG_PORT_PORTUGAL;
        } else if ( strLanguage.equalsIgnoreCase( strPPF_LANG_SWEDISH ) ) {
            return LanguageUtil.strISOLI_LANG_SWEDISH;
        } else if ( strLanguage.equals( strISOLI_LANG_ENGLISH ) ) {
            return strISOLI_LANG_ENGLISH;
        } else if ( strLanguage.equals( strISOLI_LANG_SPANISH ) ) {
            return strISOLI_LANG_SPANISH;
        } else if ( strLanguage.equals( strISOLI_LANG_DANISH ) ) {
            return strISOLI_LANG_DANISH;
        } else if ( strLanguage.equals( strISOLI_LANG_GERMAN ) ) {
            return strISOLI_LANG_GERMAN;
        } else if ( strLanguage.equals( strISOLI_LANG_FRENCH ) ) {
            return strISOLI_LANG_FRENCH;
        } else if ( strLanguage.equals( strISOLI_LANG_ITALIAN ) ) {
            return strISOLI_LANG_ITALIAN;
        } else if ( strLanguage.equals( strISOLI_LANG_NETHERLANDS ) ) {
            return strISOLI_LANG_NETHERLANDS;
        } else if ( strLanguage.equals( strISOLI_LANG_NORWEGIAN ) ) {
            return strISOLI_LANG_NORWEGIAN;
        } else if ( strLanguage.equals( strISOLI_LANG_PORT_BRAZIL ) ) {
            return strISOLI_LANG_PORT_BRAZIL;
        } else if ( strLanguage.equals( strISOLI_LANG_PORT_PORTUGAL ) ) {
            return strISOLI_LANG_PORT_PORTUGAL;
        } else if ( strLanguage.equals( strISOLI_LANG_SWEDISH ) ) {
            return strISOLI_LANG_SWEDISH;
        } else if (strLanguage.equals(strISOLI_LANG_NONE)) {
            return strISOLI_LANG_NONE;
        } else if (strLanguage.equals(strPPF7_LANG_DANISH)) {
            return strPPF7_LANG_DANISH;
        } else if (strLanguage.equals(strPPF7_LANG_GERMAN)) {
            return strPPF7_LANG_GERMAN;
        } else if (strLanguage.equals(strPPF7_LANG_ENGLISH_US)) {
            return strPPF7_LANG_ENGLISH_US;
        } else if (strLanguage.equals(strPPF7_LANG_ENGLISH_UK)) {
            return strPPF7_LANG_ENGLISH_UK;
        } else if (strLanguage.equals(strPPF7_LANG_SPANISH_MODERN)) {
            return strPPF7_LANG_SPANISH_MODERN;
        } else if (strLanguage.equals(strPPF7_LANG_FRENCH)) {
            return strPPF7_LANG_FRENCH;
        } else if (strLanguage.equals(strPPF7_LANG_ITALIAN)) {
            return strPPF7_LANG_ITALIAN;
        } else if (strLanguage.equals(strPPF7_LANG_DUTCH)) {
            return strPPF7_LANG_DUTCH;
        } else if (strLanguage.equals(strPPF7_LANG_NORWEGIAN_BOKMAL)) {
            return strPPF7_LANG_NORWEGIAN_BOKMAL;
        } else if (strLanguage.equals(strPPF7_LANG_PORTUGUESE_BRAZILIAN)) {
            return strPPF7_LANG_PORTUGUESE_BRAZILIAN;
        } else if (strLanguage.equals(strPPF7_LANG_SWEDISH)) {
            return strPPF7_LANG_SWEDISH;
        } else if (strLanguage.equals(strPPF7_LANG_PORTUGUESE)) {
            return strPPF7_LANG_PORTUGUESE;
        } else if (strLanguage.equals(strPPF7_LANG_JAPANESE)) {
            return strPPF7_LANG_JAPANESE;
        } else if (strLanguage.equals(strPPF7_LANG_GREEK)) {
            return strPPF7_LANG_GREEK;
        } else if (strLanguage.equals(strPPF7_LANG_FINNISH)) {
            return strPPF7_LANG_FINNISH;
        } else if (strLanguage.equals(strPPF7_LANG_CATALAN)) {
            return strPPF7_LANG_CATALAN;
        } else if (strLanguage.equals(strPPF7_LANG_RUSSIAN)) {
            return strPPF7_LANG_RUSSIAN;
        } else if (strLanguage.equals(strPPF7_LANG_BULGARIAN)) {
            return strPPF7_LANG_BULGARIAN;
        } else if (strLanguage.equals(strPPF7_LANG_CZECH)) {
            return strPPF7_LANG_CZECH;
        } else if (strLanguage.equals(strPPF7_LANG_POLISH)) {
            return strPPF7_LANG_POLISH;
        } else if (strLanguage.equals(strPPF7_LANG_ROMANIAN)) {
            return strPPF7_LANG_ROMANIAN;
        } else if (strLanguage.equals(strPPF7_LANG_TURKISH)) {
            return strPPF7_LANG_TURKISH;
        } else if (strLanguage.equals(strPPF7_LANG_HUNGARIAN)) {
            return strPPF7_LANG_HUNGARIAN;
        } else if (strLanguage.equals(strPPF7_LANG_CROATIAN)) {
            return strPPF7_LANG_CROATIAN;
        } else if (strLanguage.equals(strPPF7_LANG_ESTONIAN)) {
            return strPPF7_LANG_ESTONIAN;
        } else if (strLanguage.equals(strPPF7_LANG_LATVIAN)) {
            return strPPF7_LANG_LATVIAN;
        } else if (strLanguage.equals(strPPF7_LANG_LITHUANIAN)) {
            return strPPF7_LANG_LITHUANIAN;
        } else if (strLanguage.equals(strPPF7_LANG_SLOVENIAN)) {
            return strPPF7_LANG_SLOVENIAN;
        } else if (strLanguage.equals(strPPF7_LANG_KOREAN)) {
            return strPPF7_LANG_KOREAN;
        } else if (strLanguage.equals(strPPF7_LANG_CHINESE_TRADITIONAL)) {
            return strPPF7_LANG_CHINESE_TRADITIONAL;
        } else if (strLanguage.equals(strPPF7_LANG_CHINESE_SIMPLIFIED)) {
            return strPPF7_LANG_CHINESE_SIMPLIFIED;
        } else if (strLanguage.equals(strPPF7_LANG_THAI)) {
            return strPPF7_LANG_THAI;
        } else if (strLanguage.equals(strPPF7_LANG_VIETNAMESE)) {
            return strPPF7_LANG_VIETNAMESE;
        } else if (strLanguage.equals(strPPF7_LANG_NORWEGIAN_NYNORSK)) {
            return strPPF7_LANG_NORWEGIAN_NYNORSK;
        } else if (strLanguage.equals(strPPF7_LANG_FRENCH_CANADIAN)) {
            return strPPF7_LANG_FRENCH_CANADIAN;
        } else if (strLanguage.equals(strPPF7_LANG_GERMAN_SWISS)) {
            return strPPF7_LANG_GERMAN_SWISS;
        } else {
            // Any unmatched input, including the empty string, falls through to here.
            return strISOLI_LANG_NONE;
        }
    }
    
    /**
     * Word categories queried through isWordOfType; Operator means any one of the three specific
     * operators, and no linguist shown here ever answers true for Stop.
     */
    public static enum Linguist_ty {
        Stop,
        Operator,
        OperatorAnd,
        OperatorOr,
        OperatorNot
    }
    
    /**
     * Contract shared by all linguists: classify a query word, and reduce a word to the form used
     * for matching.
     */
    static public interface Linguist {
        boolean isWordOfType(String strWord, Linguist_ty eType);
        String getStemmedWord(String strWord);
    };
    
    /**
     * Base linguist: always recognises the English operator words and optionally a set of native
     * ones, and strips English suffixes in getStemmedWord.
     */
    public static class Linguist_English implements Linguist {
        
        /**
         * Set only by the three-argument constructor; while false, m_strAnd, m_strOr and m_strNot
         * are never consulted.
         */
        protected boolean m_bHaveForeignWords = false;
        protected String m_strAnd="and", m_strOr="or", m_strNot="not";
        
        /**
         * Suffixes tried in list order, and the first one that matches decides the stem, so the
         * order of the add calls in init changes results.
         */
        protected Vector<String> s_arrStems_English;
        
        /**
         * Called by both constructors, so every instance, including subclasses that never stem,
         * gets a filled suffix list.
         */
        public void init() {
            s_arrStems_English = new Vector<String>();
            s_arrStems_English.add("e");
            s_arrStems_English.add("ed");
            s_arrStems_English.add("es");
            s_arrStems_English.add("er");
            s_arrStems_English.add("s");
            s_arrStems_English.add("ing");
            s_arrStems_English.add("ly");
            s_arrStems_English.add("ingly");
        }

        public Linguist_English() { 
            init(); 
        }

        /**
         * Native operator words are added on top of the English ones, not in place of them,
         * because isWordOfType still checks "and", "or" and "not" afterwards.
         */
        public Linguist_English(String strAnd, String strOr, String strNot) {
            m_bHaveForeignWords = true;
            m_strAnd = strAnd;
            m_strOr = strOr;
            m_strNot = strNot;
            init();
        }
        
        /**
         * Comparisons ignore case throughout, so "AND", "And" and "and" are treated alike.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
            
            boolean bResult = false;
            
            if (eType == Linguist_ty.Operator) {
                // These calls go through dynamic dispatch to the subclass override; for
                // Linguist_Italian, asking whether "ed" is an Operator reaches Italian's
                // OperatorAnd check and returns true. Each inner call passes a specific type, so
                // the recursion stops after one level.
                if (    isWordOfType(strWord, Linguist_ty.OperatorAnd) 
                     || isWordOfType(strWord, Linguist_ty.OperatorOr) 
                     || isWordOfType(strWord, Linguist_ty.OperatorNot) 
                   ) {
                    bResult = true;
                }
            }
            
            // Native words are checked before the English ones; with the German linguist both
            // "und" and "and" count as OperatorAnd.
            if (m_bHaveForeignWords) {
                if (eType == Linguist_ty.OperatorAnd) {
                    if (strWord.equalsIgnoreCase(m_strAnd)) {
                        bResult = true;
                    }
                }
                if (eType == Linguist_ty.OperatorOr) {
                    if (strWord.equalsIgnoreCase(m_strOr)) {
                        bResult = true;
                    }
                }
                if (eType == Linguist_ty.OperatorNot) {
                    if (strWord.equalsIgnoreCase(m_strNot)) {
                        bResult = true;
                    }
                }
            }
            
            // The English fallback is skipped only when a native word already matched, so English
            // operators stay valid in every language.
            if (!bResult) {
                if (eType == Linguist_ty.OperatorAnd) {
                    if (strWord.equalsIgnoreCase("and")) {
                        bResult = true;
                    }
                }
                
                if (eType == Linguist_ty.OperatorOr) {
                    
                    if (strWord.equalsIgnoreCase("or")) {
                        bResult = true;
                    }
                }
                
                if (eType == Linguist_ty.OperatorNot) {        
                    if (strWord.equalsIgnoreCase("not")) {
                        bResult = true;
                    }
                }
            }
            
            return bResult;
        }
        
        /**
         * Returns the word minus the first matching suffix, with one letter of a doubled pair also
         * removed, or the unchanged word when no suffix applies or the stem would be a single
         * character.
         */
        public String getStemmedWord(String strWord) {
            
            boolean bResult = false;
            
            int iStem = 0;
            int nNumStems = s_arrStems_English.size();
            int nStemPos = 0;
            
            String csStem = "";
            
            // Stops at the first suffix that matches; "dogs" fails on "e", "ed", "es" and "er",
            // then matches "s" and becomes "dog".
            while ( iStem < nNumStems ) {
                // Index where the suffix would start; it is zero or negative when the suffix is as
                // long as or longer than the word.
                nStemPos = strWord.length() - s_arrStems_English.elementAt( iStem ).length();
                
                // Requiring a positive start means a word that is only a suffix, such as "s" or
                // "ing", is never stripped to nothing.
                if (    nStemPos > 0 
                     && strWord.substring(nStemPos).equalsIgnoreCase( s_arrStems_English.elementAt( iStem ) )
                   ) {
                    csStem = strWord;
                    //
                    // heuristic...
                    // if the remaining word ends with a doubled letter, drop one of them.
                    // Ie: "RUNNING" -> "RUN".
                    //
                    if ( nStemPos >= 2 && ( strWord.charAt( nStemPos - 2 ) == strWord.charAt( nStemPos - 1 ) ) ) {
                        // Removes one of the doubled letters along with the suffix; "stopped"
                        // matches "ed" at index 5, characters 3 and 4 are both 'p', so the result
                        // is "stop". The nStemPos check before it keeps charAt from reading a
                        // negative index.
                        csStem = csStem.substring( 0, nStemPos - 1 );
                    } else {
                        // No doubled letter, so only the suffix goes; "played" with "ed" at index
                        // 4 gives "play".
                        csStem = csStem.substring( 0, nStemPos );
                    }
                    bResult = true;
                    break;
                }
                iStem += 1;
            }            
            
            // Rejects one-letter stems; "as" matches "s" at index 1 and would leave "a", so "as"
            // is returned unchanged.
            if ( bResult && csStem.length() > 1 ) {
                return csStem;
            }
            
            return strWord;
        }
        
    };
    
    /**
     * Keeps all operator recognition from Linguist_English but returns words unstemmed; every
     * language class below inherits this stemming behaviour.
     */
    public static class Linguist_Dumb extends Linguist_English 
    {
        /**
         * The implicit super() call runs Linguist_English(), so this instance knows only the
         * English operator words.
         */
        public Linguist_Dumb() { }
        
        public Linguist_Dumb(String strAnd, String strOr, String strNot) {
            super(strAnd, strOr, strNot);
        }
        
        /**
         * Identity stemming; synonym lookup through addSynonymsForTerm then compares the term
         * exactly as typed.
         */
        public String getStemmedWord(String szWord) {
            return szWord;
        }
    };
    
    /**
     * Adds "und", "oder" and "nicht" as native operators.
     */
    public static class Linguist_German extends Linguist_Dumb
    {
        public Linguist_German() {
            super("und", "oder", "nicht");
        }
        
        /**
         * bResult is false on entry, so the inherited check always runs and decides the result.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
            
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };

    /**
     * Adds "och", "eller" and "inte" as native operators.
     */
    public static class Linguist_Swedish extends Linguist_Dumb
    {
        public Linguist_Swedish() {
            super("och", "eller", "inte");
        }
        
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
            
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Adds "og", "eller" and "ikke" as native operators.
     */
    public static class Linguist_Norwegian extends Linguist_Dumb
    {
        public Linguist_Norwegian() {
            super("og", "eller", "ikke");
        }
        
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
            
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * With no constructor, the default one chains to Linguist_Dumb() and then Linguist_English(),
     * so only "and", "or" and "not" are operators.
     */
    public static class Linguist_Danish extends Linguist_Dumb
    {
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
        
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Built through the default constructor chain, so only the English operator words are
     * recognised.
     */
    public static class Linguist_Portuguese extends Linguist_Dumb
    {
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
        
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Built through the default constructor chain, so only the English operator words are
     * recognised.
     */
    public static class Linguist_Brazilian extends Linguist_Dumb
    {
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
        
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Adds "en", "of" and "niet" as native operators.
     */
    public static class Linguist_Dutch extends Linguist_Dumb
    {
        public Linguist_Dutch() {
            super("en", "of", "niet");
        }
        
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
        
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Adds "e", "o" and "non" as native operators; its override also accepts "ed" for AND.
     */
    public static class Linguist_Italian extends Linguist_Dumb
    {
        public Linguist_Italian() {
            super("e", "o", "non");
        }
        
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
        
            boolean bResult = false;
            
            // "ed" is a second native AND word, checked before the inherited words, so "e", "ed"
            // and "and" all count as OperatorAnd.
            if (eType == Linguist_ty.OperatorAnd) {
                if (strWord.equalsIgnoreCase("ed")) {
                    bResult = true;
                }
            }
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Adds "et", "ou" and "ne" as native operators.
     */
    public static class Linguist_French extends Linguist_Dumb
    {
        public Linguist_French() {
            super("et", "ou", "ne");
        }
        
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
                    
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Adds "y", "o" and "no" as native operators, so a lone "o" in a query counts as OR.
     */
    public static class Linguist_Spanish extends Linguist_Dumb
    {
        public Linguist_Spanish() {
            super("y", "o", "no");
        }
        
        /**
         * The result is always that of the inherited check, since bResult starts false.
         */
        public boolean isWordOfType(String strWord, Linguist_ty eType) {
                    
            boolean bResult = false;
            
            if (!bResult) {
                bResult = super.isWordOfType(strWord, eType);
            }
            
            return bResult;
        }
    };
    
    /**
     * Selects the shared linguist by exact, case-sensitive id; both the upper-case codes and the
     * first twelve locale ids are accepted, and a null id throws NullPointerException.
     */
    static public Linguist getLinguist(String strLangId) {
        
        // Default for every id without a branch, such as "NEUTRAL", "en" or "ja_JP", so those
        // languages get operator recognition but no stemming.
        Linguist ret = m_Linguist_Dumb;
        if (strLangId.equals(strISOLI_LANG_ENGLISH)) {
            ret = m_Linguist_English;
        } else if (strLangId.equals(strISOLI_LANG_SPANISH)) {
            ret = m_Linguist_Spanish;
        } else if (strLangId.equals(strISOLI_LANG_DANISH)) {
            ret = m_Linguist_Danish;
        } else if (strLangId.equals(strISOLI_LANG_GERMAN)) {
            ret = m_Linguist_German;
        } else if (strLangId.equals(strISOLI_LANG_FRENCH)) {
            ret = m_Linguist_French;
        } else if (strLangId.equals(strISOLI_LANG_ITALIAN)) {
            ret = m_Linguist_Italian;
        } else if (strLangId.equals(strISOLI_LANG_NETHERLANDS)) {
            ret = m_Linguist_Dutch;
        } else if (strLangId.equals(strISOLI_LANG_NORWEGIAN)) {
            ret = m_Linguist_Norwegian;
        } else if (strLangId.equals(strISOLI_LANG_PORT_BRAZIL)) {
            ret = m_Linguist_Brazilian;
        } else if (strLangId.equals(strISOLI_LANG_PORT_PORTUGAL)) {
            ret = m_Linguist_Portuguese;
        } else if (strLangId.equals(strISOLI_LANG_SWEDISH)) {
            ret = m_Linguist_Swedish;
        } else if (strLangId.equals(strPPF7_LANG_DANISH)) {
            ret = m_Linguist_Danish;
        } else if (strLangId.equals(strPPF7_LANG_GERMAN)) {
            ret = m_Linguist_German;
        } else if (strLangId.equals(strPPF7_LANG_ENGLISH_US)) {
            ret = m_Linguist_English;
        } else if (strLangId.equals(strPPF7_LANG_ENGLISH_UK)) {
            ret = m_Linguist_English;
        } else if (strLangId.equals(strPPF7_LANG_SPANISH_MODERN)) {
            ret = m_Linguist_Spanish;
        } else if (strLangId.equals(strPPF7_LANG_FRENCH)) {
            ret = m_Linguist_French;
        } else if (strLangId.equals(strPPF7_LANG_ITALIAN)) {
            ret = m_Linguist_Italian;
        } else if (strLangId.equals(strPPF7_LANG_DUTCH)) {
            ret = m_Linguist_Dutch;
        } else if (strLangId.equals(strPPF7_LANG_NORWEGIAN_BOKMAL)) {
            ret = m_Linguist_Norwegian;
        } else if (strLangId.equals(strPPF7_LANG_PORTUGUESE_BRAZILIAN)) {
            ret = m_Linguist_Brazilian;
        } else if (strLangId.equals(strPPF7_LANG_SWEDISH)) {
            ret = m_Linguist_Swedish;
        } else if (strLangId.equals(strPPF7_LANG_PORTUGUESE)) {
            ret = m_Linguist_Portuguese;
        }
        return ret;
    }
    
    /**
     * Appends to retVal without clearing it, so repeated calls accumulate; synonyms are matched
     * against the stem only, never against the term as given.
     */
    static public void addSynonymsForTerm(String term, Linguist stemmer, ArrayList<String> retVal, ArrayList<SearchSynonym> synList) {
        // With the English linguist "running" becomes "run", so an entry whose strOrg is "run"
        // matches while one with "running" does not.
        String strStemmedWord = stemmer.getStemmedWord(term);
        for (SearchSynonym syn : synList ) {
            // Exact, case-sensitive comparison; every matching entry is added in list order, so
            // duplicate entries produce duplicate results.
            if (syn.strOrg.equals(strStemmedWord)) {
                retVal.add(syn.strSyn);
            }

        }
    }
    
};
