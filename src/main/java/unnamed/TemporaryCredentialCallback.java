/*
 * Reads temporary_credential and request_token_session_id from the JSON response. It passes both
 * to Auth.authorizeToken, and AuthorizeTokenCallback handles the result. A parse error or request
 * failure ends the login: it clears the LoginManager in-progress flag and reports to the pending
 * handler.
 */
package unnamed;

import com.mobage.android.social.common.Auth;

import org.json.JSONException;
import org.json.JSONObject;

final class TemporaryCredentialCallback implements ResponseHandler {
    final LoginManager manager;

    TemporaryCredentialCallback(final LoginManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(final byte[] response) {
        final String responseString = Utf8Codec.decodeUtf8(response);
        String tmpCredential, tmpSessionId;
        try {
            final JSONObject jsonResponse = new JSONObject(responseString);
            tmpCredential = jsonResponse.getString("temporary_credential");
            tmpSessionId = jsonResponse.getString("request_token_session_id");
        } catch (JSONException e) {
            final ResponseHandler callback = manager.takeDelegate();
            LoginManager.endLoginProcess();
            // The raw body is included in the message to show what failed to parse.
            ErrorSender.sendErrorMessage(callback, "Can't parse response JSON: "
                    + responseString);
            return;
        }

        Auth.authorizeToken(tmpCredential, new AuthorizeTokenCallback(manager, tmpCredential, tmpSessionId));
    }

    @Override
    public final void onFailure(int httpStatus, String responseBody,
            byte[] responseData)
    {
        final ResponseHandler callback = manager.takeDelegate();
        LoginManager.endLoginProcess();
        if(callback != null) {
            callback.onFailure(httpStatus, responseBody, responseData);
        }
    }

    @Override
    public final int getRetryCount() {
        // The retry count follows the fallback delegate rather than any temporary one, and is 0
        // when no fallback delegate is set.
        if(manager.fallbackDelegate != null) {
            return manager.fallbackDelegate.getRetryCount();
        } else {
            return 0;
        }
    }
}
