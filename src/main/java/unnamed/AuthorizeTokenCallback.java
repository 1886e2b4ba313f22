/*
 * Handles the outcome of Auth.authorizeToken, which TemporaryCredentialCallback starts. On success
 * it posts the verifier, together with the temporary credential and request-token session id it
 * was built with, to /v1/session/session, and SessionCallback takes the reply. On error the login
 * ends.
 */
package unnamed;

import com.mobage.android.social.common.Auth;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthorizeTokenCallback implements Auth.OnAuthorizeTokenComplete {
    final LoginManager manager;
    final String tmpCredential;
    final String tmpSessionId;

    AuthorizeTokenCallback(final LoginManager manager, final String tmpCredential, final String tmpSessionId) {
        this.manager = manager;
        this.tmpCredential = tmpCredential;
        this.tmpSessionId = tmpSessionId;
    }

    public final void onSuccess(String verifier) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("oauth_verifier", verifier);
            jsonObject.put("temporary_credential", tmpCredential);
            jsonObject.put("request_token_session_id", tmpSessionId);
        } catch(JSONException e) {
            // Each failure path takes the pending handler before it clears the LoginManager
            // in-progress flag. This way the caller that started the login receives the error, and
            // a new login can begin afterwards.
            final ResponseHandler callback = manager.takeDelegate();
            LoginManager.endLoginProcess();
            ErrorSender.sendErrorMessage(callback, e.getMessage());
            return;
        }
        new SakashoRequest()
            .setApiPath("/v1/session/session")
            .addDeviceData(true)
            .setHttpMethod(1)
            .setRequestBody(new RawRequestBody(jsonObject.toString()))
            .sendDirect(new SessionCallback(manager));
    }

    public final void onError(com.mobage.android.Error error) {
        final ResponseHandler callback = manager.takeDelegate();
        LoginManager.endLoginProcess();
        MobageErrorSender.sendMobageError(callback, error);
    }
}
