// Stand-in for the store's in-app billing service (the store is not rebuilt here). It sells the
// products of its catalog; its buy screen, StoreCheckoutActivity, answers unpaid, as a user who
// does not pay: only a test may set paid. A paid purchase is signed with the store's key, whose
// public half the game-server stand-in hands to the app in the session's settings.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends Service {
	/** Whether the user pays on the buy screen. */
	public static boolean paid;
	/** The products on sale, as the store's details JSON by sku. */
	static final Map<String, String> catalog = new LinkedHashMap<String, String>();
	/** The purchases not yet consumed: sku to {receipt, signature}. */
	static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static final KeyPair keys = newKeys();

	private static KeyPair newKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The store's public key, Base64 of its X.509 form. */
	public static String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public static void addProduct(String sku, long priceAmountMicros, String currencyCode, String title)
			throws JSONException {
		JSONObject details = new JSONObject().put("productId", sku).put("type", "inapp")
				.put("price", String.format("%s %.2f", currencyCode, priceAmountMicros / 1e6))
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
				.put("title", title).put("description", title);
		catalog.put(sku, details.toString());
	}

	/** The buy screen's answer, put into result: RESULT_OK with the signed purchase when paid. */
	static int checkout(String packageName, String sku, String payload, Intent result) throws Exception {
		if (!paid) {
			result.putExtra("RESPONSE_CODE", 1);
			return android.app.Activity.RESULT_CANCELED;
		}
		String receipt = new JSONObject().put("orderId", "order-" + UUID.randomUUID()).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", "token-" + UUID.randomUUID()).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(receipt.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		synchronized (owned) {
			owned.put(sku, new String[] {receipt, signature});
		}
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", receipt);
		result.putExtra("INAPP_DATA_SIGNATURE", signature);
		return android.app.Activity.RESULT_OK;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
			}

			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (catalog.containsKey(sku)) {
						details.add(catalog.get(sku));
					}
				}
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 0);
				answer.putStringArrayList("DETAILS_LIST", details);
				return answer;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle answer = new Bundle();
				if (!catalog.containsKey(sku)) {
					answer.putInt("RESPONSE_CODE", 4);
				} else if (owned.containsKey(sku)) {
					answer.putInt("RESPONSE_CODE", 7);
				} else {
					Intent checkout = new Intent(StoreBillingService.this, StoreCheckoutActivity.class)
							.putExtra("sku", sku).putExtra("payload", payload);
					answer.putInt("RESPONSE_CODE", 0);
					answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, checkout,
							PendingIntent.FLAG_UPDATE_CURRENT));
				}
				return answer;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> receipts = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (owned) {
					for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
						skus.add(purchase.getKey());
						receipts.add(purchase.getValue()[0]);
						signatures.add(purchase.getValue()[1]);
					}
				}
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 0);
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", receipts);
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return answer;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (owned) {
					for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
						if (purchase.getValue()[0].contains("\"" + purchaseToken + "\"")) {
							owned.remove(purchase.getKey());
							return 0;
						}
					}
				}
				return 8;
			}
		};
	}
}
