package adobe.robohelp.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import adobe.robohelp.server.collaboration.RHCollaborationManager;
import adobe.robohelp.server.db.DatabaseManager;
import adobe.robohelp.server.utils.CsrfUtils;
import adobe.robohelp.server.utils.ServerUtils;
import standin.SignInStandIn;

/**
 * The shared test helper: on a test webapp folder it builds what RoboHelpServer.init() builds behind the licence
 * check, with the same classes in the same order, and delivers the start refresh.
 */
public class TestServer {
	static final String JNDI_NAME = "java:/comp/env/jdbc/robohelpDS";
	private static SimpleNamingContextBuilder naming;

	public final File webapp;
	public final MockServletContext sc;
	public LocalizationManager locMgr;
	public ServerData svrData;
	public DatabaseManager dbMgr;
	public Publish publish;
	public AuthAgent auth;
	public AreaManager areaMgr;
	public ReportManager reportMgr;
	public RHCollaborationManager collaborationMgr;
	public WebAdmin webAdmin;
	/** The servlet, with the fields init() fills behind the licence check. */
	public final RoboHelpServer servlet = new RoboHelpServer();
	/**
	 * Starts with no permits. Each refresh that runs releases one, and refresh() takes one. A
	 * refresh that ran without refresh() waiting would leave a permit over, and a later wait would
	 * return early.
	 */
	private final Semaphore refreshed = new Semaphore(0);
	private RefreshServer<RefreshInterface> refSrv;

	/** Binds a new (or the named existing) in-memory Derby database as the server's data source. */
	@SuppressWarnings("deprecation")
	public static synchronized void useDatabase(String strName) throws Exception {
		// Built once per JVM. Later calls rebind the name, so servers built afterwards use the
		// database named last.
		if (naming == null) {
			naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
			naming.deactivate(); // stays installed; JNDI calls that name their own factory (LDAP) get that one
		}
		EmbeddedDataSource ds = new EmbeddedDataSource();
		// memory: keeps the Derby database in memory. create opens it when it already exists, rows
		// included, and creates it otherwise.
		ds.setDatabaseName("memory:" + strName);
		ds.setCreateDatabase("create");
		naming.bind(JNDI_NAME, ds);
	}

