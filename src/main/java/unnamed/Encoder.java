package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text forms for headers and URLs.
 */
public final class Encoder {
	private Encoder() {
	}

	/**
	 * Base64 text of the bytes, on one line.
	 */
	public static String encode(final byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * The URL form of the text, UTF-8 based; a space becomes '+'.
	 */
	public static String encode(final String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException("Can't happen!", e);
		}
	}
}
