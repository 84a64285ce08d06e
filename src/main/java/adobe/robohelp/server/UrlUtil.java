package adobe.robohelp.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Utility methods for mapping URLs to paths.
 */
public class UrlUtil {

    // The character that separates the segments of the URL.
    static final String urlSeparator = "/";

    /**
     * Path segment meaning the parent directory.
     */
    static final String canonicalCharacter = "..";

    static final String curDirCharacter = ".";

    /**
     * Maps a URL for a file to the corresponding path for the target file. The base path corresponding to urlBase must
     * be urlBase.
     * 
     * @param urlBase
     *            Base URL for mapping.
     * @param pathBase
     *            Base path for mapping.
     * @param urlFile
     *            URL for the target file.
     * @return Path for target file corresponding to URL.
     */
    public static String mapUrlToPath(String urlBase, String pathBase, String urlFile) {
        if (urlFile.regionMatches(true, 0, urlBase, 0, urlBase.length())) {
            String relUrl = urlFile.substring(urlBase.length());
            return pathBase + relUrl.replace(urlSeparator, File.separator);
        }
        return null;
    }

    /**
     * A convenience method for mapping a URL to a path. The base path and base URL are stored in the GlobalData class.
     * 
     * @param gblData
     *            GlobalData with URL base.
     * @param strUrl
     *            URL for file.
     * @return Path for target file corresponding to URL.
     */
    public static String mapUrlToPath(GlobalData gblData, String strUrl) {
        // Both bases are normalized first so the URL base ends in "/" and the prefix match lines
        // up with the path base.
        String strPrjBaseUrl = gblData.getProperty("ProjectsUrlBase");
        String strPrjBaseDir = gblData.getProperty("ProjectsDirBase");
        String strPrjUrlNorm = normalizeUrl(strPrjBaseUrl);
        String strPrjDirNorm = FileUtil.normalizePath(strPrjBaseDir);
        return UrlUtil.mapUrlToPath(strPrjUrlNorm, strPrjDirNorm, strUrl);
    }

    /**
     * Maps a path to a URL for the file. The base URL corresponding to pathBase must be urlBase.
     * 
     * @param urlBase
     *            Base URL.
     * @param pathBase
     *            Base path for mapping.
     * @param filePath
     *            Path for a file.
     * @return URL for file.
     */
    public static String mapPathToUrl(String urlBase, String pathBase, String filePath) {
        // Reverse of mapUrlToPath: case-insensitive prefix match, separators swapped to "/", null
        // when the path is outside pathBase.
        if (filePath.regionMatches(true, 0, pathBase, 0, pathBase.length())) {
            String relPath = filePath.substring(pathBase.length());
            return urlBase + relPath.replace(File.separator, urlSeparator);
        }
        return null;
    }

    /**
     * Returns the parent path for a URL.
     * 
     * @param url
     *            URL.
     * @return Parent URL.
     */
    public static String getParentUrl(String url) {
        int index = url.lastIndexOf(urlSeparator);
        // A "/" at index 0 does not count, so "/a" yields null while "a/b" yields "a".
        if (index > 0) {
            return url.substring(0, index);
        }
        return null;
    }

    /**
     * Normalizes a URL. This requires that a default base is added if one is not present and a trailing slash is added.
     * 
     * @param urlPath
     *            URL to normalize.
     * @return Normalized URL.
     */
    public static String normalizeUrl(String urlPath) {
        // Null and empty both become "/", so callers always get a string ending in a separator.
        // E.g. "help" gives "help/" and "help/" is unchanged.
        if (urlPath == null || urlPath.isEmpty())
            return urlSeparator;

        if (urlPath.lastIndexOf(urlSeparator) != (urlPath.length() - 1))
            return urlPath + urlSeparator;
        return urlPath;
    }

    /*
     * @return true if _url is a valid URL, false otherwise
     */
    public static boolean isWebUrl(String _url) {
        boolean isUrl = false;
        try {
            new URL(_url);
            isUrl = true;
        } catch (MalformedURLException e) {
            isUrl = false;
        }

        return isUrl;
    }

    /*
     * @return true if the URL names a scheme (a colon before any '/', '?' or '#') or starts with a host part ("//"),
     * ignoring the tabs and line breaks that browsers ignore.
     */
    public static boolean hasSchemeOrHost(String url) {
        // Backslashes count as slashes, so "\\host" is treated like "//host". A colon counts only
        // before the first '/', '?' or '#', so "a/b:c" has no scheme.
        String s = url.replaceAll("[\\t\\r\\n]", "").trim().replace('\\', '/');
        return s.startsWith("//") || s.matches("[^/?#]*:.*");
    }

