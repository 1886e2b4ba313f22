/*
 * Handles the response to a request resent after re-login, forwarding results to the original
 * caller's handler through the ReLoginHandler it holds. A second 401 becomes a SESSION_NOT_FOUND
 * error instead of another login, which ends the login-and-resend cycle.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リログイン後のログインAPI呼び出し後の再送をする場合に session が無限ループしないように制御する用.
 */
final class ReLoginRetryHandler implements ResponseHandler {

	final ReLoginHandler reLoginHandler;

	ReLoginRetryHandler(final ReLoginHandler reLoginHandler) {
		this.reLoginHandler = reLoginHandler;
	}

	@Override
	public final void onSuccess(final byte[] content) {
		this.reLoginHandler.handler.onSuccess(content);
	}

	@Override
	public final void onFailure(final int httpSatus, final String msgFromServer, final byte[] content) {
		// Error shaping matches ReLoginHandler's login failure: detail JSON with a message, or
		// just the code and message when the JSON step fails.
		if (ReLoginHandler.isUnauthorized(httpSatus)) {
			final String errorMessage = ResponseBuilder.resolveErrorCode(msgFromServer, content);
			try {
				final JSONObject errjson = ResponseBuilder.extractErrorDetail(content);
				errjson.put("message", errorMessage);
				ErrorSender.sendErrorDetail(this.reLoginHandler.handler, ApiError.SESSION_NOT_FOUND, errjson,
						JsonUtils.extractSakashoParams(content));
			} catch (final JSONException e) {
				ErrorSender.sendErrorCode(this.reLoginHandler.handler, ApiError.SESSION_NOT_FOUND, errorMessage);
			}
		} else {
			this.reLoginHandler.handler.onFailure(httpSatus, msgFromServer, content);
		}
	}

	@Override
	public final int getRetryCount() {
		return this.reLoginHandler.handler.getRetryCount();
	}
}
