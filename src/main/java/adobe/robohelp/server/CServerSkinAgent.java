/*
 * Reads one navigation subpane's styling from a project's parsed skin DOM into fields: background
 * color and image, a font, link colors and a string property map. The subclass constructor fixes
 * the agent type. SetData derives the subpane name from that type and runs XPath queries. Subclass
 * overrides call it first and then query the same m_domSkin.
 */
package adobe.robohelp.server;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

//This class is a wrapper class holding local command and/or skin data. 
public class CServerSkinAgent {
		private static final Logger logger = Logger.getLogger(CServerSkinAgent.class.getName());

		String m_strBGColor = "";
		String m_strBGImage = "";
		/**
		 * Filled from the subpane image text in SetData and by put_strProperty. Entries persist
		 * across SetData calls, and a repeated key keeps its last value.
		 */
		HashMap<String, String> m_mapProperties = new HashMap<String, String>();
		ServerSkinUtils.ServerSkinFont m_cFont = new ServerSkinUtils.ServerSkinFont();
		ServerSkinUtils.CServerSkinLink m_cLink = new ServerSkinUtils.CServerSkinLink();
		protected ServerSkinUtils.EServerAgentType m_eType;
		//Note parsed skin dom is store here
		protected Document m_domSkin;
		
		public CServerSkinAgent(ServerSkinUtils.EServerAgentType eType) {
			m_eType = eType;
		}

		public String get_strProperty(String Tag) {
			String strValue = null;
			strValue = m_mapProperties.get(Tag);
			return (strValue);
		}
		
		public void put_strProperty(String Tag, String value) {
			m_mapProperties.put(Tag, value);
		}

		public ServerSkinUtils.EServerAgentType get_eAgentType() {
			return (m_eType);
		}

		//set agent type specific data return true if OK and false on error.
		@SuppressWarnings("unused")
		public boolean SetData(GlobalData gblData, ProjectWindow prjWnd, HelpProject prj) {
			// A null project window or a null skin DOM returns false before any field is touched.
			m_domSkin = (prjWnd != null) ? prjWnd.get_SkinDom(gblData, prj) : null;
			if (m_domSkin == null)
				return(false);
			try {

				//get summary font (maybe this information is not actual)
				String strFontInfo = "";
				Node fontNode = XPathAPI.selectSingleNode(m_domSkin, "sqwebskin/summary/font");
				if(fontNode!=null)
					strFontInfo = fontNode.getTextContent();
				// The summary font and then the subpane font both go into the same m_cFont, so
				// whatever the second call writes lands over the first.
				ServerSkinUtils.GetFontInfoFromString(strFontInfo,m_cFont);

				//get specific font
				String subPaneName= "";
				// Only these four types name a subpane, and any other type leaves the name empty.
				// A null type throws inside the try, so SetData logs and returns false.
				switch(m_eType) {
					case ESAT_GLOSSARY:
						subPaneName = "Glossary";
						break;
						
					case ESAT_INDEX:
						subPaneName = "Index";
						break;

					case ESAT_SEARCH:
						subPaneName = "Search";
						break;

					case ESAT_TOC:
						subPaneName = "Contents";
						break;
				}

				//get font
				strFontInfo ="";
				fontNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='" + subPaneName + "']/font");
				if(fontNode!=null)
					strFontInfo = fontNode.getTextContent();
				ServerSkinUtils.GetFontInfoFromString(strFontInfo,m_cFont);

				//get agent image information
				Node imageNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='" + subPaneName +"']/image");
				if(imageNode!=null)
				{
					String strImageInfo = imageNode.getTextContent();
					if(strImageInfo==null) strImageInfo="";
					// The text is a '?'-separated list of key:value tokens, split at the first
					// colon, with the value lowercased. For example "background:Img/A.GIF?x"
					// stores background as "img/a.gif" and skips x, which has no colon.
					StringTokenizer st = new StringTokenizer(strImageInfo, "?");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if(token==null) token="";
						token=token.trim();
						int index = token.indexOf(':');
						if(index!=-1) {
							m_mapProperties.put(token.substring(0, index), token.substring(index+1).toLowerCase());
						}
					}
				}
				// A background entry left by an earlier call or by put_strProperty also lands
				// here, even when this skin has no image node.
				String strBackgroundImage = m_mapProperties.get("background");
				if(strBackgroundImage!=null)
					m_strBGImage = strBackgroundImage;

				//get background color
				Node colorNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='" +  subPaneName + "']/color");
				if(colorNode!=null)
				{
					String strColorInfo = colorNode.getTextContent();
					if(strColorInfo==null) strColorInfo="";
					m_strBGColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"background:",m_strBGColor);
					m_cLink.m_strActiveColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"alink:",m_cLink.m_strActiveColor);
					m_cLink.m_strHoverColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"hover-color:",m_cLink.m_strHoverColor);
				}

			} catch (Exception ex) {
				// Any XPath or DOM failure returns false, with the fields only partly filled.
				logger.warn("", ex);
				return(false);
			}
			return(true);
		}

	};