    /**
     * Makes a relative URL leading from baseUrl to targetUrl. Specially it handles ../abc ../../abc
     * 
     * @param baseUrl
     *            URL to start from.
     * @param targetUrl
     *            URL to reach.
     * @return URL of the target relative to the base, or targetUrl if either URL is absolute.
     */
    public static String makeCanonicalUrlFromRelUrls(String baseUrl, String targetUrl) {

        // URI parsing only runs when one side parses as java.net.URL; a syntax error there also
        // returns the target unchanged.
        try {
            // If either is an absolute URL, return the target as is
            if (isWebUrl(baseUrl) || isWebUrl(targetUrl)) {
                URI uBase = new URI(baseUrl);
                URI uTarget = new URI(targetUrl);
                if (uBase.isAbsolute() || uTarget.isAbsolute()) {
                    return targetUrl;
                }
            }
        } catch (URISyntaxException e) {
            return targetUrl;
        }

        // path same, return the same
        if (baseUrl.equalsIgnoreCase(targetUrl)) {
            return targetUrl;
        }

        // The trailing "/" makes the last base segment count as a directory. E.g. base "a/b" and
        // target "a/c/d.htm" share "a", so the result is "../c/d.htm".
        baseUrl = normalizeUrl(baseUrl);
        String canUrl = "";

        ArrayList<String> splitsBase = new ArrayList<String>();
        ArrayList<String> splitsTarget = new ArrayList<String>();

        // Collect the path elements of the baseUrl
        for (File fileBase = new File(baseUrl); fileBase != null; fileBase = fileBase.getParentFile()) {
            splitsBase.add(fileBase.getName());
        }
        // Since added from the last so need to reverse it
        Collections.reverse(splitsBase);

        for (File fileTarget = new File(targetUrl); fileTarget != null; fileTarget = fileTarget.getParentFile()) {
            splitsTarget.add(fileTarget.getName());
        }
        Collections.reverse(splitsTarget);

        boolean flag = false;
        int sameTill = -1;
        // Segments are compared ignoring case. After the first mismatch every remaining base
        // segment adds one "../", matching or not.
        for (int counter = 0; counter < splitsBase.size(); counter++) {
            if (flag) {
                canUrl += canonicalCharacter + urlSeparator;
            } else if (counter < splitsTarget.size()
                    && splitsBase.get(counter).equalsIgnoreCase(splitsTarget.get(counter))) {
                sameTill = counter;
            } else {
                flag = true;
                canUrl += canonicalCharacter + urlSeparator;
            }
        }

        // Append the target elements after the common part
        for (int counter = sameTill + 1; counter < splitsTarget.size(); counter++) {
            // A separator goes in only between pieces, never at the front of the result.
            if (!canUrl.isEmpty()) {
                canUrl = normalizeUrl(canUrl);
            }
            canUrl += splitsTarget.get(counter);
        }

        return canUrl;
    }

    /**
     * This methods would resolve the canonical URL to shortest possible way i.e <br>
     * future/welcome.htm/../cool/new/../../xyz will convert to future/xyz
     * 
     * @param url
     *            URL to resolve.
     * @return Resolved URL.
     */
    public static String resolveCanonicalUrl(String url) {
        // A URL with no ".." is returned as is, so lone "." segments in it are kept.
        if (url.indexOf(canonicalCharacter) == -1)
            return url;
        String canUrl = "";

        ArrayList<String> splitsUrlBefore = new ArrayList<String>();
        ArrayList<String> splitsUrlAfter = new ArrayList<String>();

        // Collect the path elements of the url
        for (File fileUrl = new File(url); fileUrl != null; fileUrl = fileUrl.getParentFile()) {
            splitsUrlBefore.add(fileUrl.getName());
        }
        // Since added from the last so need to reverse it
        Collections.reverse(splitsUrlBefore);

        String curSplit;
        // resolving the URL into final shortest URL 
        for (int counter = 0; counter < splitsUrlBefore.size(); counter++) {
            curSplit = splitsUrlBefore.get(counter);
            if (curSplit.equals(canonicalCharacter)) {
                // A ".." with nothing to remove is dropped, so "../a" resolves to "a".
                if (!splitsUrlAfter.isEmpty())
                    splitsUrlAfter.remove(splitsUrlAfter.size() - 1);
            } else if (!curSplit.equals(curDirCharacter)) {
                splitsUrlAfter.add(curSplit);
            }
        }

        for (int counter = 0; counter < splitsUrlAfter.size(); counter++) {
            if (!canUrl.isEmpty()) {
                canUrl = normalizeUrl(canUrl);
            }
            canUrl += splitsUrlAfter.get(counter);
        }

        return canUrl;
    }

    /**
     * Constructs a full URL path using the base URL and the relative URL value.
     * 
     * @param absUrl
     *            Base URL
     * @param relUrl
     *            Relative URL path.
     * @return Full URL path.
     */
    public static String constructUrlPath(String absUrl, String relUrl) {
        String normUrl = normalizeUrl(absUrl);
        if (relUrl == null || relUrl.isEmpty()) {
            return normUrl;
        }
        // A remote URL is returned as is.
        if (isRemoteUrl(relUrl)) {
            return relUrl;
        }
        // Construct the full URL path using the base URL and path
        if (relUrl.charAt(0) == File.separatorChar)
            return normUrl + relUrl.substring(1);
        else
            return normUrl + relUrl;
    }

    /*
     * @param the URL
     * @return true if the URL begins with mailto/ftp/http/telnet/gopher/news/file, like such.
     */
    public static boolean isRemoteUrl(String strUrl) {
        boolean isRemote = false;
        URL url = null;
        try {
            // Strings with no protocol, or one java.net.URL has no handler for, fail here and
            // count as not remote.
            url = new URL(strUrl);
        } catch (Exception ex) {
            return isRemote;
        }
        String protocol = url.getProtocol();
        if (protocol.equalsIgnoreCase("MAILTO") || protocol.equalsIgnoreCase("FTP") || //
                protocol.equalsIgnoreCase("HTTP") || protocol.equalsIgnoreCase("HTTPS") || //
                protocol.equalsIgnoreCase("TELNET") || //
                protocol.equalsIgnoreCase("GOPHER") || protocol.equalsIgnoreCase("NEWS") || //
                protocol.equalsIgnoreCase("FILE") || protocol.equalsIgnoreCase(".CHM::")) {
            isRemote = true;
        }

        return isRemote;
    }
}
