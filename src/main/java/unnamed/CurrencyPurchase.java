/*
 * Sends purchase requests paid with a client virtual currency. Each instance holds one product id,
 * quantity, currency id and callback. purchase() posts them as a JSON body to a fixed path.
 * purchaseWithSavedData() first checks the path segments and parses the saved-data body, then adds
 * it under player_saved_data. Problems found before sending go to the callback and are never
 * thrown.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyPurchase {
  private final int quantity;
  private final int productId;
  private final int currencyId;
  private final ResponseHandler callback;
  private static String TAG = CurrencyPurchase.class.getSimpleName();

  public CurrencyPurchase(int productId, int quantity, int currencyId, ResponseHandler callback) {
    this.productId = productId;
    this.quantity = quantity;
    this.callback = callback;
    this.currencyId = currencyId;
  }

  public final void purchase() {
    JSONObject param = new JSONObject();
    try {
      param.put("product_id", productId);
      param.put("quantity", quantity);
      param.put("client_virtual_currency_id", currencyId);

    } catch (JSONException e) {
      ErrorSender.sendErrorMessage(callback, e.getMessage());
      return;
    }

    // The path has no parameters, so this purchase always targets the same endpoint whatever the
    // currency id.
    StringBuilder path = new StringBuilder("/v2/virtual_currency");

    new SakashoRequest()
        .setApiPath(path.toString())
        .setHttpMethod(1)
        .setRequestBody(new CookedRequestBody(param.toString()))
        .send(new CookedResponseDelegate(callback));
  }

  public final void purchaseWithSavedData(String[] path, String body, boolean replace) {
    try {
      // Any empty or missing path segment is reported as ILLEGAL_ARGUMENT before the body is
      // parsed, so a bad path wins over a bad body.
      Validate.requireNonEmptyStrings(path);
    } catch (IllegalArgumentException e) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    JSONObject savedData;
    try {
      // The saved data must parse as a JSON object; otherwise INVALID_JSON_DATA is sent and no
      // request is made.
      savedData = new JSONObject(body);
    } catch (JSONException e) {
      ErrorSender.sendErrorCode(callback, ApiError.INVALID_JSON_DATA, null);
      return;
    }

    JSONObject param = new JSONObject();
    try {
      param.put("product_id", productId);
      param.put("quantity", quantity);
      param.put("client_virtual_currency_id", currencyId);
      param.put("player_saved_data", savedData);

    } catch (JSONException e) {
      ErrorSender.sendErrorMessage(callback, e.getMessage());
      return;
    }

    StringBuilder purchasePath = new StringBuilder();
    // The segments are joined by ArrayJoiner.join with a comma and appended after the base path,
    // then dont_delete=true is added as a query.
    purchasePath.append("/v2/virtual_currency/").append(ArrayJoiner.join(path, ","));
    purchasePath.append("?dont_delete=true");
    // replace selects HTTP method code 1, otherwise code 4; the body and path are the same either
    // way.
    new SakashoRequest()
        .setApiPath(purchasePath.toString())
        .setHttpMethod(replace ? 1 : 4)
        .setRequestBody(new CookedRequestBody(param.toString()))
        .send(new CookedResponseDelegate(callback));
  }
}
