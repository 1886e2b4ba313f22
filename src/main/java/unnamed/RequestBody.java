package unnamed;

/**
 * A request body: the bytes sent (cooked) and the bytes they stand for (raw), which the request
 * signature covers.
 */
public interface RequestBody {
	String getContentType();

	byte[] getCookedBody();

	byte[] getRawBody();
}
