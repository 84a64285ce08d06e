package adobe.robohelp.server;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtil {

    public static String trimStringLeft(String str, String spaceStr)
    {
        String strRet = "";

        if (str != null && spaceStr != null && !str.isEmpty())
        {
            int nLen = str.length();
            int newStartPos = nLen;

            for (int ii = 0; ii < nLen; ii++)
            {
                char ch = str.charAt(ii);
                if (spaceStr.indexOf((int) ch) < 0)
                {
                    newStartPos = ii;
                    break;
                }
            }

            if (newStartPos < nLen)
                strRet = str.substring(newStartPos);
        
        }

        return strRet;
    }

    public static String trimStringRight(String str, String spaceStr)
    {
        String strRet = "";

        if (str != null && spaceStr != null && !str.isEmpty())
        {
            int nLen = str.length();
            int newStartPos = -1;

            for (int ii = nLen - 1; ii >= 0; ii--)
            {
                char ch = str.charAt(ii);
                if (spaceStr.indexOf((int) ch) < 0)
                {
                    newStartPos = ii;
                    break;
                }
            }

            if (newStartPos >= 0)
                strRet = str.substring(0, newStartPos + 1);
        }

        return strRet;
    }

    public static String trimString(String str, String spaceStr)
    {
        String strRet = trimStringLeft(str, spaceStr);
        strRet = trimStringRight(strRet, spaceStr);
        return strRet;
    }

    public static String trimString(String str)
    {
        return trimString(str, " \t");
    }

    public static void splitString(String strText, Vector<String> tokenList, String strSplit)
    {
        if (tokenList == null)
            return;

        tokenList.clear();

        StringTokenizer st = new StringTokenizer(strText, strSplit);
        while (st.hasMoreTokens())
        {
            tokenList.add(st.nextToken());
        }
    }

    public static int countOf(String strText, char ch)
    {
        if (strText != null && !strText.isEmpty())
        {
            int count = 0;
            StringCharacterIterator iterator = new StringCharacterIterator(strText);
            char character = iterator.current();
            while (character != CharacterIterator.DONE)
            {
                if (character == ch)
                {
                    count++;
                }
                character = iterator.next();
            }
            return count;
        }
        
        return 0;
    }

    public static boolean isEmpty(String strVal)
    {
        return (strVal == null || strVal.isEmpty()) ? true : false;
    }

    public static String convertStreamToString(java.io.InputStream is)
    {

        // "\\A" matches only the start of input, so the whole stream is read as one token
        @SuppressWarnings("resource")
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }
    
    public static String formatString(String s, Object... o)
    {
        return String.format(s, o);
    }
    
    public static String encodeForLDAP(final String input) {
        if (input == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                case '/':
                    sb.append("\\2f");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }
}
