/*
 * Renders table-of-contents HTML for one request. CreateHtml reads the query string to choose a
 * page, chunk or sync render, looks up the window named by "wnd", and dispatches. Page and chunk
 * renders put window and skin values and the supplied XML into HtmlBindParams and bind them into a
 * resource template. They then convert HTML entities with the window's Unicode map, run the
 * window's XSL over the result, write it to the response and also return it. Per-request state
 * lives in instance fields set by CreateHtml, so the private methods depend on it, and calls on
 * one instance overwrite each other's state.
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

public class TocCreatorJS
{
    private static final Logger logger = Logger.getLogger(TocCreatorJS.class.getName());

    /**
     * Kind of output requested; CreateHtml picks the value from the query string.
     */
    enum ERequestType {
        ERT_PAGE,
        ERT_CHUNK,
        ERT_SYNC,
        ERT_MAX
    }

    /**
     * Groups the caller's objects for one CreateHtml call.
     */
    private class AgentData {
        GlobalData m_gblData;
        WHTocWindowList m_windowList;
        HtmlBindList m_resBindList;
    }

    private HttpServletResponse     m_response;
    private String                  m_strXmlData;
    private ERequestType            m_eRequestType;
    private WHTocWindow             m_window;
    private HtmlBind.HtmlBindParams m_params;
    private AgentData               m_agentData;

    public String CreateHtml(GlobalData gblData, WHTocWindowList windowList, HtmlBindList resBindList, HttpServletRequest request, HttpServletResponse response, String xmlData)
    {
        m_agentData = new AgentData();
        m_agentData.m_gblData = gblData;
        m_agentData.m_windowList = windowList;
        m_agentData.m_resBindList = resBindList;
        m_params = new HtmlBind.HtmlBindParams();
        m_response = response;
        m_strXmlData = xmlData;
        // Defaults to a full page, and the checks below may override that. tocSync is tested last,
        // so it wins over tocPath: a query with both gives ERT_SYNC.
        m_eRequestType = ERequestType.ERT_PAGE;

        CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
        String strTocPath = query.getParamValue("tocPath");
        if (strTocPath != null && !strTocPath.isEmpty())
            m_eRequestType = ERequestType.ERT_CHUNK;

        String strTocSync = query.getParamValue("tocSync");
        if (strTocSync != null && !strTocSync.isEmpty())
            m_eRequestType = ERequestType.ERT_SYNC;

        String strWindow = query.getParamValue("wnd");
        // A missing wnd parameter is passed to the window list as the empty name, not as null.
        if (strWindow == null)
            strWindow = "";

        m_window = windowList.get(strWindow, gblData);
        // An unknown window gives an empty string and writes nothing to the response.
        if (m_window != null)
        {
            switch (m_eRequestType)
            {
                case ERT_PAGE: return CreateHtmlPage();
                case ERT_CHUNK: return CreateHtmlChunk();
                case ERT_SYNC: return CreateHtmlSync();
            }
        }

        return "";
    }

    private String CreateHtmlPage()
    {
        m_params.addParam("strSptAgent", m_window.m_strSptAgent);
        m_params.addParam("strSptMessage", m_window.m_strSptMsg);
        m_params.addParam("strSptProxy", m_window.m_strSptProxy);
        m_params.addParam("strFileStyle", m_window.m_strStyleIE);
        m_params.addParam("strTOCData", m_strXmlData);
        m_params.addParam("strLoadingPrompt", m_window.m_strLoadingPrompt);
        SetWindowSkinProperties();
        // Fills resource template 12 with the collected parameters. A null result means nothing is
        // written and an empty string is returned.
        String strBuff = m_agentData.m_resBindList.bindParams(12, m_params);
        if (strBuff != null)
        {
            try
            {
                // Convert HTML entities before running the XSL transform
                strBuff = strBuff.trim();
                strBuff = ServerUtils.convertHTMLEntities(strBuff, m_window.m_strUnicodeMap);

                TransformerFactory tFactory = TransformerFactory.newInstance();
                // Trimmed because an XML declaration preceded by whitespace would be a parse error
                // when the stylesheet is compiled.
                String strxsl = m_window.m_strXSLAgentIE.trim();
                StringWriter outBuff = new StringWriter();
                // A new factory and transformer are built for each request from the window's XSL
                // text. The output is collected in memory so that it can be both written and
                // returned.
                Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(strxsl)));
                transformer.transform(new StreamSource(new StringReader(strBuff)), new StreamResult(outBuff));

                ServerCOMUtils.WriteHtmlToResponse(m_response, outBuff.toString());
                return outBuff.toString();
            }
            catch (Exception ex)
            {
                // Failures in entity conversion, XSL compilation, the transform or the write are
                // logged at warn level and lead to the empty string below.
                logger.warn("", ex);
            }
        }

        return "";
    }


    private String CreateHtmlChunk()
    {
        // A chunk binds only the XML data and the skin values. The support-agent, style and
        // loading-prompt values used for the page are not bound.
        m_params.addParam("strTOCData", m_strXmlData);
        SetWindowSkinProperties();
        // Uses resource template 13 instead of the page template. The rest of the flow matches
        // CreateHtmlPage.
        String strBuff = m_agentData.m_resBindList.bindParams(13, m_params);
        if (strBuff != null)
        {
            try
            {
                // Convert HTML entities before running the XSL transform
                strBuff = strBuff.trim();
                strBuff = ServerUtils.convertHTMLEntities(strBuff, m_window.m_strUnicodeMap);

                TransformerFactory tFactory = TransformerFactory.newInstance();
                // Uses the window's chunk stylesheet rather than its page stylesheet.
                String strxsl = m_window.m_strXSLChunkIE.trim();
                StringWriter outBuff = new StringWriter();
                Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(strxsl)));
                transformer.transform(new StreamSource(new StringReader(strBuff)), new StreamResult(outBuff));

                ServerCOMUtils.WriteHtmlToResponse(m_response, outBuff.toString());

                return outBuff.toString();
            }
            catch (Exception ex)
            {
                logger.warn("", ex);
            }
        }

        return "";
    }


    private String CreateHtmlSync()
    {
        return "";
    }


    /**
     * Adds the font, link colour, book, topic and remote-URL image, and background values from the
     * current window and its skin data, unchanged. It reads m_window, so it depends on CreateHtml
     * having set it.
     */
    private void SetWindowSkinProperties()
    {
        m_params.addParam("bUseSkin", m_window.m_bUseSkin);
        m_params.addParam("strFontName", m_window.m_cSkinData.m_cFont.m_strName);
        m_params.addParam("strFontSize", m_window.m_cSkinData.m_cFont.m_strSize);
        m_params.addParam("strFontStyle", m_window.m_cSkinData.m_cFont.m_strStyle);
        m_params.addParam("strFontWeight", m_window.m_cSkinData.m_cFont.m_strWeight);
        m_params.addParam("strFontDecoration", m_window.m_cSkinData.m_cFont.m_strDecoration);
        m_params.addParam("strFontColor", m_window.m_cSkinData.m_cFont.m_strColor);

        m_params.addParam("strLinkActiveColor", m_window.m_cSkinData.m_cLink.m_strActiveColor);
        m_params.addParam("strLinkHoverColor", m_window.m_cSkinData.m_cLink.m_strHoverColor);
        m_params.addParam("strLinkLinkColor", m_window.m_cSkinData.m_cLink.m_strLinkColor);
        m_params.addParam("strLinkVisitedColor", m_window.m_cSkinData.m_cLink.m_strVisitedColor);

        m_params.addParam("strImageClosedBook", m_window.m_strImgClosedBook);
        m_params.addParam("strImageClosedBookNew", m_window.m_strImgClosedBookNew);
        m_params.addParam("strImageOpenedBook", m_window.m_strImgOpenedBook);
        m_params.addParam("strImageOpenedBookNew", m_window.m_strImgOpenedBookNew);
        m_params.addParam("strImageTopicPage", m_window.m_strImgTopicPage);
        m_params.addParam("strImageTopicPageNew", m_window.m_strImgTopicPageNew);
        m_params.addParam("strImageRemoteURL", m_window.m_strImgRemoteURL);
        m_params.addParam("strImageRemoteURLNew", m_window.m_strImgRemoteURLNew);

        m_params.addParam("strBodyBGColor", m_window.m_cSkinData.m_strBGColor);
        m_params.addParam("strBodyBGImage", m_window.m_cSkinData.m_strBGImage);
    }

}
