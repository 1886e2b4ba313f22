/*
 * Fetches the NG word list and submits a map of messages for NG word validation on the server. The
 * list request is sent with caching enabled under a fixed key. Both calls deliver their result to
 * the caller's handler through CookedResponseDelegate.
 */
package unnamed;

import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NGワードAPI
 * 
 */
public class NgWordApi {
  private static final String TAG = NgWordApi.class.getSimpleName();

  private NgWordApi() {
  }

  /**
   * 禁止ワードの一覧を取得します。
   */
  public static void getNgWords(final ResponseHandler callback) {
    new SakashoRequest()
        .setApiPath("/v1/ng_words")
        .enableCache(true)
        .setCacheKey("ngwords")
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 渡された文字列を targets としてサーバー側で禁止ワードの検証を行います。
   */
  public static void validateNgWords(
      Map<String, String> messages, final ResponseHandler callback) {
    // A null or empty map is rejected before any JSON is built.
    if ((messages == null) || (messages.size() == 0)) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    final JSONObject json = new JSONObject();
    // Each map key becomes a JSON field holding its message. For example, {"name": "abc"} is sent
    // as {"targets": {"name": "abc"}}.
    final JSONObject targets = new JSONObject(messages);
    try {
      json.put("targets", targets);
    } catch (JSONException exception) {
      // Unlike in InquiryApi, a JSONException here is reported to the callback rather than thrown.
      ErrorSender.sendErrorMessage(callback, "System error");
      return;
    }

    new SakashoRequest()
        .setApiPath("/v1/ng_word_validation")
        .setHttpMethod(1)
        .setRequestBody(new CookedRequestBody(json.toString()))
        .send(new CookedResponseDelegate(callback));
  }
}
