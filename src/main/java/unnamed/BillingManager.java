package unnamed;

import android.content.Context;

import jp.obtarel.sakasho.api.SakashoPayment.CurrencyId;
import jp.obtarel.sakasho.api.SakashoPayment.ProductType;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

  /**
   * The single manager. Set by initialize and cleared by dispose. Most static methods here read it
   * without a null check, so initialize must have run first.
   */
  static BillingManager instance;
  static String TAG = BillingManager.class.getSimpleName();

  /**
   * Flag to indicate whether the setup of the in-app payment flow has been finished. It is set by
   * the setup started in {@link #ensureSetup}. It is never reset.
   */
  boolean initialized;

  BillingHelper billingHelper;

  /**
   * Initializes the billing system.
   */
  public static boolean initialize(Context context) {
    // PurchaseFlow state is cleared before the new manager is built. The result is always true.
    PurchaseFlow.clearState();
    instance = new BillingManager(context);
    return true;
  }

  /**
   * Releases the billing system.
   */
  public static void dispose() {
    if (instance != null) {
      // The helper is disposed and nulled before instance is cleared. Any later call that reads
      // instance fails with a NullPointerException.
      BillingManager manager = instance;

      if (manager.billingHelper != null) {
        manager.billingHelper.dispose();
        manager.billingHelper = null;
      }
      instance = null;
    }
  }

  /**
   * @return null on Mobage, otherwise a callback that hands the public key to the billing helper.
   */
  public static ResponseCallbacks.JsonCallback createPublicKeyCallback() {
    if (SakashoSystem.dependsOnMobage()) {
      return null;
    }
    // instance is read when the response arrives, not here, so the manager must still exist at
    // that point. A missing key is passed on as null.
    return new ResponseCallbacks.JsonCallback() {
      @Override
      public void onSuccess(JSONObject json) throws JSONException {
        String publicKey = JsonUtils.getStringOrNull(
            json, "android_game_base64_encoded_public_key");
        instance.billingHelper.setPublicKey(publicKey);
      }
    };
  }

  static BillingHelper getBillingHelper() {
    return instance.billingHelper;
  }

  /**
   * Prepares the billing system - If not done yet - to make the purchase possible.
   *
   * @param callback Callback to be notified when setup is done. Callback is allowed to be null;
   */
  public static void ensureSetup(ResponseHandler callback) {
    // Throws NullPointerException if initialize has not run. initialized stays false until a setup
    // succeeds, so after a failed setup the next call starts setup again.
    BillingManager manager = instance;

    if (manager.initialized) {
      if (callback != null) {
        callback.onSuccess(Utf8Codec.EMPTY_JSON);
      }
      return;
    }

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.

    SakashoSystem.postRunnable(new BillingSetupTask(manager, callback));
  }

  /**
   * Fetches a list of products which user can see and buy, by the request parameters.
   */
  public static void listProducts(int currencyId, Integer customLabel, int productType,
      String masterGroupName, int ianaTs, int ipp, ResponseHandler callback) {
    // Currency routing: 0 is always rejected. With dependsOnMobage only 1 is served, through the
    // v1 API. Otherwise 1 is unsupported and 3 is not found. 2 goes through the billing helper,
    // and any other id, such as 98, 99, or 100 and up, is sent as a plain v2 request.
    if (currencyId == 0) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT,
          "currencyId not specified");
      return;
    }

    if (SakashoSystem.dependsOnMobage()) {
      if (currencyId != CurrencyId.MOBACOIN) {
        ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      } else {
        // v1
        StringBuilder path = new StringBuilder();
        path.append("/v1/payment/").append("products");
        // ianaTs is sent as the page number. Example: ianaTs 2, ipp 20, label 5 and productType 1
        // give "/v1/payment/products?page=2&ipp=20&label=5&lot=true".
        path.append("?page=").append(ianaTs);
        path.append("&ipp=").append(ipp);
        if (customLabel != null) {
          path.append("&label=").append(customLabel);
        }

        switch (productType) {
          case ProductType.GENERIC:
            path.append("&lot=false");
            break;
          case ProductType.BOX_LOT:
            path.append("&lot=true");
            break;
          default:
            ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT,
                "Unsupported productType: " + productType);
            return;
        }
        new SakashoRequest()
            .setApiPath(path.toString())
            .send(new CookedResponseDelegate(callback));
      }
      return;
    }

    if (currencyId == CurrencyId.MOBACOIN) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    if (currencyId == 3) {
      // Unsupported currency
      ErrorSender.sendErrorCode(callback, ApiError.CURRENCY_ID_NOT_FOUND, null);
      return;
    }

    // v2
    StringBuilder path = new StringBuilder();
    // Example: currency 2, page 1, ipp 20, no label and type 0 give
    // "/v2/payment/products?page=1&ipp=20&currency_id=3&type=0".
    path.append("/v2/payment/").append("products");
    path.append("?page=").append(ianaTs);
    path.append("&ipp=").append(ipp);
    path.append("&currency_id=").append(
        currencyId == CurrencyId.IN_APP
            ? 3  // currency 2 is sent as 3 to the v2 API.
            : currencyId);

    if (customLabel != null) {
      path.append("&label=").append(customLabel);
    }

    // A masterGroupName is accepted only with productType 3. This runs before the switch, so any
    // other type given with a name is rejected.
    if (masterGroupName != null && productType != ProductType.MASTER_GROUP_RIGHT) {
      ErrorSender.sendErrorCode(
          callback, ApiError.ILLEGAL_ARGUMENT,
          "Unsupported productType with masterGroupName: " + productType);
      return;
    }

    switch (productType) {
      case ProductType.GENERIC:
      case ProductType.BOX_LOT:
      case ProductType.NORMAL_LOT:
        path.append("&type=").append(productType);
        break;
      case ProductType.MASTER_GROUP_RIGHT:
        try {
          // Validate's IllegalArgumentException is reported as ILLEGAL_ARGUMENT, and no request is
          // sent.
          Validate.requireNonEmpty(masterGroupName);
        } catch (IllegalArgumentException e) {
          ErrorSender.sendErrorCode(
              callback, ApiError.ILLEGAL_ARGUMENT, "masterGroupName required");
          return;
        }
        path.append("&type=").append(productType).append("&master_group_name=").append(
            ArrayJoiner.encode(masterGroupName));
        break;
      default:
        ErrorSender.sendErrorCode(
            callback, ApiError.ILLEGAL_ARGUMENT, "Unsupported productType: " + productType);
        return;
    }

    // The path is complete here. Every error above returns before any request or helper call is
    // made.
    if (currencyId == CurrencyId.IN_APP) {
      // Currency 2 goes through the billing helper instead of a plain request.
      BillingManager manager = instance;
      BillingHelper helper = manager.billingHelper;
      helper.fetchProducts(path.toString(), new ProductListCallback(callback));
    } else {
      new SakashoRequest()
          .setApiPath(path.toString())
          .send(new CookedResponseDelegate(callback));
    }
  }

  public static void getVirtualCurrencyBalances(int[] currencyIds, ResponseHandler callback) {
    try {
      Validate.requireNonEmptyInts(currencyIds);
    } catch (IllegalArgumentException e) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    // v2
    StringBuilder path = new StringBuilder();
    path.append("/v2/virtual_currency/balances/");
    // Ids are comma-joined in the given order, with duplicates kept. Example: {100, 101} gives
    // "/v2/virtual_currency/balances/100,101".
    for (int i = 0; i < currencyIds.length; ++i) {
      if (i > 0) {
        path.append(',');
      }
      path.append(currencyIds[i]);
    }

    new SakashoRequest()
        .setApiPath(path.toString())
        .send(new CookedResponseDelegate(callback));
  }

  public static void getProductsBoughtQuantity(int[] productIds, ResponseHandler callback) {
    try {
      Validate.requireNonEmptyInts(productIds);
    } catch (IllegalArgumentException e) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    // v2
    StringBuilder path = new StringBuilder();
    path.append("/v2/payment/").append("products_bought_quantity_by_group");
    // Example: {5, 7} gives "/v2/payment/products_bought_quantity_by_group/5,7".
    path.append("/").append(Utf8Codec.joinInts(productIds, ","));

    new SakashoRequest()
        .setApiPath(path.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * Requests to buy a product.
   *
   * @param productId Product unique id.
   * @param quantity Product quantity.
   */
  public static void purchaseCurrency(
      final int productId, final int quantity, final int currencyId, final ResponseHandler callback) {

    // All checks run inside the Runnable handed to SakashoSystem.postRunnable. Bad arguments are
    // reported through the callback and never thrown from here.
    SakashoSystem.postRunnable(new Runnable() {
      @Override
      public void run() {
        if (SakashoSystem.dependsOnMobage()) {
          if (currencyId != CurrencyId.MOBACOIN) {
            ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
          } else {
            new LotteryPurchase(productId, quantity, callback).purchase();
          }
          return;
        }

        if (currencyId == CurrencyId.MOBACOIN) {
          ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
          return;
        }

        // Currency 2 goes to PurchaseFlow and allows only a quantity of 1. Any other id below 100,
        // including 0, is not found. Ids of 100 and up buy with virtual currency.
        if (currencyId == CurrencyId.IN_APP) {
          if (quantity != 1) {
            ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
            return;
          }
          PurchaseFlow.startPurchase(
              instance.billingHelper, productId, quantity, callback);
        } else if (currencyId == 3 || currencyId < 100) {
          ErrorSender.sendErrorCode(callback, ApiError.CURRENCY_ID_NOT_FOUND, null);
        } else {
          new CurrencyPurchase(productId, quantity, currencyId, callback).purchase();
        }
      }
    });
  }

  /**
   * Requests to buy a product with virtual currency, storing the given saved data.
   *
   * @param productId Product unique id.
   * @param quantity Product quantity.
   */
  public static void purchaseCurrencyWithSavedData(final int productId,
      final int quantity, final int currencyId,
      final String[] path, final String putData, final boolean replace,
      final ResponseHandler callback) {

    SakashoSystem.postRunnable(new Runnable() {
      @Override
      public void run() {
        if (SakashoSystem.dependsOnMobage()) {
          ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
          return;
        }

        // Only ids of 100 and up are accepted. Lower ids give ILLEGAL_ARGUMENT here, not
        // CURRENCY_ID_NOT_FOUND as in purchaseCurrency.
        if (currencyId < 100) {
          ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
          return;
        }

        new CurrencyPurchase(productId, quantity, currencyId, callback)
            .purchaseWithSavedData(path, putData, replace);
      }
    });
  }

  /**
   * Retrieve a lot box master.
   *
   * @param productId lot product id.
   * @param round lot box round.
   */
  public static void getLotBoxMaster(int productId, int round, ResponseHandler callback) {
    StringBuilder path = new StringBuilder();
    path.append("/v1/payment/").append("lot_products/").append(productId).append("/box_master");
    // Example: productId 12 and round 2 give "/v1/payment/lot_products/12/box_master?round=2".
    path.append("?round=").append(round);

    new SakashoRequest()
        .setApiPath(path.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * Retrieve a player box.
   *
   * @param productId lot product id.
   */
  public static void getPlayerBox(int productId, ResponseHandler callback) {
    StringBuilder path = new StringBuilder();
    path.append("/v1/payment/").append("lot_products/").append(productId).append("/player_box");

    new SakashoRequest()
        .setApiPath(path.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * Upgrades the player box.
   *
   * @param productId lot product id.
   */
  public static void upgradePlayerBox(int productId, ResponseHandler callback) {
    StringBuilder path = new StringBuilder();
    path.append("/v1/payment/").append("lot_products/").append(productId).append("/player_box");
    path.append("/upgrade");

    new SakashoRequest()
        .setApiPath(path.toString())
        .setHttpMethod(2)
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * Fetches the products owned by the user and restores the corresponding purchases.
   */
  public static void fetchPurchases(ResponseHandler callback) {
    fetchPurchasesInternal(false/*fresh*/, callback);
  }

  private static void fetchPurchasesInternal(
      final boolean fresh, final ResponseHandler callback) {
    // Currency 99 or 98 selects which purchases are listed before the restore runs.
    listProducts(fresh ? 99 : 98,
        null, 1,
        null, 1, 0,
        new ResponseHandler() {
          // With no caller callback, the listing is not retried.
          @Override
          public int getRetryCount() {
            if (callback != null) {
              return callback.getRetryCount();
            }
            return 0;
          }

          @Override
          public void onSuccess(byte[] response) {
            // The listing's body is not used; only its success starts the restore. A failure skips
            // the restore and is forwarded when a callback exists.
            SakashoSystem.postRunnable(new RestoreTask(fresh, callback));
          }

          @Override
          public void onFailure(int statusCode, String errorMessage, byte[] response) {
            if (callback != null) {
              callback.onFailure(statusCode, errorMessage, response);
            }
          }
        });
  }

  /**
   * Same as {@link #fetchPurchases} with the fresh flag set.
   */
  public static void fetchPurchasesFresh(ResponseHandler callback) {
    fetchPurchasesInternal(true/*fresh*/, callback);
  }

  /**
   * Verifies the signature of the receipt. Unnecessary on mobage environment.
   *
   * @return Always true on mobage environment.
   */
  public static boolean verifySignature(String param) {
    if (SakashoSystem.dependsOnMobage()) {
      return true;
    }

    return BillingHelper.verifySignature(param);
  }

  private BillingManager(Context context) {
    // The helper is built once per manager and lives until dispose.
    this.billingHelper = new BillingHelper(context);
  }
}
