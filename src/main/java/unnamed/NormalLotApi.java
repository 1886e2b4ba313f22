package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normal lot products.
 */
public final class NormalLotApi {
	private NormalLotApi() {
	}

	/**
	 * Draws the items of a normal lot product, e.g. product 4 and quantity 2 post {"quantity":2}
	 * to /v1/payment/normal_lot_products/4/items.
	 */
	public static void getNormalLotItems(final int productId, final int quantity, final ResponseHandler handler) {
		final JSONObject json = new JSONObject();
		try {
			json.put("quantity", quantity);
		} catch (final JSONException e) {
			ErrorSender.sendErrorMessage(handler, e.getMessage());
			return;
		}
		new SakashoRequest()
				.setApiPath("/v1/payment/normal_lot_products/" + productId + "/items")
				.setHttpMethod(1)
				.setRequestBody(new CookedRequestBody(json.toString()))
				.send(new CookedResponseDelegate(handler));
	}
}
