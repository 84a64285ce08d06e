/*
 * Builds the merged FlashHelp TOC: one tocdata document that joins the first chunk of every
 * top-level project, and a root document pointing at chunk -1 through the servlet URL. refresh
 * stores GlobalData first because the root URL is built from it, then builds the chunk and then
 * the root. Until refresh runs, both getters return empty strings.
 */
package adobe.robohelp.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public  class FHTocMergedProject
{
	private String m_TocChunk="";
	private String m_TocRoot="";
	private GlobalData m_gblData;
	
	private void  CreateTocRoot(FHTOCAgent tocagent) {
		String strMasterProjName="";
		
		 HelpProject masterProj = m_gblData.GetMasterFlashHelpProject();
		 if(masterProj!=null)
			 strMasterProjName=masterProj.getName();
		
		String xml="<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+System.getProperty("line.separator");

		// FHTOCAgent serves index -1 from the merged chunk; the master project name stays empty
		// when there is no master project.
		String url=GetTocChunkURL(-1, strMasterProjName);

		xml+="<toc root=\"" + url + "\"/>";
			
		m_TocRoot=xml;
	
	}
	
	// The URL is embedded in an XML attribute, hence the escaped ampersands
	public   String GetTocChunkURL(int chunkIndex, String projName) {
			
		// Example: servlet URL S, project Main, chunk -1 and area A give
		// S?type=flashhelp&amp;mgr=agm&amp;agt=toc&amp;cmd=chunk&amp;prj=Main&amp;chunk=-1&amp;area=A.
		String newUrl = m_gblData.getServletUrl() + "?" + "type=" + "flashhelp" + "&amp;mgr=agm&amp;agt=toc" + "&amp;cmd=chunk" + "&amp;prj=" + projName + "&amp;chunk=" + Integer.toString(chunkIndex) + "&amp;"+ "area" + "=" + m_gblData.getAreaName();
		
		return newUrl;
		
	}
	
	
	public void  refresh(GlobalData gblData, FHTOCAgent tocagent) {
		
		m_gblData=gblData;
		
		CreateTocChunk(tocagent);
		
		CreateTocRoot(tocagent);
	
	}
	
	public String GetTocRoot() {
		return m_TocRoot;
	}
	
	/**
	 * The index is ignored, since the merged TOC is held as a single chunk.
	 */
	public String GetTocChunk(int index) {
		return m_TocChunk;
	}
	
	
	private void  CreateTocChunk(FHTOCAgent tocagent) {
		ArrayList<FHTocSingleProject> arrTopProjects = new ArrayList<FHTocSingleProject>();
		GetTopLevelProjects(arrTopProjects,tocagent);
		
		String xml="<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+System.getProperty("line.separator")+"<tocdata>";
		for(int index=0;index<arrTopProjects.size();index++) {
			
			// Only chunk 0 of each top-level project is merged, with its tocdata wrapper stripped
			// so the pieces sit inside one outer tocdata element.
			String temp=arrTopProjects.get(index).GetTocChunk(0);
			temp=GetTocData(temp);
			
			xml+=System.getProperty("line.separator")+ temp ; 
		}
		xml+=System.getProperty("line.separator")+"</tocdata>";
		m_TocChunk=xml;
	}

	// Returns the content between the <tocdata> and </tocdata> tags
	private   String GetTocData(String tocChunk) {
		
		String tocData=tocChunk;
		int  indexTocdataBeginTag=tocData.indexOf("<tocdata>");
		int  indexTocdataCloseTag=tocData.indexOf("</tocdata>");
		// Both tags must be present and in order, or substring throws. Example:
		// "<tocdata>X</tocdata>" gives begin 0, start 9 and close 10, and returns "X".
		tocData=tocData.substring(indexTocdataBeginTag+"<tocdata>".length(), indexTocdataCloseTag);
		return tocData;
	}
	
	// Top level projects are those that are not listed as a sub project of any other project
	private void  GetTopLevelProjects(ArrayList<FHTocSingleProject> arrTopProjects,FHTOCAgent tocagent) {
	
		ArrayList<FHTocSingleProject>  listProjectsToc = tocagent.GetTocSingleProjectList();
		
		HashMap<String, Boolean> subProjects=new HashMap<String, Boolean>();
		
		int index=0;
		
		int  nSize=listProjectsToc.size();
		
		for(; index<nSize; index++) {
			// Every name listed as a sub-project by any project is marked; the check below matches
			// exact names.
			ArrayList<String> list=listProjectsToc.get(index).m_SubProjects;
			for(int i=0;i<list.size();i++)
				subProjects.put(list.get(i), new Boolean(true));
		}
	
		for(index=0; index<nSize; index++) {
			FHTocSingleProject prj=listProjectsToc.get(index);
			// Example: if A lists B and B lists C, only A is kept; a project that lists itself is
			// never top-level.
			if(subProjects.get(prj.GetProjName())==null) {
				arrTopProjects.add(prj);
			}	
		}
	}
	
	public static Document  parseXmlFile(String filename, boolean validating)
	{
		Document doc;
		try {
		      // Create a builder factory
		      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		      factory.setValidating(validating);
		      // External entities, XInclude and entity-reference expansion are turned off; an
		      // unsupported feature raises ParserConfigurationException, which returns null just
		      // as parse and I/O errors do.
		      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      factory.setXIncludeAware(false);
		      factory.setExpandEntityReferences(false);

		      // Create the builder and parse the file
		       doc = factory.newDocumentBuilder().parse(new File(filename));
		}
		catch (SAXException e) {
		    return null;
		} catch (ParserConfigurationException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	      return doc;
	  }
}
