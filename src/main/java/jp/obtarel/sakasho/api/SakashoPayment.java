package jp.obtarel.sakasho.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiError;
import unnamed.BillingManager;
import unnamed.ErrorSender;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho Payment API Class.<br/>
 */
public class SakashoPayment {

    /**
     * CurrencyId
     */
    public static class CurrencyId {
        /**
         * mobacoin
         */
        public static final int MOBACOIN = 1;
        /**
         * In-App currency
         */
        public static final int IN_APP = 2;
    }

    /**
     * These codes are sent as the product type through SakashoProductCriteria. The listing helpers
     * here set GENERIC for normal products and BOX_LOT for lot boxes.
     */
    public static class ProductType {
        public static final int GENERIC = 0;
        public static final int BOX_LOT = 1;
        public static final int NORMAL_LOT = 2;
        public static final int MASTER_GROUP_RIGHT = 3;
    }

    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoPayment() {
    }

    /**
     * Make a purchase
     *
     * @param productId  Product　ID
     * @param quantity   Quantity
     * @param onSuccess  Callback on success
     * @param onCancel   Callback on cancel
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext purchase(
        int productId,
        int quantity,
        final OnPurchaseSuccess onSuccess,
        final OnPurchaseCancel onCancel,
        final SakashoSystem.OnError onError
    ) {
        // This overload always pays in MOBACOIN. It wraps the raw callbacks so that success yields
        // parsed inventory ids and cancellation goes to a separate callback.
        return purchase(
            productId,
            quantity,
            CurrencyId.MOBACOIN,
            new SakashoSystem.OnSuccess() {
                @Override
                public void onSuccess(String response) {
                    int[] inventoryIds;

                    try {
                        // Example: {"inventory_ids":[10,11]} becomes int[]{10, 11}, and an empty
                        // array gives a zero-length result. A missing key or a non-integer element
                        // throws JSONException.
                        JSONObject json = new JSONObject(response);
                        JSONArray inventoryIdArray = json.getJSONArray("inventory_ids");
                        inventoryIds = new int[inventoryIdArray.length()];
                        for (int i = 0; i < inventoryIds.length; i++) {
                            inventoryIds[i] = inventoryIdArray.getInt(i);
                        }
                    } catch (JSONException e) {
                        // A parse failure is reported as INTERNAL_CLIENT_ERROR with the raw
                        // response in the detail, so the purchase result stays visible even though
                        // it could not be read.
                        onError.onError(SakashoError.build(
                            ApiError.INTERNAL_CLIENT_ERROR.getStatusCode(),
                            ApiError.INTERNAL_CLIENT_ERROR.getMessage(),
                            "Can't parse response JSON: " + response));
                        // Without this return, onSuccess would run after an error had already been
                        // reported.
                        return;
                    }
                    // This call sits outside the try, so an exception thrown by the caller's
                    // callback is not turned into a parse error.
                    onSuccess.onSuccess(inventoryIds);
                }
            },
            new SakashoSystem.OnError() {
                @Override
                public void onError(SakashoError error) {
                    // Only the PURCHASE_CANCELLED status code goes to onCancel. Every other error
                    // is passed to the caller's onError unchanged.
                    if (error.getResponseCode() == ApiError.PURCHASING_CANCELLED.getStatusCode()) {
                        onCancel.onCancel();
                    } else {
                        onError.onError(error);
                    }
                }
            });
    }

    /**
     * Get normal product list
     *
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getProducts(
        int page,
        int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // Lists normal products paid in MOBACOIN with no label filter.
        SakashoProductCriteria criteria = new SakashoProductCriteria(CurrencyId.MOBACOIN);
        criteria.setProductType(ProductType.GENERIC);
        return getProducts(criteria, page, ipp, onSuccess, onError);
    }

    /**
     * Get normal product list
     *
     * @param label      Label
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getProducts(
        int label,
        int page,
        int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        SakashoProductCriteria criteria = new SakashoProductCriteria(CurrencyId.MOBACOIN);
        // Same as the unlabelled overload, but the int label is set on the criteria.
        criteria.setLabel(label);
        criteria.setProductType(ProductType.GENERIC);
        return getProducts(criteria, page, ipp, onSuccess, onError);
    }

    /**
     * Get byID lot box info<br/>
     *
     * @param id    　Lot Box ID
     * @param round 　Round
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getLotBoxMaster(
        int id,
        int round,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // id and round are forwarded as given.
        BillingManager.getLotBoxMaster(id, round, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Get Player box info<br/>
     *
     * @param id         　Lot Box ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getLotBoxForPlayer(
        int id,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The request id is shared by the returned context and the callback adapter.
        BillingManager.getPlayerBox(id, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Upgrade Player box</br>
     *
     * @param id         　Lot Box ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext upgradeLotBoxForPlayer(
        int id,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The upgrade is a separate request from getLotBoxForPlayer. Nothing here reads or
        // refreshes box state first.
        BillingManager.upgradePlayerBox(id, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Get Lot Box Product List
     *
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getLotProducts(
        int page,
        int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // Lists lot box products paid in MOBACOIN with no label filter.
        SakashoProductCriteria criteria = new SakashoProductCriteria(CurrencyId.MOBACOIN);
        criteria.setProductType(ProductType.BOX_LOT);
        return getProducts(criteria, page, ipp, onSuccess, onError);
    }

    /**
     * Get Lot Box Product List
     *
     * @param label      Label
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getLotProducts(
        int label,
        int page,
        int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        SakashoProductCriteria criteria = new SakashoProductCriteria(CurrencyId.MOBACOIN);
        criteria.setLabel(label);
        // BOX_LOT is what separates this listing from getProducts with the same arguments.
        criteria.setProductType(ProductType.BOX_LOT);
        return getProducts(criteria, page, ipp, onSuccess, onError);
    }

    /**
     * Get products <br/>
     *
     * @param criteria   Criteria
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getProducts(
        SakashoProductCriteria criteria,
        int page,
        int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The adapter is created before the check, so a null criteria is still reported through
        // onError with this request id.
        ApiCallbackAdapter listener = new ApiCallbackAdapter(onSuccess, onError, requestId);
        if (criteria == null) {
            // No request is sent. The caller gets ILLEGAL_ARGUMENT and the context is still
            // returned.
            ErrorSender.sendErrorCode(listener, ApiError.ILLEGAL_ARGUMENT, null);
        } else {
            // All four criteria fields are forwarded as read, including a null label or master
            // group name. page and ipp are not range checked.
            BillingManager.listProducts(criteria.getCurrencyId(), criteria.getLabel(), criteria.getProductType(), criteria.getMasterGroupName(), page, ipp, listener);
        }
        return ctx;
    }


    /**
     * Get normal product list
     *
     * @param currencyId Currency ID
     * @param label      Label
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getProducts(
        int currencyId,
        final Integer label,
        final int page,
        final int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError) {
        // Unlike the int-label overloads, the currency is chosen by the caller, and a null label
        // means no label filter.
        SakashoProductCriteria criteria = new SakashoProductCriteria(currencyId);
        criteria.setLabel(label);
        criteria.setProductType(SakashoPayment.ProductType.GENERIC);
        return getProducts(criteria, page, ipp, onSuccess, onError);
    }

    /**
     * Get Lot Box Product List
     *
     * @param currencyId Currency ID
     * @param label      Label
     * @param page       　Page
     * @param ipp        　The number of items per page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getLotProducts(
        int currencyId,
        final Integer label,
        final int page,
        final int ipp,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError) {
        // Same as the currency-aware getProducts, but lists BOX_LOT products.
        SakashoProductCriteria criteria = new SakashoProductCriteria(currencyId);
        criteria.setLabel(label);
        criteria.setProductType(SakashoPayment.ProductType.BOX_LOT);
        return getProducts(criteria, page, ipp, onSuccess, onError);
    }

    /**
     * Make a purchase
     *
     * @param productId  Product　ID
     * @param quantity   Quantity
     * @param currencyId Currency ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext purchase(
        int productId,
        int quantity,
        int currencyId,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The raw JSON response goes to onSuccess unparsed. The OnPurchaseSuccess overload adds
        // the parsing and the cancel mapping.
        BillingManager.purchaseCurrency(productId, quantity, currencyId, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Get remaining quantity list
     *
     * @param ids        Currency ID list
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getRemainingForCurrencyIds(
        int[] ids,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The currency ids are forwarded unchanged, so duplicates or an empty array reach the API
        // as given.
        BillingManager.getVirtualCurrencyBalances(ids, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Receipt verification
     *
     * @param onSuccess Callback on success
     * @param onError   Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext runRecoveryProcess(
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // Uses fetchPurchases. getPurchasingStatus uses fetchPurchasesFresh, so the two are
        // different calls.
        BillingManager.fetchPurchases(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Make a purchase/Conditionless Lock
     *
     * @param productId    Product　ID
     * @param quantity     Quantity
     * @param names          　Names
     * @param playerData     　Save data
     * @param onSuccess    Callback on success
     * @param onError      Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext purchaseAndSave(
        int productId,
        int quantity,
        int currencyId,
        String[] names,
        String playerData,
        boolean replace,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The purchase and the save data travel in one request. replace is forwarded unchanged.
        BillingManager.purchaseCurrencyWithSavedData(productId, quantity, currencyId, names, playerData, replace, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Get product bought count in grouped label<br/>
     *
     * @param groupKeys  Group Keys
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getGroupedProductBoughtCount(
        int[] groupKeys,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The group keys are forwarded as given.
        BillingManager.getProductsBoughtQuantity(groupKeys, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Buy Items / Send player save data/Unconditional Unlock
     *
     * @param productId    Product　ID
     * @param quantity     Quantity
     * @param names          　Names
     * @param playerData     　Save data
     * @param onSuccess      Callback on success
     * @param onError        Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext purchaseAndSave(
        int productId,
        int quantity,
        int currencyId,
        String[] names,
        String playerData,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // replace defaults to true in this overload.
        return purchaseAndSave(productId, quantity, currencyId, names, playerData, true, onSuccess, onError);
    }


    /**
     * Callback interface upon purchasing success
     */
    public interface OnPurchaseSuccess {
        /**
         * Callback upon purchasing success
         *
         * @param inventoryIds Purchase item ID list
         */
        public void onSuccess(int[] inventoryIds);
    }

    /**
     * Callback interface upon purchasing cancellation
     */
    public interface OnPurchaseCancel {
        /**
         * Callback upon canceling purchase
         */
        void onCancel();
    }

    /**
     * Get purchase status
     *
     * @param onSuccess Callback on success
     * @param onError   Callback on error.
     * @return Processing the request.
     */
    public static SakashoAPICallContext getPurchasingStatus(final SakashoSystem.OnSuccess onSuccess, final SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // fetchPurchasesFresh, not the fetchPurchases call used by runRecoveryProcess.
        BillingManager.fetchPurchasesFresh(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
