package adobe.robohelp.server.xmlReqResFramework;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import adobe.robohelp.server.ServerData;

/** A GET to the collaboration service: no command is served by GET. */
public class RHGetRequestResponseCommand {
	private HttpServletResponse m_response;

	public RHGetRequestResponseCommand(HttpServletRequest request, HttpServletResponse response, ServletContext sc,
			ServerData svrData) {
		// Only the response is kept, for the error reply.
		m_response = response;
	}

	public GetCommand GetCommandDispatcher() {
		// Always null: no command is served by GET.
		return null;
	}

	public void ExceptionRaised() {
		try {
			// sendError can also throw IllegalStateException once the response is committed.
			m_response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException ex) {
			// the client is gone
		}
	}
}
