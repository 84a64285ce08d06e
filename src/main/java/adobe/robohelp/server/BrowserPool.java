/*
 * Works out what a browser can do from its user-agent string by running a small script loaded from
 * a capabilities file. BrowFuncMap reads the file into named BrowFunc bodies, each a list of
 * procedure-call lines. BrowCaps starts at the function named main and runs each line against the
 * lowercased user agent, filling a name-to-value map. Browser copies the known keys of that map
 * into typed fields. BrowserPool caches one Browser per lowercased user agent, and its read-write
 * lock also guards the capabilities file name and the function map; until setBrowCapsFile loads a
 * script, getBrowser yields only default values.
 */
package adobe.robohelp.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BrowserPool {
    final static String strBrowserCapsFile = "BrowserCaps.ini";

    /**
     * Keyword that opens a function header in the capabilities file; LoadFromFile accepts it only
     * in lowercase at the very start of a trimmed line.
     */
    final static String strTextFunction    = "function";
    /**
     * Name of the entry function that executeMain looks up; without it a run returns false and
     * every Browser keeps its defaults.
     */
    final static String strTextMain        = "main";
    /**
     * Value-map keys read by set_if_browser_os_ver; strTextSystem is "platform", so it tests the
     * same key that the platform setting writes.
     */
    final static String strTextBrowser     = "browser";
    final static String strTextVersion     = "version";
    final static String strTextSystem      = "platform";
    /**
     * Procedure names dispatched by executeProcedure, compared ignoring case.
     */
    final static String strTextGotoIfFound = "goto_if_found";
    final static String strTextSet         = "set";
    final static String strTextSetIfFound  = "set_if_found";
    final static String strTextSetIfGetBlock = "set_if_get_block";
    final static String strTextCallFunction  = "call_function";
    final static String strTextSetIfBrowserOSVer  = "set_if_browser_os_ver";

    /**
     * A capability flag becomes true only when the script value equals "true" ignoring case; any
     * other value, such as "yes" or "1", gives false.
     */
    final static String strBrowserTrue  = "true";
    final static String strBrowserFalse = "false";

    /**
     * Keys SetBrowCaps reads from the value map; getBrowCaps lowercases the key it asks for, so
     * the script must set these names in lowercase to be seen.
     */
    final static String strBrowserPlatform        = "platform";
    final static String strBrowserBrowser         = "browser";
    final static String strBrowserVersion         = "version";
    final static String strBrowserMajorver        = "majorver";
    final static String strBrowserMinorver        = "minorver";
    final static String strBrowserFrames          = "frames";
    final static String strBrowserCookies         = "cookies";
    final static String strBrowserJavaScripts     = "javascript";
    final static String strBrowserVBScripts       = "vbscript";
    final static String strBrowserJavaApplets     = "javaapplets";
    final static String strBrowserActiveX         = "activexcontrols";
    /**
     * Compared ignoring case against the whole browser value, so "internet explorer" must match
     * exactly, not as a substring.
     */
    final static String strBrowserNetscape        = "netscape";
    final static String strBrowserExplorer        = "internet explorer";
    final static String strBrowserPrimary         = "primary";
    final static String strBrowserFirefox         = "firefox";

    /**
     * Capability record for one user agent; fields hold the ResetData defaults until SetBrowCaps
     * fills them from a script run.
     */
    public static class Browser implements IBrowser
    {
        private String strBrowsCap;
        private String strUserAgent;
        private Vector<String> lstSection;
        private String strPlatform;
        private String strBrowser;
        private String strVersion;
        private String strMajorVer;
        private String strMinorVer;

        boolean bSupportFrame;
        private boolean bSupportCookies;
        private boolean bSupportJavaScript;
        private boolean bSupportVBScript;
        private boolean bSupportJavaApplets;
        private boolean bSupportActiveX;
        private boolean bIsNetscape;
        private boolean bIsExplorer;
        private boolean bIsFirefox;
        private boolean bIsPrimary;

        public Browser()
        {
            this.lstSection = new Vector<String>();
            this.strUserAgent = "";
        }

        /**
         * Clears only the stored user agent; the capability fields keep their values.
         */
        public void Empty()
        {
            strUserAgent = "";
        }

        public void put_strBrowsCap(String browCap) { strBrowsCap = browCap; }
        public String get_strBrowsCap() { return strBrowsCap; }
        public void put_strUserAgent(String usrAgt) { this.strUserAgent = usrAgt; }
        public String get_strUserAgent() { return this.strUserAgent; }

        public String GetBrowser() { return strBrowser; }
        public boolean IsNetscape() { return bIsNetscape; }
        public boolean IsExplorer() { return bIsExplorer; }
        public boolean IsFirefox() { return bIsFirefox; }
        public boolean IsPrimaryBrowser() { return bIsPrimary; }
        /**
         * Secondary simply means not primary, so a browser whose script never sets "primary"
         * counts as secondary.
         */
        public boolean IsSecondaryBrowser() { return !IsPrimaryBrowser(); }

        public String GetPlatform() { return strPlatform; }
        public String GetVersion() { return strVersion; }
        public String GetMajorVer() { return strMajorVer; }
        public String GetMinorVer() { return strMinorVer; }

        public boolean IsSupportJavaApplets() { return bSupportJavaApplets;}
        /**
         * Returns the same flag as IsSupportJavaApplets; no separate capability key feeds it.
         */
        public boolean IsSupportPolarisNavApplets() { return bSupportJavaApplets;}
        public boolean IsSupportJavaScript() { return bSupportJavaScript;}
        public boolean IsSupportCookies() { return bSupportCookies; }
        public boolean IsSupportFrame() { return bSupportFrame; }
        public boolean IsSupportActiveX() { return bSupportActiveX; }
        public boolean IsSupportVBScript() { return bSupportVBScript; }

        /**
         * Overrides the applet flag after detection; a later SetBrowCaps call replaces it again.
         */
        public void EnableJavaApplet(boolean bEnable) { bSupportJavaApplets=bEnable; }

        /**
         * Applied before every script run, so any key the script never sets keeps these values,
         * e.g. version "0.0" with major "0" and minor "0".
         */
        public void ResetData()
        {
            strPlatform        = "Default";
            strBrowser         = "Default";
            strVersion         = "0.0";
            strMajorVer        = "0";
            strMinorVer        = "0";
            bSupportFrame      = false;
            bSupportCookies    = false;
            bSupportJavaScript = false;
            bSupportVBScript   = false;
            bSupportJavaApplets= false;
            bSupportActiveX    = false;
            bIsNetscape        = false;
            bIsExplorer        = false;
            bIsFirefox		   = false;
            bIsPrimary         = false;
        }

        /**
         * Runs the script in a fresh BrowCaps and copies each key it found. When execute returns
         * false (null or empty agent, null map, no main function, or a false result from the last
         * line run), every field stays at its default, though the user agent is still stored.
         */
        public void SetBrowCaps(String usrAgent, BrowFuncMap fmap)
        {
            this.ResetData();

            BrowCaps caps = new BrowCaps();
            String strVal = null;

            // Stored in its original case; the script itself matches against a lowercased copy.
            this.strUserAgent = usrAgent;

            // The result is that of the last procedure the script ran, so a script whose final
            // line run has an unknown name or a wrong argument count leaves all fields at their
            // defaults, even after earlier set lines stored values.
            if(caps.execute(usrAgent, fmap) == true) {
                // platform
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserPlatform)) != null) {
                    this.strPlatform = strVal;
                }

                // browser
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserBrowser)) != null) {
                    this.strBrowser = strVal;
                }

                // version and majorver/minorver
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserVersion)) != null) {
                    this.strVersion = strVal;
                    // Splits at the first dot: "11.0.2" gives major "11" and minor "0.2"; "8"
                    // gives major "8" with minor left at "0"; ".5" has its dot at 0, so major
                    // becomes ".5" whole.
                    int nPos = strVersion.indexOf('.');
                    if(nPos > 0) {
                        this.strMajorVer = strVersion.substring(0, nPos);
                        this.strMinorVer = strVersion.substring(nPos+1);
                    } else {
                        this.strMajorVer = this.strVersion;
                    }
                }

                // frames
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserFrames)) != null) {
                    bSupportFrame = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }

                // cookies
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserCookies)) != null) {
                    bSupportCookies = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }

                // javascript(s)
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserJavaScripts)) != null) {
                    bSupportJavaScript = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }
                // vbscript(s)
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserVBScripts)) != null) {
                    bSupportVBScript = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }
                // java applet(s)
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserJavaApplets)) != null) {
                    bSupportJavaApplets = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }
                // activexcontrols
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserActiveX)) != null) {
                    bSupportActiveX = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }
                // primary
                if((strVal = caps.getBrowCaps(BrowserPool.strBrowserPrimary)) != null) {
                    bIsPrimary = strVal.equalsIgnoreCase(BrowserPool.strBrowserTrue);
                }

                // Taken from the final browser value; if the script set no browser it is still
                // "Default", so all three flags are false.
                this.bIsNetscape = strBrowser.equalsIgnoreCase(BrowserPool.strBrowserNetscape);
                this.bIsExplorer = strBrowser.equalsIgnoreCase(BrowserPool.strBrowserExplorer);
                this.bIsFirefox = strBrowser.equalsIgnoreCase(BrowserPool.strBrowserFirefox);
            }
        }
    }

    /**
     * Interpreter for a single run: holds the lowercased agent, the function map and the results
     * map, which is keyed by item names exactly as the script wrote them.
     */
    public static class BrowCaps
    {
        private HashMap<String, String> valueMap;
        private String strUserAgent;
        private BrowFuncMap funcMap;

        /**
         * One instance is shared through all nested calls of a run. goto_if_found clears the flag
         * after its target returns, and each enclosing executeFunction loop checks it after every
         * line, so the run unwinds out of every function up to main and ends.
         */
        private class ExecuteData
        {
            boolean bContinue;
        }

        public BrowCaps()
        {
            valueMap = new HashMap<String, String>();
        }

        /**
         * Lowercases only the key asked for; values stored under mixed-case item names are never
         * found.
         */
        public String getBrowCaps(String strItem)
        {
            return this.valueMap.get(strItem.toLowerCase());
        }

        /**
         * Returns false without running anything when the agent is null or empty or the map is
         * null. Lowercasing the agent here, together with findInUserAgt lowercasing each search
         * text, makes every search case-insensitive.
         */
        public boolean execute(String usrAgt, BrowFuncMap fmap)
        {
            boolean bRet = false;
            this.strUserAgent = usrAgt;
            this.funcMap      = fmap;

            if(this.strUserAgent != null && this.strUserAgent.isEmpty() == false && this.funcMap != null)
            {
                this.strUserAgent = this.strUserAgent.toLowerCase();
                bRet = this.executeMain();
            }

            return bRet;
        }

        /**
         * Relies on execute having set strUserAgent and funcMap first; called on a new instance,
         * funcMap is still null.
         */
        public boolean executeMain()
        {
            boolean bRet = false;
            ExecuteData cont = new ExecuteData();

            cont.bContinue = true;

            BrowFunc func = this.funcMap.getFunction(BrowserPool.strTextMain);
            if(func != null)
            {
                cont.bContinue = true;
                bRet = this.executeFunction(func, cont);
            }

            return bRet;
        }

        /**
         * Runs body lines in order. A line GetProcedure cannot parse is skipped and leaves bRet as
         * the previous line set it; the result is that of the last parsed line, and an empty body
         * returns false.
         */
        private boolean executeFunction(BrowFunc func, ExecuteData cont)
        {
            boolean bRet = false;

            int index;
            int nSize = func.getSize();

            for(index=0; index<nSize; index++)
            {
                BrowFunc.BrowFuncData data = new BrowFunc.BrowFuncData();

                if(func.GetProcedure(index, data) == true)
                {
                    bRet = this.executeProcedure(data.strProcName, data.params, cont);
                }

                // Checked after every line, parsed or not, so a goto in this line or in any
                // function it called stops this function too.
                if (cont.bContinue == false)
                {
                    break;
                }
            }

            return bRet;
        }

        /**
         * An unknown procedure name returns false and leaves the continuation flag unchanged, so
         * the run goes on.
         */
        private boolean executeProcedure(String strProcName, Vector<String> params, ExecuteData cont)
        {
            boolean bRet = false;

            if(strProcName.equalsIgnoreCase(BrowserPool.strTextGotoIfFound))
            {
                bRet = this.execute_GotoIfFound(params, cont);
            }
            else if(strProcName.equalsIgnoreCase(BrowserPool.strTextSet))
            {
                bRet = this.execute_Set(params, cont);
            }
            else if(strProcName.equalsIgnoreCase(BrowserPool.strTextSetIfFound))
            {
                bRet = this.execute_SetIfFound(params, cont);
            }
            else if(strProcName.equalsIgnoreCase(BrowserPool.strTextSetIfGetBlock))
            {
                bRet = this.execute_SetIfGetBlock(params, cont);
            }
            else if(strProcName.equalsIgnoreCase(BrowserPool.strTextCallFunction))
            {
                bRet = this.execute_CallFunction(params, cont);
            }
            else if(strProcName.equalsIgnoreCase(BrowserPool.strTextSetIfBrowserOSVer))
            {
                bRet = this.execute_SetIfBrowserOSVer(params, cont);
            }

            return bRet;
        }

        /**
         * The search text is a comma list of alternatives, each found from nStart. With bMaxOne
         * the rightmost of those first occurrences wins, otherwise the leftmost. For agent "abcab"
         * and text "ab,c": true gives 2 ("c"), false gives 0; text "ab" alone gives 0, not 3,
         * since each alternative reports only its first occurrence. No alternative found gives -1.
         */
        private int findInUserAgt(String strText, int nStart, boolean bMaxOne)
        {
            int nRet = -1;
            strText = strText.toLowerCase();

            // Returning the length counts as found for callers testing >= 0, and for
            // set_if_get_block an empty end marker makes the block run to the end of the agent.
            if(strText.isEmpty() == true)       // always match if search string is empty
            {
                return this.strUserAgent.length();
            }

            if(strText.indexOf(',') < 0)
            {
                return this.strUserAgent.indexOf(strText, nStart);
            }
            else
            {
                // split search string into multiple sub strings
                StringTokenizer st = new StringTokenizer(strText, ",");
                while (st.hasMoreTokens())
                {
                    int nPos;
                    String currText = st.nextToken();
                    if(currText.isEmpty() == false)
                    {
                        nPos = this.strUserAgent.indexOf(currText, nStart);
                    }
                    else
                    {
                        nPos = this.strUserAgent.length();      // match all
                    }

                    if(nPos >= 0)
                    {
                        if (nRet >= 0)
                        {
                            if(bMaxOne == true)
                            {
                                if(nPos > nRet) nRet = nPos;
                            }
                            else
                            {
                                if(nPos < nRet) nRet = nPos;
                            }
                        }
                        else
                        {
                            nRet = nPos;
                        }
                    }
                }
            }

            return nRet;
        }

        /**
         * A comma list of names stores one value under each, e.g. "frames,cookies" with "true".
         * Names are stored as written, not lowercased or trimmed, so "frames, cookies" stores the
         * key " cookies".
         */
        public void SetItemValue(String strItem, String strValue)
        {
            if(strItem.indexOf(',') < 0)
            {
                this.valueMap.put(strItem, strValue);
            }
            else
            {
                StringTokenizer st = new StringTokenizer(strItem, ",");
                while (st.hasMoreTokens())
                {
                    this.valueMap.put(st.nextToken(), strValue);
                }
            }
        }

        /**
         * goto_if_found(function, search): when the search matches and the function exists, runs
         * it, returns its result and ends the whole run. Otherwise, including when the function
         * name is unknown, returns true and the current function continues.
         */
        private boolean execute_GotoIfFound(Vector<String> params, ExecuteData cont)
        {
            boolean bRet = true;
            String strFuncName, strSearch;

            if(params.size() != 2)
            {
                return false;
            }

            strFuncName = params.elementAt(0);
            strSearch   = params.elementAt(1);

            // find if the sub string exist the user agent string
            BrowFunc func;
            if(findInUserAgt(strSearch, 0, true) >= 0 && (func = this.funcMap.getFunction(strFuncName)) != null)
            {
                bRet = this.executeFunction(func, cont);
                cont.bContinue = false;
            }

            return bRet;
        }

        /**
         * set(item, value) stores unconditionally; needs exactly two parameters or the line
         * returns false.
         */
        private boolean execute_Set(Vector<String> params, ExecuteData cont)
        {
            String strItem, strValue;

            if(params.size() != 2)
            {
                return false;
            }

            strItem   = params.elementAt(0);
            strValue  = params.elementAt(1);

            this.SetItemValue(strItem, strValue);

            cont.bContinue = true;

            return true;
        }

        /**
         * set_if_found(item, value, search) stores only when some alternative of the search text
         * occurs anywhere in the agent.
         */
        private boolean execute_SetIfFound(Vector<String> params, ExecuteData cont)
        {
            String strItem, strValue, strSearch;

            if(params.size() != 3)
            {
                return false;
            }

            strItem   = params.elementAt(0);
            strValue  = params.elementAt(1);
            strSearch = params.elementAt(2);

            // find if the sub string exist the user agent string
            if(findInUserAgt(strSearch, 0, true) >= 0)
            {
                this.SetItemValue(strItem, strValue);
            }

            cont.bContinue = true;

            return true;
        }

        /**
         * set_if_get_block(item, start, end) stores the text between a start marker and the
         * following end marker. For "mozilla/5.0 (x11) firefox/115.0" with start "firefox/" and an
         * empty end, nStart points at "firefox/", its length is 8, the end is the agent length,
         * and the value is "115.0".
         */
        private boolean execute_SetIfGetBlock(Vector<String> params, ExecuteData cont)
        {
            String strItem, strStart, strEnd;

            if(params.size() != 3)
            {
                return false;
            }

            strItem   = params.elementAt(0);
            strStart  = params.elementAt(1);
            strEnd    = params.elementAt(2);

            // Among start alternatives the rightmost match is taken; the end search then starts
            // just past the matched start text and takes the leftmost end alternative.
            int nStart = findInUserAgt(strStart, 0, true);
            // Needed because findInUserAgt reports only a position, not which alternative matched.
            // When no start is found, the value is unused because the test below fails.
            int nStartLen  = getMatchedLength(strStart, nStart);
            int nEnd   = findInUserAgt(strEnd, nStart+nStartLen, false);

            if(nStart >= 0 && nEnd >= 0)
            {
                // The end search began at nStart+nStartLen, so nEnd is never before the start of
                // the block.
                String strValue = this.strUserAgent.substring(nStart+nStartLen, nEnd);
                strValue = StringUtil.trimString(strValue);

                this.SetItemValue(strItem, strValue);
            }

            cont.bContinue = true;

            return true;
        }

        /**
         * Gives the length of the longest alternative that actually begins at nPos, so with start
         * "msie,msie " matching at one place the value starts after "msie ". Tokens are lowercased
         * to agree with the lowercased agent.
         */
        private int getMatchedLength(String strText, int nPos)
        {
            if(nPos < 0)
            {
                return strText.length();
            }

            int nLen = 0;
            StringTokenizer st = new StringTokenizer(strText.toLowerCase(), ",");
            while (st.hasMoreTokens())
            {
                String currText = st.nextToken();
                if(this.strUserAgent.startsWith(currText, nPos) && currText.length() > nLen)
                {
                    nLen = currText.length();
                }
            }

            return nLen;
        }

        /**
         * call_function(name) runs the named function and returns its result; unlike goto it
         * leaves the continuation flag as the callee left it, so the caller keeps going unless the
         * callee hit a goto. An unknown name returns false.
         */
        private  boolean execute_CallFunction(Vector<String> params, ExecuteData cont)
        {
            boolean bRet = false;
            String strFuncName;

            if(params.size() != 1)
            {
                return false;
            }

            BrowFunc func = null;

            strFuncName = params.elementAt(0);
            if((func = this.funcMap.getFunction(strFuncName)) != null)
            {
                bRet = this.executeFunction(func, cont);
            }

            return bRet;
        }

        /**
         * set_if_browser_os_ver(item, value, browsers, platforms, versions) tests values stored by
         * earlier lines of the run, so it has to come after the lines that set browser, platform
         * and version. An empty test list matches anything.
         */
        private boolean execute_SetIfBrowserOSVer(Vector<String> params, ExecuteData cont)
        {
            String strItem, strValue, strBrowser, strSystem, strVersion;

            if(params.size() != 5)
            {
                return false;
            }

            strItem    = params.elementAt(0);
            strValue   = params.elementAt(1);
            strBrowser = params.elementAt(2);
            strSystem  = params.elementAt(3);
            strVersion = params.elementAt(4);

            if(this.doesValueMatch(BrowserPool.strTextBrowser, strBrowser) &&
                    this.doesValueMatch(BrowserPool.strTextSystem, strSystem) &&
                    this.doesVersionMatch(strVersion))
            {
                this.SetItemValue(strItem, strValue);
            }

            cont.bContinue = true;

            return true;
        }

        /**
         * Compares the whole stored value with each comma alternative ignoring case, and matches
         * on the first equal one. It relies on the key having been set earlier in the run.
         */
        private boolean doesValueMatch(String strItemName, String strSearch)
        {
            if(strSearch.isEmpty() == true)
            {
                return true;
            }

            boolean bRet = false;
            String strValue = this.valueMap.get(strItemName);

            // split search string into multiple sub strings
            StringTokenizer st = new StringTokenizer(strSearch, ",");
            while (st.hasMoreTokens())
            {
                String currText = st.nextToken();
                if(strValue.equalsIgnoreCase(currText))
                {
                    bRet = true;
                    break;
                }
            }

            return bRet;
        }

        /**
         * Alternatives are ORed. For version "10.0" and test "<9,>=10": "<9" compares 10 with 9
         * and fails; ">=10" compares "10.0" with "10", finds 10 = 10 and then 0 against a missing
         * part taken as 0, gives 0, and matches.
         */
        private boolean doesVersionMatch(String strSearch)
        {
            if(strSearch.isEmpty() == true)
            {
                return true;
            }

            boolean bRet = false;
            String strValue = this.valueMap.get(BrowserPool.strTextVersion);

            // split search string into multiple sub strings
            StringTokenizer st = new StringTokenizer(strSearch, ",");
            while (st.hasMoreTokens())
            {
                boolean bFound = false;
                String strVersion = st.nextToken();
                VersionData verData = new VersionData(strVersion);
                // Entries of two characters or fewer are rejected and count as no match, so ">5"
                // never matches while ">5.0" can. An entry without one of the six operators below,
                // such as "5.5" or "=5.5", also never matches.
                if(this.getVersionInfo(verData) == true)
                {
                    String strOperator = verData.strOperator;
                    // compare against the version with the operator stripped off
                    strVersion = verData.strVersion;

                    if(strOperator.equals(">"))         bFound = compareVersions(strValue, strVersion) > 0;
                    else if(strOperator.equals(">="))   bFound = compareVersions(strValue, strVersion) >= 0;
                    else if(strOperator.equals("<"))    bFound = compareVersions(strValue, strVersion) < 0;
                    else if(strOperator.equals("<="))   bFound = compareVersions(strValue, strVersion) <= 0;
                    else if(strOperator.equals("=="))   bFound = strValue.equals(strVersion);
                    else if(strOperator.equals("!="))   bFound = !strValue.equals(strVersion);
                }

                if(bFound == true)
                {
                    bRet = true;
                    break;
                }
            }

            return bRet;
        }

        // compares dotted versions part by part as numbers, so that 10.0 comes after 9.0
        private int compareVersions(String strLeft, String strRight)
        {
            String[] arrLeft = strLeft.split("\\.");
            String[] arrRight = strRight.split("\\.");
            // Runs to the longer of the two lists, with missing parts read as 0, so "5" and "5.0"
            // compare equal while "5.10" is above "5.9".
            for(int i = 0; i < arrLeft.length || i < arrRight.length; i++)
            {
                int nRet = this.getVersionPart(arrLeft, i).compareTo(this.getVersionPart(arrRight, i));
                if(nRet != 0)
                {
                    return nRet;
                }
            }

            return 0;
        }

        // the leading digits of a part of a version; 0 for a missing part
        private BigInteger getVersionPart(String[] arrParts, int nIndex)
        {
            // Drops everything from the first non-digit on, so "5b" reads as 5 and "beta" as 0.
            // BigInteger keeps long digit runs from overflowing.
            String strDigits = nIndex < arrParts.length ? arrParts[nIndex].replaceAll("\\D.*", "") : "";
            return strDigits.isEmpty() ? BigInteger.ZERO : new BigInteger(strDigits);
        }

        /**
         * In-out holder: getVersionInfo strips operator characters from strVersion and moves them
         * into strOperator.
         */
        private class VersionData
        {
            public String strVersion;
            public String strOperator;

            public VersionData(String ver)
            {
                this.strVersion = ver;
                this.strOperator = "";
            }

        }

        /**
         * Only the first two characters are examined: "!=5.0" gives operator "!=" and version
         * "5.0", while "=>5.0" gives "=>", which matches none of the operators doesVersionMatch
         * accepts.
         */
        private boolean getVersionInfo(VersionData verData)
        {
            String strVersion = verData.strVersion;
            StringBuffer strOperator = new StringBuffer();

            if(strVersion.length() <= 2)
            {
                return false;
            }

            char ch1 = strVersion.charAt(0);
            char ch2 = strVersion.charAt(1);

            if(this.isOperatorChar(ch1) == true)
            {
                strOperator.append(ch1);
                verData.strVersion = verData.strVersion.substring(1);
            }
            if(this.isOperatorChar(ch2) == true)
            {
                strOperator.append(ch2);
                verData.strVersion = verData.strVersion.substring(1);
            }

            verData.strOperator = strOperator.toString();

            return true;
        }

        private boolean isOperatorChar(char ch)
        {
            switch(ch)
            {
                case '>':
                case '<':
                case '=':
                case '!':
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Functions are keyed by lowercased name, so lookups ignore case.
     */
    public static class BrowFuncMap
    {
        HashMap<String, BrowFunc> funcMap;

        public BrowFuncMap()
        {
            funcMap = new HashMap<String, BrowFunc>();
        }

        public void Empty()
        {
            funcMap.clear();
        }

        public BrowFunc getFunction(String funcName)
        {
            return this.funcMap.get(funcName.toLowerCase());
        }

        /**
         * Reads headers such as "function main()" and hands the same reader to LoadFuncFromFile,
         * so this loop resumes after the body's closing brace; lines outside bodies are ignored.
         * Returns false for a missing file, an I/O error or a header without "(", which stops
         * loading but keeps functions already read. LoadFuncFromFile's result is ignored, and the
         * map is not cleared first, so a second file adds to the first.
         */
        public boolean LoadFromFile(String strFileName)
        {
            boolean bRet = false;
            File fileToLoad = new File(strFileName);

            if(fileToLoad.exists() == true)
            {
                bRet = true;

                String strLine;
                try
                {
                    FileReader read = new FileReader(fileToLoad);
                    BufferedReader bfr = new BufferedReader(read);
                    while( (strLine = bfr.readLine()) != null)
                    {
                        strLine = StringUtil.trimString(strLine);
                        if(strLine.indexOf(BrowserPool.strTextFunction) == 0)
                        {
                            int nLen = BrowserPool.strTextFunction.length();
                            // The name is taken from one character past the keyword, so "function
                            // main ()" yields " main " before trimming and "main" after.
                            int nPos = strLine.indexOf("(", nLen+1);
                            if(nPos < 0)
                            {
                                bRet = false;
                                break;
                            }

                            String strFuncName = strLine.substring(nLen+1, nPos);
                            strFuncName = StringUtil.trimString(strFuncName);

                            this.LoadFuncFromFile(bfr, strFuncName);
                        }
                    }

                    bfr.close();
                    read.close();
                }
                catch(FileNotFoundException fileEx)
                {
                    bRet = false;
                }
                catch(IOException ioex)
                {
                    bRet = false;
                }
            }

            return bRet;
        }

        /**
         * Reads body lines up to one starting with "}", skipping blank lines, lines starting with
         * "{" and "//" comments, and storing every other trimmed line as a procedure call. A
         * duplicate name returns at once without reading, so its body lines fall back to
         * LoadFromFile, which ignores them, and the first definition wins. A body ending at end of
         * file without "}" is not registered.
         */
        private boolean LoadFuncFromFile(BufferedReader bfr, String strFuncName)
        {
            boolean bRet = false;
            String funcNameLowerCase = strFuncName.toLowerCase();

            if(this.funcMap.containsKey(funcNameLowerCase))
            {
                return false;
            }

            BrowFunc browserFunc = new BrowFunc();
            browserFunc.setFuncName(strFuncName);

            String strLine;

            try
            {
                while((strLine = bfr.readLine()) != null)
                {
                    strLine = StringUtil.trimString(strLine);
                    if(strLine.isEmpty())
                    {
                        continue;
                    }

                    // The whole line is skipped, so text after an opening brace on the same line,
                    // as in "{ set(a,b)", is lost; the same holds for a closing brace below.
                    if(strLine.charAt(0) == '{')
                    {
                        continue;
                    }

                    if(strLine.charAt(0) == '}')
                    {
                        bRet = true;
                        break;
                    }

                    if(strLine.startsWith("//"))
                    {
                        continue;
                    }

                    browserFunc.Add(strLine);
                }
            }
            catch(IOException ioex)
            {
                bRet = false;
            }

            if(bRet == true)
            {
                this.funcMap.put(funcNameLowerCase, browserFunc);
            }

            return bRet;
        }
    }

    /**
     * One script function: its body lines are kept as text and parsed by GetProcedure each time a
     * run reaches them.
     */
    public static class BrowFunc
    {
        /**
         * Output holder filled by GetProcedure; params is cleared by GetFuncParams before each
         * parse.
         */
        public static class BrowFuncData
        {
            public String strProcName;
            public Vector<String> params;

            public BrowFuncData()
            {
                strProcName = "";
                params = new Vector<String>();
            }
        }

        private Vector<String> funcDef;             // function body
        private String funcName;                    // function name

        public BrowFunc()
        {
            funcDef = new Vector<String>();
        }

        public String getAt(int index)
        {
            return this.funcDef.elementAt(index);
        }

        public void Add(String strLine)
        {
            this.funcDef.add(strLine);
        }

        public void setFuncName(String fName)
        {
            this.funcName = fName;
        }

        public String getFuncName()
        {
            return this.funcName;
        }

        public int getSize()
        {
            return this.funcDef.size();
        }

        /**
         * The name is the trimmed text before the first "(" and must not be empty; parameters lie
         * between it and the first ")" after it, so a parameter cannot contain ")". For example
         * "set_if_found(browser, firefox, firefox/)" yields "set_if_found" with three parameters.
         */
        public boolean GetProcedure(int index, BrowFuncData funcData)
        {
            boolean bRet = false;
            int nCount = this.funcDef.size();
            if (index >= 0 && index < nCount)
            {
                int nLeftPos;
                int nRightPos;

                String strParam;
                String strProc = this.getAt(index);
                nLeftPos = strProc.indexOf("(");
                nRightPos= strProc.indexOf(")", nLeftPos);
                if (nLeftPos > 0 && nRightPos > nLeftPos)
                {
                    funcData.strProcName = strProc.substring(0, nLeftPos);
                    funcData.strProcName = funcData.strProcName.trim();

                    strParam = strProc.substring(nLeftPos+1, nRightPos);
                    strParam = strParam.trim();

                    bRet = this.GetFuncParams(strParam, funcData);
                }

                return bRet;
            }

            return false;
        }

        /**
         * Splits on commas, but a comma after an opening quote and before the closing quote stays
         * inside the parameter. For `browser, "a,b", x` the second scan sees a quote at 9 before
         * the comma at 11, moves to the closing quote at 13 and splits at 14, giving three
         * parameters. An unclosed quote fails the line; a trailing comma ends the loop, so "a,"
         * gives only one parameter.
         */
        private boolean GetFuncParams(String lpsParam, BrowFuncData funcData)
        {
            String strParam = lpsParam;
            String strVal;
            int nStart, nPos, nQuotPos, nLen;

            nStart = nPos =					// position (start & current)
                    nQuotPos =				// position of (")
                    0;

            nLen = strParam.length();
            funcData.params.clear();

            while (nStart < nLen)
            {
                nPos    = strParam.indexOf(",", nStart);
                nQuotPos= strParam.indexOf("\"", nStart);
                if (nQuotPos >= 0 && nQuotPos < nPos)
                {
                    nQuotPos = strParam.indexOf("\"", nQuotPos+1);
                    if (nQuotPos < 0)
                    {
                        return false;
                    }

                    nPos = strParam.indexOf(",", nQuotPos+1);
                }

                if (nPos >= 0)
                {
                    strVal  = strParam.substring(nStart, nPos);
                    nStart  = nPos+1;
                }
                else
                {
                    strVal  = strParam.substring(nStart);
                    nStart  = nLen;
                }

                strVal = StringUtil.trimString(strVal, " \t");
                strVal = StringUtil.trimString(strVal, "\"");
                funcData.params.add(strVal);
            }

            return true;
        }
    }

    /**
     * Read-only view of a Browser, as returned by getBrowser.
     */
    public interface IBrowser
    {
        public String get_strBrowsCap();
        public String get_strUserAgent();
        public String GetBrowser();
        public boolean IsNetscape();
        public boolean IsExplorer();
        public boolean IsFirefox();
        public boolean IsPrimaryBrowser();
        public boolean IsSecondaryBrowser();

        public String GetPlatform();
        public String GetVersion();
        public String GetMajorVer();
        public String GetMinorVer();

        public boolean IsSupportJavaApplets();
        public boolean IsSupportPolarisNavApplets();
        public boolean IsSupportJavaScript();
        public boolean IsSupportCookies();
        public boolean IsSupportFrame();
        public boolean IsSupportActiveX();
        public boolean IsSupportVBScript();
    }

    /**
     * Cache keyed by lowercased user agent; entries are only added, never removed.
     */
    private HashMap<String, Browser> browMap;
    /**
     * Guards browMap, browCapsFile and the contents of funcMap.
     */
    private ReentrantReadWriteLock  browRWLock;
    String browCapsFile;

    BrowFuncMap funcMap;

    public BrowserPool()
    {
        browMap = new HashMap<String, Browser>();
        browRWLock = new ReentrantReadWriteLock();
        browCapsFile = "";
        funcMap = new BrowFuncMap();
    }

    private void setItem(String userAgent, Browser brow)
    {
        browRWLock.writeLock().lock();
        this.browMap.put(userAgent.toLowerCase(), brow);
        browRWLock.writeLock().unlock();
    }

    /**
     * On a miss the Browser is built, running the script, while the read lock is still held, so
     * the build cannot overlap a reload under the write lock. The read lock is released before
     * setItem because a read lock cannot be upgraded to the write lock. Two threads missing the
     * same agent may both build; the later put replaces the earlier entry.
     */
    public IBrowser getBrowser(String userAgent) {
        browRWLock.readLock().lock();
        Browser brow = null;
        boolean bToAdd = false;

        try
        {
            brow = this.browMap.get(userAgent.toLowerCase());
            if(brow == null)
            {
                bToAdd = true;
                brow = new Browser();
                brow.SetBrowCaps(userAgent, this.funcMap);
            }
        }
        finally
        {
            browRWLock.readLock().unlock();
        }

        if(bToAdd)
        {
            this.setItem(userAgent, brow);
        }

        return brow;
    }

    private String getBrowCapsFile()
    {
        String capsFile = "";

        browRWLock.readLock().lock();
        capsFile = this.browCapsFile;
        browRWLock.readLock().unlock();

        return  capsFile;
    }

    /**
     * A name equal ignoring case to the current one does nothing. An empty name clears all
     * functions; any other name is loaded into the existing map and the load result is ignored.
     * Browsers already cached keep the capabilities they were given.
     */
    public void setBrowCapsFile(String file)
    {
        String capsFile = this.getBrowCapsFile();

        if(capsFile.equalsIgnoreCase(file) == false)
        {
            browRWLock.writeLock().lock();
            this.browCapsFile = file;

            if(file.isEmpty() == true)
            {
                this.funcMap.Empty();
            }
            else
            {
                this.funcMap.LoadFromFile(file);
            }
            browRWLock.writeLock().unlock();
        }
    }
}
