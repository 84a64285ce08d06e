/*
 * Helpers shared by the server's request handling: copying a file into the global resources folder
 * once, resolving which project and window a request refers to, reading a skin resource file into
 * a string, and writing HTML, XML or JSON bodies to a servlet response. The two ResetProjectWindow
 * overloads edit their data object in place, filling empty project or window names from the window
 * name, the project list's defaults or a scan of every project's windows. All response writers set
 * a content type and then funnel through WriteContentToResponse, which sets UTF-8 and reports
 * success as a boolean.
 */
package adobe.robohelp.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ServerCOMUtils {

    /**
     * Number of spaces per nesting level in the JSON that XMLtoJSON produces.
     */
    private static int PRETTY_PRINT_INDENT_FACTOR = 4;

    /**
     * Copies the file that resFileMap maps fileId to into the ResourcesPath folder under
     * strGlobalResName, but only if that target does not exist yet, so an existing global copy is
     * never overwritten; copy errors are printed to standard output.
     */
    public static void createGlobalResource(
            ServerInterfaces.IPropertiesBag propBag,
            String strGlobalResName, ResourceFileMap resFileMap, int fileId) {
        String strGlobalResFolder = propBag.getProperty("ResourcesPath");
        String strSourceFile = resFileMap.getFilePathName(fileId);
        String strDestFile = FileUtil.constructPath(strGlobalResFolder,
                strGlobalResName);
        File fileDest = new File(strDestFile);
        if (fileDest.exists() == false) {
            try {
                File fileSource = new File(strSourceFile);
                FileUtil.copyFile(fileSource, fileDest);
            } catch (Exception ex) {
                System.out.print(ex);
            }
        }
    }

    /**
     * Same as the overload above, but the source is a local path, and copy errors are silently
     * ignored.
     */
    public static void createGlobalResource(
            ServerInterfaces.IPropertiesBag propBag,
            String strGlobalResName, String strLocalFilePath) {
        String strGlobalResFolder = propBag.getProperty("ResourcesPath");
        String strDestFile = FileUtil.constructPath(strGlobalResFolder,
                strGlobalResName);
        File fileDest = new File(strDestFile);
        if (fileDest.exists() == false) {
            try {
                File fileSource = new File(strLocalFilePath);
                FileUtil.copyFile(fileSource, fileDest);
            } catch (Exception ex) {
            }
        }
    }

    public interface IPrjWindow {
        public String getPrjNameForAgt();
    }

    public interface IProject {
        public String getName();

    }

    public interface IProjectsList {
        public boolean isEmpty();

        public IProject getProject(String strName);

        public IProject getDefaultPrj();

        public IPrjWindow getWindow(String strPrj, String strWindow);

        public void getDefTpcWnd(ServerCOMUtils.PrjWndData data);

    }

    /**
     * ResetProjectWindow calls isEmpty on prjName and wndName, so both must be non-null, with ""
     * meaning not set.
     */
    public static class PrjWndData {
        String prjName;
        String wndName;
        String topicUrl;
    }

    /**
     * Picks a project in this order: the given name if the list knows it, else the project part of
     * the window name, else the list's default project. It then either lets the list fill in the
     * default topic window or looks up the named window, whose agent project name, when non-empty,
     * replaces prjName.
     */
    public static void ResetProjectWindow(IProjectsList prjLst, PrjWndData data) {
        if (prjLst == null || prjLst.isEmpty())
            return;

        if (data == null)
            return;

        // Clearing an unknown project name lets the fallbacks below choose a valid one.
        if (!data.prjName.isEmpty() && prjLst.getProject(data.prjName) == null)
            data.prjName = "";

        if (data.prjName.isEmpty()) {
            String strPrj = HelpProject.getPrjFromPrjWndName(data.wndName);
            if (strPrj != null && prjLst.getProject(strPrj) != null)
                data.prjName = strPrj;
        }

        if (data.prjName.isEmpty()) {
            IProject defPrj = prjLst.getDefaultPrj();
            // getDefaultPrj is dereferenced directly, so a non-empty list must supply a default
            // project.
            data.prjName = defPrj.getName();
        }

        // With a project and no window, the list fills the data itself; in every other case the
        // window named in the data is looked up and must exist, because the result is
        // dereferenced.
        if (data.prjName.isEmpty() == false && data.wndName.isEmpty()) {
            prjLst.getDefTpcWnd(data);
        } else {
            IPrjWindow prjWnd = prjLst.getWindow(data.prjName, data.wndName);
            String projectName = prjWnd.getPrjNameForAgt();
            if (projectName != null && !projectName.isEmpty()) {
                data.prjName = projectName;
            }
        }
    }

    public static class PrjWnd {
        String strWindow;
        String strProj;
    }

    /**
     * Works on the concrete project list and edits data in place; null names are first turned into
     * "" so that the isEmpty checks below hold.
     */
    public static void ResetProjectWindow(HelpProjectList prjLst, PrjWnd data) {
        if (prjLst == null || prjLst.getSize() == 0)
            return;

        if (data == null)
            return;

        if (data.strWindow == null) {
            data.strWindow = "";
        }
        if (data.strProj == null) {
            data.strProj = "";
        }
        HelpProject prj = prjLst.getProject(data.strProj);
        if (prj == null) {
            data.strProj = "";
        }

        // The body is empty: when strProj is empty, the second operand assigns the project parsed
        // from the window name, and that assignment is the only effect; the result may be null,
        // which the next check handles.
        if (data.strProj.isEmpty()
                && data.strProj != (data.strProj = HelpProject
                .getPrjFromPrjWndName(data.strWindow))) {
        }
        if (data.strProj == null || data.strProj.isEmpty()) {
            // When no project could be taken from the window name, the list's default project name
            // is used.
            data.strProj = prjLst.getDefPrjName();
        }

        // Of the three branches, the first fills the project's default window. The second is
        // reached only when even the default project name was empty; it takes the first project,
        // in list order, whose window list has the named window.
        if (!data.strProj.isEmpty() && data.strWindow.isEmpty()) {
            data.strWindow = prjLst.getProject(data.strProj).getDefWndName();
        } else if (data.strProj.isEmpty() && !data.strWindow.isEmpty()) {
            for (int i = 0; i < prjLst.getSize(); i++) {
                HelpProject webPrj = prjLst.getItem(i);
                if (webPrj != null) {
                    ProjectWindowList webPrjWndList = webPrj.getWndList();
                    if (webPrjWndList != null) {
                        ProjectWindow webPrjWnd = webPrjWndList
                                .getWindow(data.strWindow);
                        if (webPrjWnd != null) {
                            data.strProj = webPrj.getName();
                            break;
                        }
                    }
                }
            }
        } else if (data.strProj.isEmpty() && data.strWindow.isEmpty()) {
            // With neither name known, the default window ID is split into its project part and
            // its window part.
            String strTemp = prjLst.getDefWindowID();
            data.strProj = HelpProject.getPrjFromPrjWndName(strTemp);
            data.strWindow = HelpProject.getWndFromPrjWndName(strTemp);
        }
    }

    /**
     * Resolves strFile through ServerSkinUtils for the project, maps the resulting URL to a disk
     * path and returns the file's lines, each followed by the platform line separator. The result
     * is "" when the path is not a regular file; on an IOException the error goes to the servlet
     * context log and only the lines read before it are returned.
     */
    public static String SetResProperties_file(GlobalData gblData, String strFile, String strProj)
    {
        StringBuffer buff = new StringBuffer("");

        strFile = ServerSkinUtils.getResourceUrl(gblData,
                strProj, strFile, 0xFFFF);
        strFile = UrlUtil.mapUrlToPath(gblData, strFile);

        File temp = new File(strFile);
        if (temp.isFile()) {
            try {
                BufferedReader in = new BufferedReader(
                        new FileReader(strFile));
                String str;

                while ((str = in.readLine()) != null) {
                    buff.append(str);
                    buff.append(System.getProperty("line.separator"));
                }

                in.close();
            } catch (IOException ex) {
                gblData.GetServletContext().log(ex.toString());
            }

        }
        buff.trimToSize();

        return buff.toString();
    }

    public static boolean WriteHtmlToResponse(HttpServletResponse response,
                                              String strContent) {
        response.setContentType("text/html");
        return WriteContentToResponse(response, strContent);
    }

    public static boolean WriteXmlToResponse(HttpServletResponse response,
                                             String strContent) {
        response.setContentType("text/xml");
        return WriteContentToResponse(response, strContent);
    }

    public static boolean WriteJsonToResponse(HttpServletResponse response,
                                              String strContent) {
        response.setContentType("application/json");
        return WriteContentToResponse(response, strContent);
    }

    /**
     * Converts XML text to indented JSON; for example <a>1</a> yields an object with key a and
     * value 1, indented four spaces per level. On a JSONException the exception's text is returned
     * in place of JSON, so callers always get a string.
     */
    public static String XMLtoJSON(String xmlString) {
        String jsonPrettyPrintString;
        try {
            JSONObject xmlJSONObj = XML.toJSONObject(xmlString);
            jsonPrettyPrintString = xmlJSONObj
                    .toString(PRETTY_PRINT_INDENT_FACTOR);
        } catch (JSONException je) {
            jsonPrettyPrintString = je.toString();
        }
        return jsonPrettyPrintString;
    }

    public static boolean WriteJSONtoResponseFromXML(
            HttpServletResponse response, String strContent) {
        response.setContentType("application/json");
        return WriteContentToResponse(response, XMLtoJSON(strContent));
    }

    /**
     * Returns false only when getting or writing to the writer throws an IOException; the writer
     * is neither flushed nor closed here.
     */
    public static boolean WriteContentToResponse(HttpServletResponse response,
                                                 String strContent) {
        try {
            // The encoding has to be set before getWriter, because the servlet API ignores a
            // character encoding set after the writer has been obtained.
            response.setCharacterEncoding("UTF-8");
            Writer pw = response.getWriter();
            pw.write(strContent);
            return true;
        } catch (java.io.IOException ex) {
            return false;
        }

    }
}
