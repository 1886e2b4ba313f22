/*
 * Requests the server-rendered output of a named template after checking the name, and passes the
 * result to the caller's handler through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * テンプレートAPI
 * 
 */
public class TemplateApi {
  private static final String TAG = TemplateApi.class.getSimpleName();

  private TemplateApi() {
  }

  /**
   * サーバ上のテンプレートをレンダリングした結果を取得します。
   * 
   * @param name テンプレート名
   * @param callback 結果を受け取るコールバック
   */
  public static void getRenderedTemplate(String name, final ResponseHandler callback) {
    try {
      Validate.requireNonEmpty(name);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    final StringBuilder builder = new StringBuilder();
    // The encoded name forms one path segment, so the name intro gives
    // /v1/template/intro/rendered.
    builder.append("/v1/template/").append(ArrayJoiner.encodeUrlPart(name)).append("/rendered");

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }
}
