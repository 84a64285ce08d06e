/*
 * Extends the base skin read for the index subpane with the styling of its input box, kept in
 * m_cForm: background color, background image and title font. The base read must succeed first,
 * since these queries run on the DOM it stored.
 */
package adobe.robohelp.server;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;

public class CServerSkinNDXAgent extends CServerSkinAgent {
		private static final Logger logger = Logger.getLogger(CServerSkinNDXAgent.class.getName());
		public ServerSkinUtils.CServerSkinPanel m_cForm = new ServerSkinUtils.CServerSkinPanel();

		public CServerSkinNDXAgent() {
			super(ServerSkinUtils.EServerAgentType.ESAT_INDEX);
		}

		//set local agent data return true if data entet
		@Override
		public boolean SetData(GlobalData gblData, ProjectWindow prjWnd, HelpProject prj) {
			// A false from the base read, such as for a missing skin DOM, is passed on before any
			// input box query runs.
			if (super.SetData(gblData, prjWnd, prj) == false)
				return(false);

			//get title data
			try {

				Node colorNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Index']/inputbox/color");
				if(colorNode!=null)
				{
					String strColorInfo = colorNode.getTextContent();
					if(strColorInfo==null) strColorInfo="";
					m_cForm.m_strBGColor = ServerSkinUtils.GetFontAttrValue(strColorInfo,"background:",m_cForm.m_strBGColor);
				}

				Node imageNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Index']/inputbox/image");
				if(imageNode!=null)
				{
					String strImageInfo = imageNode.getTextContent();
					if(strImageInfo==null) strImageInfo="";
					m_cForm.m_strBGImage = ServerSkinUtils.GetFontAttrValue(strImageInfo,"background:",m_cForm.m_strBGImage);
				}

				// The font comes from the input box's title element, not from the input box
				// itself.
				Node titleFontNode = XPathAPI.selectSingleNode(m_domSkin, "//pane[@name='Navigation Pane']/subpane[@name='Index']/inputbox/title/font");
				if(titleFontNode!=null)
				{
					String strFontInfo = titleFontNode.getTextContent();
					if(strFontInfo==null) strFontInfo="";
					ServerSkinUtils.GetFontInfoFromString(strFontInfo,m_cForm.m_cFont);
				}
			} catch (Exception ex) {
				// Failures in these queries are only logged, and the method still returns true
				// with m_cForm filled only up to the failing step.
				logger.warn("", ex);
			}

			return(true);
		}
	};
