package adobe.robohelp.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** One-way hash of the passwords kept in TRoboUser. */
public class Hash {
	/** Lowercase hex SHA-256 of the UTF-8 text; null is hashed as "". */
	public static String getHashText(String strText) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((strText == null ? "" : strText).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// %02x keeps each byte's leading zero, so the text is always 64 characters: 2 per byte
			// of the 32-byte digest.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
