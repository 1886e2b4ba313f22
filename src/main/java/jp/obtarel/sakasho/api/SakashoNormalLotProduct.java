package jp.obtarel.sakasho.api;

import unnamed.NormalLotApi;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho Product API Class.<br/>
 */
public class SakashoNormalLotProduct {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoNormalLotProduct() {
    }

    /**
     * Acquire a Product of Normal Lot
     *
     * @param productId Product ID
     * @param quantity  Quantity
     * @param onSuccess Callback on success
     * @param onError   Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getNormalLotItems(
        int productId,
        int quantity,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // productId and quantity are forwarded without range checks, so zero or negative values
        // reach the API unchanged.
        NormalLotApi.getNormalLotItems(productId, quantity, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
