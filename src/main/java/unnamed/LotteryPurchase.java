/*
 * Posts a purchase of a product and quantity to the v1 payment API, but only after the Mobage
 * purchase dialog reports success. purchase() opens the dialog, and its success path calls send().
 * A cancel reports PURCHASING_CANCELLED and a Mobage error goes through MobageErrorSender. Every
 * outcome reaches the one callback given at construction.
 */
package unnamed;

import com.mobage.android.Mobage;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase paid in mobacoin, on the v1 payment API, once the user has confirmed it in Mobage.
 * Its answer carries the inventory ids of what was bought.
 */
public final class LotteryPurchase {
	private final int productId;
	private final int quantity;
	private final ResponseHandler callback;

	public LotteryPurchase(final int productId, final int quantity, final ResponseHandler callback) {
		this.productId = productId;
		this.quantity = quantity;
		this.callback = callback;
	}

	public void purchase() {
		Mobage.showPurchaseDialog(new Mobage.OnPurchaseComplete() {
			public void onSuccess() {
				send();
			}

			public void onCancel() {
				ErrorSender.sendErrorCode(callback, ApiError.PURCHASING_CANCELLED, null);
			}

			public void onError(final com.mobage.android.Error error) {
				MobageErrorSender.sendMobageError(callback, error);
			}
		});
	}

	private void send() {
		final JSONObject param = new JSONObject();
		try {
			param.put("product_id", productId);
			param.put("quantity", quantity);
		} catch (final JSONException e) {
			ErrorSender.sendErrorMessage(callback, e.getMessage());
			return;
		}
		// The body looks like {"product_id":7,"quantity":2} and is sent with HTTP method code 1.
		// The server's answer reaches the callback through CookedResponseDelegate.
		new SakashoRequest()
				.setApiPath("/v1/payment/purchase")
				.setHttpMethod(1)
				.setRequestBody(new CookedRequestBody(param.toString()))
				.send(new CookedResponseDelegate(callback));
	}
}
