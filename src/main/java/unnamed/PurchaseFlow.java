/*
 * Runs in-app purchases against a game server and the platform billing helper, and recovers
 * interrupted ones. startPurchase chains asynchronous steps: it fetches the server product to get
 * its platform product id, ensures billing setup, queries the platform price, saves a local
 * transaction record and creates a server transaction. It then opens a purchasing activity, which
 * is expected to call continuePurchaseFlow; that launches the platform purchase and closes the
 * server transaction with the receipt. Shared static state lets only one purchase or recovery run
 * at a time: tryBeginFlow claims the slot and endFlow releases it. startRecovery pairs saved
 * records with owned platform purchases and hands them to a chain of RecoveryTask objects.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries one purchase attempt, and its transaction record is filled in step by step
 * as the asynchronous chain in startPurchase proceeds.
 */
public class PurchaseFlow {
    /**
     * True while a purchase or a recovery holds the single global slot; tryBeginFlow refuses a
     * second flow until endFlow or clearState resets it.
     */
    private static boolean busy;
    /**
     * One-shot claim flag, reset to false by tryBeginFlow; the first tryAcquireRecovery call after
     * that wins and later calls fail.
     */
    private static boolean recovering;
    /**
     * The purchase flow that continuePurchaseFlow, isFlowRunning and handlePurchasingResult act
     * on; it stays null during a recovery, because startRecovery begins with a null flow.
     */
    private static PurchaseFlow current;

    /**
     * The activity given to continuePurchaseFlow. endFlow finishes it and clears this field.
     */
    private static Activity activity;

    static String TAG = PurchaseFlow.class.getSimpleName();
    /**
     * Billing helper used for the SKU query, the purchase launch and activity results of this
     * flow.
     */
    BillingHelper helper;
    /**
     * Local record of this purchase; the product id is set at construction, the platform id and
     * price after the lookups, and the transaction id after the server creates it.
     */
    final BillingHelper.TransactionRecord transaction = new BillingHelper.TransactionRecord();
    /**
     * Sent only in the create-transaction request body.
     */
    final int quantity;
    /**
     * May be null; direct calls on it are guarded, and the getRetryCount overrides return 0 when
     * it is absent.
     */
    final ResponseHandler callback;

    /**
     * Only startPurchase creates instances, so every flow starts with just the product id set on
     * its transaction record.
     */
    private PurchaseFlow(BillingHelper helper, int productId, int quantity, ResponseHandler callback) {
        this.helper = helper;
        this.transaction.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
    }

    /**
     * Resets the slot like endFlow but drops the activity reference without finishing it and
     * leaves the recovering flag untouched.
     */
    static void clearState() {
        busy = false;
        current = null;
        activity = null;
    }

