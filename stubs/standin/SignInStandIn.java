/*
 * STAND-IN for the two sign-in services the server calls, which cannot be had here:
 * Okta's token introspection (POST <oktaIssuer>/v1/introspect) and the Microsoft identity
 * platform (GET <msidpAuthAPI>, POST <msidpTokenAPI>). A small HTTP server on 127.0.0.1 that
 * signs in one fixed user: /authorize issues a code (response_type=code, with a PKCE challenge)
 * or a token (response_type=token); /token checks the client id, the code it issued, the
 * redirect URI and the PKCE verifier against the challenge; /v1/introspect checks the client id
 * and answers for the tokens it issued. Tokens are unsigned JWTs (base64url segments).
 * Try it: java standin.SignInStandIn <port> <clientId> <user> [role...]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignInStandIn {
	private final HttpServer server;
	private final String clientId;
	private final String user;
	private final String[] roles;
	private final Map<String, String[]> issuedCodes = new ConcurrentHashMap<>(); // code -> {challenge, redirect_uri}
	private final Map<String, Long> issuedTokens = new ConcurrentHashMap<>(); // token -> exp

	public SignInStandIn(int port, String clientId, String user, String... roles) throws IOException {
		this.clientId = clientId;
		this.user = user;
		this.roles = roles;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		if (!clientId.equals(params.get("client_id"))) {
			reply(ex, 401, new JSONObject().put("error", "invalid_client"));
		} else if (path.endsWith("/authorize")) {
			authorize(ex, params);
		} else if (path.endsWith("/token")) {
			String[] issued = issuedCodes.remove(String.valueOf(params.get("code")));
			if (!"authorization_code".equals(params.get("grant_type")) || issued == null
					|| !issued[1].equals(params.get("redirect_uri")) || !issued[0].equals(challenge(params.get("code_verifier"))))
				reply(ex, 400, new JSONObject().put("error", "invalid_grant"));
			else
				reply(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600).put("access_token", issueToken()));
		} else if (path.endsWith("/v1/introspect")) {
			// An active answer here carries only sub, exp and client_id. Okta's introspection also
			// returns fields such as username, scope, iat and token_type.
			Long exp = issuedTokens.get(String.valueOf(params.get("token")));
			if (exp == null)
				reply(ex, 200, new JSONObject().put("active", false));
			else
				reply(ex, 200, new JSONObject().put("active", true).put("sub", user).put("exp", exp).put("client_id", clientId));
		} else {
			reply(ex, 404, new JSONObject().put("error", "not_found"));
		}
	}

	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		if ("token".equals(params.get("response_type"))) {
			redirect += "#access_token=" + issueToken() + "&token_type=Bearer&expires_in=3600";
		} else if ("code".equals(params.get("response_type")) && "S256".equals(params.get("code_challenge_method"))) {
			String code = UUID.randomUUID().toString();
			issuedCodes.put(code, new String[] { params.get("code_challenge"), redirect });
			redirect += (redirect.contains("?") ? "&" : "?") + "code=" + code;
		} else {
			redirect += "?error=unsupported_response_type";
		}
		ex.getResponseHeaders().add("Location", redirect);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private String issueToken() {
		long exp = System.currentTimeMillis() / 1000 + 3600;
		JSONObject payload = new JSONObject().put("sub", user).put("preferred_username", user).put("exp", exp)
				.put("aud", clientId).put("roles", new JSONArray(roles));
		Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
		String token = enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ enc.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
		issuedTokens.put(token, exp);
		return token;
	}

	private static String challenge(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] roles = java.util.Arrays.copyOfRange(args, Math.min(3, args.length), args.length);
		SignInStandIn standIn = new SignInStandIn(Integer.parseInt(args[0]), args[1], args[2], roles);
		System.out.println("oktaIssuer=" + standIn.getBaseUrl() + "/oauth2/default");
		System.out.println("msidpAuthAPI=" + standIn.getBaseUrl() + "/authorize");
		System.out.println("msidpTokenAPI=" + standIn.getBaseUrl() + "/token");
	}
}
