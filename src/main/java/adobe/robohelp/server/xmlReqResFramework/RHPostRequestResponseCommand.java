/*
 * Wraps one collaboration POST. The constructor parses the body once into a DOM root.
 * GetCommandDispatcher reads the command name from that root and asks the CommandMap for a fresh
 * Command, which then reads its inputs through getValue and answers through sendResponse or
 * HandleErrorCode. Both reply paths share strCommandName, which the dispatcher sets, so the call
 * order is: construct, dispatch, execute, reply, and then CleanUp.
 */
package adobe.robohelp.server.xmlReqResFramework;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import adobe.robohelp.server.EscapeText;
import adobe.robohelp.server.ServerData;
import adobe.robohelp.server.collaboration.ServerCommandName;
import adobe.robohelp.server.db.DatabaseManager;

/**
 * A POST to the collaboration service. The body is an XML document whose values are read by name: an attribute of
 * the root, else the text of its child element of that name (and the same one level down for an item). The reply is
 * &lt;rhs_response commandName=".." errorCode="0|code"&gt;data&lt;/rhs_response&gt;.
 */
public class RHPostRequestResponseCommand {
	private static final Logger logger = Logger.getLogger(RHPostRequestResponseCommand.class.getName());
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;
	private ServletContext m_sc;
	private DatabaseManager m_dbMgr;
	private ServerData m_svrData;
	private Element root;
	private String strCommandName = "";

	public RHPostRequestResponseCommand(HttpServletRequest request, HttpServletResponse response, ServletContext sc,
			DatabaseManager dbMgr, ServerData svrData) {
		m_request = request;
		m_response = response;
		m_sc = sc;
		m_dbMgr = dbMgr;
		m_svrData = svrData;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// This parser feature makes any body with a DOCTYPE declaration fail to parse;
			// setFeature itself throws if the parser lacks the feature, and both failures end in
			// the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(request.getInputStream()).getDocumentElement();
		} catch (Exception ex) {
			// When parsing fails, root stays null. Every getValue call then returns null, and
			// GetCommandDispatcher answers with nUnknownCommand.
			logger.warn("The collaboration request is not XML.", ex);
		}
	}

	public Command GetCommandDispatcher(CommandMap cmdMap) throws RHSException {
		String strName = getValue(ServerCommandName.strGetCommandName);
		if (strName == null)
			throw new RHSException(RHSException.nUnknownCommand);
		// The name is stored before the lookup, so an error reply for an unknown command still
		// echoes the name the client sent.
		strCommandName = strName;
		Command cmd;
		try {
			cmd = cmdMap.getCommand(strName);
		} catch (ReflectiveOperationException ex) {
			// getCommand builds the command reflectively through its no-argument constructor. A
			// failure there is reported as a general error, not as an unknown command.
			throw new RHSException(RHSException.nGeneralError);
		}
		if (cmd == null)
			throw new RHSException(RHSException.nUnknownCommand);
		return cmd;
	}

	private static String valueOf(Element element, String strName) {
		if (element == null)
			return null;
		// An attribute takes precedence over a child element of the same name. hasAttribute is
		// needed here because getAttribute returns "" for a missing attribute.
		if (element.hasAttribute(strName))
			return element.getAttribute(strName);
		Element child = child(element, strName);
		return (child == null) ? null : child.getTextContent();
	}

	private static Element child(Element element, String strName) {
		// Only direct children are searched, and the first match wins. Text nodes are skipped
		// because of the Element check.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(strName))
				return (Element) n;
		}
		return null;
	}

	/** The request's value of that name, or null. */
	public String getValue(String strName) {
		return valueOf(root, strName);
	}

	/** The value of that name within the request's item, or null. */
	public String getValue(String strItem, String strName) {
		// Looks one level down: for a body of <request><item a="x"/></request>, getValue("item",
		// "a") returns "x". If there is no such item, valueOf receives null and returns null.
		return (root == null) ? null : valueOf(child(root, strItem), strName);
	}

	/** The logged-in user, "" when nobody is. */
	public String getUserID() {
		// getSession(false) does not create a session, so an anonymous caller gets "" and no
		// session is left behind.
		HttpSession session = m_request.getSession(false);
		Object user = (session == null) ? null : session.getAttribute("USER_ID");
		return (user == null) ? "" : user.toString();
	}

	public HttpServletRequest getRequest() {
		return m_request;
	}

	public DatabaseManager getDatabaseManager() {
		return m_dbMgr;
	}

	public ServletContext getSevletContext() {
		return m_sc;
	}

	public ServerData getServerData() {
		return m_svrData;
	}

	private void reply(int nErrorCode, String strData) throws IOException {
		m_response.setContentType("text/xml");
		m_response.setCharacterEncoding("UTF-8");
		// The command name is escaped, but strData is inserted as given, so callers must pass XML
		// that is already well formed.
		m_response.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?><rhs_response commandName=\""
				+ EscapeText.forXML(strCommandName) + "\" errorCode=\"" + nErrorCode + "\">" + strData + "</rhs_response>");
	}

	public void sendResponse(String strData) throws IOException {
		reply(0, strData);
	}

	public void HandleErrorCode(RHSException ex) throws IOException {
		// An error reply carries only the code and no data.
		reply(ex.getErrorCode(), "");
	}

	public void log(String strMessage) {
		logger.warn(strMessage);
	}

	public void log(String strMessage, Throwable t) {
		logger.warn(strMessage, t);
	}

	public void CleanUp() {
		// Releases the parsed document; any getValue call after this returns null.
		root = null;
	}
}
