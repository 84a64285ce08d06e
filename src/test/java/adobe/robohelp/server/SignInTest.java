/*
 * Checks the sign-in paths against one class-wide server configured for both Okta token
 * introspection and Microsoft identity platform sign-in. Both point at the SignInStandIn provider
 * that the class starts. Form login, LDAP with group mapping, token logins and authorization-code
 * callbacks are each checked through session attributes such as USER_ID, through JSON answers and
 * through redirect URLs. The last test creates a protected area, then runs AuthFilter and help
 * requests with and without a signed-in session. A separate server is started for LDAP, against an
 * in-memory directory.
 */
package adobe.robohelp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import adobe.robohelp.server.utils.CsrfUtils;
import standin.SignInStandIn;

/** Sign-in: form login, LDAP, Okta and the Microsoft identity platform, and the gate of protected areas. */
class SignInTest {
	/**
	 * Started before the server, because its base URL goes into the server's settings.
	 */
	private static SignInStandIn idp;
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// The client id given here is the same one configured for both the Okta and the Microsoft
		// settings.
		idp = new SignInStandIn(0, "rhs-client", "maria");
		// The Okta issuer is /oauth2/default under the provider's base URL. The Microsoft
		// authorize and token endpoints are /authorize and /token on the same base URL.
		// msidpPrimaryKey names the preferred_username claim, and the tests expect the provider's
		// user in USER_ID.
		server = TestServer.start("signin", Map.of("isOkta", "1", "oktaIssuer", idp.getBaseUrl() + "/oauth2/default",
				"oktaClientID", "rhs-client", "isMSIDP", "1", "msidpAuthAPI", idp.getBaseUrl() + "/authorize",
				"msidpTokenAPI", idp.getBaseUrl() + "/token", "msidpClientID", "rhs-client", "msidpScope", "openid",
				"msidpPrimaryKey", "preferred_username"));
	}

	@AfterAll
	static void stop() {
		idp.stop();
		AuthAgent.adfsDefaultAdminUser = ""; // static: an IDP login marks the default admin as SSO for every server in the JVM
	}

	@Test
	void formLoginChecksCsrfThenPasswordAndLogsOut() throws Exception {
		MockHttpServletRequest request = server.request("POST", "mgr=auth");
		// With no anti-CSRF cookie and header, the POST to mgr=auth counts as a login CSRF
		// request.
		assertTrue(CsrfUtils.isLoginCsrfRequest(request, new MockHttpServletResponse()));
		request.setCookies(new Cookie("X-anti-csrf-cookie", "T1"));
		// Once the cookie and the header carry the same value, the request is no longer treated as
		// CSRF.
		request.addHeader("X-CSRF-Token", "T1");
		assertFalse(CsrfUtils.isLoginCsrfRequest(request, new MockHttpServletResponse()));

		MockHttpSession session = new MockHttpSession();
		// A wrong password gives a JSON error and leaves USER_ID unset in the session.
		assertTrue(server.login(session, "admin", "wrong").contains("\"error\""));
		assertNull(session.getAttribute("USER_ID"));
		String strLogin = server.login(session, "admin", "admin");
		// The redirect in the successful answer is URL-encoded: %2F stands for /.
		assertTrue(strLogin.contains("\"redirect\": \"%2Frobohelp%2Fadmin%2Findex.html\""), strLogin);
		assertEquals("admin", session.getAttribute("USER_ID"));
		assertNull(session.getAttribute(""), "the password is not kept in the session");
		String strLogout = server.admin(session, "CmdLogoutUser", "{}");
		// Logout answers value 1 and invalidates the session.
		assertTrue(strLogout.contains("\"value\": 1"), strLogout);
		assertTrue(session.isInvalid());
	}

	@Test
	void ldapUserInAMappedGroupLogsIn() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ex,dc=com");
		// Port 0 on the loopback address lets the directory take any free port, which is read back
		// later with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// Schema checking is turned off, so the person entries can carry uid and userPassword as
		// written.
		config.setSchema(null);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=ex,dc=com", "objectClass: domain", "dc: ex");
		directory.add("dn: ou=people,dc=ex,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=ex,dc=com", "objectClass: organizationalUnit", "ou: groups");
		directory.add("dn: uid=admin,ou=people,dc=ex,dc=com", "objectClass: person", "uid: admin", "userPassword: admin");
		directory.add("dn: uid=alice,ou=people,dc=ex,dc=com", "objectClass: person", "uid: alice", "userPassword: secret");
		// The second user belongs to the writers group only through its uniqueMember value.
		directory.add("dn: cn=writers,ou=groups,dc=ex,dc=com", "objectClass: groupOfUniqueNames", "cn: writers",
				"uniqueMember: uid=alice,ou=people,dc=ex,dc=com");
		directory.startListening();
		try {
			// Users are looked up by uid under ou=people. Roles are groups under ou=groups whose
			// uniqueMember holds the user, named by cn. The default admin is given by its full DN.
			TestServer ldapServer = TestServer.start("signinldap", Map.of("authtype", "ldap",
					"ldapURL", "ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + directory.getListenPort(),
					"usersearchbase", "ou=people,dc=ex,dc=com", "useridkey", "uid", "rolesearchbase", "ou=groups,dc=ex,dc=com",
					"rolename", "cn", "rolesearch", "uniqueMember", "DefAdminUid", "uid=admin,ou=people,dc=ex,dc=com"));
			MockHttpSession admin = new MockHttpSession();
			String strLogin = ldapServer.login(admin, "admin", "admin");
			assertTrue(strLogin.contains("redirect"), strLogin);
			// The group name nogroup is not in the directory, so mapping it to RoboAdmin is
			// refused with -6. Mapping writers then succeeds.
			String strAdded = ldapServer.admin(admin, "CmdAddUserToGroup", "{\"AddUserData\":{\"name\":\"nogroup\",\"group\":\"RoboAdmin\",\"isgroup\":\"1\"}}");
			assertTrue(strAdded.contains("\"value\": -6"), strAdded);
			assertTrue(ldapServer.admin(admin, "CmdAddUserToGroup", "{\"AddUserData\":{\"name\":\"writers\",\"group\":\"RoboAdmin\",\"isgroup\":\"1\"}}").contains("\"value\": 1"));

			MockHttpSession alice = new MockHttpSession();
			assertTrue(ldapServer.login(alice, "alice", "wrong").contains("\"error\""));
			// The second user holds no admin role of its own. It can sign in, and run
			// CmdGetClientView, only after writers is mapped to RoboAdmin.
			assertTrue(ldapServer.login(alice, "alice", "secret").contains("redirect"));
			assertTrue(ldapServer.admin(alice, "CmdGetClientView", "{}").contains("Users"));
		} finally {
			// Runs even when an assertion fails. shutDown(true) also closes open connections,
			// which frees the port.
			directory.shutDown(true);
		}
	}

	@Test
	void oktaTokenIsIntrospected() throws Exception {
		String strToken = TestServer.oktaToken(idp, "rhs-client");
		MockHttpSession session = new MockHttpSession();
		// Adding one character makes the token fail introspection, so the answer is an error.
		assertTrue(oktaLogin(session, strToken + "x").contains("\"error\""));
		assertTrue(oktaLogin(session, strToken).contains("redirect"));
		// The user comes from the introspected token, not from the request.
		assertEquals("maria", session.getAttribute("USER_ID"));
	}

	/** The admin page's second step of an Okta login: the token it got, posted to ?mgr=auth; the answer. */
	private static String oktaLogin(MockHttpSession session, String strToken) throws Exception {
		MockHttpServletRequest request = server.request("POST", "mgr=auth");
		request.setSession(session);
		// The token is posted as JSON with isOkta set, and Authenticate is called straight away
		// without going through the servlet.
		request.setContent(("{\"isOkta\":\"true\",\"access_token\":\"" + strToken + "\"}").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.auth.Authenticate(request, response);
		return response.getContentAsString();
	}

	/** Where CmdGetServerAuthType sends the browser to sign in. */
	private static String signInUrl(MockHttpSession session, String strOnlyLogin) throws Exception {
		String strAnswer = server.admin(session, "CmdGetServerAuthType", "{\"only_login\":\"" + strOnlyLogin + "\"}");
		// redirectUrl sits URL-encoded in the JSON answer, so it is decoded before it is followed.
		return URLDecoder.decode(new JSONObject(strAnswer).getJSONObject("CmdGetServerAuthTypeResponse")
				.getJSONObject("details").getString("redirectUrl"), StandardCharsets.UTF_8);
	}

	/** CmdGetServerAuthType, the browser at the IdP, and the callback with the code it issued. */
	private static MockHttpServletResponse microsoftSignIn(MockHttpSession session, String strOnlyLogin) throws Exception {
		// TestServer.authorize follows the sign-in URL at the provider and returns the Location it
		// is redirected to. The code and any other parameters come after the first ?.
		String strLocation = TestServer.authorize(signInUrl(session, strOnlyLogin));
		assertTrue(strLocation.startsWith("http://localhost:8080/robohelp/server?code="), strLocation);
		MockHttpServletRequest callback = server.request("GET", strLocation.substring(strLocation.indexOf('?') + 1));
		callback.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		server.auth.AuthenticateIDP(callback, response);
		MockHttpServletResponse replay = new MockHttpServletResponse();
		// Sending the same callback a second time must fail. The method returns the first
		// response, which is the only one that should succeed.
		server.auth.AuthenticateIDP(callback, replay);
		assertTrue(replay.getRedirectedUrl().startsWith("admin/index.html?error="), "a spent code is refused");
		return response;
	}

	@Test
	void microsoftSignInWithPkce() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// With only_login false, the code flow ends at the absolute admin page, sets USER_ID and
		// stores an anti-CSRF token in the session.
		assertEquals("/robohelp/admin/index.html", microsoftSignIn(session, "false").getRedirectedUrl());
		assertEquals("maria", session.getAttribute("USER_ID"));
		assertNotNull(session.getAttribute("strSessAntiCsrfToken"));

		// implicit grant: the IdP hands the token to the admin page; without it, login-only ends there with the token
		assertTrue(TestServer.authorize(signInUrl(new MockHttpSession(), "true")).startsWith("http://localhost:8080/robohelp/admin/index.html#access_token="));
		// Writes the setting into the properties file. The finally block writes 1 back so later
		// tests still see the implicit grant, even if an assertion fails here.
		server.svrData.setPropertyInPropertiesFile(new HashMap<String, String>(Map.of("isImplicitGrantFlowEnabled", "0")));
		try {
			session = new MockHttpSession();
			// With the implicit grant off, a login-only sign-in goes through the code flow. The
			// callback then hands the token to the admin page after #, and it still sets USER_ID.
			assertTrue(microsoftSignIn(session, "true").getRedirectedUrl().startsWith("admin/index.html#access_token="));
			assertEquals("maria", session.getAttribute("USER_ID"));
		} finally {
			server.svrData.setPropertyInPropertiesFile(new HashMap<String, String>(Map.of("isImplicitGrantFlowEnabled", "1")));
		}
	}

	@Test
	void protectedAreaNeedsASession() throws Exception {
		MockHttpSession admin = new MockHttpSession();
		server.login(admin, "admin", "admin");
		// An admin session creates Sec as a protected area, which the filter checks next.
		assertTrue(server.admin(admin, "CmdCreateNewArea", "{\"NewAreaData\":{\"name\":\"Sec\",\"protected\":\"1\"}}").contains("\"value\": 1"));

		AuthFilter filter = new AuthFilter();
		MockHttpServletRequest request = new MockHttpServletRequest(server.sc, "GET", "/robohelp/robo/secure_server/Sec/projects/P/index.htm");
		request.setContextPath("/robohelp");
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// A request without a signed-in session is redirected to the admin sign-in page. The chain
		// is never called, and the session remembers which area was asked for in AREA.
		assertEquals("/robohelp/admin/index.html", response.getRedirectedUrl());
		assertNull(chain.getRequest());
		assertEquals("Sec", request.getSession().getAttribute("AREA"));
		MockHttpServletRequest inner = new MockHttpServletRequest(server.sc, "GET", "/robohelp/robo/secure_server/Sec/projects/P/admin/index.htm");
		inner.setContextPath("/robohelp");
		response = new MockHttpServletResponse();
		filter.doFilter(inner, response, chain);
		assertEquals("/robohelp/admin/index.html", response.getRedirectedUrl(), "an admin folder inside a protected area is protected too");

		server.admin(admin, "CmdGetClientView", "{}"); // a console command opens the protected areas to its user
		// The request now carries the admin session that the console command used, so the filter
		// passes it down the chain.
		request.setSession(admin);
		chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());

		// A help command for the protected area redirects when there is no session, and answers
		// without a redirect once the admin session is attached.
		assertEquals("/robohelp/admin/index.html", server.help("mgr=agm&agt=none&area=Sec").getRedirectedUrl());
		MockHttpServletRequest agm = server.request("GET", "mgr=agm&agt=none&area=Sec");
		agm.setSession(admin);
		assertNull(server.help(agm).getRedirectedUrl());
	}
}
