/*
 * Static helpers for the inquiry endpoints under /v1/inquiry. Each one builds a path, adds a JSON
 * body where one is needed, and sends a SakashoRequest whose result reaches the caller through a
 * CookedResponseDelegate. When an argument is rejected, ILLEGAL_ARGUMENT goes to the callback
 * through ErrorSender and no request is sent. Setting and clearing a flag share one private
 * sender; the two differ only in the flag value.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 問い合わせ関連のAPI
 * 
 */
public class InquiryApi {
  private static final String TAG = InquiryApi.class.getSimpleName();

  /**
   * Private constructor, so the class is reached only through its static methods.
   */
  private InquiryApi() {
  }

  /**
   * 問い合わせ一覧を取得します。
   * 
   */
  public static void getInquiries(int page, int itemsPerPage, final ResponseHandler callback) {
    final StringBuilder builder = new StringBuilder();
    builder.append("/v1/inquiry");
    // page and itemsPerPage are appended as given, with no range check. For example, page 2 with
    // 20 per page gives /v1/inquiry?page=2&ipp=20.
    builder.append("?page=").append(page);
    builder.append("&ipp=").append(itemsPerPage);

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 指定したidの問い合わせ情報を取得します。
   * 
   * @param inquiryId 問い合わせ情報のID
   * @param callback 結果を受け取るコールバック
   */
  public static void getInquiry(int inquiryId, final ResponseHandler callback) {
    final StringBuilder builder = new StringBuilder();
    builder.append("/v1/inquiry").append('/').append(inquiryId);

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 問い合わせのフラグを設定します。
   * 
   * @param inquiryId 問い合わせ情報のID
   * @param flag 0 または 1
   * @param callback 結果を受け取るコールバック
   */
  public static void setInquiryFlag(
      int inquiryId, int flag, final ResponseHandler callback) {
    // Only 0 and 1 pass this check. The value 2 is sent only by clearInquiryFlag.
    if ((flag != 0)
        && (flag != 1)) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    postInquiryFlag(inquiryId, flag, callback);
  }

  /**
   * 問い合わせのフラグを解除します (flag=2)。
   * 
   * @param inquiryId 問い合わせ情報のID
   * @param callback 結果を受け取るコールバック
   */
  public static void clearInquiryFlag(int inquiryId, final ResponseHandler callback) {
    postInquiryFlag(inquiryId, 2, callback);
  }

  /**
   * Sends {"flag": n} to /v1/inquiry/<id> with method code 2. The flag is not checked here, so
   * each caller must have validated it already.
   */
  private static void postInquiryFlag(
      int inquiryId, int flag, final ResponseHandler callback) {
    final StringBuilder builder = new StringBuilder();
    builder.append("/v1/inquiry").append('/').append(inquiryId);

    final JSONObject json = new JSONObject();
    try {
      json.put("flag", flag);
    } catch (JSONException exception) {
      // A JSONException is rethrown unchecked, so it reaches the calling thread rather than the
      // callback.
      throw new RuntimeException("System error", exception);
    }

    new SakashoRequest()
        .setApiPath(builder.toString())
        .setHttpMethod(2)
        .setRequestBody(new CookedRequestBody(json.toString()))
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 問い合わせを投稿します。
   * 
   * @param subject 問い合わせの件名
   * @param body 問い合わせの本文
   * @param uid ユーザーID
   * @param callback 結果を受け取るコールバック
   */
  public static void postInquiry(
      String subject, String body, Integer uid, final ResponseHandler callback) {
    // Only null is rejected here; empty subject and body strings are still sent.
    if ((subject == null) || (body == null)) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    final JSONObject json = new JSONObject();
    try {
      // When uid is null the field is left out of the body entirely, rather than sent as JSON
      // null.
      if (uid != null) {
        json.put("uid", uid.intValue());
      }
      json.put("subject", subject);
      json.put("body", body);
    } catch (JSONException exception) {
      throw new RuntimeException("System error", exception);
    }

    // Uses method code 1, unlike the flag update, which uses 2.
    new SakashoRequest()
        .setApiPath("/v1/inquiry")
        .setHttpMethod(1)
        .setRequestBody(new CookedRequestBody(json.toString()))
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 問い合わせの返信数を取得します。
   * 
   * @param searchQuery 問い合わせの検索条件
   * @param callback 結果を受け取るコールバック
   */
  public static void getInquiryReplyCount(String searchQuery, final ResponseHandler callback) {
    // Only an IllegalArgumentException from the check becomes an ILLEGAL_ARGUMENT callback; any
    // other exception propagates to the caller.
    try {
      Validate.requireNonEmpty(searchQuery);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }
    final StringBuilder builder = new StringBuilder();
    // The query is passed through ArrayJoiner.encodeUrlPart before being placed in the
    // search_query parameter.
    builder.append("/v1/inquiry").append("/num_replies")
        .append("?search_query=").append(ArrayJoiner.encodeUrlPart(searchQuery));

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }
}
