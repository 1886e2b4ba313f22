package jp.obtarel.sakasho.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import unnamed.PushMessageReceiver;

/**
 * The receiver of push messages. A message goes to the listener: to onForegroundReceived while
 * the app is in front, else to onBackgroundReceived. Without a listener set, PushMessageReceiver
 * shows the messages.
 */
public class SakashoPushNotificationReceiver extends BroadcastReceiver {

  public interface Listener {
    void onForegroundReceived(Context context, Intent intent);

    void onBackgroundReceived(Context context, Intent intent);

    void onNewIntent(Intent intent);
  }

  private static Listener listener = new PushMessageReceiver();

  public static void setListener(Listener newListener) {
    listener = newListener;
  }

  /**
   * Passes on the intent an opened notification started the app with.
   */
  public static void onNewIntent(Intent intent) {
    listener.onNewIntent(intent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String type = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
    if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type) || intent.getExtras() == null) {
      return;
    }
    if (isInForeground(context)) {
      listener.onForegroundReceived(context, intent);
    } else {
      listener.onBackgroundReceived(context, intent);
    }
  }

  private static boolean isInForeground(Context context) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        if (process.processName.equals(context.getPackageName())) {
          return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
      }
    }
    return false;
  }
}
