/*
 * Keeps the current list of help areas and answers requests against it. A "cmd=list" request gets
 * an XML list of area names, and any other request is forwarded to the named area or, failing
 * that, to the default area. refresh rebuilds the list from ServerData's area data: existing areas
 * are kept, new ones are created, and the result is swapped in at the end, with the first area
 * becoming the default. When the "reindex" property is "true" at construction,
 * resetIndexingSchedule may also start an Indexer that calls back into reIndexProjects.
 */
package adobe.robohelp.server;

import adobe.robohelp.server.db.DatabaseManager;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AreaManager {
	private static final Logger LOGGER = Logger.getLogger(AreaManager.class.getName());
	private HelpAreaList helpAreaList;
	private ServerData m_svrData;
	private DatabaseManager m_dbMgr;
	/**
	 * Name of the first area from the last refresh that found at least one area; getArea uses it
	 * as a fallback. It is null until then.
	 */
	private String m_strDefaultArea;
	private Indexer indexingService;
	static final String AREA_XML_NODE_TEMPLATE = "<area name=\"%s\" />";

	public AreaManager(ServerData svrData, DatabaseManager dbMgr) {
		m_svrData = svrData;
		m_dbMgr = dbMgr;
		helpAreaList = new HelpAreaList(m_svrData);
		String strReIndex = m_svrData.getProperty("reindex");
		if(strReIndex.equalsIgnoreCase("true")) {
			resetIndexingSchedule();
		}
	}

	public RefreshEvent doGet(HttpServletRequest request,
			HttpServletResponse response, String strManager, String strArea)
			throws IOException, ServletException, XMLStreamException,
			FactoryConfigurationError {
		String strQuery = request.getQueryString();
		CUrlQueryStr curlQuery = new CUrlQueryStr(strQuery);
		String strCommand = curlQuery.getParamValue("cmd");
		
		// Writes <mrs><head><area name="..."/>...</head></mrs> and sets Expires to the current
		// time. The list branch always returns null.
		if (strCommand.equalsIgnoreCase("list")) {
			StringWriter buffer = new StringWriter();
			XMLOutputFactory f = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = f.createXMLStreamWriter(buffer);
			writer.writeStartDocument(StandardCharsets.UTF_8.displayName(), "1.0");
			writer.writeStartElement("mrs");
			writer.writeStartElement("head");
			HelpAreaList areaList = this.getHelpAreaList();
			for (int i = 0; areaList != null && i < areaList.getSize(); i++) {
				writer.writeStartElement("area");
				writer.writeAttribute("name", areaList.getItem(i).getName());
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();

			response.setDateHeader("Expires", System.currentTimeMillis());
			if (LOGGER.isEnabledFor(Level.DEBUG)) {
				LOGGER.debug("Succefully listed the areas.");
			}
			ServerCOMUtils.WriteXmlToResponse(response, buffer.toString());
			writer.close();

		} else {
			// Returns null when no area, not even the default, matches.
			HelpArea area = getArea(strArea);
			if (area != null) {
				return area.doGet(request, response, strManager, m_svrData);
			}
		}
		return null;
	}

	public HelpAreaList getHelpAreaList() {
		return helpAreaList;
	}

	private void setHelpAreaList(HelpAreaList areaList) {
		helpAreaList = areaList;
	}

	public void refresh(RefreshEvent event) {
		// The new list is built separately and assigned only once at the end. Areas that are no
		// longer in ServerData are not copied over and so drop out.
		HelpAreaList tempAreaList = new HelpAreaList(m_svrData);		
		ArrayList<ServerData.AreaData> areaList = m_svrData.getAreaList();

		// A null list from ServerData leaves both the current areas and the default unchanged.
		if (areaList == null) {
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("No Area found in the context.");
			return;
		}

		for (int i = 0; i < areaList.size(); ++i) {
			ServerData.AreaData areaData = areaList.get(i);
			String strAreaName = areaData.strAreaName;
			boolean bAreaExists = false;
			HelpArea oldArea = null;
			for (int j = 0; j < helpAreaList.getSize(); ++j) {
				if (helpAreaList.getItem(j).getAreaData().getAreaName()
						.equals(strAreaName)) {
					oldArea = helpAreaList.getItem(j);
					bAreaExists = true;
					break;
				}
			}

			if (bAreaExists) {
				Integer refId = event.getEvent(strAreaName);
				// An existing area is refreshed only when the event carries a non-null, non-zero
				// id for its name; with id 0 it is kept as it is.
				if (refId != null && refId != 0) {
					oldArea.refresh(refId);
				}
				tempAreaList.add(oldArea);
			} else {
				HelpArea newArea = new HelpArea(m_svrData, m_dbMgr, areaData);
				// New areas always get the event's general refresh id rather than a per-area one.
				newArea.refresh(event.getRefId());					
				tempAreaList.add(newArea);
				if(LOGGER.isTraceEnabled())
					LOGGER.trace("New Area added in the context " + newArea);
				
			}
		}

		this.setHelpAreaList(tempAreaList);
		// An empty area list leaves the previous default name in place, even though the list is
		// now empty.
		if (areaList.size() > 0) {
			m_strDefaultArea = areaList.get(0).strAreaName;
		}
	}

	public HelpArea getArea(String strArea) {
		HelpArea area = null;
		HelpAreaList tempList = this.getHelpAreaList();
		if (tempList != null) {
			area = tempList.getArea(strArea);

			if (area == null) {
				area = tempList.getArea(m_strDefaultArea);
			}
		}
		if (area == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Area " + strArea + " not found in context.");
			}
		}
		return area;
	}

	/**
	 * Refreshes every current area with the fixed index-schedule id; this is the entry point the
	 * Indexer uses.
	 */
	public void reIndexProjects() {
		int nRefId = RefreshEvent.nRefIdIndexSchedule;
		LOGGER.info("..............Scheduled indexing for search begins...........");
		for(int i = 0; i < helpAreaList.getSize(); i++) {
			HelpArea area = helpAreaList.getItem(i);
			area.refresh(nRefId);
		}
		LOGGER.info("..............Scheduled indexing for search completed...........");
	}

	/**
	 * Terminates any running Indexer first, so this manager holds at most one. A new Indexer is
	 * started only when IndexRescan is exactly "1".
	 */
	public void resetIndexingSchedule() {
		if(indexingService != null) {
			indexingService.terminate();
			indexingService = null;
		}

		String strIndexRescan = m_svrData.getProperty("IndexRescan");

		if(strIndexRescan.equals("1")) {
			indexingService = new Indexer(this, m_svrData);
			indexingService.init();
		}		
	}
}
