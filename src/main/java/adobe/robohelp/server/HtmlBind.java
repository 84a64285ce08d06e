/*
 * Splits template text into a token list of literal runs and "<%...%>" tags, then fills the
 * template by replacing each tag with a named value. Parsing happens once, in the constructor,
 * from either a file path or the text itself; bindParams can then be called any number of times
 * with different HtmlBindParams. Parameter names are upper-cased both when stored and when looked
 * up, so matching ignores case.
 */
package adobe.robohelp.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class HtmlBind
{
    /**
     * Holds name/value pairs for one bind call. Keys are stored upper-cased, a pair with a null
     * name or null value is ignored, and adding an existing name replaces its value.
     */
    public static class HtmlBindParams 
    {
        private HashMap<String, String> paramLst;
        public HtmlBindParams() {
        	paramLst = new HashMap<String, String>();
        }
        
        public void clearAllParams() {
        	paramLst.clear();
        }
        
        public void addParam(String param, String value) {
        	if (param == null || value == null) return;
        	param = param.toUpperCase();
        	paramLst.put(param, value);
        }

        public void addParam(String param, int value) {
            if (param == null) return;
            // The number is stored as its decimal text, e.g. 42 becomes "42".
            String strVal = new Integer(value).toString();
            addParam(param, strVal);
        }

        public void addParam(String param, long value) {
            if (param == null) return;
            String strVal = new Long(value).toString();
            addParam(param, strVal);
        }

        /**
         * Booleans are stored as "1" or "0" so templates can emit them directly.
         */
        public void addParam(String param, boolean value) {
            if (param == null) return;
            if (value)
            	addParam(param, "1");
            else
            	addParam(param, "0");
        }

        /**
         * The name is upper-cased the same way as in addParam, so "strFont" finds a value added as
         * "STRFONT". Returns null when the name was never added.
         */
        public String getParam(String param) {
        	param = param.toUpperCase();
        	return paramLst.get(param);
        }
    }

    private final String strStartTag = "<%";
    private final String strEndTag = "%>";
 
    /**
     * Filled only by the constructor. Tag tokens start with "<%" and end with "%>", and literal
     * tokens lie between them; a literal can be an empty string.
     */
    private Vector<String> tokenList = new Vector<String>();

    public HtmlBind(String fileName) 
    {
        parseFile(fileName);
    }

    /**
     * When bText is false, source is a file path; when it is true, source is the template text
     * itself.
     */
    public HtmlBind(String source, boolean bText) 
    {
        if(bText == false)
            parseFile(source);
        else
            parseString(source);
    }


    private void parseString(String strText)
    {
        if (strText == null) return;
        int nStartTagPos = 0;
        int nEndTagPos = 0;
        int nStartTagLen = strStartTag.length();
        int nEndTagLen = strEndTag.length();
        
        // Each pass removes what it has tokenized from strText. For example, "a<%=X%>b" yields "a"
        // and "<%=X%>", then "b" on the next pass. A "<%" with no later "%>" makes the whole
        // remainder one literal token.
        while (strText.length() > 0)
        {
            nStartTagPos = strText.indexOf(strStartTag);
            if (nStartTagPos >= 0)
            {
                nEndTagPos = strText.indexOf(strEndTag, nStartTagPos+nStartTagLen);
                if (nEndTagPos >= (nStartTagPos+nStartTagLen))
                {
                    // When the tag begins the text, this adds an empty literal token.
                    tokenList.add(strText.substring(0, nStartTagPos));
                    tokenList.add(strText.substring(nStartTagPos, nEndTagPos+nEndTagLen));
                    strText = strText.substring(nEndTagPos+nEndTagLen);
                } else {
                    tokenList.add(strText);
                    strText = "";
                }
            } else {
                tokenList.add(strText);
                strText = "";
            }
        }
    }

    /**
     * Lines are re-joined with the platform line separator, so line endings are normalized and a
     * separator follows the last line. If opening or reading fails, the exception is swallowed and
     * whatever was read so far is parsed; for a missing file that is empty text, and bindParams
     * then returns "".
     */
    private void parseFile(String strFile)
    {
        StringBuffer bufRet = new StringBuffer("");
         
        try 
        {
            UnicodeFileReader read = new UnicodeFileReader(new FileInputStream(strFile));
            BufferedReader bfr = new BufferedReader(read);
            String strLine;
            
            while((strLine = bfr.readLine()) != null) {
                bufRet.append(strLine);
                bufRet.append(System.getProperty("line.separator"));
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        parseString(bufRet.toString());
    }

    /**
     * Literal tokens are copied unchanged. Each tag is replaced by its parameter value, or dropped
     * from the output when no value exists.
     */
    public String bindParams(HtmlBindParams paramList)
    {
    	String strTag = "";
        StringBuffer bufRet = new StringBuffer("");
        int nIdx = 0, nSize = tokenList.size();
        
        for (nIdx = 0; nIdx < nSize; nIdx++)
        {
            String strToken = tokenList.elementAt(nIdx);
            if (isTag(strToken)) {
                strTag = extractTag(strToken);
                replaceParam(bufRet, strTag, paramList);
            } else {
                bufRet.append(tokenList.elementAt(nIdx));
            }
        }
        
        bufRet.trimToSize();
        return bufRet.toString();
    }
    
    private boolean isTag(String str) {
    	// Four characters is the shortest possible tag, "<%%>".
    	if (str == null || str.length() < 4) return false;
    	return (str.startsWith(strStartTag) && str.endsWith(strEndTag));
    }
    
    private String extractTag(String str) {
    	if (str == null || str.length() < 4) return "";
        // Removes both two-character delimiters, e.g. "<%=X%>" becomes "=X".
        return str.substring(2, str.length()-2);
    }
    
    private void replaceParam(StringBuffer bufRet, String strTag, HtmlBindParams paramList) {
    	// A leading '=' is dropped, so "<%=name%>" and "<%name%>" look up the same parameter.
    	// Spaces are not trimmed, so "<% X %>" looks up " X ".
    	if (!strTag.isEmpty()) {
    		if (strTag.charAt(0) == '=') {
    			strTag = strTag.substring(1);
    		}
    	}
    	
    	String val = paramList.getParam(strTag);
    	if (val != null) bufRet.append(val);
    }
}
