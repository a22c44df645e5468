// Stand-in for the host platform (not the platform itself): the reversible encoding of stored secrets. An encoded value
// is "base64:" followed by the Base64 of its UTF-8 bytes; decoding any other value fails.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
	private static final String MARKER = "base64:";

	public static String decode(String value) {
		if (value == null || !value.startsWith(MARKER)) {
			throw new IllegalArgumentException("not an encoded value");
		}
		return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
	}
}
