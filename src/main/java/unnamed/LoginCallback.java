/*
 * Continues a login after the session reset that LoginManager.login starts. On success it stores
 * the caller's handler as the LoginManager fallback delegate. It then requests
 * /v1/session/temporary_credential for TemporaryCredentialCallback. A reset failure goes straight
 * to the caller.
 */
package unnamed;

import jp.obtarel.sakasho.core.network.SakashoRequest;

final class LoginCallback implements ResponseHandler {
    final LoginManager manager;
    final ResponseHandler callback;

    LoginCallback(LoginManager manager, ResponseHandler callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(byte[] response) {
        manager.setDelegate(callback, false);

        final SakashoRequest request = new SakashoRequest();
        request
            .setApiPath("/v1/session/temporary_credential")
            .sendDirect(new TemporaryCredentialCallback(manager));
    }

    @Override
    public final void onFailure(int httpStatus, String responseBody,
            byte[] responseData) {
        // The caller may be null, in which case the failure is dropped.
        if(callback != null) {
            callback.onFailure(httpStatus, responseBody, responseData);
        }
    }

    @Override
    public final int getRetryCount() {
        if(callback != null) {
            return callback.getRetryCount();
        } else {
            return 0;
        }
    }
}
