/*
 * Builds the server's file-system and URL paths from fixed folder names. Setup import and export
 * folders sit under WEB-INF and are named after the web application's context path. Help-area
 * project locations sit under "server" or, for protected areas, "secure_server". Resource
 * locations come from a property bag, and search index paths hang off the ProjectsDirBase
 * property. URL builders join with "/", while the Dir and path builders use File.separator.
 */
package adobe.robohelp.server;

import java.io.File;

import javax.servlet.ServletContext;

public class CServerFolders {
	
	final static String strUrlSeparator = "/";
	
	/**
	 * The admin first page and the login page resolve to the same path.
	 */
	final static String strAdminFirstPage = strUrlSeparator + "index.html";
	final static String strLoginPage = strUrlSeparator + "index.html";
	
	public final static String strSetupExportPath = "SetupExport";
	public final static String strSetupImportPath = "SetupImport";
	/**
	 * Folder name used for the root context, whose context path is empty.
	 */
	public final static String strRootCtxExportFolder ="ROOT";
	
	/**
	 * Example: context path "/help" gives the WEB-INF real path + separator + "SetupImport" +
	 * separator + "help"; the root context gives "ROOT" as the last segment.
	 */
	public static String getSetupImportFolderPath(ServletContext aCtx){
		StringBuffer buff = new StringBuffer(aCtx.getRealPath("WEB-INF"));
		buff.append(File.separator).append(strSetupImportPath).append(File.separator);
		
		String strCtxPath =aCtx.getContextPath();
		// Strips one leading slash so the context name can serve as a folder name.
		if (!strCtxPath.isEmpty() && strCtxPath.charAt(0)=='/')
		{
			strCtxPath = strCtxPath.substring(1);
		}
		
		if (strCtxPath.isEmpty())
		{
			strCtxPath = CServerFolders.strRootCtxExportFolder;
		}
		
		buff.append(strCtxPath);
		return buff.toString();
	}
	
	
	/**
	 * Same steps as getSetupImportFolderPath, differing only in the SetupExport folder.
	 */
	public static String getSetupExportFolderPath(ServletContext aCtx){
		StringBuffer buff = new StringBuffer(aCtx.getRealPath("WEB-INF"));
		buff.append(File.separator).append(strSetupExportPath).append(File.separator);
		
		String strCtxPath =aCtx.getContextPath();
		if (!strCtxPath.isEmpty() && strCtxPath.charAt(0)=='/')
		{
			strCtxPath = strCtxPath.substring(1);
		}
		
		if (strCtxPath.isEmpty())
		{
			strCtxPath = CServerFolders.strRootCtxExportFolder;
		}
		
		buff.append(strCtxPath);
		return buff.toString();
	}

	/**
	 * The zip sits beside the export folder, for example ".../SetupExport/help.zip".
	 */
	public static String getSetupExportZipPath(ServletContext aCtx){
		return getSetupExportFolderPath(aCtx) + ".zip";
	}

	/**
	 * The projects, database and WEB-INF export subfolders all sit inside the folder from
	 * getSetupExportFolderPath.
	 */
	public static String getProjectsExportFolder(ServletContext aCtx){
		return getSetupExportFolderPath(aCtx) + File.separator + "projects";
	}

	public static String getDatabaseExportFolder(ServletContext aCtx){
		return getSetupExportFolderPath(aCtx) + File.separator + "database";
	}

	public static String getSettingsExportFolder(ServletContext aCtx){
		return getSetupExportFolderPath(aCtx) + File.separator + "WEB-INF";
	}

	public static String getDatabaseImportFolder(ServletContext aCtx){
		return getSetupImportFolderPath(aCtx) + File.separator + "database";
	}

	/**
	 * Example: area "hr" when protected gives "/secure_server/hr/projects"; when unprotected it
	 * gives "/server/hr/projects".
	 */
	public static String getWebHelpProProjectsUrl(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return "/" + strServerDir + "/" + strAreaName + "/projects";
	}
	
	/**
	 * Same layout as getWebHelpProProjectsUrl but joined with File.separator, so on Windows it
	 * reads "\server\hr\projects".
	 */
	public static String getWebHelpProProjectsDir(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return File.separator + strServerDir + File.separator + strAreaName + File.separator + "projects";
	}
	
	/**
	 * The responsive, frameless and FlashHelp Pro builders differ from the WebHelp Pro pair only
	 * in the last folder name.
	 */
	public static String getResponsiveProjectsUrl(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return "/" + strServerDir + "/" + strAreaName + "/projects_responsive";
	}

