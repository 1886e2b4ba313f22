package unnamed;

/**
 * A JSON body sent as it is, without the protocol's encoding. The token and session requests use
 * it, and read plain JSON back.
 */
public final class RawRequestBody implements RequestBody {
	private final byte[] rawBody;

	public RawRequestBody(final String json) {
		this.rawBody = Utf8Codec.encodeUtf8(json);
	}

	@Override
	public final String getContentType() {
		return "application/json";
	}

	@Override
	public final byte[] getCookedBody() {
		return rawBody;
	}

	@Override
	public final byte[] getRawBody() {
		return rawBody;
	}
}
