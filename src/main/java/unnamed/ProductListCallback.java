/*
 * Handles the server's product list response. It collects each product's platform_product_id and
 * makes sure billing is set up. It then asks the store for details of those ids and writes the
 * store's fields into the same parsed JSON before passing it on. The parsed json, products and
 * skus are captured by the inner callbacks, so the listener edits the objects parsed here. A setup
 * failure goes through this class's onFailure to the wrapped callback, as do the retry counts.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the game server's list of store products and adds what the store tells of each: its
 * price text, its price in micros, its currency and its title.
 */
public final class ProductListCallback implements ResponseHandler {
	private final ResponseHandler callback;

	public ProductListCallback(final ResponseHandler callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(final byte[] response) {
		final JSONObject json;
		final JSONArray products;
		final List<String> skus = new ArrayList<String>();
		// A missing "products" array or any product without platform_product_id fails the whole
		// list with INTERNAL_SERVER_ERROR, before billing is touched.
		try {
			json = new JSONObject(Utf8Codec.decodeUtf8(response));
			products = json.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				skus.add(products.getJSONObject(i).getString("platform_product_id"));
			}
		} catch (final JSONException e) {
			ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_SERVER_ERROR, "Can't parse response JSON");
			return;
		}
		BillingManager.ensureSetup(new ResponseHandler() {
			@Override
			public void onSuccess(final byte[] ignored) {
				// A false return from querySkuDetails is reported as BILLING_NOT_SUPPORTED.
				// Otherwise the outcome arrives through the listener.
				if (!BillingManager.getBillingHelper().querySkuDetails(skus, new BillingListeners.SkuDetailsListener() {
					@Override
					public void onSkuDetailsQueryFinished(final BillingResult result, final Map<String, SkuDetails> details) {
						addStoreDetails(json, products, result, details);
					}
				})) {
					ErrorSender.sendErrorCode(callback, ApiError.BILLING_NOT_SUPPORTED, null);
				}
			}

			@Override
			public void onFailure(final int httpStatus, final String errorCode, final byte[] body) {
				ProductListCallback.this.onFailure(httpStatus, errorCode, body);
			}

			@Override
			public int getRetryCount() {
				return ProductListCallback.this.getRetryCount();
			}
		});
	}

	/**
	 * Adds the store's details to each product the store knows, then hands the list on.
	 */
	private void addStoreDetails(final JSONObject json, final JSONArray products, final BillingResult result,
			final Map<String, SkuDetails> details) {
		if (result.isFailure()) {
			ErrorSender.sendErrorCode(callback, ApiError.PURCHASING_FAILED, result.toString());
			return;
		}
		try {
			for (int i = 0; i < products.length(); i++) {
				final JSONObject product = products.getJSONObject(i);
				final SkuDetails sku = details.get(product.getString("platform_product_id"));
				// A product the store returned no details for is left as the server sent it,
				// without the platform_ fields, and still appears in the result.
				if (sku != null) {
					product.put("platform_price", sku.price);
					product.put("platform_price_amount_micros", sku.priceAmountMicros);
					product.put("platform_currency_code", sku.priceCurrencyCode);
					product.put("platform_title", sku.title);
				}
			}
		} catch (final JSONException e) {
			ErrorSender.sendErrorMessage(callback, e.getMessage());
			return;
		}
		// The whole top-level object is re-encoded, so any other fields the server sent alongside
		// "products" are kept.
		callback.onSuccess(Utf8Codec.encodeUtf8(json.toString()));
	}

	@Override
	public void onFailure(final int httpStatus, final String errorCode, final byte[] body) {
		callback.onFailure(httpStatus, errorCode, body);
	}

	@Override
	public int getRetryCount() {
		return callback.getRetryCount();
	}
}
