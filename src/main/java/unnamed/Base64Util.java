/*
 * Wraps the Android Base64.decode with DEFAULT flags, turning its IllegalArgumentException on bad
 * input into the checked Base64DecodeException, which keeps the same message.
 */
package unnamed;

import android.util.Base64;

/**
 * Base64 decoding for keys and signatures.
 */
public final class Base64Util {
	private Base64Util() {
	}

	public static byte[] decode(final String text) throws Base64DecodeException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (final IllegalArgumentException e) {
			throw new Base64DecodeException(e.getMessage());
		}
	}
}
