/*
 * Wraps a caller's handler so that a 401 triggers a fresh login and a resend of the same request,
 * while other results pass straight through. When SakashoSystem.dependsOnMobage() is true, it logs
 * out and logs in again. If that login cannot start, it polls once a second until no session is
 * reported. Otherwise it creates a new session through PlayerSessionManager. Resends use
 * ReLoginRetryHandler, so a second 401 ends as an error instead of another login.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ReLoginHandler implements ResponseHandler {
	static final String TAG = ReLoginHandler.class.getSimpleName();

	ResponseHandler handler;

	private SakashoRequest request;

	private int sessionId;

	public ReLoginHandler(final ResponseHandler handler, final SakashoRequest request, final int currentSessionId) {
		this.handler = handler;
		this.request = request;
		this.sessionId = currentSessionId;
	}

	@Override
	public final void onSuccess(final byte[] content) {
		handler.onSuccess(content);
	}

	@Override
	public final void onFailure(final int httpSatus, final String msgFromServer, final byte[] body) {
		if (isUnauthorized(httpSatus)) {
			if (SakashoSystem.dependsOnMobage()) {
				SakashoLogin.logout();
				if (!SakashoLogin.loginWithOption(new ResponseHandler() {
					@Override
					public final void onSuccess(final byte[] result) {
						// The request is resent only if no session id was recorded (0) or the
						// current id still equals the recorded one; otherwise the caller gets
						// PLAYER_SESSION_CLOSED.
						if (sessionId == 0 || SakashoRequest.getCurrentSessionId() == sessionId) {
							request.sendDirect(new ReLoginRetryHandler(ReLoginHandler.this));
						} else {
							ErrorSender.sendErrorCode(handler, ApiError.PLAYER_SESSION_CLOSED, null);
						}
					}

					@Override
					public final void onFailure(final int httpStatus, final String errorCode, final byte[] errBody) {
						// A login failure is reported as SESSION_NOT_FOUND with the server detail
						// plus a message; if the detail cannot be edited as JSON, only the code
						// and message are sent.
						final String errorMessage = ResponseBuilder.resolveErrorCode(errorCode, errBody);
						try {
							final JSONObject errjson = ResponseBuilder.extractErrorDetail(errBody);
							errjson.put("message", errorMessage);
							ErrorSender.sendErrorDetail(handler, ApiError.SESSION_NOT_FOUND, errjson,
									JsonUtils.extractSakashoParams(errBody));
						} catch (final JSONException e) {
							ErrorSender.sendErrorCode(handler, ApiError.SESSION_NOT_FOUND, errorMessage);
						}
					}

					@Override
					public final int getRetryCount() {
						return handler.getRetryCount();
					}
				}, true)) {
					// When loginWithOption returns false, the call does not fail at once; it falls
					// back to the polling in retryLogin.
					retryLogin(10);
				}
			} else {
				PlayerSessionManager.loginAndCreateSession(new ResponseHandler() {
					@Override
					public final void onSuccess(final byte[] result) {
						request.sendDirect(new ReLoginRetryHandler(ReLoginHandler.this));
					}

					@Override
					public final void onFailure(final int httpStatus, final String errorCode, final byte[] errBody) {
						final String errorMessage = ResponseBuilder.resolveErrorCode(errorCode, errBody);
						try {
							final JSONObject errjson = ResponseBuilder.extractErrorDetail(errBody);
							errjson.put("message", errorMessage);
							ErrorSender.sendErrorDetail(handler, ApiError.SESSION_NOT_FOUND, errjson,
									JsonUtils.extractSakashoParams(errBody));
						} catch (final JSONException e) {
							ErrorSender.sendErrorCode(handler, ApiError.SESSION_NOT_FOUND, errorMessage);
						}
					}

					@Override
					public final int getRetryCount() {
						return handler.getRetryCount();
					}
				});
			}
		} else {
			handler.onFailure(httpSatus, msgFromServer, body);
		}
	}

	@Override
	public final int getRetryCount() {
		return handler.getRetryCount();
	}

	private void retryLogin(final int waitCount) {
		// For example, with waitCount 10, each check that still sees a session lowers the count.
		// After ten such checks, about ten seconds, the caller gets NETWORK_ERROR, while the first
		// check with no session resends the request.
		if (0 < waitCount) {
			SakashoSystem.getHandler().postDelayed(new Runnable() {
				@Override
				public final void run() {
					if (SakashoLogin.hasSession()) {
						retryLogin(waitCount - 1);
					} else {
						request.sendDirect(new ReLoginRetryHandler(ReLoginHandler.this));
					}
				}
			}, 1000l);
		} else {
			ErrorSender.sendErrorCode(handler, ApiError.NETWORK_ERROR, null);
		}
	}

	static boolean isUnauthorized(final int httpStatus) {
		return httpStatus == 401;
	}
}
