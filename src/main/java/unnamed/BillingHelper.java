/*
 * Handles in-app purchases through the store's billing service. startSetup binds the service, and
 * once it connects, the query, consume and buy calls can work; until then they return false. A
 * purchase spans two calls: launchPurchaseFlow saves the listener and marks a flow in progress,
 * and handleActivityResult takes the store's answer, clears both and reports. Static helpers send
 * payment transaction requests to the game server and keep one saved record per product in
 * SharedPreferences. Context and publicKey are static and shared by all instances, so a
 * BillingHelper must be constructed before the static record methods can be used.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing over the store's billing service (version 3 of its interface), the game server's
 * payment transactions, and the local records of purchases in progress, kept one per product.
 */
public class BillingHelper {
  /**
   * Passed to startIntentSenderForResult; handleActivityResult ignores results that carry any
   * other request code.
   */
  static final int BUY_REQUEST_CODE = 10001;
  private static final String TRANSACTIONS = "sakasho_iab_transactions";
  private static final String ITEM_TYPE = "inapp";

  /**
   * Static and overwritten by each constructor; records() and so every record method dereference
   * it, so they fail before any BillingHelper exists.
   */
  private static Context context;
  /**
   * Static, so every instance and verifySignature check against whatever setPublicKey stored last;
   * it stays null until then.
   */
  private static String publicKey;

  private final String packageName;
  /**
   * Set in onServiceConnected and cleared on disconnect or dispose; every service call first
   * returns false while it is null.
   */
  private IInAppBillingService service;
  private ServiceConnection connection;
  private boolean debugMode;
  /**
   * True from the start of the buy screen until handleActivityResult, so a second
   * launchPurchaseFlow in that time returns false.
   */
  private boolean inProgress;
  private BillingListeners.PurchaseFinishedListener purchaseListener;

  /**
   * A purchase's record: the product, its store id and price, the server transaction, and the
   * state (1 while the purchase runs, 0 once it was cancelled).
   */
  public static final class TransactionRecord {
    public int productId;
    public String platformProductId;
    public String transactionId;
    public Integer price;
    public Long priceAmountMicros;
    public String priceCurrencyCode;
    public int state;
  }

  public interface UpdateCallback {
    void onUpdated(boolean success);
  }

  public interface ConsumeCallback {
    void onConsumed();
  }

  /**
   * Only the application context is kept in the static field, never the context that was passed
   * in.
   */
  public BillingHelper(Context appContext) {
    context = appContext.getApplicationContext();
    packageName = context.getPackageName();
  }

  void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * The key the store's signatures are checked with, as the session's settings give it.
   */
  void setPublicKey(String key) {
    publicKey = key;
  }

  IInAppBillingService getService() {
    return service;
  }

  boolean isInProgress() {
    return inProgress;
  }

  /**
   * Binds the store's billing service and checks that it sells in-app items.
   */
  void startSetup(final BillingListeners.BillingSetupListener listener) {
    connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        // A binder that does not yield a service is reported with the same code 3 that a failed
        // bind gets.
        if (service == null) {
          listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
          return;
        }
        try {
          // Asks about API version 3 and the "inapp" type, and passes the store's response code on
          // as it is; the rest of this class treats 0 as success.
          int response = service.isBillingSupported(3, packageName, ITEM_TYPE);
          listener.onSetupFinished(new BillingResult(response, null));
        } catch (RemoteException e) {
          // -1001 marks a RemoteException, here and in every other service call in this class.
          listener.onSetupFinished(new BillingResult(-1001, e.getMessage()));
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the service is cleared; the connection stays, so dispose can still unbind it.
        service = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    // The intent is limited to the store's package. A false return means onServiceConnected will
    // not follow, so the listener is told here instead.
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
    }
  }

  void dispose() {
    // Connection is nulled after unbinding, so a second dispose does not unbind again.
    if (connection != null) {
      context.unbindService(connection);
      connection = null;
    }
    service = null;
  }

  /**
   * @return false when no query could be started.
   */
  boolean querySkuDetails(List<String> skus, BillingListeners.SkuDetailsListener listener) {
    if (service == null) {
      return false;
    }
    // Keyed by productId. It stays empty when the response is non-zero or an exception is caught,
    // and the listener is still called with it.
    Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    BillingResult result;
    try {
      Bundle query = new Bundle();
      query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
      Bundle answer = service.getSkuDetails(3, packageName, ITEM_TYPE, query);
      int response = answer.getInt("RESPONSE_CODE");
      if (response == 0) {
        for (String json : answer.getStringArrayList("DETAILS_LIST")) {
          SkuDetails sku = new SkuDetails(ITEM_TYPE, json);
          details.put(sku.productId, sku);
        }
      }
      result = new BillingResult(response, null);
    } catch (RemoteException e) {
      result = new BillingResult(-1001, e.getMessage());
    } catch (JSONException e) {
      // -1002 marks an answer that could not be parsed as JSON.
      result = new BillingResult(-1002, e.getMessage());
    }
    listener.onSkuDetailsQueryFinished(result, details);
    return true;
  }

