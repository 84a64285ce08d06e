/*
 * Extends the base skin read for the search subpane. It reads the subpane font, image tokens and
 * colors again, then reads the input box styling into m_cForm and the graphic Go button image into
 * the property map. The base read must succeed first, since every query uses the DOM it stored.
 * Unlike the glossary and index agents, any failure here makes SetData return false.
 */
package adobe.robohelp.server;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;

public class CServerSkinSearchAgent extends CServerSkinAgent {
		private static final Logger logger = Logger.getLogger(CServerSkinSearchAgent.class.getName());
		public ServerSkinUtils.CServerSkinPanel m_cForm = new ServerSkinUtils.CServerSkinPanel();
		
		public CServerSkinSearchAgent() {
			super(ServerSkinUtils.EServerAgentType.ESAT_SEARCH);
		}

		//set local agent data return true if data entet
		@Override
		public boolean SetData(GlobalData gblData, ProjectWindow prjWnd, HelpProject prj) {
			if (super.SetData(gblData, prjWnd, prj) == false)
				return(false);

			try {

				//get search font
				String strFontInfo = "";
				// The base read already applied this same Search font to m_cFont. This pass
				// applies it once more, after the summary and subpane reads.
				Node fontNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/font");
				if(fontNode!=null)
					strFontInfo = fontNode.getTextContent();
				ServerSkinUtils.GetFontInfoFromString(strFontInfo,m_cFont);

				//get search image list
				Node imageNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/image");
				if(imageNode!=null)
				{
					String strImageInfo = imageNode.getTextContent();
					if(strImageInfo==null) strImageInfo="";
					// Same parse as the base, but values keep their case, so each key overwrites
					// the lowercased copy the base stored. For example "background:Img/A.GIF" ends
					// as "Img/A.GIF" in the map and in m_strBGImage.
					StringTokenizer st = new StringTokenizer(strImageInfo, "?");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if(token==null) token="";
						token=token.trim();
						int index = token.indexOf(':');
						if(index!=-1) {
							m_mapProperties.put(token.substring(0, index), token.substring(index+1));
						}
					}
				}

				String strBackgroundImage = m_mapProperties.get("background");
				if(strBackgroundImage!=null)
					m_strBGImage = strBackgroundImage;

				//get background color
				Node colorNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/color");
				if(colorNode!=null)
				{
					String strColorInfo = colorNode.getTextContent();
					if(strColorInfo==null) strColorInfo="";
					m_strBGColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"background:",m_strBGColor);
					m_cLink.m_strActiveColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"alink:",m_cLink.m_strActiveColor);
					m_cLink.m_strHoverColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"hover-color:",m_cLink.m_strHoverColor);
				}

				//for search there is form area details exist
				colorNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/inputbox/color");
				if(colorNode!=null)
				{
					String strColorInfo = colorNode.getTextContent();
					if(strColorInfo==null) strColorInfo="";
					m_cForm.m_strBGColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"background:",m_cForm.m_strBGColor);
				}

				imageNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/inputbox/image");
				if(imageNode!=null)
				{
					String strImageInfo = imageNode.getTextContent();
					if(strImageInfo==null) strImageInfo="";
					m_cForm.m_strBGImage = ServerSkinUtils.GetFontAttrValue(strImageInfo,"background:",m_cForm.m_strBGImage);
				}

				Node titleFontNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/inputbox/title/font");
				if(titleFontNode!=null)
				{
					strFontInfo = titleFontNode.getTextContent();
					if(strFontInfo==null) strFontInfo="";
					ServerSkinUtils.GetFontInfoFromString(strFontInfo,m_cForm.m_cFont);
				}

				Node buttonImageNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Search']/inputbox/button[@mode='graphic mode']/image");
				if(buttonImageNode!=null)
				{
					String strButtonImageInfo = buttonImageNode.getTextContent();
					if(strButtonImageInfo==null) strButtonImageInfo="";
					// Only the onload: value of the graphic-mode button image is kept, with ""
					// passed as the third argument. The result is stored under Image.GoButton
					// through the overridden put_strProperty.
					String strButtonImage = ServerSkinUtils.GetFontAttrValue(strButtonImageInfo, "onload:", "");
					put_strProperty("Image.GoButton", strButtonImage);
				}

			} catch (Exception ex) {
				logger.warn("", ex);
				// Any failure returns false, even after the base read succeeded, and leaves the
				// fields partly filled.
				return(false);
			}


			return(true);
		}
		//set visible command property	
		@Override
		public void put_strProperty(String strTag, String strValue) {
			// Writes the same shared map as the base method, so entries from SetData and from
			// callers share one key space.
			m_mapProperties.put(strTag, strValue);
		}
		
		//get visible command property	
		@Override
		public String get_strProperty(String strTag) {
			return(m_mapProperties.get(strTag));
		}
	}
