package jp.obtarel.sakasho.api;

import unnamed.OpinionApi;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho Opinion API Class.<br/>
 */
public class SakashoOpinion {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoOpinion() {
    }

    /**
     * Acquire the list of inquiry category<br/>
     *
     * @param onSuccess Callback on success.
     * @param onError   Callback on error.
     * @return Processing the request.
     */
    public static SakashoAPICallContext getOpinionCategories(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The request id is shared by the returned context and the callback adapter.
        OpinionApi.getCategories(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Send inquiry<br/>
     *
     * @param categoryId    Category ID
     * @param message       Message
     * @param onSuccess     Callback on success.
     * @param onError       Callback on error.
     * @return Processing the request.
     */
    public static SakashoAPICallContext postOpinion(Integer categoryId, String message, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // categoryId is an Integer, so a null category is forwarded as null rather than rejected
        // here.
        OpinionApi.postMessage(categoryId, message, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
