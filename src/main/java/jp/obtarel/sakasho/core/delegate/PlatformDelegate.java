/*
 * Forwards a request's outcome to native code through sendToPlatform, keyed by callbackId, and
 * runs both callbacks via SakashoSystem.dispatchToPlatform. Success sends the body decoded as a
 * UTF-8 string. Failure sends a status code plus a response built by ResponseBuilder, after a
 * known ApiError has replaced the HTTP values.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.ApiError;
import unnamed.Utf8Codec;
import unnamed.ResponseBuilder;
import unnamed.ResponseHandler;

public class PlatformDelegate implements ResponseHandler {
  private static final String TAG = PlatformDelegate.class.getSimpleName();

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (UnsatisfiedLinkError e) {
    }
  }

  /**
   * callbackId selects the native receiver, and getRetryCount reports callId as the retry count.
   */
  private int callbackId;
  private int callId;

  public PlatformDelegate(int callbackId, int callId) {
    this.callbackId = callbackId;
    this.callId = callId;
  }

  @Override public final int getRetryCount() {
    return callId;
  }

  /**
   * Only the decoded text is sent here; the overload that carries a status code is used only on
   * failure.
   */
  @Override public final void onSuccess(final byte[] body) {
    SakashoSystem.dispatchToPlatform(new Runnable() {

      @Override public final void run() {
        sendToPlatform(PlatformDelegate.this.callbackId, Utf8Codec.decodeUtf8(body));
      }
    }, true);
  }

  @Override public final void onFailure(final int statusCode, final String message,
      final byte[] body) {
    SakashoSystem.dispatchToPlatform(new Runnable() {

      @Override public final void run() {
        // These local copies let the known-ApiError branch below override the HTTP values without
        // touching the captured final parameters.
        int errorCode = statusCode;
        String errorMsg = message;
        byte[] responseBody = body;

        // When the message and body resolve to a known ApiError, its status and message replace
        // the HTTP ones and the body becomes EMPTY_JSON.
        ApiError code = ResponseBuilder.errorFromCode(ResponseBuilder.resolveErrorCode(errorMsg, responseBody));
        if (code != null) {
          errorCode = code.getStatusCode();
          errorMsg = code.getMessage();
          responseBody = Utf8Codec.EMPTY_JSON;
        }

        // Native code gets no callback for cancelled calls.
        if (errorCode != ApiError.API_CALL_CANCELLED.getStatusCode()) {
          sendToPlatform(PlatformDelegate.this.callbackId, errorCode,
              ResponseBuilder.buildResponseWithBody(errorCode, errorMsg, null, responseBody));
        }
      }
    }, true);
  }

  private static native void sendToPlatform(int callbackId, String message);

  private static native void sendToPlatform(int callbackId, int statusCode, String message);
}
