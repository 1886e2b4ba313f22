/*
 * Wraps another HttpResponseHandler so that a successful response is also stored in ResponseCache
 * under the given group and key before it is passed on unchanged. The entry lives for the
 * Cache-Control max-age, counted in seconds from now. Failures are forwarded at once and nothing
 * is cached for them.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * API レスポンスをキャッシュするための応答ハンドラ。<br>
 * Cache-Controlヘッダ(max-age)のみ考慮する。Expiresヘッダの情報は利用しない。
 */
public class CacheWritingCallback implements HttpResponseHandler {
  private final static String TAG = CacheWritingCallback.class.getSimpleName();

  private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

  private String cacheGroup;
  private String cacheKey;

  private HttpResponseHandler delegate;

  public CacheWritingCallback(String cacheGroup, String cacheKey, HttpResponseHandler callback) {
    this.cacheGroup = cacheGroup;
    this.cacheKey = cacheKey;
    this.delegate = callback;
  }

  @Override
  public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] json) {
    // Only the first header named "Cache-Control" (in any letter case, as HTTP allows) is read.
    // Without a key, such a header, or a parsable max-age, nothing is cached.
    if (cacheKey != null) {
      for (ResponseHeader header : headers) {
        if ("Cache-Control".equalsIgnoreCase(header.name)) {
          String value = header.value;
          Long maxAge;
          try {
            Matcher matcher = MAX_AGE_PATTERN.matcher(value);
            if (!matcher.find()) {
              maxAge = null;
            } else {
              // Long.valueOf throws NumberFormatException on digit runs past the long range, such
              // as twenty nines; the catch below then skips caching.
              maxAge = Long.valueOf(matcher.group(1));
            }

            if (maxAge == null) {
              break;
            }
          } catch (NumberFormatException exception) {
            break;
          }

          // Converts seconds to milliseconds and adds them to now. For example, max-age=60 read at
          // time 1,000,000 gives an expiry of 1,060,000.
          long expiryTime = System.currentTimeMillis() + (maxAge * 1000);
          ResponseCache.instance.put(cacheGroup, cacheKey, json, expiryTime);
          break;
        }
      }
    }
    // Runs whether or not anything was cached. Because the cache is written first, the delegate
    // can already read the stored entry.
    delegate.onSuccess(statusCode, headers, json);
  }

  @Override
  public void onFailure(int errorCode, ResponseHeader[] headers, byte[] json, Throwable e) {
    delegate.onFailure(errorCode, headers, json, e);
  }
}
