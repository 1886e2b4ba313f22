/*
 * Success bodies go through the native cookResponse, and one it rejects is reported through
 * ErrorSender as NETWORK_ERROR carrying the exception message. Failure bodies are normalized so
 * the wrapped onFailure gets the original body, a decoded body or EMPTY_JSON. The class can only
 * load if the native initializeNative returns true.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.InvalidResponseException;

import unnamed.ApiError;
import unnamed.ErrorSender;
import unnamed.Utf8Codec;
import unnamed.ResponseHandler;

/**
 * Wraps a ResponseHandler. Bodies are decoded natively on the main thread, then handed to the
 * wrapped callback on the Unity thread or the callback handler.
 */
public class CookedResponseDelegate implements ResponseHandler {
  private static final String TAG = CookedResponseDelegate.class.getSimpleName();

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (UnsatisfiedLinkError e) {
    }

    // A failed library load above is ignored, but a false result here throws from the static
    // initializer, so the class cannot be used at all afterwards.
    if (!initializeNative()) {
      throw new RuntimeException(
          "initializeNative() failed: " + CookedResponseDelegate.class.getSimpleName());
    }
  }

  ResponseHandler delegate = null;

  public CookedResponseDelegate(ResponseHandler callback) {

    delegate = callback;
  }

  private static void postOnMainThread(Runnable r) {
    SakashoSystem.getMainHandler().post(r);
  }

  /**
   * Runs the task inline on the calling thread when already on the Unity thread; otherwise queues
   * it on the callback handler.
   */
  private static void postToUnityThread(Runnable r) {
    if (SakashoSystem.isOnUnity()) {
      r.run();

    } else {
      SakashoSystem.getCallbackHandler().post(r);
    }
  }

  @Override public final int getRetryCount() {
    return this.delegate.getRetryCount();
  }

  @Override public final void onSuccess(final byte[] body) {

    CookedResponseDelegate.postOnMainThread(new Runnable() {

      @Override public final void run() {
        try {
          final byte[] cooked = CookedResponseDelegate.this.cookResponse(body);
          CookedResponseDelegate.postToUnityThread(new Runnable() {

            @Override public final void run() {
              CookedResponseDelegate.this.delegate.onSuccess(cooked);
            }
          });
        } catch (final InvalidResponseException e) {
          // A rejected body never reaches the wrapped onSuccess; the wrapped handler gets a
          // NETWORK_ERROR through ErrorSender instead.
          CookedResponseDelegate.postToUnityThread(new Runnable() {
            @Override public final void run() {
              ErrorSender.sendErrorCode(CookedResponseDelegate.this.delegate,
                  ApiError.NETWORK_ERROR, e.getMessage());
            }
          });
        }
      }
    });
  }

  @Override public final void onFailure(final int statusCode, final String message,
      final byte[] body) {

    CookedResponseDelegate.postOnMainThread(new Runnable() {

      @Override public final void run() {
        byte[] cooked;
        // A null or empty body becomes EMPTY_JSON, and a body whose first byte is '{' passes
        // through unchanged. Anything else is decoded natively, and a decode failure also falls
        // back to EMPTY_JSON, so the status code and message still reach the handler.
        if (body == null || body.length == 0) {
          cooked = Utf8Codec.EMPTY_JSON;
        } else {
          if (body[0] == '{') {
            cooked = body;
          } else {
            try {
              cooked = CookedResponseDelegate.this.cookResponse(body);
            } catch (InvalidResponseException e) {
              cooked = Utf8Codec.EMPTY_JSON;
            }
          }
        }

        // A final copy is needed because cooked may be assigned twice on the decode-failure path,
        // which keeps it from being captured by the inner Runnable.
        final byte[] result = cooked;
        CookedResponseDelegate.postToUnityThread(new Runnable() {

          @Override public final void run() {
            CookedResponseDelegate.this.delegate.onFailure(statusCode, message, result);
          }
        });
      }
    });
  }

  private native byte[] cookResponse(final byte[] arg) throws InvalidResponseException;

  private native static boolean initializeNative();
}
