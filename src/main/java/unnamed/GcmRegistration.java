/*
 * Obtains and keeps a Google Cloud Messaging registration id for the app, along with related push
 * settings and saved values. registerGcm checks Google Play services and reads any saved id
 * through getRegistrationId. When none is usable, it starts a background task that registers with
 * the stored sender id and saves the result through storeRegistrationId. The static
 * registrationId, gcmClient and registrationLock are shared by these steps, and getRegistrationId
 * waits up to ten seconds while the write lock is held. A saved id is tied to the app's
 * versionCode, so after an app update it counts as missing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.obtarel.sakasho.core.SakashoSystem;

public class GcmRegistration {
    final static String TAG = GcmRegistration.class.getSimpleName();
    static String registrationId;
    static ReentrantReadWriteLock registrationLock = new ReentrantReadWriteLock();
    static GoogleCloudMessaging gcmClient;

    private GcmRegistration() {
    }

    /**
     * Returns true on every path, including when there is no current activity or Play services are
     * unavailable, so the result does not tell whether registration happened; the registration
     * itself runs later and only when no usable saved id exists.
     */
    public static boolean registerGcm() {
        final Activity activity = SakashoSystem.getCurrentActivity();

        if (activity != null) {
            // read info from preference
            // check Play services
            if(checkPlayServices()) {
                gcmClient = GoogleCloudMessaging.getInstance(activity);
                // An empty string here means that no id was saved or that it was saved under
                // another app version, and either case starts a new registration.
                registrationId = getRegistrationId();

                //If there is no registration id, registration is needed
                if (registrationId.isEmpty()) {
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The write lock is taken on the UI thread, and
                                // storeRegistrationId, or a failed register, releases it there. A
                                // ReentrantReadWriteLock write lock can only be unlocked by the
                                // thread that holds it.
                                SakashoSystem.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        registrationLock.writeLock().lock();
                                    }
                                });
                                // gcmClient is static, so if it is null when the task runs it is
                                // looked up again from the current activity.
                                if (gcmClient == null) {
                                    gcmClient = GoogleCloudMessaging.getInstance(SakashoSystem.getCurrentActivity());
                                }
                                // register blocks on the network, which is why it runs in
                                // doInBackground; an IOException skips storing and leads to the
                                // release below.
                                registrationId = gcmClient.register(getSenderId());
                                storeRegistrationId(SakashoSystem.getCurrentActivity(), registrationId);

                            } catch (IOException ex) {
                                SakashoSystem.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        registrationLock.writeLock().unlock();
                                    }
                                });
                            }

                            return null;
                        }
                    };
                    // The task is only started here; registerGcm returns without waiting for it.
                    task.execute(null, null, null);
                }
            }
        }
        return true;
    }

    /**
     * Player push counts as enabled only when the setting holds exactly "yes":
     * enablePlayerPushNotification writes that value and disablePlayerPushNotification removes it,
     * so a missing setting reads as disabled.
     */
    public static boolean isPlayerPushEnabled() {
        String isEnabled = SakashoSystem.getSetting("sakasho_android_player_push_notification_key");
        return isEnabled != null && isEnabled.equals("yes");
    }

    /**
     * Compares the stored server push version with the running versionCode as decimal text; at
     * versionCode 12 only the stored string "12" matches. With no current activity or no stored
     * version the result is false.
     */
    public static boolean isServerVersionCurrent() {
        boolean result = false;
        Activity currentActivity = SakashoSystem.getCurrentActivity();
        if (currentActivity != null) {
            String version = SakashoSystem.getSetting("sakasho_android_server_push_notification_version_key");
            if (version != null)
                result = version.equals(String.valueOf(getAppVersion(currentActivity)));
        }
        return result;
    }

    /**
     * If the Play services problem is one the user can fix, the error dialog is shown on the UI
     * thread with request code 9000; otherwise the current activity is finished. Both cases return
     * false, as does having no current activity.
     */
    public static boolean checkPlayServices() {
        final Activity currentActivity = SakashoSystem.getCurrentActivity();
        if (currentActivity != null) {
            final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentActivity);

            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    SakashoSystem.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = SakashoSystem.getCurrentActivity();
                            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
                        }
                    });
                } else {
                    currentActivity.finish();
                }
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    // Get registrationId from local storage
    public static String getRegistrationId() {
        try {
            // Taking and at once releasing the read lock makes the caller wait, for at most ten
            // seconds, while the write lock is held; on timeout or interruption it goes on and
            // reads the saved values anyway.
            if (registrationLock.readLock().tryLock(10, TimeUnit.SECONDS))
                registrationLock.readLock().unlock();
        } catch (InterruptedException ignored) {
        }

        String registrationId = SakashoSystem.getSavedValue("sakasho_android_registration_id");
        if (registrationId == null) {
            return "";
        }

        // A saved id is only valid for the versionCode it was saved under: an id saved at version
        // 5 is returned as "" once the app is at version 6, and registerGcm then registers again.
        String registrationIdAppVersion = SakashoSystem.getSavedValue("sakasho_android_registration_id_app_version");
        Activity activity = SakashoSystem.getCurrentActivity();
        if ((Integer.parseInt(registrationIdAppVersion) != getAppVersion(activity))) {
            return "";
        }
        return registrationId;
    }

    // Store registrationId and update AppVersion
    public static boolean storeRegistrationId(Context context, String regId) {
        // Because && short-circuits, the app version is written only when saving the id succeeded.
        boolean success = SakashoSystem.saveValue(context, "sakasho_android_registration_id", regId);
        success = success && SakashoSystem.saveValue(context, "sakasho_android_registration_id_app_version", String.valueOf(getAppVersion(context)));

        // The unlock is posted to the UI thread, and the IllegalMonitorStateException it throws
        // when that thread holds no write lock is swallowed, so calling this outside a
        // registration does not fail.
        SakashoSystem.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    registrationLock.writeLock().unlock();
                } catch (IllegalMonitorStateException e) {
                }
            }
        });
        return success;
    }

    public static void enablePlayerPushNotification() {
        SakashoSystem.putSetting("sakasho_android_player_push_notification_key", "yes");
    }

    public static void disablePlayerPushNotification() {
        SakashoSystem.removeSetting("sakasho_android_player_push_notification_key");
    }

    /**
     * Reads versionCode for the app's own package and turns NameNotFoundException into an
     * unchecked RuntimeException, so callers handle no checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Can not happen, Could not get package name: " + e);
        }
    }

    /**
     * Copies the app version saved beside the registration id into the server version setting,
     * which isServerVersionCurrent later compares with the running versionCode and
     * clearServerVersion removes.
     */
    public static boolean storeServerVersion() {
        String current_app_version_id =  SakashoSystem.getSavedValue("sakasho_android_registration_id_app_version");
        return SakashoSystem.putSetting("sakasho_android_server_push_notification_version_key", current_app_version_id);
    }

    public static boolean storeSenderId(String senderId) {
        return SakashoSystem.putSetting("sakasho_android_sender_id", senderId);
    }

    public static String getSenderId() {
        return SakashoSystem.getSetting("sakasho_android_sender_id");
    }

    public static boolean clearServerVersion() {
        return SakashoSystem.removeSetting("sakasho_android_server_push_notification_version_key");
    }

    /**
     * The result is true only when all five checks return true.
     */
    public static boolean isRegistrationCurrent(String newSenderId) {
        // every call is made, whatever the earlier results
        boolean result = SakashoSystem.checkSavedValue("sakasho_android_registration_id");
        result &= SakashoSystem.checkSavedValue("sakasho_android_registration_id_app_version");
        result &= SakashoSystem.checkSetting(newSenderId, "sakasho_android_sender_id");
        result &= SakashoSystem.checkSetting(newSenderId, "sakasho_android_player_push_notification_key");
        result &= SakashoSystem.checkSetting(newSenderId, "sakasho_android_server_push_notification_version_key");

        return result;
    }

}
