/*
 * Wraps push-notification setup and sending for the app. Most operations report
 * UNSUPPORTED_API_CALLED, or do nothing, when SakashoSystem.dependsOnMobage() is true, and device
 * and send operations then run the GcmRegistration.checkPlayServices test. Register and unregister
 * first fetch the player status through PlayerSessionManager.checkStatusKeepData, then call
 * DeviceTokenApi. Each token call is wrapped in a small forwarding callback that stores or clears
 * the server version in GcmRegistration on success. That server-version marker and the local push
 * flag are the shared state that decide whether a token request is sent. All three send methods
 * build one JSON body in sendPush.
 */
package unnamed;

import android.content.Intent;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {
  private final static String TAG = PushNotification.class.getSimpleName();

  /**
   * Convert collapse_key value.
   *
   * @param collapseKey GCM collapse key.
   * @return collapse key, null if requires no collapse key.
   */
  public static String normalizeCollapseKey(String collapseKey) {
    // Example: "do_not_collapse" yields null, while any other value, null included, is returned
    // unchanged.
    return "do_not_collapse".equals(collapseKey) ? null : collapseKey;
  }

  public static void setNotificationListener(SakashoPushNotificationReceiver.Listener listener) {
    // In that mode the listener is silently ignored rather than reported as unsupported.
    if (SakashoSystem.dependsOnMobage()) {
      return;
    }

    SakashoPushNotificationReceiver.setListener(listener);
  }

  /**
   * Reports true unconditionally; support is tested separately inside each operation.
   */
  public static boolean isAvailable() {
    return true;
  }

  /**
   * @return null on Mobage, otherwise a callback that stores the sender id and registers with it.
   */
  public static ResponseCallbacks.JsonCallback createSenderIdCallback() {
    // The null return means there is no sender-id step in this mode.
    if (SakashoSystem.dependsOnMobage()) {
      return null;
    }
    return new ResponseCallbacks.JsonCallback() {
      @Override
      public void onSuccess(JSONObject json) throws JSONException {
        String senderId = JsonUtils.getStringOrNull(json, "android_gms_sender_id");
        // A missing sender id means nothing is stored and registration is not started.
        if (senderId != null) {
          GcmRegistration.storeSenderId(senderId);
          GcmRegistration.registerGcm();
        }
      }
    };
  }

  public static void handleIntent(Intent intent) {
    // Intents are dropped when dependsOnMobage() is true.
    if (!SakashoSystem.dependsOnMobage()) {
      SakashoPushNotificationReceiver.onNewIntent(intent);
    }
  }

  /**
   * Turns push off for this device. The callback is used directly in the status handlers, so it
   * must be non-null.
   */
  public static void unregisterDevice(final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    if (!GcmRegistration.checkPlayServices()) {
      ErrorSender.sendErrorCode(callback, ApiError.GCM_NOT_SUPPORTED, null);
      return;
    }

    // The token request runs only after the status call succeeds for a created player.
    PlayerSessionManager.checkStatusKeepData(new ResponseHandler() {
      @Override
      public void onSuccess(byte[] response) {
        String memberStatus = Utf8Codec.decodeUtf8(response);
        JSONObject json;
        try {
          // A status body that is not JSON is reported as INTERNAL_CLIENT_ERROR rather than passed
          // through.
          json = new JSONObject(memberStatus);
        } catch (JSONException e) {
          ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_CLIENT_ERROR, null);
          return;
        }
        int isPlayerCreated = JsonUtils.getInteger(json, "is_created");
        // is_created other than 1 means no player yet: the caller gets an empty JSON success and
        // no token call is made.
        if (isPlayerCreated != 1) {
          callback.onSuccess(Utf8Codec.encodeUtf8("{}"));
          return;
        }
        // The local push flag is turned off before the token request, so it stays off even if that
        // request fails. PushCancelCallback clears the stored server version only on success.
        GcmRegistration.disablePlayerPushNotification();
        DeviceTokenApi.unregisterDeviceToken(
            GcmRegistration.getRegistrationId(),
            new PushCancelCallback(callback));
      }

      @Override
      public void onFailure(int statusCode, String errorMessage, byte[] response) {
        // A failed status call is forwarded unchanged, so no token request runs.
        callback.onFailure(statusCode, errorMessage, response);
      }

      @Override
      public int getRetryCount() {
        // The status request retries as often as the caller's handler allows.
        return callback.getRetryCount();
      }
    });
  }

  /**
   * Turns push on for this device, with the same checks and non-null callback requirement as
   * unregisterDevice.
   */
  public static void registerDevice(final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    if (!GcmRegistration.checkPlayServices()) {
      ErrorSender.sendErrorCode(callback, ApiError.GCM_NOT_SUPPORTED, null);
      return;
    }

    PlayerSessionManager.checkStatusKeepData(new ResponseHandler() {
      @Override
      public void onSuccess(byte[] response) {
        String memberStatus = Utf8Codec.decodeUtf8(response);
        JSONObject json;
        try {
          json = new JSONObject(memberStatus);
        } catch (JSONException e) {
          ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_CLIENT_ERROR, null);
          return;
        }
        int isPlayerCreated = JsonUtils.getInteger(json, "is_created");
        if (isPlayerCreated != 1) {
          callback.onSuccess(Utf8Codec.encodeUtf8("{}"));
          return;
        }
        // When the server version is not current, the push flag is turned on and the token is sent
        // to registerDeviceToken. PushSetupCallback stores the server version on success.
        // Otherwise nothing is sent.
        if (!GcmRegistration.isServerVersionCurrent()) {
          GcmRegistration.enablePlayerPushNotification();
          DeviceTokenApi.registerDeviceToken(
              GcmRegistration.getRegistrationId(),
              new PushSetupCallback(callback));
          return;
        }

        // The server version is already current, so no request is sent.
        callback.onSuccess(Utf8Codec.EMPTY_JSON);
      }

      @Override
      public void onFailure(int statusCode, String errorMessage, byte[] response) {
        callback.onFailure(statusCode, errorMessage, response);
      }

      @Override
      public int getRetryCount() {
        return callback.getRetryCount();
      }
    });
  }

  /**
   * Unlike register and unregister, this skips the player-status check and calls the callback
   * directly.
   */
  public static void checkRegistrationStatus(ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    if (!GcmRegistration.checkPlayServices()) {
      ErrorSender.sendErrorCode(callback, ApiError.GCM_NOT_SUPPORTED, null);
      return;
    }
    // Brings the device token on the server in line with the local push setting, then reports
    // the local setting.
    final ResponseHandler chainedCallback = new ResponseHandler() {
      @Override
      public void onSuccess(byte[] response) {
        // Reached only after a token request succeeds or when none is needed; token failures go to
        // onFailure instead.
        JSONObject json = new JSONObject();
        try {
          // is_accepted is read from the local flag, so it reports the setting, not whether a
          // request was just sent.
          if (GcmRegistration.isPlayerPushEnabled()) {
            json.put("is_accepted", 1);
          } else {
            json.put("is_accepted", 0);
          }
        } catch (JSONException e) {
          // A JSON error here goes out as a plain message rather than an error code.
          ErrorSender.sendErrorMessage(callback, "Can't create json when check status");
          return;
        }
        callback.onSuccess(Utf8Codec.encodeUtf8(json.toString()));
      }

      @Override
      public void onFailure(int statusCode, String errorMessage, byte[] response) {
        callback.onFailure(statusCode, errorMessage, response);
      }

      @Override
      public int getRetryCount() {
        return callback.getRetryCount();
      }
    };
    // Push on with a stale server version registers the token, and push off with a current server
    // version unregisters it. The two remaining combinations already agree and go straight to the
    // report.
    if (GcmRegistration.isPlayerPushEnabled()
        && !GcmRegistration.isServerVersionCurrent()) {
      DeviceTokenApi.registerDeviceToken(
          GcmRegistration.getRegistrationId(),
          new PushRegisterCallback(chainedCallback));
    } else if (!GcmRegistration.isPlayerPushEnabled()
        && GcmRegistration.isServerVersionCurrent()) {
      DeviceTokenApi.unregisterDeviceToken(
          GcmRegistration.getRegistrationId(),
          new PushUnregisterCallback(chainedCallback));
    } else {
      // The empty body is ignored, because onSuccess builds its own reply.
      chainedCallback.onSuccess(Utf8Codec.EMPTY_JSON);
    }
  }

  public static boolean hasCollapseKey(String key) {
    // No request is made; the answer comes only from GcmRegistration.
    return GcmRegistration.isRegistrationCurrent(key);
  }

  public static void sendToUsers(int[] userIds, String message, Integer timeToLive,
      String category, Integer badge, String sound,
      String messageTitle, String collapseKey,
      String largeIconName, String largeIconUrl, String smallIconName,
      String extras, ResponseHandler callback) {

    // A missing or empty id array is rejected as ILLEGAL_ARGUMENT before any other check.
    try {
      Validate.requireNonEmptyInts(userIds);
    } catch (IllegalArgumentException e) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }
    // More than 1000 ids is refused; exactly 1000 passes.
    if (1000 < userIds.length) {
      ErrorSender.sendErrorCode(callback, ApiError.REQUEST_PARAMETER_NOT_ALLOWED, null);
      return;
    }
    // Example: ids {5, 12, 7} give recipient "5,12,7".
    StringBuilder recipient = new StringBuilder();
    for (int i = 0; i < userIds.length; ++i) {
      if (i > 0) {
        recipient.append(',');
      }
      recipient.append(userIds[i]);
    }

    sendPush(recipient.toString(), message, timeToLive, category, badge, sound,
        messageTitle, collapseKey, largeIconName, largeIconUrl, smallIconName,
        extras, callback);
  }

  public static void sendToFriends(String message, Integer timeToLive, String category, Integer badge,
      String sound, String messageTitle, String collapseKey,
      String largeIconName, String largeIconUrl, String smallIconName,
      String extras, ResponseHandler callback) {
    // The fixed recipient "@friends" replaces a user list; all other fields pass through to
    // sendPush unchanged.
    sendPush("@friends", message, timeToLive, category, badge, sound, messageTitle,
        collapseKey, largeIconName, largeIconUrl, smallIconName, extras, callback);
  }

  public static void sendToAll(String message, Integer timeToLive, String category, Integer badge,
      String sound, String messageTitle, String collapseKey,
      String largeIconName, String largeIconUrl, String smallIconName,
      String extras, ResponseHandler callback) {
    // Same as sendToFriends, but with the fixed recipient "@all".
    sendPush("@all", message, timeToLive, category, badge, sound, messageTitle,
        collapseKey, largeIconName, largeIconUrl, smallIconName, extras, callback);
  }

  public static void release() {
  }

  public static void reset() {
  }

  //
  // Private methods
  //

  private static void sendPush(String recipient, String message,
      Integer timeToLive, String category, Integer badge,
      String sound,
      String messageTitle, String collapseKey,
      String largeIconName, String largeIconUrl, String smallIconName,
      String extras, ResponseHandler callback) {

    // These checks live here, so all three send methods get them; sendToUsers validates its ids
    // before reaching this point.
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    if (!GcmRegistration.checkPlayServices()) {
      ErrorSender.sendErrorCode(callback, ApiError.GCM_NOT_SUPPORTED, null);
      return;
    }

    JSONObject extrasObj = null;
    try {
      // Null or empty extras leave the key out. Non-empty extras must be a JSON object string, or
      // the whole send fails as ILLEGAL_ARGUMENT.
      if (extras == null || extras.length() <= 0) {
        // Don't set the parameter.
      } else {
        extrasObj = new JSONObject(extras);
      }

      JSONObject param = new JSONObject();
      // recipient_id and message are always put; with org.json, putting a null message leaves that
      // key out of the body.
      param.put("recipient_id", recipient);
      param.put("message", message);

      // Boxed Integer fields are added only when non-null. The string fields from sound onward
      // must also be non-empty, so an empty string is treated like null.
      if (timeToLive != null) {
        param.put("time_to_live", timeToLive);
      }
      if (extrasObj != null) {
        param.put("extras", extrasObj);
      }
      if (category != null) {
        param.put("category", category);
      }
      if (badge != null) {
        param.put("badge", badge);
      }

      if (sound != null && 0 < sound.length()) {
        param.put("sound", sound);
      }
      if (messageTitle != null && 0 < messageTitle.length()) {
        param.put("message_title", messageTitle);
      }
      if (collapseKey != null && 0 < collapseKey.length()) {
        param.put("collapse_key", collapseKey);
      }
      if (largeIconUrl != null && 0 < largeIconUrl.length()) {
        param.put("large_icon_url", largeIconUrl);
      }
      if (largeIconName != null && 0 < largeIconName.length()) {
        param.put("large_icon_name", largeIconName);
      }
      if (smallIconName != null && 0 < smallIconName.length()) {
        param.put("small_icon_name", smallIconName);
      }

      String body =
          param.toString();
      StringBuilder path = new StringBuilder();
      path.append("/v1/push_notification");

      // Posted with HTTP method code 1 and the JSON body; the response goes straight to the
      // caller's callback.
      new SakashoRequest()
          .setApiPath(path.toString())
          .setRequestBody(new CookedRequestBody(body))
          .setHttpMethod(1)
          .send(new CookedResponseDelegate(callback));
    } catch (JSONException e) {
      // Any JSON failure, whether from parsing extras or building the body, becomes
      // ILLEGAL_ARGUMENT and no request is sent.
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
    }
  }

  /**
   * Wraps the caller's handler for unregisterDevice. It forwards every call and clears the stored
   * server version only on success.
   */
  private static class PushCancelCallback implements ResponseHandler {

    final ResponseHandler callback;

    PushCancelCallback(ResponseHandler callback) {
      this.callback = callback;
    }

    @Override
    public int getRetryCount() {
      return callback.getRetryCount();
    }

    @Override
    public void onSuccess(byte[] response) {
      // Cleared before forwarding, so the caller's success handler already sees the cleared state.
      GcmRegistration.clearServerVersion();
      callback.onSuccess(response);
    }

    @Override
    public void onFailure(int statusCode, String errorMessage, byte[] response) {
      callback.onFailure(statusCode, errorMessage, response);
    }
  }

  /**
   * Wraps the chained status handler of checkRegistrationStatus, so the server version is stored
   * before is_accepted is reported.
   */
  private static class PushRegisterCallback implements ResponseHandler {

    final ResponseHandler callback;

    PushRegisterCallback(ResponseHandler callback) {
      this.callback = callback;
    }

    @Override
    public int getRetryCount() {
      return callback.getRetryCount();
    }

    @Override
    public void onSuccess(byte[] response) {
      // Forwards like PushCancelCallback, but stores the server version on success.
      GcmRegistration.storeServerVersion();
      callback.onSuccess(response);
    }

    @Override
    public void onFailure(int statusCode, String errorMessage, byte[] response) {
      callback.onFailure(statusCode, errorMessage, response);
    }
  }

  /**
   * Same behaviour as PushRegisterCallback, but registerDevice uses it to wrap the caller's own
   * handler.
   */
  private static class PushSetupCallback implements ResponseHandler {

    final ResponseHandler callback;

    PushSetupCallback(ResponseHandler callback) {
      this.callback = callback;
    }

    @Override
    public int getRetryCount() {
      return callback.getRetryCount();
    }

    @Override
    public void onSuccess(byte[] response) {
      // Forwards like PushCancelCallback, but stores the server version on success.
      GcmRegistration.storeServerVersion();
      callback.onSuccess(response);
    }

    @Override
    public void onFailure(int statusCode, String errorMessage, byte[] response) {
      callback.onFailure(statusCode, errorMessage, response);
    }
  }

  /**
   * Used by the unregister branch of checkRegistrationStatus. It wraps the chained status handler,
   * so the version is cleared before is_accepted is built.
   */
  private static class PushUnregisterCallback implements ResponseHandler {

    final ResponseHandler callback;

    PushUnregisterCallback(ResponseHandler callback) {
      this.callback = callback;
    }

    @Override
    public int getRetryCount() {
      return callback.getRetryCount();
    }

    @Override
    public void onSuccess(byte[] response) {
      // Forwards like PushCancelCallback and clears the server version on success.
      GcmRegistration.clearServerVersion();
      callback.onSuccess(response);
    }

    @Override
    public void onFailure(int statusCode, String errorMessage, byte[] response) {
      callback.onFailure(statusCode, errorMessage, response);
    }
  }

  /**
   * Every member is static, so no instance is ever made.
   */
  private PushNotification() {
  }
}
