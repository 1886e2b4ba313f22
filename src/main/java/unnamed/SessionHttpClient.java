/*
 * Sends GET, POST, PUT and DELETE through one AsyncHttpClient, converting header maps and request
 * bodies and adapting callbacks with ResponseCallbackAdapter. Cookies live in a static store set
 * by initCookieStore, which must run before getSessionId, clearSession or getCookieStore because
 * those read the store directly. The session is the player_session_id cookie: it can be read back
 * decoded, or cleared by overwriting it with an expired empty cookie and resetting the login and
 * request session ids.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;

/**
 * Cookie 付きで通信するためのクラスです.
 */
public class SessionHttpClient implements SessionHttpClientApi {
	private static final String TAG = SessionHttpClient.class.getSimpleName();

	private AsyncHttpClient httpClient;

	/**
	 * The field is static, so every instance shares the store set most recently by
	 * initCookieStore; it stays null until that call.
	 */
	private static CookieStore cookieStore;

	public SessionHttpClient(final AsyncHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * cookie をローカルに永続化する.
	 */
	@Override
	public final void initCookieStore(final Context context) {
		cookieStore = new PersistentCookieStore(context);
		// Registering the store under the http.cookie-store attribute makes the client send and
		// save cookies through this persistent store.
		httpClient.getHttpContext().setAttribute("http.cookie-store", cookieStore);
	}

	/**
	 * ヘッダを登録します.
	 */
	@Override
	public final void setHeader(final String key, final String value)  {
		httpClient.addHeader(key, value);
	}

	@Override
	public final void get(final String url, final Map<String, String> headers, final HttpResponseHandler callback) {
		// No Android context and no params are passed, so any query must already be part of the
		// url.
		httpClient.get(null, url, toHeaders(headers), null, new ResponseCallbackAdapter(
				callback));
	}

	/**
	 * POST
	 */
	@Override
	public final void post(final String url, final Map<String, String> headers, final RequestBody requestBody,
			final HttpResponseHandler callback) {
		// The cooked body, not the raw one, goes on the wire; a null requestBody throws here.
		final String contentType = requestBody.getContentType();
		httpClient.post(null, url, toHeaders(headers), new ByteArrayEntity(requestBody.getCookedBody()), contentType,
				new ResponseCallbackAdapter(callback));
	}

	/**
	 * PUT
	 */
	@Override
	public final void put(final String url, final Map<String, String> headers, final RequestBody requestBody,
			final HttpResponseHandler callback) {
		final String contentType = requestBody.getContentType();
		httpClient.put(null, url, toHeaders(headers), new ByteArrayEntity(requestBody.getCookedBody()), contentType,
				new ResponseCallbackAdapter(callback));
	}

	/**
	 * DELETE
	 */
	@Override
	public final void delete(final String url, final Map<String, String> headers, final HttpResponseHandler callback) {
		httpClient.delete(null, url, toHeaders(headers), new ResponseCallbackAdapter(callback));
	}

	/**
	 * get session id from cookie stored
	 */
	@Override
	public final String getSessionId() {
		String playerSId = null;
		// Takes the first cookie named player_session_id and URL-decodes it as UTF-8, e.g. a%2Bb
		// gives a+b; the result is null if no such cookie exists.
		for (final Cookie c : cookieStore.getCookies()) {
			if ("player_session_id".equals(c.getName())) {
				try {
					playerSId = URLDecoder.decode(c.getValue(), "UTF-8");
				} catch (final UnsupportedEncodingException e) {
					// Can't happen
					throw new RuntimeException("Can't happen!", e);
				}
				break;
			}
		}
		return playerSId;
	}

	@Override
	public final void clearSession() {
		for (final Cookie c : cookieStore.getCookies()) {
			if ("player_session_id".equals(c.getName())) {
				// Replaces the first matching cookie with an empty value on the same domain and
				// path, expired at the epoch, so the persistent store drops it.
				final BasicClientCookie clearCookie = new BasicClientCookie("player_session_id", "");
				clearCookie.setDomain(c.getDomain());
				clearCookie.setPath(c.getPath());
				clearCookie.setExpiryDate(new Date(0));
				cookieStore.addCookie(clearCookie);
				break;
			}
		}
		// Login and request session state are reset even when no cookie was found.
		SakashoLogin.updateSessionId("");
		SakashoRequest.setCurrentSessionId(0);
	}

	@Override
	public final Object getCookieStore() {
		return cookieStore;
	}

	/*
	 * ヘルパー
	 */
	private static Header[] toHeaders(final Map<String, String> headers) {
		final Header[] result;
		// An empty map gives null rather than an empty array, and a null map throws.
		if (headers.size() > 0) {
			final List<Header> headersList = new ArrayList<Header>();
			for (final Map.Entry<String, String> entry : headers.entrySet()) {
				final String name = entry.getKey();
				final String value = entry.getValue();
				headersList.add(new BasicHeader(name, value));
			}
			result = headersList.toArray(new Header[] {});
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public final void setUserAgent(final String userAgent) {
		// Sets the agent on the underlying client's params, so it applies to later requests.
		HttpProtocolParams.setUserAgent(this.httpClient.getHttpClient().getParams(), userAgent);
	}
}
