package unnamed;

/**
 * Joins and encodes the parts of API paths and queries.
 */
public final class ArrayJoiner {
	private ArrayJoiner() {
	}

	/**
	 * Encodes each item for a URL and joins them, e.g. {"a b","c"} with "," gives "a%20b,c".
	 */
	public static String join(final String[] items, final String separator) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(encode(items[i]));
		}
		return builder.toString();
	}

	/**
	 * Joins the items as they are, without encoding.
	 */
	public static String joinWith(final String[] items, final String separator) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(items[i]);
		}
		return builder.toString();
	}

	/**
	 * Percent-encodes the text so that it fits a path segment or a query value; a space becomes
	 * "%20".
	 */
	public static String encode(final String text) {
		return Encoder.encode(text).replace("+", "%20");
	}

	/**
	 * Like encode, with null giving "".
	 */
	public static String encodeUrl(final String text) {
		return text == null ? "" : encode(text);
	}

	public static String encodeUrlPart(final String text) {
		return encode(text);
	}
}
