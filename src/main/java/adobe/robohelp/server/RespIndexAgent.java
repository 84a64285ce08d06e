/*
 * Answers a responsive help index request with JSON holding two arrays of project URLs,
 * allProjects and masterProjects. doCommand stores the request in a field, Initialize reads the
 * project name from the query string into m_sProject, and doCommand then walks the responsive
 * project list to fill both arrays before writing the JSON to the response. Because the request
 * and project name live in instance fields, Initialize must run after m_request is set.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.utils.ServerUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RespIndexAgent
{
  private static final Logger LOGGER = LoggerFactory.getLogger(RespIndexAgent.class.getName());

  private HttpServletRequest m_request;
  private String m_sProject;

  public static final String TrueValue = "true";
  
  // public methods  ----------------------------------------------------------
 
  public void doCommand(HttpServletRequest request, HttpServletResponse response,
    GlobalData gblData) throws IOException
  {
    String AllProjectsKey = "allProjects";
    String MasterProjectsKey = "masterProjects";
    
    m_request = request;

    Initialize(gblData);
    HelpProjectList prjList = getProjects(gblData);

    // Here is the JSON data:
    JSONObject obj = new JSONObject();
    JSONArray allProjects = new JSONArray();
    JSONArray masterProjects = new JSONArray();
    
    // With MergeAllProjects true, allProjects lists every responsive project and masterProjects
    // the root project paths; otherwise both centre on the requested project and its merged
    // children.
    boolean bMergeAll = gblData.getProperty("MergeAllProjects").equalsIgnoreCase(TrueValue);

    obj.put(AllProjectsKey, allProjects);
    obj.put(MasterProjectsKey, masterProjects);

    String respProject;
    
    // Get base project
    LOGGER.trace("Responsive Index agent log: Index request for project = {} ", m_sProject);
    HelpProject curPrj = prjList.getProject(m_sProject);
    String curProjectPath = null;
    if (curPrj != null)
    {
      curProjectPath = UrlUtil.getParentUrl(curPrj.getPPFUrl());
      curProjectPath = ServerUtils.appendSlash(curProjectPath);
      // Projects whose lowercased parent URL starts with this prefix, also lowercased, count as
      // children of the requested project.
      curProjectPath = curProjectPath + "mergedProjects";
    }
   
    if (curPrj != null)
    {
      allProjects.add(UrlUtil.getParentUrl(curPrj.getPPFUrl()));
      if (!bMergeAll)
        masterProjects.add(UrlUtil.getParentUrl(curPrj.getPPFUrl()));
    }
   
    // Collect the other projects (all of them, or only the merged child projects)
    for (int i = 0; i < prjList.getSize(); i++)
    {
      respProject = "";
      HelpProject prj = prjList.getItem(i);
      if (prj != null)
        respProject = UrlUtil.getParentUrl(prj.getPPFUrl()).toLowerCase();
      
      // Skips the requested project itself, which was already added first; when no project matched
      // the name, curProjectPath stays null, so without MergeAllProjects nothing is added and both
      // arrays end empty.
      if (prj != null && (curPrj == null || ! curPrj.getProjectPath().equalsIgnoreCase(prj.getProjectPath())))
      {
        boolean bChildProj = curProjectPath != null && respProject.startsWith(curProjectPath.toLowerCase());
        if (bMergeAll)
          allProjects.add(UrlUtil.getParentUrl(prj.getPPFUrl()));
        else if(bChildProj)
          allProjects.add(UrlUtil.getParentUrl(prj.getPPFUrl()));
      }
    }

    if (bMergeAll)
    {
      masterProjects.addAll(Arrays.asList(prjList.getRootProjects().getProjectPathList()));
    }

    LOGGER.debug("Responsive Index agent log: Index data = {} ", obj);
    ServerCOMUtils.WriteContentToResponse(response, obj.toJSONString());
  }

  public HelpProjectList getProjects(GlobalData gblData)
  {
    return gblData.getResponsiveList();
  }

  // private methods    -------------------------------------------------------

  private void Initialize(GlobalData gblData)
  {
    Map<CSystemManager.RequestType, HelpProjectList> type2Proj = CSystemManager
      .getType2ProjectsMap(gblData);

    String strQuery = m_request.getQueryString();
    CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);

    // Project
    m_sProject = curlQuery.getParamValue("prj");
    // The name comes from the prj parameter, then project, then the project whose path matches the
    // pathname parameter; if none match, m_sProject stays empty and prjList.getProject receives it
    // unchanged.
    if (m_sProject.isEmpty())
    {
      m_sProject = curlQuery.getParamValue("project");
    }

    if (m_sProject.isEmpty())
    {
      String pathName = curlQuery.getParamValue("pathname");
      HelpProjectList prjList = getProjects(gblData);
      HelpProject prj = CSystemManager.findProject(pathName, prjList);
      if (prj != null)
      {
        m_sProject = prj.getName();
      }
    }
  
  }
}
