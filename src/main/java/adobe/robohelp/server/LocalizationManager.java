/*
 * Loads a ResourceManager for a named bundle, either in the JVM's default locale or in the locale
 * of an HTTP request. doCommand uses the user variant for the ReportResources bundle and writes
 * the locale it loaded back as JSON.
 */
package adobe.robohelp.server;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives the resource bundles (WEB-INF/Resources/&lt;locale&gt;/&lt;bundle&gt;.xml) of the application's locale or of a user's.
 */
public class LocalizationManager {
	public static final Locale defLocale = Locale.US;
	private ServletContext m_sc;

	public LocalizationManager(ServletContext sc) {
		m_sc = sc;
	}

	public static ResourceManager getResmgrForAppLocale(String strBundle, ServletContext sc) {
		return load(strBundle, sc, Locale.getDefault());
	}

	public static ResourceManager getResmgrForUserLocale(String strBundle, ServletContext sc, HttpServletRequest request) {
		// The servlet request's locale comes from Accept-Language, falling back to the server's
		// default locale.
		return load(strBundle, sc, request.getLocale());
	}

	private static ResourceManager load(String strBundle, ServletContext sc, Locale locale) {
		ResourceManager rm = new ResourceManager();
		rm.LoadResources(sc, strBundle, locale);
		return rm;
	}

	/** mgr=loc: answers the locale whose resources the user gets. */
	public void doCommand(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ResourceManager rm = getResmgrForUserLocale("ReportResources", m_sc, request);
		// Reports the locale that the resource manager says it loaded, not the one the request
		// asked for.
		ServerCOMUtils.WriteJSONtoResponseFromXML(response, "<locale>" + rm.GetLoadedLocale() + "</locale>");
	}
}
