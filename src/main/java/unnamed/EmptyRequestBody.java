/*
 * Request body with no content: the cooked and raw bodies are the same shared zero-length array,
 * typed as octet-stream.
 */
package unnamed;

public final class EmptyRequestBody implements RequestBody {
	private static final byte[] EMPTY = new byte[0];

	@Override
	public final String getContentType() {
		return "application/octet-stream";
	}

	@Override
	public final byte[] getCookedBody() {
		return EMPTY;
	}

	@Override
	public final byte[] getRawBody() {
		return EMPTY;
	}
}
