/*
 * Instance setters collect the path, method, body, headers and cache settings. send and sendDirect
 * then queue a task through SakashoSystem.enqueueRequest that signs the request natively and
 * answers from ResponseCache when possible. Otherwise the task dispatches through the shared
 * SessionHttpClientApi. initialize must run first, because the tasks use the static client, base
 * URL and device data it sets. SakashoLogin uses the static session accessors for its login checks
 * and session reset.
 */
package jp.obtarel.sakasho.core.network;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;

import unnamed.CacheWritingCallback;
import unnamed.CallbackAdapter;
import unnamed.ClientFactory;
import unnamed.Encoder;
import unnamed.EmptyRequestBody;
import unnamed.HttpResponseHandler;
import unnamed.Utf8Codec;
import unnamed.JsonUtils;
import unnamed.ReLoginHandler;
import unnamed.RequestBody;
import unnamed.ResponseCache;
import unnamed.ResponseHandler;
import unnamed.SessionHttpClientApi;

/**
 * Builder for one API call. The static client, base URL, device data and retry count are set by
 * initialize and shared by all requests.
 */
public class SakashoRequest {
  private final static String TAG = SakashoRequest.class.getSimpleName();

  /**
   * These stay null until initialize succeeds.
   */
  private static SessionHttpClientApi httpClient = null;
  private static String baseUrl = null;
  private static String deviceData = null;
  private static int retryCount = 0;
  private static int currentSessionId = 0;
  private static int playerId = 0;

  /**
   * send adds the signature header and, for PATCH, the method override to this same map, so a
   * reused instance carries them into later sends.
   */
  private Map<String, String> headers = new HashMap<>();
  private String apiPath = null;
  private int httpMethod = 0;
  private final static RequestBody emptyBody = new EmptyRequestBody();
  /**
   * Starts as the shared empty body; a DELETE send resets it to this before signing.
   */
  private RequestBody requestBody = emptyBody;
  private boolean cacheEnabled = false;
  private String cacheKey = "_default";

  public static void initialize(final Context context, final String gameId,
      final String gameClientName, final JSONObject deviceInfo, final String gameServerDomain,
      byte[] certDatas) {
    // If the client factory throws, initialize returns here, and none of the headers, device data,
    // base URL or cache below are set.
    try {
      httpClient = ClientFactory.getInstance().create(context, certDatas);
    } catch (Exception e) {
      return;
    }
    httpClient.initCookieStore(context);

    httpClient.setHeader("X-Sakasho-Gameid", gameId);
    String uiid = JsonUtils.getStringOrDefault(deviceInfo, "uiid", "");
    httpClient.setHeader("X-Sakasho-UIID", uiid);
    httpClient.setUserAgent(gameClientName);
    // Device info is serialized as JSON, UTF-8 encoded and passed to Encoder; addDeviceData later
    // copies this value into the X-Sakasho-Device-Data header.
    SakashoRequest.deviceData = Encoder.encode(Utf8Codec.encodeUtf8(deviceInfo.toString()));

    SakashoRequest.baseUrl = gameServerDomain;

    // A fresh ResponseCache replaces any earlier instance, so lookups after a second initialize go
    // to the new one.
    ResponseCache.instance = new ResponseCache();

    // start http client
    httpClient.clearSession();
  }

  public final SakashoRequest setApiPath(final String apiPath) {
    this.apiPath = apiPath;
    return this;
  }

  public final SakashoRequest setHttpMethod(final int httpMethod) {
    this.httpMethod = httpMethod;
    return this;
  }

  public final SakashoRequest setRequestBody(final RequestBody body) {
    requestBody = body;
    return this;
  }

  public final SakashoRequest setCdrfToken(final String cdrfToken) {
    if (cdrfToken != null) {
      SakashoRequest.this.headers.put("X-Sakasho-CDRFToken", cdrfToken);
    }

    return this;
  }

  public final SakashoRequest enableCache(final boolean enabled) {
    this.cacheEnabled = enabled;
    return this;
  }

  public final SakashoRequest setCacheKey(final String cacheKey) {
    this.cacheKey = cacheKey;
    return this;
  }

