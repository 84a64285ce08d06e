package adobe.robohelp.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The published projects of one output type in one area, in their order: the first is the master project.
 */
public class HelpProjectList {
	private static final Logger logger = Logger.getLogger(HelpProjectList.class.getName());
	public static final String strMergedProjectsDir = "mergedProjects";
	/**
	 * Static, so every list in the JVM draws from one counter. A number is never given twice, and
	 * the first is 1.
	 */
	private static long nLastUpd = 0;

	private ArrayList<HelpProject> projects = new ArrayList<HelpProject>();
	private GlobalData gblData;

	public HelpProjectList() {
	}

	/**
	 * Finds the projects in the folders of dir (one descriptor .ppf in each, merged projects below mergedProjects),
	 * ordered first by the area settings String.format(strOrderFmt, i), i = 0, 1, ...; the others follow and are added
	 * to those settings.
	 */
	public void getProjectsFromDisk(String strOrderFmt, GlobalData gbl, String strDir, String strUrl) {
		gblData = gbl;
		ArrayList<HelpProject> found = new ArrayList<HelpProject>();
		scanFolder(gbl, new File(strDir), UrlUtil.normalizeUrl(strUrl), false, found);
		int nOrder = 0;
		for (;; nOrder++) {
			// The order settings are read from index 0 until the first one that is missing, so a
			// gap ends the list.
			String strName = gbl.getProperty(String.format(strOrderFmt, nOrder));
			if (strName == null)
				break;
			for (HelpProject prj : found) {
				// Every found project with that name, in any case, goes in at this place. contains
				// keeps a name that is repeated in the settings from adding a project twice.
				if (prj.getName().equalsIgnoreCase(strName) && !projects.contains(prj))
					projects.add(prj);
			}
		}
		for (HelpProject prj : found) {
			if (!projects.contains(prj)) {
				projects.add(prj);
				// nOrder goes on after the last setting that was read. With order settings 0 and 1
				// present, the first unlisted project is stored as setting 2.
				gbl.putAreaProperty(String.format(strOrderFmt, nOrder++), prj.getName()); // the area knows the order it serves
			}
		}
	}

	private static void scanFolder(GlobalData gbl, File dir, String strUrl, boolean bMerged, ArrayList<HelpProject> found) {
		// null when the folder is missing or is not a folder, as for a project without
		// mergedProjects.
		File[] folders = dir.listFiles(File::isDirectory);
		if (folders == null)
			return;
		// Sorted because listFiles gives no set order. This keeps the order of unlisted projects
		// the same from one scan to the next.
		Arrays.sort(folders);
		for (File folder : folders) {
			String strFolderUrl = strUrl + folder.getName();
			File[] ppfs = folder.listFiles((d, name) -> name.toLowerCase().endsWith(".ppf"));
			if (ppfs != null && ppfs.length > 0) {
				try {
					found.add(new HelpProject(gbl, ppfs[0], strFolderUrl, bMerged));
				} catch (Exception ex) {
					logger.warn("Project descriptor not readable: " + ppfs[0], ex);
				}
			}
			// Runs whether or not the folder had a descriptor, and goes down through nested
			// mergedProjects folders.
			scanFolder(gbl, new File(folder, strMergedProjectsDir), strFolderUrl + "/" + strMergedProjectsDir + "/", true, found);
		}
	}

	/** Keeps the update number of each unchanged project of the old list; a new or changed project gets a new one. */
	public void createNew(GlobalData gbl, HelpProjectList oldList) {
		for (HelpProject prj : projects) {
			HelpProject oldPrj = (oldList == null) ? null : oldList.getProject(prj.getName());
			// The stamps must be equal. Any change to the descriptor or publish record time gives
			// a new number.
			if (oldPrj != null && oldPrj.getStamp() == prj.getStamp())
				prj.setNumUpd(oldPrj.getNumUpd());
			else
				prj.setNumUpd(newUpdateNumber());
		}
	}

	/**
	 * Synchronized because the counter is shared by all lists.
	 */
	private static synchronized long newUpdateNumber() {
		return ++nLastUpd;
	}

	public int getSize() {
		return projects.size();
	}

	public HelpProject getItem(int i) {
		return projects.get(i);
	}

	public HelpProject getProject(String strName) {
		if (strName == null)
			return null;
		for (HelpProject prj : projects) {
			if (prj.getName().equalsIgnoreCase(strName))
				return prj;
		}
		return null;
	}

	public String getDefPrjName() {
		// The first project is the master; an empty list gives "".
		return projects.isEmpty() ? "" : projects.get(0).getName();
	}

	public String getDefTopic() {
		return projects.isEmpty() ? "" : projects.get(0).getDefTopic();
	}

	public String getDefTopicUrl() {
		if (projects.isEmpty())
			return "";
		HelpProject master = projects.get(0);
		return master.getPrjFileUrl(gblData.getProperty("ProjectsUrlBase"), gblData.getProperty("ProjectsDirBase"),
				master.getDefTopic());
	}

	/** "P|W" of the master project's default window. */
	public String getDefWindowID() {
		if (projects.isEmpty())
			return "";
		HelpProject master = projects.get(0);
		return master.getName() + "|" + master.getDefWndName();
	}

	/** A setting of the project's language file; "" when there is none. */
	public String GetLanguageSettingForProject(String strPrj, String strSection, String strKey, GlobalData gbl) {
		HelpProject prj = getProject(strPrj);
		return (prj == null) ? "" : prj.GetLanguageSetting(strSection, strKey);
	}

	/** The projects that are not merged into another. */
	public HelpProjectList getRootProjects() {
		HelpProjectList roots = new HelpProjectList();
		roots.gblData = gblData;
		for (HelpProject prj : projects) {
			if (!prj.isMerged())
				roots.projects.add(prj);
		}
		return roots;
	}

	/** The URL of each project's folder. */
	public String[] getProjectPathList() {
		String[] paths = new String[projects.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = UrlUtil.getParentUrl(projects.get(i).getPPFUrl());
		return paths;
	}
}
