/*
 * Builds the HTML index page for one WebHelp project window. It reads the frame, window and
 * project from the query string, resolves the window and its project, and returns cached HTML when
 * a page exists for that combination. Otherwise it fills the page template with window settings,
 * skin values, localized strings and the project's index XML. It then transforms the result with
 * the project's XSL, writes it to the response and caches it. The fields hold the state of one
 * CreateHTML call; m_cParams is never cleared, so values from an earlier call on the same instance
 * remain unless they are overwritten.
 */
package adobe.robohelp.server;

import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class IndexCreatorHTML
{
    private static final Logger logger = Logger.getLogger(IndexCreatorHTML.class.getName());

    private HttpServletRequest m_request;
    private HttpServletResponse m_response;
    private IndexAgentData m_agentData;
    private IndexProject m_project;
    private WHIndexWindow m_window;
    private String m_strTopicFrame;
    private HtmlBind.HtmlBindParams m_cParams;
    private String m_buff;

    public IndexCreatorHTML(){
        m_cParams = new HtmlBind.HtmlBindParams();
        m_buff = "";
    }

    /**
     * Nothing is written to the response when the window or project cannot be resolved.
     */
    public void CreateHTML(IndexAgentData agentData, HttpServletRequest request, HttpServletResponse response) {
        m_agentData = agentData;
        m_request = request;
        m_response = response;

        if (Initialize()) {
            CreateHtmlPage();
        }
    }


    private boolean Initialize() {
        CUrlQueryStr query = new CUrlQueryStr(m_request.getQueryString());
        m_strTopicFrame = query.getParamValue("frm");
        // When no "frm" value is given, the topic frame defaults to "bsscright".
        if(m_strTopicFrame.isEmpty()){
            m_strTopicFrame = "bsscright";
        }

        String strWindow = query.getParamValue("wnd");
        String strProject = query.getParamValue("project");
        // "project" is tried first, and "prj" is accepted when "project" is empty.
        if (strProject.isEmpty()) {
            strProject = query.getParamValue("prj");
        }

        ServerCOMUtils.PrjWnd data = new ServerCOMUtils.PrjWnd();
        data.strProj = strProject;
        data.strWindow = strWindow;
        // The window lookup below reads strWindow and strProj back from data after this call, so
        // any values set there take effect.
        ServerCOMUtils.ResetProjectWindow(m_agentData.m_gblData.getWebHelpList(), data);

        m_window = m_agentData.m_Windows.get(data.strWindow, data.strProj, m_agentData);
        if (m_window != null) {
            // The project is found from the window's own project name, not from the query value.
            m_project = m_agentData.m_projects.get(m_agentData, m_window.m_strProject);
            if (m_project != null)
                return true;
            else
                return false;
        } else
            return false;
    }

    private void CreateHtmlPage() {
        // %S upper-cases the frame name. For project "P", window "W" and frame "bsscright", the
        // key is "Html:Prj:P:Win:W:Frame:BSSCRIGHT", so frame names differing only in case share
        // one entry.
        String strCacheId = "Html:Prj:%s:Win:%s:Frame:%S";
        strCacheId = String.format(strCacheId, m_project.m_strProject, m_window.m_strWindow, m_strTopicFrame);
        String strHtml = m_agentData.m_cache.get(strCacheId);

        // An empty cached string is treated as a miss and the page is rebuilt.
        if (strHtml != null && !strHtml.isEmpty()) {
            ServerCOMUtils.WriteHtmlToResponse(m_response, strHtml);
            return;
        }

        m_cParams.addParam("strSptLang",  m_window.m_strSptLang);
        m_cParams.addParam("strSptAgent",  m_window.m_strSptAgent);
        m_cParams.addParam("strSptMessage",  m_window.m_strSptMessage);
        m_cParams.addParam("strSptProxy",  m_window.m_strSptProxy);
        m_cParams.addParam("strFileStyle",  m_window.m_strStyleSheet);
        // The frame name comes from the request and is XML-escaped before it enters the template.
        // The window values above are inserted as they are.
        m_cParams.addParam("strFrameRight",  EscapeText.forXML(m_strTopicFrame));
        m_project.m_XmlBuff.trimToSize();
        // The project's index XML is inserted as raw text into the page template.
        m_cParams.addParam("strNDXData",  m_project.m_XmlBuff.toString());

        SetWindowSkinProperties();

        m_buff = m_agentData.m_pageBinder.bindParams(m_cParams);
        if (m_buff != null) {
            try
            {
                // The text is trimmed so any XML declaration sits at the very start, which XML
                // parsing requires.
                m_buff = m_buff.trim();

                TransformerFactory tFactory = TransformerFactory.newInstance();
                String strxsl = m_project.m_strXslAgentNS.trim();
                StringWriter outBuff = new StringWriter();
                // A new Transformer is compiled from the project's XSL text on every cache miss.
                Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(strxsl)));
                transformer.transform(new StreamSource(new StringReader(m_buff)), new StreamResult(outBuff));

                ServerCOMUtils.WriteHtmlToResponse(m_response, outBuff.toString());
                // The page is cached only after a successful transform. On any exception only a
                // warning is logged, so nothing is written to the response and nothing is cached.
                m_agentData.m_cache.put(strCacheId, outBuff.toString());
            }
            catch (Exception ex) {
            	logger.warn("", ex);
            }
        }
    }

    /**
     * m_bUseSkin is added as "1" or "0". A null skin value is skipped by addParam, which leaves
     * any earlier value for that name in place.
     */
    private void SetWindowSkinProperties() {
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

        m_cParams.addParam("strBtnDisplay", GetLanguageSettingForProject("Display"));
        m_cParams.addParam("strBtnCancel", GetLanguageSettingForProject("Cancel"));
        m_cParams.addParam("strTopicDlgTitle", GetLanguageSettingForProject("IndexSelectTopicTitle"));
        m_cParams.addParam("strTopicDlgLabel", GetLanguageSettingForProject("IndexSelectTopicLabel"));
        m_cParams.addParam("strTopicDlgError", GetLanguageSettingForProject("IndexSelectTopicError"));
        m_cParams.addParam("strIndexLoading", GetLanguageSettingForProject("LoadingIndex"));
    }

    /**
     * Looks the setting up in the project's "WebHelp" language settings and XML-escapes it.
     * Returns "" when there is no WebHelp list or the escaped result is null.
     */
    private String GetLanguageSettingForProject(String setting){
        HelpProjectList webPrjs = m_agentData.m_gblData.getWebHelpList();
        if (webPrjs != null) {
            String strTemp = webPrjs.GetLanguageSettingForProject(m_project.m_strProject, "WebHelp", setting, m_agentData.m_gblData);
            strTemp = EscapeText.forXML(strTemp);
            if (strTemp != null)
                return strTemp;
        }

        return "";
    }
}
