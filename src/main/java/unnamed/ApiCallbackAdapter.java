/*
 * Adapts the low-level ResponseHandler callbacks to the public SakashoSystem OnSuccess and OnError
 * callbacks. Both paths hand a Runnable to the core SakashoSystem.post with true instead of
 * calling back on the invoking thread. Inside that Runnable they decode or translate the payload,
 * then call one user callback, except that a cancelled call goes to onApiCallCancelled instead.
 */
package unnamed;

import jp.obtarel.sakasho.api.SakashoError;
import jp.obtarel.sakasho.api.SakashoSystem;

public class ApiCallbackAdapter implements ResponseHandler {
    private static final String tag = ApiCallbackAdapter.class.getSimpleName();
    private final SakashoSystem.OnError errorCallback;
    private final SakashoSystem.OnSuccess successCallback;
    private final int requestId;

    public ApiCallbackAdapter(SakashoSystem.OnSuccess successCallback, SakashoSystem.OnError onError, int requestId) {
        this.successCallback = successCallback;
        this.errorCallback = onError;
        this.requestId = requestId;
    }

    @Override
    public final void onSuccess(final byte[] body) {
        jp.obtarel.sakasho.core.SakashoSystem.post(new Runnable() {
            @Override
            public final void run() {
                // The body bytes become a string through Utf8Codec, so the success callback
                // receives text, not bytes.
                String s = Utf8Codec.decodeUtf8(body);
                successCallback.onSuccess(s);
            }
        }, true);
    }

    @Override
    public final void onFailure(final int code, final String message, final byte[] body) {
        jp.obtarel.sakasho.core.SakashoSystem.post(new Runnable() {
            @Override
            public final void run() {
                int statusCode = code;
                String errorMessage = message;
                byte[] errorBody = body;

                // レスポンス情報をAPIエラー情報に変換
                ApiError apiError = ResponseBuilder.errorFromCode(
                        ResponseBuilder.resolveErrorCode(message, body)
                );
                // When the message and body resolve to a known ApiError, its code and name replace
                // the transport values and the body becomes Utf8Codec.EMPTY_JSON; otherwise the
                // raw code, message and body pass through unchanged.
                if (apiError != null) {
                    statusCode = apiError.getStatusCode();
                    errorMessage = apiError.getMessage();
                    errorBody = Utf8Codec.EMPTY_JSON;
                }

                // API呼び出しキャンセル時はAPIエラーコードを渡さない
                if (statusCode == ApiError.API_CALL_CANCELLED.getStatusCode()) {
                    // This test runs after the translation, so both a raw 608 and a body that
                    // resolves to API_CALL_CANCELLED end here, and errorCallback is not called.
                    jp.obtarel.sakasho.core.SakashoSystem.onApiCallCancelled();
                    return;
                }

                // エラーハンドラ呼び出し
                errorCallback.onError(SakashoError.build(statusCode, errorMessage, errorBody));
            }
        }, true);
    }

    @Override
    public final int getRetryCount() {
        // Reports a retry count of 0 to whatever queries this handler.
        return 0;
    }
}
