/*
 * Builds the table of contents for one help project as a list of XML text chunks, plus a small
 * root document that points at chunk 0. Initialize reads the project file (whproj.xml by default)
 * to find the data folder and the toc file name. It takes the toc file's root attribute as the
 * first chunk data file, then loads each chunk file in turn through TocSAXParser, keeping chunk
 * strings in the same order as their file names. refresh must run before any getter, since it
 * creates the file monitor and fills every field; later calls rebuild only when a monitored file
 * has changed.
 */
package adobe.robohelp.server;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FHTocSingleProject {
	
    private static final Logger logger = Logger.getLogger(FHTocSingleProject.class.getName());

	/**
	 * Absolute folder holding the toc and chunk files: the project path joined with the project
	 * file's datapath attribute, e.g. "/help/p1" and "data" give "/help/p1/data".
	 */
	private String m_sPathTocData;
    private String m_sProjectUrl;
	
	private String m_sFileWhProj;
	private String m_sFileWhToc;
	
	/**
	 * Chunk data file names, relative to m_sPathTocData; entry i is the source of entry i in
	 * m_cTocChunks.
	 */
	ArrayList<String> m_cWhtDataFiles;
	ArrayList<String> m_cTocChunks; 
	ArrayList<String> m_SubProjects;
	
	private String m_pTocRoot;
	private String m_projName;
	private String m_projPath;
	private GlobalData m_gblData;

	public String GetProjName() {
		return m_projName;
	}
	
	/**
	 * Returns true when the TOC was built on this call. The first call always builds; after that,
	 * haveChanged on the files registered during the last build decides. gblData is stored before
	 * Initialize because GetTocFiles reads it through m_gblData.
	 */
	public boolean refresh(String projPath, String strProjUrl, String strProject, GlobalData gblData){
		m_gblData = gblData;
		
		if(this.monitorLst == null){
			this.monitorLst = new MonitorFiles();
			Initialize(projPath, strProjUrl, strProject, gblData);
			return true;
		}
		else if(monitorLst.haveChanged()){
			Initialize(projPath, strProjUrl, strProject, gblData);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Null until the first refresh, which is how refresh tells a first build from a later one;
	 * Initialize registers files on it, so it must exist before Initialize runs.
	 */
	private MonitorFiles monitorLst = null;

	private void Initialize(String projPath, String strProjUrl, String strProject, GlobalData gblData) {
		
		// Fresh lists on every build, so a rebuild never mixes old and new chunks.
		m_cWhtDataFiles = new ArrayList<String>();
		m_cTocChunks = new ArrayList<String>();
		m_SubProjects = new ArrayList<String>();
		
		m_projName = strProject; 
		m_projPath = projPath;
		
		m_sPathTocData = "";
		m_sFileWhProj = "";
		m_sFileWhToc = "";
		m_pTocRoot = "";
		
		m_sProjectUrl = strProjUrl;
		// Get the TOC-Data Files based on the Project name
		String sWhtData0 = GetTocFiles();
		
		gblData.GetServletContext().log("In TocSingleProject.java ; line number 62; In Function Initialize : m_sPathTocData ="+m_sPathTocData+" ;m_sFileWhProj = "+m_sFileWhProj+";m_sFileWhToc = "+m_sFileWhToc+";sWhtData0 = "+sWhtData0);
		
		
		// The root data file becomes entry 0, and CreateTocChunks walks the list from there.
		AddChunkDataFile(sWhtData0);
		CreateTocChunks();
		CreateTocRoot();
		
		gblData.GetServletContext().log("Project Name : "+strProject+"; TocRoot = "+m_pTocRoot);
		return;
	}
	
	/**
	 * The root attribute holds the chunk-0 URL for this project; that URL is already
	 * entity-escaped, so it can sit inside the attribute as it is.
	 */
	private void CreateTocRoot() {
		String url = GetTocChunkURL(0, this.m_projName);
    	m_pTocRoot = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
    	m_pTocRoot += "<toc root=\""+url+"\"/>";
    	
	}

	/**
	 * Returns the toc file's root attribute, or "" when the project file cannot be parsed, the toc
	 * file is missing (logged as help system error 14) or the toc file cannot be parsed. It sets
	 * m_sFileWhProj, m_sPathTocData and m_sFileWhToc on the way, which Initialize then logs.
	 */
	private String GetTocFiles() {
		
		String sWhtData0 = "";
		
		// Retrive the Moniker for the given Project Type
		m_sFileWhProj = m_gblData.getFlashHelpList().getProject(m_projName).getFileNameList().get("projectdata");
		
		// Falls back to the default project file name when no "projectdata" file name is set for
		// the project.
		if (m_sFileWhProj == null || m_sFileWhProj.isEmpty()){
			m_sFileWhProj = "whproj.xml";
		}
		// get project xml file
		Document doc =  parseXmlFile(m_projPath+File.separator+m_sFileWhProj, false);
		if (doc == null) {
			return "";
		}
		// Get nodes with name "project"
		NodeList projectNodeList = doc.getElementsByTagName("project");
		// Get the node
		Node projectNode = projectNodeList.item(0);
		// Get Attributes of <project>
		NamedNodeMap projectNodeAttr = projectNode.getAttributes();
		// Get the datapath attribute
		Node dataPathNode = projectNodeAttr.getNamedItem("datapath");
		// Get the absolute path of the directory containing the toc xml file
		this.m_sPathTocData = m_projPath+File.separator+dataPathNode.getNodeValue();
		
		// Get the toc file name attribute
		Node tocNameNode = projectNodeAttr.getNamedItem("toc");
		// Get the name of the file containing toc
		this.m_sFileWhToc = tocNameNode.getNodeValue();
		
		//Check that the toc file exist in the path
		File temp = new File(m_sPathTocData+File.separator+m_sFileWhToc);
		if (!temp.isFile())
		{
			GlobalData.LogHelpSystemError(m_gblData.GetServletContext(), 14, m_projName, m_sPathTocData+File.separator+m_sFileWhToc, null, true, m_gblData.getAreaName());
			return "";
		}

		// get toc file
		doc = parseXmlFile(m_sPathTocData+File.separator+m_sFileWhToc, false);
		// Add to the monitor list
		this.monitorLst.register(m_sPathTocData + File.separator + m_sFileWhToc);
		if (doc == null) {
			return "";
		}
		
		// get the root attribute of the toc node
		sWhtData0 = doc.getElementsByTagName("toc").item(0).getAttributes().getNamedItem("root").getNodeValue();
		
		return sWhtData0;
	}

	/**
	 * Returns the index of the new entry, which is also the chunk index its content gets, since
	 * chunks are appended in the same order as these names.
	 */
	int AddChunkDataFile(String WhtData) {
		m_cWhtDataFiles.add(WhtData);
		
		return m_cWhtDataFiles.size() - 1;
	}

	/**
	 * The outer loop rereads the list size after each pass, so any data file names appended while
	 * chunks are parsed (the parser receives this object) are loaded in a later pass; it stops
	 * once a pass adds nothing. Example: with one name, pass one loads index 0; if that adds two
	 * names, pass two loads 1 and 2. Always returns true.
	 */
	private boolean CreateTocChunks() {
		int nStart = 0;
		int nEnd = 0;
		while(true){
			nEnd = m_cWhtDataFiles.size();
			if (nStart >= nEnd) {
				break;
			}
			for (; nStart < nEnd; nStart++) {
				String sFile = m_sPathTocData + File.separator + m_cWhtDataFiles.get(nStart);
				// Add the AGM monitor list
				this.monitorLst.register(sFile);
				String buffer = LoadTocFile(sFile);
				AddTocChunk(buffer);
			}
		}
		return true;
	}

	private String LoadTocFile(String TocFile) {
		String Buffer = ParseTocFile(TocFile);
		
		return Buffer;
	}

	private void AddTocChunk(String buffer) {
		m_cTocChunks.add(buffer);
		return;
	}

	/**
	 * Returns "" when the path cannot be turned into a URL; otherwise it returns whatever
	 * TocSAXParser builds from the file.
	 */
	private String ParseTocFile(String TocFile) {
		m_gblData.GetServletContext().log("In TocSingleProject.java ; line number 136; In Function ParseTocFile : Arg TocFile = "+TocFile);
	    
		TocSAXParser tocXmlFile = new TocSAXParser();
	    File temp = new File(TocFile);
		String strXml = "";
	    try {
	    	URL fileUrl = temp.toURI().toURL();
	    	strXml = tocXmlFile.parseDocument(fileUrl, this);
	    }
	    catch (MalformedURLException ex) {
			logger.warn("", ex);
		}
		
	    return strXml;
	}

	public String ResetTopicUrl(String topicUrl){
		String newUrl = topicUrl;
		if((newUrl.charAt(0) != '/') && (newUrl.charAt(0) != '\\') && !newUrl.contains("://") && !topicUrl.contains(":\\")){
			if(m_sProjectUrl.charAt(m_sProjectUrl.length()-1) != '/'){       				
				newUrl = m_sProjectUrl + "/" + newUrl;
			}
			else{
				newUrl = m_sProjectUrl + newUrl;
			}
			newUrl = newUrl.replace('\\', '/');
		}
		return newUrl;
	}
	
	/**
	 * Builds the servlet URL that serves one chunk, with its &amp; separators already XML-escaped;
	 * e.g. chunk 2 of project p1 ends in "prj=p1&amp;chunk=2&amp;area=" followed by the area name.
	 */
	public String GetTocChunkURL(int chunkIndex, String projName) {
    	String newUrl = m_gblData.getServletUrl() + "?type="+"flashhelp"+"&amp;mgr=agm&amp;agt=toc&amp;cmd=chunk&amp;prj="+projName+"&amp;chunk="+Integer.toString(chunkIndex)+"&amp;"+"area"+"="+m_gblData.getAreaName();

		return newUrl;
	}
	
	/**
	 * Appends copies to the caller's list without clearing it first.
	 */
	public void GetSubProjects(ArrayList<String> subProjects){
		for(int index = 0; index < m_SubProjects.size(); index++){
			String temp = new String(m_SubProjects.get(index));
			subProjects.add(temp);
		}
	}
	
	/**
	 * index is a chunk number as returned by AddChunkDataFile; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public String GetTocChunk(int index){
		return m_cTocChunks.get(index);
		}
	
	public String GetTocRoot() {
		return m_pTocRoot;
	}
	
	/**
	 * External general and parameter entities are switched off before parsing. Returns null after
	 * logging on any parse, configuration or read error, so callers must check for null.
	 */
	public static Document parseXmlFile(String filename, boolean validating) {
		 try {
			 // Create a builder factory
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 factory.setValidating(validating);
			 // Keep external entities out of the parsed document
			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 // Create the builder and parse the file
			 Document doc = factory.newDocumentBuilder().parse(new File(filename));

			 return doc;
		}
		catch (SAXException e) {
			// A parsing error occurred; the xml input is not valid
			logger.error("Unable to parse xml file: " + filename, e);
		}
		catch (ParserConfigurationException e) {
			logger.error("Unable to configure xml parser for file: " + filename, e);
		}
		catch (IOException e) {
			logger.error("Unable to read xml file: " + filename, e);
		}
		return null;
	}
	
}
