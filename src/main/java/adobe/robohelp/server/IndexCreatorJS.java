/*
 * Serves the script-driven index pane for one request. CreateHTML stores the request, response and
 * agent data. Initialize then reads the query string to pick a request type and to resolve the
 * window and project, and one of three builders renders the output. Each builder fills the shared
 * m_cParams, binds them through a binder from the agent data, runs the bound text through an XSLT
 * stylesheet held by the project, and writes the result to the response. Page output is cached
 * under a key built from project, window and frame, chunks also by chunk index, and pickup output
 * is rebuilt each time.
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

public class IndexCreatorJS {
	private static final Logger logger = Logger.getLogger(IndexCreatorJS.class.getName());
	
	/**
	 * Default and fallback chunk size: used when idxnum is missing, unparsable or zero, and passed
	 * to the page as nChunkSize.
	 */
	final static int m_chunkCount = 64;   // max index item number returned for JS request //
	
	/**
	 * Request kinds selected from the type query parameter; ERT_SETUP and ERT_MAX are accepted,
	 * but CreateHTML renders nothing for them.
	 */
	enum ERequestType {
		ERT_PAGE,
		ERT_CHUNK,
		ERT_PICKUP,
		ERT_SETUP,
		ERT_MAX,
	}
	
	private HttpServletRequest     m_request;  // [in]
	private HttpServletResponse     m_Response;  // [in]
	private IndexAgentData          m_agentData;   // [in]
	private WHIndexWindow           m_window;       // [in]
	private ERequestType m_eRequestType;
	/**
	 * Servlet URL plus the incoming query string, set only for page requests; the chunk and pickup
	 * URLs are derived from it.
	 */
	private String m_strUrl;
	/**
	 * Name of the frame that shows topics; set for page requests, defaulting to bsscright when frm
	 * is empty.
	 */
	private String m_strTopicFrame;
	private String m_strKeyword;
	/**
	 * Items per chunk and requested start position; both are set only for chunk requests.
	 */
	private int m_nRequestCount;
	private int m_nRequestPos;
	private IndexProject            m_project;     // [out] - index project for the current request
	private HtmlBind.HtmlBindParams m_cParams;    // [local] used in the local functions
	/**
	 * Working text handed between the binding, entity conversion and transformation steps; it
	 * starts empty and keeps its last value between steps.
	 */
	private String m_cBuffer;
	
	public  IndexCreatorJS()
	{
		m_strUrl = "";
		m_strTopicFrame = "";
		m_strKeyword = "";
		m_cBuffer = "";
		m_cParams = new HtmlBind.HtmlBindParams();
	}
	
	/**
	 * Nothing is written to the response when Initialize fails, that is, when no window or no
	 * project can be resolved.
	 */
	public void CreateHTML(IndexAgentData agentData, HttpServletRequest request, HttpServletResponse response)
	{
		m_agentData = agentData;
		m_request = request;
		m_Response = response;
		
		if (this.Initialize()) {
			switch (m_eRequestType) {
			case ERT_PAGE:
				CreateHtmlPage();
				break;
			case ERT_CHUNK:
				CreateHtmlChunk();
				break;
			case ERT_PICKUP:
				CreateHtmlPickup();
				break;
			case ERT_SETUP:
				break;
			case ERT_MAX:
				break;
			}
		}
	}
	
	/**
	 * Returns true only when both a window and its project are found. The request type and the
	 * type-specific fields are set before that lookup, so they are filled even on failure. An
	 * absent or unknown type value yields ERT_PAGE.
	 */
	private boolean Initialize()
	{
		//File type requested
		m_eRequestType = ERequestType.ERT_PAGE;
		
		CUrlQueryStr query = new CUrlQueryStr(m_request.getQueryString());
		String strType = query.getParamValue("type");
		if (strType != null && strType.compareToIgnoreCase("chunk") == 0)
			m_eRequestType = ERequestType.ERT_CHUNK;
		else if (strType != null && strType.compareToIgnoreCase("pickup") == 0)
			m_eRequestType = ERequestType.ERT_PICKUP;
		else if (strType != null && strType.compareToIgnoreCase("setup") == 0)
			m_eRequestType = ERequestType.ERT_SETUP;
		
		switch (m_eRequestType) {
		case ERT_PAGE: {
			// The whole original query string is kept, so the chunk and pickup URLs built from it
			// carry the same window and project parameters.
			m_strUrl = m_agentData.m_gblData.getServletUrl() + "?";
			String strQuery = m_request.getQueryString();
			if (strQuery != null) {
				m_strUrl += strQuery;
			}
	
			m_strTopicFrame = query.getParamValue("frm");
			if (m_strTopicFrame.isEmpty())
				m_strTopicFrame = "bsscright"; // default topic frame //
		}
			break;
		case ERT_CHUNK: {
			String strKeyword = query.getParamValue("idxtxt");
			if (strKeyword.isEmpty() == false)
				m_strKeyword = strKeyword;
			
			String strIndexCount = query.getParamValue("idxnum");
			// A non-numeric or absent idxnum falls back to m_chunkCount, as does an explicit 0;
			// idxnum=abc and idxnum=0 both give 64.
			try {
				m_nRequestCount = Integer.parseInt(strIndexCount);
			} catch (Exception ex) {
				m_nRequestCount = m_chunkCount; // use default
			}
			if (0 == m_nRequestCount)
				m_nRequestCount = m_chunkCount;
			
			String strUrlPos = query.getParamValue("idxpos");
			// A bad or missing idxpos starts at item 0.
			try {
				m_nRequestPos = Integer.parseInt(strUrlPos);
			} catch (Exception ex) {
				m_nRequestPos = 0;
			}
		}
			break;
		case ERT_PICKUP:   // nothing special //
			break;
		case ERT_SETUP:
			break;
		case ERT_MAX:
			break;
		}
	
		//Which window?
		String strWindow = query.getParamValue("wnd");
		// Which Project? -- only the first one passed is used here
		String strProject = query.getParamValue("project");
		// The project parameter takes precedence; prj is read only when project is empty.
		if (strProject.isEmpty())
			strProject = query.getParamValue("prj");
	
		// ensure that both project name and window name belong to the same web help
				ServerCOMUtils.PrjWnd data = new ServerCOMUtils.PrjWnd();
				// ResetProjectWindow may rewrite either name through the PrjWnd holder, so both
				// are read back before the window lookup.
				data.strProj = strProject;
				data.strWindow = strWindow;
				ServerCOMUtils.ResetProjectWindow(m_agentData.m_gblData.getWebHelpList(), data);
				strProject = data.strProj;
				strWindow = data.strWindow;
		
		m_window = m_agentData.m_Windows.get(strWindow, strProject, m_agentData);
		if (m_window != null) {
			// The project is looked up by the window's own project name, not by the name from the
			// query, so the resolved window decides which project is rendered.
			m_project = m_agentData.m_projects.get(m_agentData, m_window.m_strProject); // m_project will be what is actually returned//
			if (m_project != null)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Serves the cached page when one is present, and an empty cached string counts as a miss.
	 * Otherwise it builds the parameters, binds them with m_pageBinder, converts HTML entities
	 * with the project's Unicode map and transforms with m_strXslAgent. It then writes the result
	 * and stores it in the cache. Any failure in conversion or transformation is logged and leaves
	 * the response unwritten and the cache unchanged.
	 */
	private void CreateHtmlPage()
	{
		final String strFormatString = "JS:Prj:%s:Win:%s:Frame:%S";
		String strCacheId = strFormatString;
		strCacheId = String.format(strCacheId, m_project.m_strProject, m_window.m_strWindow, m_strTopicFrame);
		
		String strHtml = m_agentData.m_cache.get(strCacheId);
		if( strHtml != null && strHtml.isEmpty() == false ) 
		{
			ServerCOMUtils.WriteHtmlToResponse(m_Response,strHtml );
			return;
		}
		

		// get the js bind //
		String strChunkUrl = m_strUrl + "&type=chunk";
		String strPickupUrl = m_strUrl + "&type=pickup";
		
		// The two URLs call this servlet again with the same query plus a type, for example
		// servlet?wnd=w&type=chunk. They are XML-escaped because the bound text is parsed as XML
		// by the transformer.
		strChunkUrl = EscapeText.forXML(strChunkUrl);
		strPickupUrl = EscapeText.forXML(strPickupUrl);
		
		m_cParams.addParam("strSptLang", m_window.m_strSptLang);
		m_cParams.addParam("strSptAgent", m_window.m_strSptAgent);
		m_cParams.addParam("strSptMessage", m_window.m_strSptMessage);
		m_cParams.addParam("strSptProxy", m_window.m_strSptProxy);
		m_cParams.addParam("strURLPickup", strPickupUrl);
		m_cParams.addParam("strURLRequest", strChunkUrl);
		m_cParams.addParam("strFileStyle", m_window.m_strStyleSheet);
		m_cParams.addParam("nChunkSize", m_chunkCount);
		
		HelpProjectList webPrjs = m_agentData.m_gblData.getWebHelpList();
		
		// Localized strings are added only when the web help list exists; otherwise those
		// parameters are left out.
		if (webPrjs != null) {
			String strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "IndexInputPrompt", m_agentData.m_gblData);
			m_cParams.addParam("strIndexInputPrompt", strTemp);
		}
		// The total number of index items is sent alongside the chunk size.
		m_cParams.addParam("nTotalCount", m_project.GetIndexCount());

		m_cParams.addParam("strFrameRight", EscapeText.forXML(m_strTopicFrame));
		
		SetWindowSkinProperties();
		
		if (webPrjs != null)
		{
			String strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "LoadingIndex", m_agentData.m_gblData);
			m_cParams.addParam("strIndexLoading", strTemp);
		}
		
		m_cBuffer = m_agentData.m_pageBinder.bindParams(m_cParams);
		
		if (m_cBuffer != null) {
			try {
				m_cBuffer = m_cBuffer.trim();
				m_cBuffer = ServerUtils.convertHTMLEntities(m_cBuffer, m_project.m_strUnicodeMap);
				TransformerFactory tFactory = TransformerFactory.newInstance();
				String strxsl = m_project.m_strXslAgent.trim();
				StringWriter outBuff = new StringWriter();
				Transformer transformer;
				transformer = tFactory.newTransformer(new StreamSource(new StringReader(strxsl)));
				transformer.transform(new StreamSource(new StringReader(m_cBuffer)), new StreamResult(outBuff));
				ServerCOMUtils.WriteHtmlToResponse(m_Response,outBuff.toString());
				m_agentData.m_cache.put(strCacheId, outBuff.toString());
			} catch (Exception ex) {
				logger.warn("", ex);
			}
		}
	}
	
	/**
	 * Picks which chunk to render, then follows the same bind, convert and transform steps as the
	 * page, using m_chunkBinder and m_strXslChunk. Without a keyword, the chunk index is idxpos
	 * divided by the chunk size. For example, position 130 with size 64 gives chunk 2, while the
	 * data still starts at 130.
	 */
	private void CreateHtmlChunk()
	{
		int nPos = m_nRequestPos;
		int nChunkIndex = nPos / m_nRequestCount;
		
		if (m_strKeyword != null && !m_strKeyword.isEmpty()) {
			// With a keyword, its position replaces idxpos and is rounded down to a chunk start: a
			// keyword found at 130 with size 64 gives chunk 2 starting at 128. A negative result
			// leaves nPos negative and keeps the chunk index computed from idxpos.
			nPos = m_project.FindKeyword(m_strKeyword);
			if (nPos >= 0) {
				nChunkIndex = nPos / m_nRequestCount;
				nPos = nChunkIndex * m_nRequestCount;  // change the start position to the index of a new chunk //
			}
		}
		
		final String strFormatString = "JSChunk:Prj:%s:Win:%s:Frame:%s:Chunk:%s";
		String strCacheId = strFormatString;

		strCacheId = String.format(strCacheId, m_project.m_strProject, m_window.m_strWindow, m_strTopicFrame, Integer.toString(nChunkIndex));
		
		String strHtml = m_agentData.m_cache.get(strCacheId);
		if (strHtml != null && strHtml.isEmpty() == false) 
		{
			ServerCOMUtils.WriteHtmlToResponse(m_Response, strHtml);
			return;
		}
		
		// we have the chunk request pattern //
		if (nPos >= 0)
			m_cBuffer = m_project.GetIndexData(nPos, m_nRequestCount);
		
		// When the keyword is not found, no index data is read, so m_cBuffer still holds its
		// earlier content, which starts out empty.
		m_cBuffer = m_cBuffer.trim(); 
		m_cParams.addParam("strChunkData", m_cBuffer);
		m_cParams.addParam("nChunkIndex", nChunkIndex);
		m_cBuffer = m_agentData.m_chunkBinder.bindParams(m_cParams);
		m_cBuffer = m_cBuffer.trim(); 
		
		if (m_cBuffer != null) {
			try {
				m_cBuffer = m_cBuffer.trim();
				m_cBuffer = ServerUtils.convertHTMLEntities(m_cBuffer, m_project.m_strUnicodeMap);
				TransformerFactory tFactory = TransformerFactory.newInstance();
				String strxsl = m_project.m_strXslChunk.trim();
				StringWriter outBuff = new StringWriter();
				Transformer transformer;
				transformer = tFactory.newTransformer(new StreamSource(new StringReader(strxsl)));
				transformer.transform(new StreamSource(new StringReader(m_cBuffer)), new StreamResult(outBuff));
				ServerCOMUtils.WriteHtmlToResponse(m_Response,outBuff.toString());
				// Only chunks built from index data read for this request are cached, so a failed
				// keyword search never fills the entry for a chunk index.
				if (nPos >= 0)
					m_agentData.m_cache.put(strCacheId, outBuff.toString());
			} catch (Exception ex) {
				logger.warn("", ex);
			}
		}
	}
	
	/**
	 * Builds the topic-selection dialog from the style, the skin and localized button and label
	 * strings, binds it with m_pickupBinder and transforms it with m_strXslPickup. Unlike the page
	 * and chunk builders, it skips both the cache and the HTML entity conversion.
	 */
	private void CreateHtmlPickup()
	{
		m_cParams.addParam("strFileStyle", m_window.m_strStyleSheet);
		SetWindowSkinProperties();
		HelpProjectList webPrjs = m_agentData.m_gblData.getWebHelpList();
		
		if (webPrjs != null) {
			String strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "Display", m_agentData.m_gblData);
			m_cParams.addParam("strBtnDisplay", strTemp);
			strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "Cancel", m_agentData.m_gblData);
			m_cParams.addParam("strBtnCancel", strTemp);
			strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "IndexSelectTopicTitle", m_agentData.m_gblData);
			m_cParams.addParam("strTopicDlgTitle", strTemp);
			strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "IndexSelectTopicLabel", m_agentData.m_gblData);
			m_cParams.addParam("strTopicDlgLabel", strTemp);
			strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", "IndexSelectTopicError", m_agentData.m_gblData);
			m_cParams.addParam("strTopicDlgError", strTemp);
		}
		m_cBuffer = m_agentData.m_pickupBinder.bindParams(m_cParams);
		
		if (m_cBuffer != null) {
			try {
				m_cBuffer = m_cBuffer.trim();
				TransformerFactory tFactory = TransformerFactory.newInstance();
				String strxsl = m_project.m_strXslPickup.trim();
				StringWriter outBuff = new StringWriter();
				Transformer transformer;
				transformer = tFactory.newTransformer(new StreamSource(new StringReader(strxsl)));
				transformer.transform(new StreamSource(new StringReader(m_cBuffer)), new StreamResult(outBuff));
				ServerCOMUtils.WriteHtmlToResponse(m_Response,outBuff.toString());
				
			} catch (Exception ex) {
				logger.warn("", ex);
			}
		}
		
		
	}
	
	/**
	 * Copies the window's skin font, content, link and form settings into m_cParams; the page and
	 * pickup builders both call it, so both apply the same look.
	 */
	private void SetWindowSkinProperties()
	{
		m_cParams.addParam("bUseSkin", m_window.m_bUseSkin);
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
		m_cParams.addParam("strLabelBGColor", m_window.m_cSkinData.m_cForm.m_strBGColor);
		m_cParams.addParam("strLabelBGImage", m_window.m_cSkinData.m_cForm.m_strBGImage);
		m_cParams.addParam("strLabelFontColor", m_window.m_cSkinData.m_cForm.m_cFont.m_strColor);
	}
}
