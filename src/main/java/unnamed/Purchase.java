package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store reports it: its receipt (the purchase data JSON) and the
 * store's signature over that receipt.
 */
public final class Purchase {
	final String itemType;
	final String sku;
	final String token;
	public final String receipt;
	public final String signature;

	public Purchase(final String itemType, final String receipt, final String signature) throws JSONException {
		final JSONObject json = new JSONObject(receipt);
		this.itemType = itemType;
		this.sku = json.getString("productId");
		this.token = json.optString("purchaseToken", json.optString("token"));
		this.receipt = receipt;
		this.signature = signature;
	}
}
