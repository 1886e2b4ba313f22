/*
 * Parses a store product JSON string once in the constructor into typed fields and keeps the raw
 * text for toString.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 * 
 */
public final class SkuDetails {

	/**
	 * Supplied by the caller rather than read from the JSON, so it can differ from skuType.
	 */
	String itemType;
	String productId;
	String skuType;
	public String price;
	public long priceAmountMicros;
	public String priceCurrencyCode;
	public String title;
	public String description;
	/**
	 * The raw input, kept unchanged for toString.
	 */
	String json;


	/**
	 * コンストラクタ.
	 * @param itemType IAPアイテムタイプ
	 * @param jsonSkuDetails SkuDetails JSON
	 * @throws JSONException JSONのパースが失敗した場合
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		this.json = jsonSkuDetails;
		JSONObject o = new JSONObject(this.json);
		// optString and optLong return "" and 0 for missing keys, so absent fields do not throw;
		// only unparsable text raises JSONException.
		this.productId = o.optString("productId");
		this.skuType = o.optString("type");
		this.price = o.optString("price");
		this.priceAmountMicros = o.optLong("price_amount_micros");
		this.priceCurrencyCode = o.optString("price_currency_code");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}
	
	@Override
	public final String toString() {
		return "SkuDetails:" + json;
	}
}
