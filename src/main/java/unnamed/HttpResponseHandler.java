package unnamed;

/**
 * Result callback at the HTTP level: the status, the response headers and the raw body.
 */
public interface HttpResponseHandler {
	void onSuccess(int statusCode, ResponseHeader[] headers, byte[] body);

	void onFailure(int statusCode, ResponseHeader[] headers, byte[] body, Throwable error);
}
