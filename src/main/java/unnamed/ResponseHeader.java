package unnamed;

/**
 * One response header, as a name and a value.
 */
public final class ResponseHeader {
	public final String name;
	public final String value;

	public ResponseHeader(final String name, final String value) {
		this.name = name;
		this.value = value;
	}
}