    /**
     * Each failure branch below ends the flow before reporting an error, so the slot is freed for
     * the next purchase.
     */
    public static void startPurchase(BillingHelper helper, final int product_id, final int quantity, final ResponseHandler callback) {
        final PurchaseFlow flow = new PurchaseFlow(helper, product_id, quantity, callback);

        // A second purchase, or a purchase started during a recovery, is rejected at once without
        // touching the network.
        if (!tryBeginFlow(flow)) {
            ErrorSender.sendErrorCode(flow.callback, ApiError.ANOTHER_PROCESS_IN_PROGRESS, null);
            return;
        }

        // The product id is placed straight into the path, e.g. product 12 gives
        // "/v2/payment/product/12?currency_id=3".
        String getPfIdPath = "/v2/payment/product/" + flow.transaction.productId + "?currency_id=3";
        BillingHelper.requestGet(getPfIdPath, new ResponseHandler() {
            @Override
            public void onSuccess(byte[] body) {
                String s = Utf8Codec.decodeUtf8(body);
                JSONObject productJson;

                try {
                    JSONObject json = new JSONObject(s);
                    // The response must contain a "product" object; a missing key or malformed
                    // body ends the flow with INVALID_RESPONSE.
                    productJson = json.getJSONObject("product");
                } catch (JSONException ex) {
                    flow.endFlow();
                    ErrorSender.sendErrorCode(flow.callback, ApiError.INVALID_RESPONSE, null);
                    return;
                }
                flow.transaction.platformProductId = JsonUtils.getStringOrDefault(productJson, "platform_product_id", null);
                // A missing, empty or whitespace-only platform id such as "  " ends the flow with
                // PLATFORM_PRODUCT_NOT_FOUND.
                if (flow.transaction.platformProductId == null || flow.transaction.platformProductId.trim().length() == 0) {
                    flow.endFlow();
                    ErrorSender.sendErrorCode(flow.callback, ApiError.PLATFORM_PRODUCT_NOT_FOUND, null);
                    return;
                }

                BillingManager.ensureSetup(new ResponseHandler() {
                    @Override
                    public void onSuccess(byte[] body) {
                        // A null service after setup is taken to mean billing is unavailable on
                        // this device.
                        if (flow.helper.getService() == null) {
                            flow.endFlow();
                            ErrorSender.sendErrorCode(flow.callback, ApiError.BILLING_NOT_SUPPORTED, null);
                            return;
                        }

                        ArrayList<String> list = new ArrayList<>();
                        list.add(flow.transaction.platformProductId);
                        // The query covers only this one platform id; if the helper cannot even
                        // start the query it returns false and the branch at the end of this call
                        // reports the failure.
                        if (!flow.helper.querySkuDetails(list, new BillingListeners.SkuDetailsListener() {
                            @Override
                            public void onSkuDetailsQueryFinished(BillingResult result, Map<String, SkuDetails> details) {
                                SkuDetails skuDetails = null;
                                // On a failed query skuDetails stays null, so the price check
                                // below decides the outcome.
                                if (!result.isFailure()) {
                                    skuDetails = details.get(flow.transaction.platformProductId);
                                }

                                int price = BillingHelper.getPrice(skuDetails);
                                // A zero price stops the flow with PURCHASING_FAILED, and the
                                // query result is included in the message.
                                if (price == 0) {
                                    flow.endFlow();
                                    ErrorSender.sendErrorCode(flow.callback, ApiError.PURCHASING_FAILED, "Failed to get price: " + result);
                                    return;
                                }

                                flow.transaction.price = price;
                                flow.transaction.priceAmountMicros = skuDetails.priceAmountMicros;
                                flow.transaction.priceCurrencyCode = skuDetails.priceCurrencyCode;

                                // The request body carries the server product id, quantity and the
                                // platform price fields, e.g.
                                // {"product_id":12,"quantity":1,"price":...,"price_amount_micros":...,"currency_code":"USD"}.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("product_id", flow.transaction.productId);
                                    json.put("quantity", flow.quantity);
                                    json.put("price", flow.transaction.price);
                                    json.put("price_amount_micros", flow.transaction.priceAmountMicros);
                                    json.put("currency_code", flow.transaction.priceCurrencyCode);
                                } catch (JSONException ex) {
                                    flow.endFlow();
                                    ErrorSender.sendErrorMessage(flow.callback, "Can't build json object: " + ex.getMessage());
                                    return;
                                }

                                String requestJson = json.toString();

                                // The record is saved with state 1 before the server request, so
                                // it exists locally before any server transaction is created.
                                flow.transaction.state = 1;
                                if (!BillingHelper.saveTransaction(false, flow.transaction)) {
                                    flow.endFlow();
                                    ErrorSender.sendErrorCode(flow.callback, ApiError.TRANSACTION_SAVE_FAILED, null);
                                    return;
                                }

                                BillingHelper.createTransaction(requestJson, new ResponseHandler() {
                                    @Override
                                    public void onSuccess(byte[] body) {
                                        String reponseJson = Utf8Codec.decodeUtf8(body);
                                        try {
                                            JSONObject model = new JSONObject(reponseJson);
                                            // A body without "transaction_id" reports state 1 to
                                            // the server through finishWithResult and then ends
                                            // the flow with INVALID_RESPONSE.
                                            flow.transaction.transactionId = model.getString("transaction_id");
                                        } catch (JSONException ex) {
                                            flow.finishWithResult(1, ApiError.INVALID_RESPONSE, null);
                                            return;
                                        }

                                        // Saved again so the stored record now holds the server
                                        // transaction id.
                                        BillingHelper.saveTransaction(true, flow.transaction);

                                        Activity activity = SakashoSystem.getCurrentActivity();

                                        // The purchasing activity is started from the current
                                        // activity's application context; the platform purchase
                                        // itself begins only when continuePurchaseFlow is called.
                                        Intent intent = new Intent(activity.getApplicationContext(), SakashoIabPurchasingActivity.class);
                                        activity.startActivity(intent);

                                        // Wait up to 5 seconds for the purchasing activity to continue the flow.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The loop polls every 100 ms, about 50 times at
                                                // most, and exits early as soon as the recovering
                                                // flag is set.
                                                long start = System.currentTimeMillis();
                                                while (!isRecovering() && System.currentTimeMillis() - start < 5000) {
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException e) {
                                                    }
                                                }

                                                // If nothing claimed the flag within the window,
                                                // this thread claims it and fails the flow; if the
                                                // flag was already claimed, tryAcquireRecovery
                                                // returns false and the thread does nothing.
                                                if (tryAcquireRecovery()) {
                                                    flow.endFlow();
                                                    // The error is handed to SakashoSystem.postRunnable
                                                    // instead of being sent from this background polling
                                                    // thread.
                                                    SakashoSystem.postRunnable(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ErrorSender.sendErrorCode(flow.callback, ApiError.PURCHASE_NOT_STARTED, null);
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onFailure(int responseCode, String errorCode, byte[] body) {
                                        errorCode = ResponseBuilder.resolveErrorCode(errorCode, body);
                                        // For the four codes in isNonRetryableError the saved
                                        // record is removed; for other codes it is kept.
                                        if (isNonRetryableError(errorCode)) {
                                            BillingHelper.removeTransaction(flow.transaction.productId);
                                        }
                                        flow.endFlow();
                                        if (flow.callback != null) {
                                            flow.callback.onFailure(responseCode, errorCode, body);
                                        }
                                    }

                                    @Override
                                    public int getRetryCount() {
                                        return flow.callback != null ? flow.callback.getRetryCount() : 0;
                                    }
                                });
                            }
                        })) {
                            // Reached only when querySkuDetails returned false, so the listener
                            // above never runs.
                            flow.endFlow();
                            ErrorSender.sendErrorCode(flow.callback, ApiError.PURCHASING_FAILED, "Failed to begin querying sku details");
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String errorCode, byte[] body) {
                        // A billing setup failure is forwarded unchanged to the caller after the
                        // slot is freed.
                        flow.endFlow();
                        if (flow.callback != null) {
                            flow.callback.onFailure(responseCode, errorCode, body);
                        }
                    }

                    @Override
                    public int getRetryCount() {
                        return flow.callback != null ? flow.callback.getRetryCount() : 0;
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String errorCode, byte[] body) {
                // A failed product lookup is forwarded unchanged to the caller after the slot is
                // freed.
                flow.endFlow();
                if (flow.callback != null) {
                    flow.callback.onFailure(responseCode, errorCode, body);
                }
            }

            @Override
            public int getRetryCount() {
                return flow.callback != null ? flow.callback.getRetryCount() : 0;
            }
        });
    }

    /**
     * Does nothing unless a purchase flow is current. The activity is stored first, so that
     * endFlow finishes it when the flow ends.
     */
    public static synchronized void continuePurchaseFlow(Activity activity) {
        if (current != null) {
            {
                PurchaseFlow flow = current;
                PurchaseFlow.activity = activity;
                // The extra argument joins the record's fields with colons:
                // productId:transactionId:price:priceAmountMicros:priceCurrencyCode, e.g.
                // "12:t1:120:1200000:USD". If the launch cannot begin, finishWithResult reports
                // state 1 and PURCHASING_FAILED.
                if (!flow.helper.launchPurchaseFlow(activity, flow.transaction.platformProductId, new BillingListeners.PurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                        // On success the receipt goes to closeTransaction, and the flow ends only
                        // when that server call answers.
                        if (result.isSuccess()) {
                            closeTransaction(flow.helper, flow.transaction.productId, flow.transaction.transactionId, flow.transaction.price, flow.transaction.priceAmountMicros, flow.transaction.priceCurrencyCode, purchase, false, new ResponseHandler() {
                                @Override
                                public void onSuccess(byte[] body) {
                                    flow.endFlow();
                                    if (flow.callback != null) {
                                        flow.callback.onSuccess(body);
                                    }
                                }

                                @Override
                                public void onFailure(int responseCode, String errorCode, byte[] body) {
                                    flow.endFlow();
                                    if (flow.callback != null) {
                                        flow.callback.onFailure(responseCode, errorCode, body);
                                    }
                                }

                                @Override
                                public int getRetryCount() {
                                    return flow.callback != null ? flow.callback.getRetryCount() : 0;
                                }
                            });
                            return;
                        }

                        boolean canceled = false;
                        int errorCode = result.responseCode;
                        // Response codes 1 and -1005 are both treated as cancellation.
                        if (errorCode == 1 || errorCode == -1005) {
                            canceled = true;
                        }
                        if (canceled) {
                            // A cancellation saves the record with state 0, reports state 0 to the
                            // server, and then sends PURCHASING_CANCELLED to the caller.
                            flow.transaction.state = 0;
                            BillingHelper.saveTransaction(true, flow.transaction);
                            flow.finishWithResult(0, ApiError.PURCHASING_CANCELLED, null);
                            return;
                        }
                        // Other failures end the flow without a server update, so the saved record
                        // keeps state 1.
                        flow.endFlow();
                        ErrorSender.sendErrorCode(flow.callback, ApiError.PURCHASING_FAILED, "Purchase flow failed: " + result);
                    }
                }, flow.transaction.productId + ":" + flow.transaction.transactionId + ":" + flow.transaction.price + ":" + flow.transaction.priceAmountMicros + ":" + flow.transaction.priceCurrencyCode))
                    flow.finishWithResult(1, ApiError.PURCHASING_FAILED, "Failed to begin launching purchase flow");
            }
        }
    }

    /**
     * True only while a purchase flow is current and its helper reports work in progress; during a
     * recovery this is always false.
     */
    public static synchronized boolean isFlowRunning() {
        return current != null ? current.helper.isInProgress() : false;
    }

    /**
     * Forwards activity results to the current flow's helper; it returns false when no purchase
     * flow is current.
     */
    public static synchronized boolean handlePurchasingResult(int requestCode, int resultCode, Intent data) {
        return current != null ? current.helper.handleActivityResult(requestCode, resultCode, data) : false;
    }

    /**
     * Sends the state to the server and removes the local record only when updateTransaction
     * reports success. It always ends the flow and then sends errorCode, even for a cancellation.
     */
    private void finishWithResult(int transactionState, final ApiError errorCode, final String message) {
        updateTransaction(helper, transaction.productId, transaction.transactionId, transactionState, new BillingHelper.UpdateCallback() {
            @Override
            public void onUpdated(boolean success) {
                if (success) {
                    BillingHelper.removeTransaction(PurchaseFlow.this.transaction.productId);
                }
                endFlow();
                ErrorSender.sendErrorCode(callback, errorCode, message);
            }
        });
    }

    /**
     * Shared by purchases and, through the restored flag, by recovery. It sends the platform
     * receipt to the server and consumes the purchase once the server either accepts it or answers
     * with a retryable code.
     */
    static void closeTransaction(final BillingHelper helper, final int productId, String transactionId, Integer platformPrice, Long platformPriceAmountMicros, String platformCurrencyCode, final Purchase purchase, boolean restored, final ResponseHandler callback) {
        JSONObject json = new JSONObject();
        try {
            JSONObject iabJson = new JSONObject();
            iabJson.put("signature", purchase.signature);
            iabJson.put("receipt", purchase.receipt);
            // Each platform field is first set to JSON null and overwritten only when a value is
            // given, so the key is always present, e.g. platformPrice 120 gives
            // "platform_price":120.
            iabJson.put("platform_price", JSONObject.NULL);
            if (platformPrice != null) {
                iabJson.put("platform_price", platformPrice.longValue());
            }
            iabJson.put("platform_price_amount_micros", JSONObject.NULL);
            if (platformPriceAmountMicros != null) {
                iabJson.put("platform_price_amount_micros", platformPriceAmountMicros.longValue());
            }
            iabJson.put("platform_currency_code", JSONObject.NULL);
            if (platformCurrencyCode != null) {
                iabJson.put("platform_currency_code", platformCurrencyCode);
            }
            json.put("iab", iabJson);
            // The "recovery": true key is added only for restored purchases and is omitted
            // otherwise.
            if (restored) {
                json.put("recovery", true);
            }
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        String requestJson = json.toString();
        BillingHelper.closeTransaction(transactionId, requestJson, new ResponseHandler() {
            @Override
            public void onSuccess(final byte[] body) {
                // After a successful close the local record is removed and the purchase consumed;
                // the caller gets the close response only after consumption finishes.
                BillingHelper.removeTransaction(productId);
                consumePurchase(helper, purchase, new BillingHelper.ConsumeCallback() {
                    @Override
                    public void onConsumed() {
                        if (callback != null) {
                            callback.onSuccess(body);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final int responseCode, String errorCode, final byte[] body) {
                final String resolvedErrorCode = ResponseBuilder.resolveErrorCode(errorCode, body);
                // For codes in isRetryableError the record is also removed and the purchase
                // consumed before the failure is reported.
                if (isRetryableError(resolvedErrorCode)) {
                    BillingHelper.removeTransaction(productId);
                    consumePurchase(helper, purchase, new BillingHelper.ConsumeCallback() {
                        @Override
                        public void onConsumed() {
                            if (callback != null) {
                                callback.onFailure(responseCode, resolvedErrorCode, body);
                            }
                        }
                    });
                    return;
                }

                // For any other code the record and the unconsumed purchase are left in place.
                if (callback != null) {
                    callback.onFailure(responseCode, resolvedErrorCode, body);
                }
            }

            @Override
            public int getRetryCount() {
                return callback != null ? callback.getRetryCount() : 0;
            }
        });
    }

    /**
     * Compares against the messages of four ApiError values; a null code matches none of them.
     */
    static boolean isNonRetryableError(String errorCode) {
        return ApiError.PRODUCT_NOT_FOUND.getMessage().equals(errorCode) || ApiError.PRODUCT_NOT_ON_SALE.getMessage().equals(errorCode) || ApiError.QUANTITY_INVALID.getMessage().equals(errorCode) || ApiError.PURCHASE_LIMIT_EXCEEDED.getMessage().equals(errorCode);
    }

    /**
     * Compares against the messages of three ApiError values; updateTransaction and
     * closeTransaction both treat these codes as final for the record.
     */
    static boolean isRetryableError(String errorCode) {
        return ApiError.TRANSACTION_NOT_FOUND.getMessage().equals(errorCode) || ApiError.TRANSACTION_ALREADY_CLOSED.getMessage().equals(errorCode) || ApiError.RECEIPT_INVALID.getMessage().equals(errorCode);
    }

    /**
     * The callback runs once in either case: at once if the consume cannot start, or after it
     * finishes whatever its result.
     */
    static void consumePurchase(BillingHelper helper, Purchase purchase, final BillingHelper.ConsumeCallback consumeCallback) {
        if (!helper.consume(purchase, new BillingListeners.PurchaseConsumeListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, BillingResult result) {
                consumeCallback.onConsumed();
            }
        })) {
            consumeCallback.onConsumed();
        }
    }

    /**
     * Calls productId.intValue(), so productId must not be null.
     */
    static void updateTransaction(BillingHelper helper, final Integer productId, String transactionId, int transactionState, final BillingHelper.UpdateCallback callback) {
        BillingHelper.updateTransaction(productId.intValue(), transactionId, transactionState, new ResponseHandler() {
            @Override
            public void onSuccess(byte[] body) {
                callback.onUpdated(true);
            }

            @Override
            public void onFailure(int responseCode, String errorCode, byte[] body) {
                errorCode = ResponseBuilder.resolveErrorCode(errorCode, body);

                // A retryable code counts as updated, so finishWithResult removes the local record
                // just as it does on success.
                if (isRetryableError(errorCode)) {
                    callback.onUpdated(true);
                } else {
                    callback.onUpdated(false);
                }
            }

            @Override
            public int getRetryCount() {
                // The update request gets a retry count of 0 here instead of the caller's.
                return 0;
            }
        });
    }

    /**
     * Synchronized with endFlow, so at most one flow holds the slot; each successful claim also
     * resets the recovering flag for the new flow.
     */
    private static synchronized boolean tryBeginFlow(PurchaseFlow flow) {
        if (busy) {
            return false;
        }
        busy = true;
        current = flow;
        recovering = false;
        return true;
    }

    /**
     * Static, so flow.endFlow() ends whichever flow holds the slot. It finishes the activity
     * stored by continuePurchaseFlow, if any.
     */
    static synchronized void endFlow() {
        busy = false;
        current = null;
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    /**
     * Test-and-set under the class lock: it returns true exactly once until tryBeginFlow resets
     * the flag.
     */
    public static synchronized boolean tryAcquireRecovery() {
        if (recovering) {
            return false;
        }
        recovering = true;
        return true;
    }

    static synchronized boolean isRecovering() {
        return recovering;
    }

    /**
     * Needs the global slot like a purchase; abortMode changes both what is removed and the shape
     * of the result.
     */
    public static void startRecovery(final BillingHelper helper, final boolean abortMode, final ResponseHandler callback) {
        if (!tryBeginFlow(null)) {
            ErrorSender.sendErrorCode(callback, ApiError.ANOTHER_PROCESS_IN_PROGRESS, null);
            return;
        }

        BillingManager.ensureSetup(new ResponseHandler() {
            @Override
            public void onSuccess(byte[] body) {
                if (helper.getService() == null) {
                    endFlow();
                    ErrorSender.sendErrorCode(callback, ApiError.BILLING_NOT_SUPPORTED, null);
                    return;
                }

                // Saved records are loaded before the inventory query and later matched to owned
                // purchases by platform product id.
                final List<BillingHelper.TransactionRecord> transactions = BillingHelper.loadTransactions();

                // If the helper cannot start the inventory query it returns false and the branch
                // below ends the flow.
                if (!helper.queryInventory(new BillingListeners.InventoryListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, final Inventory inventory) {
                        if (result.isFailure()) {
                            endFlow();
                            ErrorSender.sendErrorCode(callback, ApiError.PURCHASING_FAILED, "Failed to query inventory: " + result);
                            return;
                        }

                        // Task building and the first run are posted to SakashoSystem's handler
                        // rather than run inside the inventory callback.
                        SakashoSystem.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                RecoveryTask.RecoveryListener endRecoveryFlowListener = new RecoveryTask.RecoveryListener() {
                                    @Override
                                    public void onRecoveryFinished(List<RecoveryTask> recoveryTasks) {
                                        JSONArray successedProductsResponses = new JSONArray();
                                        JSONArray errorProducts = new JSONArray();

                                        for (RecoveryTask task : recoveryTasks) {
                                            BillingHelper.TransactionRecord transaction = task.getTransaction();
                                            // Tasks made for purchases without a saved record have
                                            // no transaction and appear in neither result array.
                                            if (transaction == null) {
                                                continue;
                                            }

                                            if (task.isSucceeded()) {
                                                // Successful records are removed only outside
                                                // abortMode, so a later normal recovery can still
                                                // find them.
                                                if (!abortMode) {
                                                    BillingHelper.removeTransaction(transaction.productId);
                                                }

                                                String responseJson = task.getResponseJson();
                                                // A succeeded task with no response JSON is not
                                                // listed; a JSON error silently drops that entry.
                                                if (responseJson != null) {
                                                    try {
                                                        JSONObject json = new JSONObject();
                                                        json.put("product_id", transaction.productId);
                                                        // In abortMode only the product id is listed,
                                                        // without the server response.
                                                        if (!abortMode) {
                                                            json.put("response", new JSONObject(responseJson));
                                                        }
                                                        successedProductsResponses.put(json);
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            } else {
                                                try {
                                                    JSONObject json = new JSONObject();
                                                    json.put("product_id", transaction.productId);
                                                    json.put("recovery_error_code", task.getErrorCode());
                                                    errorProducts.put(json);
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }

                                        // The slot is freed before the callback runs, so the
                                        // callback may start another flow.
                                        endFlow();

                                        try {
                                            if (callback != null) {
                                                JSONObject json = new JSONObject();
                                                // abortMode result:
                                                // {"aborted_transaction_exists":bool,"recoverable_products":[...]};
                                                // otherwise {"success":[...],"error":[...]}. An
                                                // empty task list gives false and empty arrays.
                                                if (abortMode) {
                                                    json.put("aborted_transaction_exists", recoveryTasks.size() > 0);
                                                    json.put("recoverable_products", successedProductsResponses);
                                                } else {
                                                    json.put("success", successedProductsResponses);
                                                    json.put("error", errorProducts);
                                                }
                                                callback.onSuccess(Utf8Codec.encodeUtf8(json.toString()));
                                            }
                                        } catch (JSONException e) {
                                            ErrorSender.sendErrorCode(callback, ApiError.INVALID_RESPONSE, null);
                                        }

                                    }
                                };

                                RecoveryTask first = null;

                                // Starts as a copy of every owned SKU; each SKU matched to a saved
                                // record is removed, leaving owned purchases that have no local
                                // record.
                                HashSet<String> unprocessedSkus = new HashSet<>(new ArrayList<>(inventory.purchaseMap.keySet()));

                                for (BillingHelper.TransactionRecord transaction : transactions) {
                                    Purchase purchase = inventory.getPurchase(transaction.platformProductId);
                                    // Each new task receives the previously built one, and only
                                    // the last built is run, so the order in which the tasks run
                                    // is left to RecoveryTask.
                                    first = new RecoveryTask(helper, abortMode, transaction, purchase, endRecoveryFlowListener, first);
                                    unprocessedSkus.remove(transaction.platformProductId);
                                }

                                // Owned purchases without a saved record still get a task, with a
                                // null transaction.
                                for (String sku : unprocessedSkus) {
                                    first = new RecoveryTask(helper, abortMode, null, inventory.getPurchase(sku), endRecoveryFlowListener, first);
                                }

                                // With no records and no owned purchases, the listener runs
                                // directly with an empty list.
                                if (first == null) {
                                    endRecoveryFlowListener.onRecoveryFinished(Collections.emptyList());
                                    return;
                                }

                                first.run();
                            }
                        });
                    }
                })) {
                    // Reached only when queryInventory returned false.
                    endFlow();
                    ErrorSender.sendErrorCode(callback, ApiError.PURCHASING_FAILED, "Failed to begin querying inventory");
                }
            }

            @Override
            public void onFailure(int responseCode, String errorCode, byte[] body) {
                // A billing setup failure during recovery frees the slot and is forwarded
                // unchanged to the caller.
                endFlow();
                if (callback != null) {
                    callback.onFailure(responseCode, errorCode, body);
                }
            }

            @Override
            public int getRetryCount() {
                return callback != null ? callback.getRetryCount() : 0;
            }
        });
    }
}
