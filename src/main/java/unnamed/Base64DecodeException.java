package unnamed;

/**
 * Thrown by Base64Util.decode for text that is not Base64.
 */
public class Base64DecodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecodeException(final String message) {
		super(message);
	}
}
