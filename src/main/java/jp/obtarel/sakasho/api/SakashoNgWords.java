package jp.obtarel.sakasho.api;

import java.util.Map;

import unnamed.NgWordApi;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho NG Words API Class.<br/>
 */
public class SakashoNgWords {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoNgWords() {
    }

    /**
     * Get NG word<br/>
     *
     * @param onSuccess Callback on success.
     * @param onError   Callback on error.
     * @return Processing the request.
     */
    public static SakashoAPICallContext getNgWords(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The request id is shared by the returned context and the callback adapter.
        NgWordApi.getNgWords(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Validate text<br/>
     *
     * @param targets   Target text list
     * @param onSuccess Callback on success.
     * @param onError   Callback on error.
     * @return Processing the request.
     */
    public static SakashoAPICallContext validate(Map<String, String> targets, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The map of target texts is passed unchanged. Validation happens in the called API, not
        // here.
        NgWordApi.validateNgWords(targets, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

}