  public final SakashoRequest setActiveGameId(final String activeGameId) {
    if (activeGameId != null) {
      SakashoRequest.this.headers.put("X-Sakasho-Active-Gameid", activeGameId);
    }

    return this;
  }

  public final SakashoRequest addDeviceData(final boolean arg) {
    SakashoRequest.this.headers.put("X-Sakasho-Device-Data", SakashoRequest.deviceData);
    return this;
  }

  /**
   * Signing, the cache lookup and dispatch all happen inside the queued task, so setters called
   * after send but before the task runs still affect the request.
   */
  public final void send(final ResponseHandler callback) {

    SakashoSystem.enqueueRequest(new Runnable() {

      @Override public final void run() {
        // ReLoginHandler gets this request and the static retry count as it stands when the task
        // runs, not when send was called.
        ResponseHandler delegate =
            new ReLoginHandler(callback, SakashoRequest.this, SakashoRequest.retryCount);

        // DELETE requests are sent without a body
        if (SakashoRequest.this.httpMethod == 3
            && SakashoRequest.this.requestBody.getRawBody().length > 0) {
          SakashoRequest.this.requestBody = SakashoRequest.emptyBody;
        }

        // The signature covers the method name, path and raw body. Because DELETE bodies were
        // emptied above, it matches what delete sends, which is no body.
        byte[] tempSignature = SakashoRequest.this.generateRequestSignature(
            HttpMethod.nameOf(SakashoRequest.this.httpMethod), SakashoRequest.this.apiPath,
            SakashoRequest.this.requestBody.getRawBody());
        String requestSignature = Encoder.encode(tempSignature);
        boolean requestCached = false;
        // On a cache hit for this key and signature, the ReLoginHandler is called straight from
        // the queued task and no network call is made.
        if (SakashoRequest.this.cacheEnabled) {
          byte[] content =
              ResponseCache.instance.get(SakashoRequest.this.cacheKey, requestSignature);
          if (content != null) {
            delegate.onSuccess(content);
            requestCached = true;
          }
        }

        if (!requestCached) {
          SakashoRequest.this.headers.put("X-Sakasho-Request-Signature", requestSignature);
          String url = SakashoRequest.baseUrl + SakashoRequest.this.apiPath;

          HttpResponseHandler callbackPlatform = new CallbackAdapter(delegate);
          HttpResponseHandler handler;
          // With caching on, the adapter is wrapped in CacheWritingCallback with the same key and
          // signature used for the lookup above.
          if (SakashoRequest.this.cacheEnabled) {
            handler = new CacheWritingCallback(SakashoRequest.this.cacheKey, requestSignature,
                callbackPlatform);
          } else {
            handler = callbackPlatform;
          }

          // https以外でAPIが呼び出された場合はエラー
          boolean isHttpSchem = url.charAt(4) == 's';
          if (!isHttpSchem) {
            // つまり、サイレントに失敗する。
            return;
          }

          // Method codes index HttpMethod.names: 0 GET, 1 POST, 2 PUT, 3 DELETE, and 4 PATCH sent
          // as POST with X-HTTP-Method-Override set to PATCH. GET and DELETE send no body.
          switch (SakashoRequest.this.httpMethod) {
            case 0:
              httpClient.get(url, SakashoRequest.this.headers, handler);
              break;
            case 1:
              httpClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody,
                  handler);
              break;
            case 2:
              httpClient.put(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody,
                  handler);
              break;
            case 3:
              httpClient.delete(url, SakashoRequest.this.headers, handler);
              break;
            case 4:
              SakashoRequest.this.headers.put("X-HTTP-Method-Override",
                  HttpMethod.nameOf(4));
              httpClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody,
                  handler);
              break;
            default:
              throw new RuntimeException("Unsupported http method: " + httpMethod);
          }
        }
      }
    });
  }

  /**
   * Same steps as send, but without a ReLoginHandler: the callback is called directly on a cache
   * hit and is otherwise wrapped only by CallbackAdapter.
   */
  public final void sendDirect(final ResponseHandler callback) {

    SakashoSystem.enqueueRequest(new Runnable() {

      @Override public final void run() {
        // DELETE requests are sent without a body
        if (SakashoRequest.this.httpMethod == 3
            && SakashoRequest.this.requestBody.getRawBody().length > 0) {
          SakashoRequest.this.requestBody = SakashoRequest.emptyBody;
        }

        byte[] tempSignature = SakashoRequest.this.generateRequestSignature(
            HttpMethod.nameOf(SakashoRequest.this.httpMethod), SakashoRequest.this.apiPath,
            SakashoRequest.this.requestBody.getRawBody());
        String requestSignature = Encoder.encode(tempSignature);

        boolean requestCached = false;
        if (SakashoRequest.this.cacheEnabled) {
          byte[] content =
              ResponseCache.instance.get(SakashoRequest.this.cacheKey, requestSignature);
          if (content != null) {
            callback.onSuccess(content);
            requestCached = true;
          }
        }

        if (!requestCached) {
          SakashoRequest.this.headers.put("X-Sakasho-Request-Signature", requestSignature);
          String url = SakashoRequest.baseUrl + SakashoRequest.this.apiPath;

          HttpResponseHandler callbackPlatform = new CallbackAdapter(callback);
          HttpResponseHandler handler;
          if (SakashoRequest.this.cacheEnabled) {
            handler = new CacheWritingCallback(SakashoRequest.this.cacheKey, requestSignature,
                callbackPlatform);
          } else {
            handler = callbackPlatform;
          }

          // https以外でAPIが呼び出された場合はエラー
          boolean isHttpSchem = url.charAt(4) == 's';
          if (!isHttpSchem) {
            // つまり、サイレントに失敗する。
            return;
          }

          switch (SakashoRequest.this.httpMethod) {
            case 0:
              httpClient.get(url, SakashoRequest.this.headers, handler);
              break;
            case 1:
              httpClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody,
                  handler);
              break;
            case 2:
              httpClient.put(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody,
                  handler);
              break;
            case 3:
              httpClient.delete(url, SakashoRequest.this.headers, handler);
              break;
            case 4:
              SakashoRequest.this.headers.put("X-HTTP-Method-Override",
                  HttpMethod.nameOf(4));
              httpClient.post(url, SakashoRequest.this.headers, SakashoRequest.this.requestBody,
                  handler);
              break;
            default:
              throw new RuntimeException("Unsupported http method: " + httpMethod);
          }
        }
      }
    });
  }

  /**
   * This native signature is Encoder-encoded into the X-Sakasho-Request-Signature header and is
   * also the lookup key within cacheKey.
   */
  private native byte[] generateRequestSignature(final String httpMethod, final String apiPath,
      final byte[] content);

  public static void setRetryCount(int count) {
    retryCount = count;
  }

  public static int getRetryCount() {
    return retryCount;
  }

  public static int getCurrentSessionId() {
    return currentSessionId;
  }

  public static void setCurrentSessionId(int sessionId) {
    currentSessionId = sessionId;
  }

  /**
   * The player id of the session that was logged in last.
   */
  public static void setPlayerId(int id) {
    playerId = id;
  }

  /**
   * Delegates to the client, so it needs a successful initialize; SakashoLogin.isLoggedIn treats a
   * null result as logged out.
   */
  public static String getSessionId() {
    return httpClient.getSessionId();
  }

  /**
   * Clears the client's session; SakashoLogin.resetSession calls this before clearing the
   * SakashoSystem session.
   */
  public static void restartClient() {
    httpClient.clearSession();
  }

  public static Object getClientInfo() {
    return httpClient.getCookieStore();
  }

  /**
   * Helper class to ensure http method type.
   */
  public static final class HttpMethod {
    public final static String[] names = { "GET", "POST", "PUT", "DELETE", "PATCH" };

    /**
     * Returns null for codes outside 0 to 4, for example 5 or -1.
     */
    public static String nameOf(final int value) {
      if (value < 0 || value >= names.length) {
        return null;
      }

      return names[value];
    }
  }
}
