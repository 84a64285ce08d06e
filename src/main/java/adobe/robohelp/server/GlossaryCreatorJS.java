/*
 * Serves a glossary page for one help window. Compared with the HTML variant, it adds
 * language-specific labels and the key count, and it converts entities before the transform.
 * CreateHTML stores the agent data, request and response, and Initialize resolves the window and
 * its project from the query string. CreateHtmlPage then replays a cached page or builds one: it
 * collects parameters, binds them with the agent's page binder, converts entities through the
 * project's unicode map, transforms the text with m_strXslAgent, writes the page and caches it
 * under a "JS:" key. CreateHtmlPage reads m_window and m_project, so Initialize must succeed
 * first.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.utils.ServerUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class GlossaryCreatorJS 
{
	private static final Logger logger = Logger.getLogger(GlossaryCreatorJS.class.getName());
	
	/** Request **/
	private HttpServletRequest					m_request;
	private HttpServletResponse					m_Response;
	
	/** Parent **/
	private GlossaryAgentData					m_agentData;
	
	/** Page Data **/
	private GlossaryProject						m_project;
	private WHGlossaryWindow					m_window;
	
	/** Bind **/
	private HtmlBind.HtmlBindParams				m_cParams;	// Parameters for binder
	/**
	 * Binder output. After trimming and entity conversion it becomes the XML input of the
	 * transform.
	 */
	private String								m_buff;
	
	public GlossaryCreatorJS()
	{
		m_buff = "";
		m_cParams = new HtmlBind.HtmlBindParams();
	}
	
	public void CreateHTML(GlossaryAgentData agentData, HttpServletRequest request, 
			HttpServletResponse response)
	{
		// Set data
		m_agentData = agentData;
		m_request = request;
		m_Response = response;
		
		// Initialize
		if(Initialize())
		{
			// Create page
			CreateHtmlPage();
		}
	}
	
	private boolean Initialize()
	{
		String strWindow;
		String strProject;
		
		// get the query string parsed
		// window and project ids
		CUrlQueryStr query = new CUrlQueryStr(m_request.getQueryString());
		strWindow = query.getParamValue("wnd");
		strProject = query.getParamValue("project");
		// "prj" is consulted only when "project" is empty, so a query carrying both uses
		// "project".
		if (strProject.isEmpty())
		{
			strProject = query.getParamValue("prj");
		}
		
		// now verify/reset project/window IDs
		ServerCOMUtils.PrjWnd data = new ServerCOMUtils.PrjWnd();
		data.strProj = strProject;
		data.strWindow = strWindow;
		// The window lookup reads the PrjWnd fields back after this call, so any values
		// ResetProjectWindow sets there override the query values.
		ServerCOMUtils.ResetProjectWindow(m_agentData.m_gblData.getWebHelpList(), data);
	
		// get current window
		m_window = m_agentData.m_Windows.get(data.strWindow, data.strProj, m_agentData);
		// This returns false when no window is found, or when the window's own project (its
		// m_strProject, not the query id) is missing; CreateHTML then writes nothing.
		if(m_window != null)
		{
			// get current project
			m_project = m_agentData.m_projects.get(m_agentData, m_window.m_strProject);
			if(m_project != null)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	private void CreateHtmlPage()
	{
		// Check cached page
		String strCacheId = "JS:Prj:%s:Win:%s";
		// For example, project "proj1" and window "win1" give "JS:Prj:proj1:Win:win1", which stays
		// separate from the "Html:" key for the same pair.
		strCacheId = String.format(strCacheId, m_project.m_strProject,
				m_window.m_strWindow);
		String strHtml = m_agentData.m_cache.get(strCacheId);
		// A cached empty string is treated as a miss, and the page is built again.
		if(strHtml != null && !strHtml.isEmpty())
		{
			// Write cached page to response
			ServerCOMUtils.WriteHtmlToResponse(m_Response, strHtml);
			return;
		}

		// Window Data
		m_cParams.addParam("strSptLang", m_window.m_strSptLang);
		m_cParams.addParam("strSptAgent", m_window.m_strSptAgent);
		m_cParams.addParam("strSptMessage", m_window.m_strSptMessage);
		m_cParams.addParam("strSptProxy", m_window.m_strSptProxy);
		m_cParams.addParam("strFileStyle", m_window.m_strStyleSheet);
		
		// Glossary type parameter
		HelpProjectList webPrjs = m_agentData.m_gblData.getWebHelpList();
		// Without a WebHelp project list, the term and definition labels are never added, and the
		// binder gets no value for them.
		if (webPrjs != null)
		{
			// Each label is looked up for the resolved project name under the "WebHelp" section by
			// key: "Term" here, then "Definition".
			String strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp",
					"Term", m_agentData.m_gblData);
			m_cParams.addParam("strGlossaryType", strTemp);
			strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp",
					"Definition", m_agentData.m_gblData);
			m_cParams.addParam("strGlossaryDefinition", strTemp);
		}
		// Total key count
		m_cParams.addParam("nTotalCount", m_project.m_nKeyCount);
		
		// Skin properties
		SetWindowSkinProperties();
		
		// The same null check guards the loading label, which is read with the key "LoadingIndex".
		if (webPrjs != null)
		{
			String strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp",
					"LoadingIndex", m_agentData.m_gblData);
			m_cParams.addParam("strGlossaryLoading", strTemp);
		}
		
		// Glossary data
		m_project.m_XmlBuff.trimToSize();
		m_cParams.addParam("strGLOData", m_project.m_XmlBuff.toString());
		
		// Create Body
		m_buff = m_agentData.m_pageBinder.bindParams(m_cParams);
		// A null binder result skips conversion and transform, so the response stays empty and
		// nothing is cached.
		if(m_buff != null)
		{
			try
			{
				// Trim incoming buffer 
				m_buff = m_buff.trim();
				
				// Convert HTML entities using the project's unicode map
				m_buff = ServerUtils.convertHTMLEntities(m_buff, m_project.m_strUnicodeMap);

				// Define input source and output destination
				TransformerFactory tFactory = TransformerFactory.newInstance();
				// This stylesheet is m_strXslAgent, where the HTML page uses m_strXslAgentNS; it
				// is trimmed like the input and compiled again on each build.
				String strxsl = m_project.m_strXslAgent.trim();
				StringWriter outBuff = new StringWriter();
				
				// Transform
				Transformer transformer = tFactory.newTransformer(new 
						StreamSource(new StringReader(strxsl)));
				// The transform writes into a StringWriter, so nothing partial reaches the
				// response; the complete page is written first and then cached.
				transformer.transform (new StreamSource(new StringReader(m_buff)), 
						new StreamResult(outBuff));
				
				// Write Html page to output stream
				ServerCOMUtils.WriteHtmlToResponse(m_Response, outBuff.toString());
				
				// Put into cache
				m_agentData.m_cache.put(strCacheId, outBuff.toString());
			}
			catch (Exception ex) 
			{
				// A failure before the write leaves the response without a page and adds no cache
				// entry, so the next request retries the build; only a warning with an empty
				// message is logged.
				logger.warn("", ex);
			}
		}
	}

	/**
	 * Adds the skin flag and skin values as binder parameters: font, background and link colors
	 * for the content, and the form's background and font color for the label header.
	 */
	private void SetWindowSkinProperties()
	{
		// bUseSkin
		m_cParams.addParam("bUseSkin", m_window.m_bUseSkin);
		
		// Main Data
		m_cParams.addParam("strFontName", m_window.m_cSkinData.m_cFont.m_strName);
		m_cParams.addParam("strFontSize", m_window.m_cSkinData.m_cFont.m_strSize);
		m_cParams.addParam("strFontStyle", m_window.m_cSkinData.m_cFont.m_strStyle);
		m_cParams.addParam("strFontWeight", m_window.m_cSkinData.m_cFont.m_strWeight);
		m_cParams.addParam("strFontDecoration", m_window.m_cSkinData.m_cFont.m_strDecoration);
		m_cParams.addParam("strFontColor", m_window.m_cSkinData.m_cFont.m_strColor);
		m_cParams.addParam("strContentBGColor", m_window.m_cSkinData.m_strBGColor);
		m_cParams.addParam("strContentBGImage", m_window.m_cSkinData.m_strBGImage);
		m_cParams.addParam("strContentHLColor", m_window.m_cSkinData.m_cLink.m_strActiveColor);
		m_cParams.addParam("strContentHVColor", m_window.m_cSkinData.m_cLink.m_strHoverColor);

		// Header Data
		m_cParams.addParam("strLabelBGColor", m_window.m_cSkinData.m_cForm.m_strBGColor);
		m_cParams.addParam("strLabelBGImage", m_window.m_cSkinData.m_cForm.m_strBGImage);
		m_cParams.addParam("strLabelFontColor", m_window.m_cSkinData.m_cForm.m_cFont.m_strColor);
	}
}
