package unnamed;

/**
 * Hands an HTTP-level result on to a ResponseHandler. A failure with no HTTP status, where no
 * response came, is reported as NETWORK_ERROR.
 */
public final class CallbackAdapter implements HttpResponseHandler {
	private final ResponseHandler handler;

	public CallbackAdapter(final ResponseHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(final int statusCode, final ResponseHeader[] headers, final byte[] body) {
		handler.onSuccess(body);
	}

	@Override
	public final void onFailure(final int statusCode, final ResponseHeader[] headers, final byte[] body,
			final Throwable error) {
		if (statusCode == 0) {
			ErrorSender.sendErrorCode(handler, ApiError.NETWORK_ERROR, error == null ? null : error.toString());
		} else {
			handler.onFailure(statusCode, null, body);
		}
	}
}
