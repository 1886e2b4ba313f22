package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * The HTTP client of the SDK: requests with the client's own headers and a persistent cookie
 * store holding the player session.
 */
public interface SessionHttpClientApi {
	void initCookieStore(Context context);

	void setHeader(String key, String value);

	void setUserAgent(String userAgent);

	void get(String url, Map<String, String> headers, HttpResponseHandler callback);

	void post(String url, Map<String, String> headers, RequestBody requestBody, HttpResponseHandler callback);

	void put(String url, Map<String, String> headers, RequestBody requestBody, HttpResponseHandler callback);

	void delete(String url, Map<String, String> headers, HttpResponseHandler callback);

	String getSessionId();

	void clearSession();

	Object getCookieStore();
}