	public static String getFramelessProjectsUrl(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return "/" + strServerDir + "/" + strAreaName + "/projects_frameless";
	}
	
	public static String getResponsiveProjectsDir(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return File.separator + strServerDir + File.separator + strAreaName + File.separator + "projects_responsive";
	}
	
	public static String getFramelessProjectsDir(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return File.separator + strServerDir + File.separator + strAreaName + File.separator + "projects_frameless";
	}
	
	
	/**
	 * The area folder itself, without a project subfolder.
	 */
	public static String getAreaDir(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return File.separator + strServerDir + File.separator + strAreaName;
	}
	
	public static String getFlashHelpProProjectsUrl(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return "/" + strServerDir + "/" + strAreaName + "/projects_fhpro";
	}
	
	public static String getFlashHelpProProjectsDir(String strAreaName, boolean bIsProtected )
	{
		String strServerDir = "server";
		if (bIsProtected)
			strServerDir = "secure_server";
		
		return File.separator + strServerDir + File.separator + strAreaName + File.separator + "projects_fhpro";
	}
	
	
	
	
	public static String getServerAPIUrl()
	{
		return "";
	}
	
	public static String getAdminUrl()
	{
		return "/admin";
	}
	
	public static String getReportsUrl()
	{
		return "/reports";
	}
	
	public static String getDocumentsUrl()
	{
		return "/documents";
	}
	
	public static String getTempPublishFolder(String strInstallPath) 
	{
		// Ends with a separator; with install path "/opt/rh" on Unix it gives
		// "/opt/rh/reserved/web/".
		return getReservedFolder(strInstallPath) + File.separator + "web" + File.separator;
	}
	
	public static String getReservedFolder(String strInstallPath)
	{
		return strInstallPath + File.separator + "reserved";
	}
	
	public static String getResourceUrl()
	{
		return "/server/resource";
	}
	
	public static String getResourceDir()
	{
		return File.separator + "server" + File.separator +"resource";
	}
	
	/**
	 * Unlike getResourceUrl's fixed path, this takes the absolute location from the ResourcesURL
	 * property.
	 */
	public static String getAbsResourceUrl(ServerInterfaces.IPropertiesBag propBag){
		return propBag.getProperty("ResourcesURL");
	}
	
	public static String getAbsResFileUrl(ServerInterfaces.IPropertiesBag propBag, String resFile){
		return UrlUtil.constructUrlPath(getAbsResourceUrl(propBag), resFile);
	}
	
	public static String getAbsResourcePath(ServerInterfaces.IPropertiesBag propBag){
		return propBag.getProperty("ResourcesPath");
	}
	
	/**
	 * Joins the ResourcesPath property and a file name through FileUtil.constructPath.
	 */
	public static String getAbsResFilePath(ServerInterfaces.IPropertiesBag propBag, String resFile){
		return FileUtil.constructPath(getAbsResourcePath(propBag), resFile);
	}
	
	/**
	 * FlashHelpPro, ResponsiveHelp and Frameless map to their own subfolders; any other type, null
	 * included, uses "projects". Example: ProjectsDirBase "/data", area "hr", ResponsiveHelp and
	 * project "guide" give "/data/index/hr/projects_responsive/guide/".
	 */
	public static String getProjectIndexPath(GlobalData gblData, String strProjName, CSystemManager.RequestType type)
	{
		// getAreaIndexPath already ends with a separator, so the subfolder name is appended
		// directly.
		String strPath = getAreaIndexPath(gblData);
		
		if(type == CSystemManager.RequestType.FlashHelpPro)
		{
			strPath = strPath + "projects_fhpro";
		}
		else if(type == CSystemManager.RequestType.ResponsiveHelp)
		{
			strPath = strPath + "projects_responsive";
		}
		else if(type == CSystemManager.RequestType.Frameless)
		{
			strPath = strPath + "projects_frameless";
		}
		else
		{
			strPath = strPath + "projects";
		}
		
		strPath = strPath + File.separator + strProjName;
		strPath = strPath + File.separator;
		return strPath;
	}
	
	public static String getAreaIndexPath(GlobalData gblData)
	{
		String strInstallPath = gblData.getProperty("ProjectsDirBase");
		String strAreaName = gblData.getAreaName();
		return strInstallPath + File.separator + "index" + File.separator + strAreaName + File.separator;
	}
	
	/**
	 * Unlike getAreaIndexPath, this result has no area segment and no trailing separator.
	 */
	public static String getContextIndexPath(ServerData svrData)
	{
		String strPrjPath = svrData.getProperty("ProjectsDirBase");
		return strPrjPath + File.separator + "index";
	}
	
}
