/*
 * Makes the PKCE pair for an OAuth code exchange: a random verifier and the challenge derived from
 * it, both base64url-encoded without padding.
 */
package adobe.robohelp.server.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/** Proof Key for Code Exchange (RFC 7636): the code verifier and its S256 challenge. */
public class PkceUtil {
	private static final SecureRandom random = new SecureRandom();

	public static String generateCodeVerifier() {
		// 32 random bytes encode to 43 characters, the shortest verifier length RFC 7636 allows.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public static String generateCodeChallange(String strVerifier) throws NoSuchAlgorithmException {
		// SHA-256 over the verifier's ASCII bytes; the 32-byte digest also encodes to 43
		// characters.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(strVerifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	}
}
