package jp.obtarel.sakasho.api;

import unnamed.PassphraseApi;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho Passphrase API Class.<br/>
 *
 */
public class SakashoPassphrase {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoPassphrase() {
    }

    /**
     * Get Passphrase
     *
     * @param onSuccess Callback on success
     * @param onError   Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getPassphrase(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The request id is shared by the returned context and the callback adapter, so the
        // passphrase result can be matched to this call.
        PassphraseApi.requestPassphrase(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
