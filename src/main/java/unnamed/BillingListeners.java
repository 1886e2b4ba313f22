package unnamed;

import java.util.Map;

/**
 * The listeners of BillingHelper's asynchronous operations, and the texts of the store's response
 * codes.
 */
public final class BillingListeners {
	private static final String[] STORE_MESSAGES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_MESSAGES = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
			+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
			+ "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
			+ "-1010:Invalid consumption attempt").split("/");

	private BillingListeners() {
	}

	public interface BillingSetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface SkuDetailsListener {
		void onSkuDetailsQueryFinished(BillingResult result, Map<String, SkuDetails> details);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface PurchaseConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/**
	 * The text of a response code: the store's codes from 0 up, the helper's own from -1001 down.
	 * Example: 1 gives "1:User Canceled", 42 gives "42:Unknown".
	 */
	public static String getResponseMessage(final int code) {
		for (final String message : code <= 0 ? HELPER_MESSAGES : STORE_MESSAGES) {
			if (message.startsWith(code + ":")) {
				return message;
			}
		}
		return code + ":Unknown";
	}
}
