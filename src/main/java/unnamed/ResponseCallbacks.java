/*
 * Declares JsonCallback, a handler that receives a parsed JSONObject and may throw JSONException
 * while reading it.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 応答先クラスと処理メソッドの宣言を行うクラス
 * 
 */
public class ResponseCallbacks {
  private static final String TAG = ResponseCallbacks.class.getSimpleName();

  private ResponseCallbacks() {
  }

  /**
   * JSON形式データのレスポンスを受け取るコールバック
   */
  public interface JsonCallback {
    public void onSuccess(JSONObject response) throws JSONException;
  }
}
