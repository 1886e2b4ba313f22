/*
 * Static entry points for push notifications: registering a listener for incoming messages,
 * passing Android intents on to the push layer, registering and unregistering the device, checking
 * registration status, and sending messages to chosen users, to friends or to all users. Listener
 * callbacks are wrapped in a PushNotificationListenerAdapter before being handed to
 * PushNotification. Most request methods follow the shared pattern of a fresh request id, a
 * returned SakashoAPICallContext and an ApiCallbackAdapter carrying the caller's handlers. The
 * three send methods unpack a SakashoPushNotificationPayload into PushNotification's positional
 * arguments and reject a null payload through onError.
 */
package jp.obtarel.sakasho.api;

import android.content.Context;
import android.content.Intent;

import unnamed.ApiError;
import unnamed.PushNotification;
import unnamed.PushNotificationListenerAdapter;
import unnamed.ApiCallbackAdapter;

public class SakashoPushNotification {

    /**
     * Callbacks implemented by the app; an Android Context is passed to the two received callbacks
     * but not to onNewIntent.
     */
    public interface PushNotificationListener {
        public void onForegroundReceived(Context context, SakashoPushNotificationPayload notificationPayload);
        public void onBackgroundReceived(Context context, SakashoPushNotificationPayload notificationPayload);
        public void onNewIntent(SakashoPushNotificationPayload notificationPayload);
    }

    private SakashoPushNotification() {
    }

    /**
     * The listener is wrapped rather than passed directly, and each call hands a new adapter to
     * setNotificationListener.
     */
    public static void setListener(PushNotificationListener listener) {
        PushNotification.setNotificationListener(new PushNotificationListenerAdapter(listener));
    }

    /**
     * Entry point for an Android Intent delivered to the app; it is passed unchanged to
     * PushNotification.handleIntent.
     */
    public static void onNewIntent(Intent intent) {
        PushNotification.handleIntent(intent);
    }

    public static SakashoAPICallContext blockPushNotifications(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PushNotification.unregisterDevice(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Unlike the other requests, no request id is drawn and no context is returned; the adapter is
     * built with id 0.
     */
    public static void acceptPushNotifications(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        PushNotification.registerDevice(new ApiCallbackAdapter(onSuccess, onError, 0));
    }

    public static SakashoAPICallContext getPushNotificationStatus(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PushNotification.checkRegistrationStatus(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * destUserIds is forwarded as given; only the payload is checked for null.
     */
    public static SakashoAPICallContext sendPushNotification(int[] destUserIds, SakashoPushNotificationPayload sakashoPayload, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter cb = new ApiCallbackAdapter(onSuccess, onError, requestId);

        // A null payload is reported as ILLEGAL_ARGUMENT through onError and nothing is sent; the
        // context is still returned.
        if (sakashoPayload == null)
        {
            unnamed.ErrorSender.sendErrorCode(cb, ApiError.ILLEGAL_ARGUMENT, null);
        }
        else
        {
            // Argument order must match sendToUsers: recipients first, then message, time to live,
            // the three iOS fields, the five Android fields and the extras. The friends and
            // all-users variants pass the same sequence without the recipient array.
            PushNotification.sendToUsers(destUserIds
                    , sakashoPayload.getMessage()
                    , sakashoPayload.getTimeToLive()
                    , sakashoPayload.getIOSCategory()
                    , sakashoPayload.getIOSBadgeNumber()
                    , sakashoPayload.getIOSSoundPath()
                    , sakashoPayload.getAndroidMessageTitle()
                    , sakashoPayload.getAndroidCollapseKey()
                    , sakashoPayload.getAndroidLargeIconName()
                    , sakashoPayload.getAndroidLargeIconUrl()
                    , sakashoPayload.getAndroidSmallIconName()
                    , sakashoPayload.getExtras()
                    , cb);
        }
        return ctx;
    }

    public static SakashoAPICallContext sendPushNotificationToFriends(SakashoPushNotificationPayload sakashoPayload, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter cb = new ApiCallbackAdapter(onSuccess, onError, requestId);

        if (sakashoPayload == null)
        {
            unnamed.ErrorSender.sendErrorCode(cb, ApiError.ILLEGAL_ARGUMENT, null);
        }
        else
        {
            PushNotification.sendToFriends(sakashoPayload.getMessage()
                    , sakashoPayload.getTimeToLive()
                    , sakashoPayload.getIOSCategory()
                    , sakashoPayload.getIOSBadgeNumber()
                    , sakashoPayload.getIOSSoundPath()
                    , sakashoPayload.getAndroidMessageTitle()
                    , sakashoPayload.getAndroidCollapseKey()
                    , sakashoPayload.getAndroidLargeIconName()
                    , sakashoPayload.getAndroidLargeIconUrl()
                    , sakashoPayload.getAndroidSmallIconName()
                    , sakashoPayload.getExtras()
                    , cb);
        }
        return ctx;
    }

    /**
     * Same null check and field order as the other senders, but the call goes to sendToAll with no
     * recipient list.
     */
    public static SakashoAPICallContext sendPushNotificationToAllUsers(SakashoPushNotificationPayload sakashoPayload, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter cb = new ApiCallbackAdapter(onSuccess, onError, requestId);

        if (sakashoPayload == null)
        {
            unnamed.ErrorSender.sendErrorCode(cb, ApiError.ILLEGAL_ARGUMENT, null);
        }
        else
        {
            PushNotification.sendToAll(sakashoPayload.getMessage()
                    , sakashoPayload.getTimeToLive()
                    , sakashoPayload.getIOSCategory()
                    , sakashoPayload.getIOSBadgeNumber()
                    , sakashoPayload.getIOSSoundPath()
                    , sakashoPayload.getAndroidMessageTitle()
                    , sakashoPayload.getAndroidCollapseKey()
                    , sakashoPayload.getAndroidLargeIconName()
                    , sakashoPayload.getAndroidLargeIconUrl()
                    , sakashoPayload.getAndroidSmallIconName()
                    , sakashoPayload.getExtras()
                    , cb);
        }
        return ctx;
    }

    public static void registerPushNotificationSettings() {
        PushNotification.release();
    }
}