  /**
   * Lists the purchases the store holds; those whose signature fails the check are left out.
   */
  boolean queryInventory(BillingListeners.InventoryListener listener) {
    if (service == null) {
      return false;
    }
    Inventory inventory = new Inventory();
    BillingResult result;
    try {
      Bundle answer = service.getPurchases(3, packageName, ITEM_TYPE, null);
      int response = answer.getInt("RESPONSE_CODE");
      if (response == 0) {
        List<String> receipts = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are read in parallel, so the i-th signature belongs to the i-th receipt.
        for (int i = 0; i < receipts.size(); i++) {
          if (SignatureVerifier.verify(publicKey, receipts.get(i), signatures.get(i))) {
            Purchase purchase = new Purchase(ITEM_TYPE, receipts.get(i), signatures.get(i));
            // Keyed by sku, so a later receipt with the same sku replaces an earlier one.
            inventory.purchaseMap.put(purchase.sku, purchase);
          }
        }
      }
      result = new BillingResult(response, null);
    } catch (RemoteException e) {
      result = new BillingResult(-1001, e.getMessage());
    } catch (JSONException e) {
      result = new BillingResult(-1002, e.getMessage());
    }
    listener.onQueryInventoryFinished(result, inventory);
    return true;
  }

  boolean consume(Purchase purchase, BillingListeners.PurchaseConsumeListener listener) {
    if (service == null) {
      return false;
    }
    BillingResult result;
    try {
      // Consumes by the purchase's token; the store's response code becomes the result as it is.
      result = new BillingResult(service.consumePurchase(3, packageName, purchase.token), null);
    } catch (RemoteException e) {
      result = new BillingResult(-1001, e.getMessage());
    }
    listener.onConsumeFinished(purchase, result);
    return true;
  }

  /**
   * Starts the store's buy screen from the activity; its answer comes back through
   * handleActivityResult. A store that refuses at once reports to the listener here.
   *
   * @return false when the buy screen could not be started.
   */
  boolean launchPurchaseFlow(Activity activity, String sku,
      BillingListeners.PurchaseFinishedListener listener, String developerPayload) {
    if (service == null || inProgress) {
      return false;
    }
    try {
      Bundle answer = service.getBuyIntent(3, packageName, sku, ITEM_TYPE, developerPayload);
      int response = answer.getInt("RESPONSE_CODE");
      // The store refused at once: the listener is told now and true is returned, because the
      // attempt was handled; inProgress stays false.
      if (response != 0) {
        listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
        return true;
      }
      PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
      // Both are set before the buy screen starts, so its result, which arrives later, finds the
      // listener waiting.
      inProgress = true;
      purchaseListener = listener;
      activity.startIntentSenderForResult(buyIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(),
          0, 0, 0);
      return true;
    } catch (RemoteException e) {
      return false;
    } catch (IntentSender.SendIntentException e) {
      inProgress = false;
      purchaseListener = null;
      return false;
    }
  }

