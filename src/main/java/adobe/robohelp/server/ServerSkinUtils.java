/*
 * Loads skin display settings and resolves resource URLs for help projects. GetFontInfoFromString
 * fills a ServerSkinFont from a CSS-like text by calling GetFontAttrValue once per attribute; any
 * attribute that is not found keeps the font's current value. GetScriptFile and the getResourceUrl
 * overloads map a resource name to a URL. They ask the project first and fall back to the server's
 * shared resource folder.
 */
package adobe.robohelp.server;

import java.io.File;
import java.util.HashMap;

public class ServerSkinUtils {

    public enum EServerAgentType {
        ESAT_UNKNOWN, ESAT_TOC, ESAT_INDEX, ESAT_SEARCH, ESAT_GLOSSARY, ESAT_MAX
    };

    public static final String strImageTypePage = "page";
    public static final String strImageTypeRemoteurl = "remoteurl";
    public static final String strImageTypeOpenedbook = "openedbook";
    public static final String strImageTypeClosedbook = "closedbook";
    public static final String strImageTypeBackground = "background";

    /**
     * Font settings held as raw strings, with defaults used until parsed text overrides them.
     */
    public static class ServerSkinFont {
        String m_strName = "Arial";
        String m_strSize = "8pt";
        String m_strWeight = "normal";
        String m_strStyle = "normal";
        String m_strDecoration = "none";
        String m_strColor = "black";

        /**
         * Copies every field of this font into cFont, overwriting it, and always returns true.
         */
        public  boolean Clone(ServerSkinFont cFont) {
            cFont.m_strName = this.m_strName;
            cFont.m_strSize = this.m_strSize;
            cFont.m_strWeight = this.m_strWeight;
            cFont.m_strStyle = this.m_strStyle;
            cFont.m_strDecoration = this.m_strDecoration;
            cFont.m_strColor = this.m_strColor;
            return true;
        }
    }

    public static class CServerSkinLink {
        ServerSkinFont m_cFont = new ServerSkinFont();
        String m_strActiveColor = "white";
        String m_strHoverColor = "blue";
        String m_strVisitedColor = "maroon";
        String m_strLinkColor = "blue";
    }

    public static class CServerSkinLabel {
        ServerSkinFont m_cFont = new ServerSkinFont();
        String m_strCaption = "";
    }

    public static class CServerSkinPanel {
        public String m_strBGColor = "white";
        public String m_strBGImage = "";
        public ServerSkinFont m_cFont = new ServerSkinFont();
        public CServerSkinLink m_cLink = new CServerSkinLink();
        public HashMap<String, String> m_mapProperties = new HashMap<String, String>();
    }

    /**
     * Null or empty input, or a null target, leaves skinFont unchanged.
     */
    public static void GetFontInfoFromString(String strFontInfo, ServerSkinFont skinFont) {
        if (strFontInfo == null || strFontInfo.isEmpty() || skinFont == null)
            return;

        skinFont.m_strName = GetFontAttrValue(strFontInfo, "font-family:", skinFont.m_strName);
        skinFont.m_strDecoration = GetFontAttrValue(strFontInfo, "text-decoration:", skinFont.m_strDecoration);
        skinFont.m_strSize = GetFontAttrValue(strFontInfo, "font-size:", skinFont.m_strSize);
        skinFont.m_strStyle = GetFontAttrValue(strFontInfo, "font-style:", skinFont.m_strStyle);
        skinFont.m_strWeight = GetFontAttrValue(strFontInfo, "font-weight:", skinFont.m_strWeight);
        skinFont.m_strColor = GetFontAttrValue(strFontInfo, "font-color:", skinFont.m_strColor);
    }

    /**
     * Finds the first occurrence of fontAttr, which must include its trailing colon, and reads the
     * value right after it. A value starting with a double quote runs to the next quote, and the
     * quotes are dropped. An unquoted value runs to the first space after the attribute, or to the
     * end of the text. For example, with "font-family:\"Times New Roman\" font-size:10pt", asking
     * for "font-family:" gives Times New Roman and asking for "font-size:" gives 10pt.
     */
    public static String GetFontAttrValue(String strFontInfo, String fontAttr, String defValue) {

        int index1 = strFontInfo.indexOf(fontAttr);
        if (index1 != -1) {
            if (strFontInfo.charAt(index1 + fontAttr.length()) == '"') {
                int index2 = strFontInfo.indexOf('"', index1 + fontAttr.length() + 1);
                if (index2 != -1) {
                    return strFontInfo.substring(index1 + fontAttr.length() + 1, index2);
                } else {
                    // An opening quote with no closing quote falls back to the default instead of
                    // returning a partial value.
                    return defValue;
                }
            } else {
                int index2 = strFontInfo.indexOf(' ', index1);
                if (index2 != -1) {
                    return strFontInfo.substring(index1 + fontAttr.length(), index2);
                } else {
                    return strFontInfo.substring(index1 + fontAttr.length());
                }
            }
        } else {
            return defValue;
        }
    }

    /**
     * Resolves strFile to a URL and checks that the mapped local path is an existing file. If it
     * is not, the blank script resource is used instead. The result is escaped for XML so it can
     * be placed in markup.
     */
    public static String GetScriptFile(HelpProject prj, GlobalData gblData, String strFile) {
        String strScript = getResourceUrl(gblData, prj, strFile, 0xFFFF);
        File scriptFile = new File(UrlUtil.mapUrlToPath(gblData, strScript));
        if (!scriptFile.isFile()) {
            strScript = getResourceUrl(gblData, prj, "mr_sys_blank.js", 0xFFFF);
        }

        strScript = EscapeText.forXML(strScript);
        return strScript;
    }

    /**
     * nType is passed to the project as its locate mode. When the project reports no match, the
     * URL is built from the server's absolute resource folder for the same file name.
     */
    public static String getResourceUrl(GlobalData gblData, HelpProject prj, String resfile, int nType) {
        String resUrl = "";

        HelpProject.PrjResData resData = new HelpProject.PrjResData();
        resData.nLocateMode = nType;

        if (!prj.GetProjectResourceURL(resfile, resData)) {
            resUrl = CServerFolders.getAbsResFileUrl(gblData, resfile);
        } else {
            resUrl = resData.url;
        }

        return resUrl;
    }

    /**
     * Looks up the project by name in the global web help list, then resolves the resource as the
     * other overload does.
     */
    public static String getResourceUrl(GlobalData gblData, String prjName, String resfile, int nType) {

        HelpProject prj = gblData.getWebHelpList().getProject(prjName);
        return getResourceUrl(gblData, prj, resfile, nType);
    }
}
