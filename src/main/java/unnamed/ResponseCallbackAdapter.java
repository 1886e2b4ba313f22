/*
 * Forwards each success or failure callback from the HTTP library to the wrapped handler,
 * converting header arrays into ResponseHeader name/value pairs. Status, body and error pass
 * through unchanged.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Adapts AsyncHttpResponseHandler callbacks to a HttpResponseHandler.
 */
public final class ResponseCallbackAdapter extends AsyncHttpResponseHandler {
	private HttpResponseHandler callback;

	public ResponseCallbackAdapter(final HttpResponseHandler callback) {
		this.callback = callback;
	}

	@Override
	public final void onSuccess(final int status, final Header[] header, final byte[] content) {
		callback.onSuccess(status, toResponseHeaders(header), content);
	}

	@Override
	public final void onFailure(final int status, final Header[] headers, final byte[] content, final Throwable error) {
		callback.onFailure(status, toResponseHeaders(headers), content, error);
	}

	/**
	 * Converts HttpClient headers into ResponseHeader objects
	 */
	private static ResponseHeader[] toResponseHeaders(final Header[] headers) {
		final ResponseHeader[] result;
		// A null header array stays null rather than becoming empty, so the handler must accept
		// null; two headers give a two-element array in the same order.
		if (headers == null) {
			result = null;
		} else {
			result = new ResponseHeader[headers.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new ResponseHeader(headers[i].getName(), headers[i].getValue());
			}
		}
		return result;
	}

}