  /**
   * Takes the buy screen's answer.
   *
   * @return false when the result is not the buy screen's.
   */
  boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false lets the caller pass the result on, as SakashoIabPurchasingActivity does
    // through super.
    if (requestCode != BUY_REQUEST_CODE || purchaseListener == null) {
      return false;
    }
    // The listener is taken and the state cleared before any report, so a listener that starts a
    // new purchase finds the helper free.
    BillingListeners.PurchaseFinishedListener listener = purchaseListener;
    purchaseListener = null;
    inProgress = false;
    if (data == null) {
      listener.onPurchaseFinished(new BillingResult(-1002, "Null data in IAB result"), null);
      return true;
    }
    // A missing RESPONSE_CODE reads as 0, so a RESULT_OK without it counts as success once the
    // signature checks out.
    int response = data.getIntExtra("RESPONSE_CODE", 0);
    if (resultCode == Activity.RESULT_OK && response == 0) {
      String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
      String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      if (!SignatureVerifier.verify(publicKey, receipt, signature)) {
        // -1003 marks a receipt whose signature failed; no Purchase is handed over.
        listener.onPurchaseFinished(new BillingResult(-1003, null), null);
        return true;
      }
      try {
        listener.onPurchaseFinished(new BillingResult(0, null),
            new Purchase(ITEM_TYPE, receipt, signature));
      } catch (JSONException e) {
        listener.onPurchaseFinished(new BillingResult(-1002, e.getMessage()), null);
      }
    } else if (resultCode == Activity.RESULT_OK) {
      // The store returned RESULT_OK with a non-zero code; that code is passed on as the result.
      listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
    } else if (resultCode == Activity.RESULT_CANCELED) {
      // -1005 is used for a cancelled buy screen, and -1006 for any other result code.
      listener.onPurchaseFinished(new BillingResult(-1005, null), null);
    } else {
      listener.onPurchaseFinished(new BillingResult(-1006, null), null);
    }
    return true;
  }

  /**
   * Lists products through ProductListCallback, which adds what the store tells of them.
   */
  void fetchProducts(String path, ProductListCallback callback) {
    requestGet(path, callback);
  }

  /**
   * Checks a receipt, given as {"receipt": ..., "signature": ...}, against the key from the
   * session's settings.
   */
  static boolean verifySignature(String param) {
    try {
      JSONObject json = new JSONObject(param);
      return SignatureVerifier.verify(publicKey, json.getString("receipt"), json.getString("signature"));
    } catch (JSONException e) {
      return false;
    }
  }

  /**
   * The price in whole currency units, or 0 without details.
   */
  static int getPrice(SkuDetails details) {
    // Integer division truncates: 1990000000 micros gives 1990, and 1500000 gives 1.
    return details == null ? 0 : (int) (details.priceAmountMicros / 1000000);
  }

  // ---- the game server's payment transactions ----

  static void requestGet(String path, ResponseHandler handler) {
    // No HTTP method is set here, so the request uses the default of SakashoRequest.
    new SakashoRequest().setApiPath(path).send(new CookedResponseDelegate(handler));
  }

  static void createTransaction(String requestJson, ResponseHandler handler) {
    new SakashoRequest()
        .setApiPath("/v2/payment/transaction")
        .setHttpMethod(1)
        .setRequestBody(new CookedRequestBody(requestJson))
        .send(new CookedResponseDelegate(handler));
  }

  static void updateTransaction(int productId, String transactionId, int state, ResponseHandler handler) {
    JSONObject json = new JSONObject();
    try {
      json.put("product_id", productId);
      json.put("state", state);
    } catch (JSONException e) {
      // The error is reported through ErrorSender and no request is sent.
      ErrorSender.sendErrorMessage(handler, e.getMessage());
      return;
    }
    // encodeUrl turns a null transactionId into "", so the path would end in a slash.
    new SakashoRequest()
        .setApiPath("/v2/payment/transaction/" + ArrayJoiner.encodeUrl(transactionId))
        .setHttpMethod(2)
        .setRequestBody(new CookedRequestBody(json.toString()))
        .send(new CookedResponseDelegate(handler));
  }

  static void closeTransaction(String transactionId, String requestJson, ResponseHandler handler) {
    // The transaction id is URL-encoded, with null becoming "", just as in updateTransaction.
    new SakashoRequest()
        .setApiPath("/v2/payment/transaction/" + ArrayJoiner.encodeUrl(transactionId) + "/close")
        .setHttpMethod(1)
        .setRequestBody(new CookedRequestBody(requestJson))
        .send(new CookedResponseDelegate(handler));
  }

  // ---- local records ----

  private static SharedPreferences records() {
    return context.getSharedPreferences(TRANSACTIONS, Context.MODE_PRIVATE);
  }

  /**
   * Saves the record of its product. Without overwrite, a product that already has a record is
   * refused, so an unfinished purchase blocks a new one until it is recovered.
   */
  static boolean saveTransaction(boolean overwrite, TransactionRecord record) {
    // The product id as text is the key, so each product holds at most one record.
    String key = String.valueOf(record.productId);
    if (!overwrite && records().contains(key)) {
      return false;
    }
    JSONObject json = new JSONObject();
    try {
      json.put("product_id", record.productId);
      json.put("platform_product_id", record.platformProductId);
      json.put("transaction_id", record.transactionId);
      // org.json's put with a null value removes the key, so unset boxed fields are simply absent
      // from the saved JSON.
      json.put("price", record.price);
      json.put("price_amount_micros", record.priceAmountMicros);
      json.put("price_currency_code", record.priceCurrencyCode);
      json.put("state", record.state);
    } catch (JSONException e) {
      return false;
    }
    // commit writes synchronously and returns whether the write succeeded.
    return records().edit().putString(key, json.toString()).commit();
  }

  static List<TransactionRecord> loadTransactions() {
    List<TransactionRecord> list = new ArrayList<TransactionRecord>();
    // Each value is cast to String, which holds for entries written by saveTransaction.
    for (Object value : records().getAll().values()) {
      try {
        JSONObject json = new JSONObject((String) value);
        TransactionRecord record = new TransactionRecord();
        record.productId = json.getInt("product_id");
        // optString with a null fallback gives null for keys that saveTransaction left out because
        // they were null.
        record.platformProductId = json.optString("platform_product_id", null);
        record.transactionId = json.optString("transaction_id", null);
        // has() is checked first, because getInt and getLong throw on missing keys.
        record.price = json.has("price") ? json.getInt("price") : null;
        record.priceAmountMicros = json.has("price_amount_micros") ? json.getLong("price_amount_micros") : null;
        record.priceCurrencyCode = json.optString("price_currency_code", null);
        // product_id and state are required; a record without them throws JSONException and is
        // skipped.
        record.state = json.getInt("state");
        list.add(record);
      } catch (JSONException e) {
        // a damaged record is skipped
      }
    }
    // The order comes from the map that getAll returns, not from the order of saving.
    return list;
  }

  static void removeTransaction(int productId) {
    // Removes the record by product id, which unblocks a later saveTransaction without overwrite
    // for that product.
    records().edit().remove(String.valueOf(productId)).commit();
  }
}