	/** A webapp folder: the WEB-INF of src/main/webapp, the test projects and settings for it (overridden by extra). */
	public static File newWebapp(Map<String, String> extra) throws IOException {
		Files.createDirectories(Paths.get("target"));
		// A new folder under target for each call, so tests never share project files or settings.
		Path dir = Files.createTempDirectory(Paths.get("target"), "webapp").toAbsolutePath();
		copyTree(Paths.get("src/main/webapp/WEB-INF"), dir.resolve("WEB-INF"));
		copyTree(Paths.get("src/test/resources/robo"), dir.resolve("robo"));
		Files.createDirectories(dir.resolve("robo/server/resource"));
		Properties settings = new Properties();
		settings.setProperty("ProjectsDirBase", dir.resolve("robo").toString());
		settings.setProperty("ProjectsUrlBase", "/robohelp/robo");
		settings.setProperty("ServletUrl", "/server");
		settings.setProperty("enableCStorage", "0");
		settings.setProperty("reindex", "true");
		settings.setProperty("substringsearch", "false");
		settings.setProperty("IndexRescan", "0");
		settings.setProperty("authtype", "db");
		settings.setProperty("DefAdminUid", "admin");
		// The default admin password is stored in the form AuthAgent.Encrypt gives.
		settings.setProperty("DefAdminPwd", AuthAgent.Encrypt("admin", ","));
		// Added last, so extra overrides every default above.
		settings.putAll(extra);
		try (OutputStream out = new FileOutputStream(dir.resolve("WEB-INF/RoboHelpServer.properties").toFile())) {
			settings.store(out, null);
		}
		return dir.toFile();
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				// walk gives a directory before its entries, and the root first (its relative path
				// is empty), so every parent exists before a file is copied.
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Starts on a new webapp folder and database. */
	public static TestServer start(String strDatabase, Map<String, String> extra) throws Exception {
		useDatabase(strDatabase);
		return new TestServer(newWebapp(extra));
	}

	/** Starts on the given webapp folder with the data source bound now, as RoboHelpServer.init() does. */
	public TestServer(File webapp) throws Exception {
		this.webapp = webapp;
		sc = new MockServletContext("file:" + webapp.getAbsolutePath(), new FileSystemResourceLoader());
		sc.setContextPath("/robohelp");
		// Same order as the servlet's init(): each manager gets those built before it.
		locMgr = new LocalizationManager(sc);
		svrData = new ServerData(sc);
		dbMgr = new DatabaseManager(sc, svrData);
		DatabaseManager.setDatabaseInstance(dbMgr);
		publish = new Publish(sc, svrData, dbMgr);
		publish.init();
		auth = new AuthAgent(svrData, dbMgr);
		areaMgr = new AreaManager(svrData, dbMgr);
		reportMgr = new ReportManager(sc, dbMgr, svrData, areaMgr);
		collaborationMgr = new RHCollaborationManager(sc, dbMgr, svrData);
		webAdmin = new WebAdmin(areaMgr, svrData, dbMgr);
		// Set up before any login or admin command hands out a token.
		CsrfUtils.initRandomTokenGenerator();
		sc.setAttribute("ServerData", svrData);
		sc.setAttribute("PublishMgr", publish);
		// The names must match the servlet's private fields. If one is renamed there,
		// getDeclaredField throws NoSuchFieldException.
		Object[][] fields = { { "locMgr", locMgr }, { "svrData", svrData }, { "dbMgr", dbMgr }, { "cPublish", publish },
				{ "auth", auth }, { "areaMgr", areaMgr }, { "reportMgr", reportMgr },
				{ "collaborationMgr", collaborationMgr }, { "webAdmin", webAdmin } };
		for (Object[] field : fields) {
			Field f = RoboHelpServer.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(servlet, field[1]);
		}
		refSrv = new RefreshServer<RefreshInterface>(event -> {
			try {
				servlet.refresh(event);
			} finally {
				// In finally, so a refresh that throws still wakes the waiter instead of letting
				// it time out.
				refreshed.release();
			}
		});
		refSrv.initialize();
		// The start refresh has run before the constructor returns.
		RefreshEvent event = new RefreshEvent();
		event.addEvent(RefreshEvent.nRefIdSvrStart, "");
		refresh(event);
	}

	/** Delivers a refresh through the RefreshServer and waits until it has run. */
	public void refresh(RefreshEvent event) throws InterruptedException {
		refSrv.setRefresh(event);
		// Fails after 60 seconds rather than hanging the build.
		if (!refreshed.tryAcquire(60, TimeUnit.SECONDS))
			throw new IllegalStateException("refresh did not finish");
	}

	/** A GET of the servlet with this query, carrying a User-Agent as browsers do. */
	public MockHttpServletRequest request(String strMethod, String strQuery) {
		MockHttpServletRequest request = new MockHttpServletRequest(sc, strMethod, "/robohelp/server");
		request.setContextPath("/robohelp");
		request.setServletPath("/server");
		request.setServerPort(8080);
		request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0 Safari/537.36");
		request.setQueryString(strQuery);
		// The mock does not parse the query string, so parameters are added by hand. Pairs without
		// a name or without = are skipped, as is the one empty pair of an empty query. Values are
		// decoded as UTF-8.
		for (String strPair : strQuery.split("&")) {
			int nIndex = strPair.indexOf('=');
			if (nIndex > 0)
				request.addParameter(strPair.substring(0, nIndex),
						URLDecoder.decode(strPair.substring(nIndex + 1), StandardCharsets.UTF_8));
		}
		return request;
	}

	/** Hands a help request to the area manager as RoboHelpServer does (mgr sys, agm or area), a refresh it asks for included. */
	public MockHttpServletResponse help(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		DatabaseManager.setDatabaseInstance(dbMgr); // the one server of the JVM, as in the servlet
		CUrlQueryStr query = new CUrlQueryStr(request.getQueryString());
		String strMgr = query.getParamValue("mgr");
		// A request without mgr goes to sys. strMgr must not be null here.
		RefreshEvent event = areaMgr.doGet(request, response, strMgr.isEmpty() ? "sys" : strMgr,
				ServerUtils.getAreaFromQuery(query));
		// Run and waited for before returning, so the test sees what the request changed.
		if (event != null)
			refresh(event);
		return response;
	}

	public MockHttpServletResponse help(String strQuery) throws Exception {
		return help(request("GET", strQuery));
	}

	/** Form login (body as the admin page posts it to ?mgr=auth) behind the login CSRF check; the answer. */
	public String login(MockHttpSession session, String strUser, String strPassword) throws Exception {
		MockHttpServletRequest request = request("POST", "mgr=auth");
		request.setSession(session);
		// User and password go into the JSON unescaped, so a quote or backslash in them breaks the
		// body.
		request.setContent(("{\"login\":{\"user\":\"" + strUser + "\",\"password\":\"" + strPassword + "\"}}").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		auth.Authenticate(request, response);
		return response.getContentAsString();
	}

	/** An admin console command as the admin page posts it (no query string, CSRF cookie and header), a refresh it asks for included. */
	public String admin(MockHttpSession session, String strCommand, String strBody) throws Exception {
		MockHttpServletRequest request = request("POST", "");
		// request() set an empty query; the admin page sends none at all.
		request.setQueryString(null);
		request.setSession(session);
		String strToken = (String) session.getAttribute("strSessAntiCsrfToken");
		// Before a sign-in the session has no token, and the command goes without cookie or
		// header.
		if (strToken != null) {
			request.setCookies(new Cookie("X-anti-csrf-cookie", strToken));
			request.addHeader("X-CSRF-Token", strToken);
		}
		// strBody is inserted as is and must be JSON text.
		request.setContent(("{\"" + strCommand + "\":{\"req_body\":" + strBody + "}}").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		DatabaseManager.setDatabaseInstance(dbMgr);
		RefreshEvent event = webAdmin.doCommand(request, response);
		if (event != null)
			refresh(event);
		return response.getContentAsString();
	}

	/** Where a sign-in service sends the browser for this authorize URL. */
	public static String authorize(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		// The redirect is not followed, so its Location comes back itself. Anything but 302 is an
		// error.
		conn.setInstanceFollowRedirects(false);
		if (conn.getResponseCode() != 302)
			throw new IOException("no redirect from " + strUrl);
		return conn.getHeaderField("Location");
	}

	/** An access token the Okta stand-in issues to the browser (implicit grant). */
	public static String oktaToken(SignInStandIn okta, String strClientId) throws IOException {
		String strLocation = authorize(okta.getBaseUrl() + "/oauth2/default/v1/authorize?client_id=" + strClientId
				+ "&response_type=token&redirect_uri=http://localhost:8080/robohelp/admin/index.html");
		// The token is cut from the fragment. If there is no access_token, the whole Location
		// comes back unchanged.
		return strLocation.replaceAll(".*#access_token=([^&]*).*", "$1");
	}

	/** The first column of the first row of a query, as text; null when there is no row. */
	public String query(String strSql) throws Exception {
		try (Connection conn = dbMgr.GetConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(strSql)) {
			// Only the first column of the first row; further rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public void update(String strSql) throws Exception {
		try (Connection conn = dbMgr.GetConnection(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(strSql);
		}
	}
}
