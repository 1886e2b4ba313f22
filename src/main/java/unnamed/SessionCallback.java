/*
 * Finishes the login when the session request answers. On success it needs both a session id from
 * SakashoRequest and an integer player_id in the body. It then stores the player id, updates the
 * login session, clears the response cache and hands the raw response to the pending handler.
 * Every path clears the LoginManager in-progress flag, and failures go to that same handler.
 */
package unnamed;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionCallback implements ResponseHandler {
    final LoginManager manager;

    SessionCallback(final LoginManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(final byte[] response) {
        // The handler is taken first so that every exit path, including the error paths, reports
        // to the same one.
        final ResponseHandler callback = manager.takeDelegate();

        final String playerSessionId;
        playerSessionId = SakashoRequest.getSessionId();
        if(playerSessionId == null) {
            LoginManager.endLoginProcess();
            ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_CLIENT_ERROR, null);
            return;
        }

        try {
            final JSONObject jsonResponse = new JSONObject(Utf8Codec.decodeUtf8(response));
            SakashoRequest.setPlayerId(jsonResponse.getInt("player_id"));
        } catch(JSONException e) {
            LoginManager.endLoginProcess();
            ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_SERVER_ERROR, null);
            return;
        }

        SakashoLogin.updateSessionId(playerSessionId);
        // The response cache is cleared and the login flag is dropped before the caller's
        // onSuccess runs.
        ResponseCache.instance.clear();
        LoginManager.endLoginProcess();
        if(callback != null) {
            callback.onSuccess(response);
        }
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
        if(manager.fallbackDelegate != null) {
            return manager.fallbackDelegate.getRetryCount();
        } else {
            return 0;
        }
    }
}
