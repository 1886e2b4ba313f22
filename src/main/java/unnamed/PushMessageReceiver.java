/*
 * Shows incoming push messages: a centred long toast while the app is in the foreground and a
 * system notification otherwise. For a background message, the extras supply the title, the text
 * and a small icon name. They can also supply a large icon, either as a URL downloaded on a
 * background task or as a drawable name. The notification id comes from a shared counter unless
 * the message has a collapse key, so messages with the same normalised key replace one another
 * while unkeyed ones stack.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

public class PushMessageReceiver implements SakashoPushNotificationReceiver.Listener {
    private final static String TAG = PushMessageReceiver.class.getSimpleName();

    private static int notificationCount = 0;

    /**
     * Synchronized so two messages arriving together cannot take the same number. The counter
     * starts at 0 and is pre-incremented, so the first unkeyed message gets id 1 and the next gets
     * id 2. Keyed messages pass the key as the notify tag, so id 0 stays distinct per key.
     */
    private static synchronized int nextNotificationId(String collapseKey) {
        // notifications with a collapse key share id 0, the others get a new id each
        if (collapseKey != null)
            return 0;

        return ++notificationCount;
    }

    @Override
    public void onForegroundReceived(Context context, Intent intent) {
        // Only the message text is shown in the foreground; title, icons and collapse key are
        // ignored.
        String message = intent.getExtras().getString("message");
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackgroundReceived(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's own launch intent carries the message and extras strings, so tapping the
        // notification opens the app with them.
        Intent pushMessageIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        pushMessageIntent.putExtra("message", extras.getString("message"));
        pushMessageIntent.putExtra("extras", extras.getString("extras"));

        // The request code is the current time in milliseconds cast to int, which normally differs
        // between messages, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
        // pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), pushMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(getSmallIconId(context, extras))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setTicker(extras.getString("message"))
                .setContentIntent(contentIntent)
                .setContentTitle(extras.getString("message_title"))
                .setContentText(extras.getString("message"));

        String rawCollapseKey = extras.getString("collapse_key");
        final String collapseKey = PushNotification.normalizeCollapseKey(rawCollapseKey);
        final int notificationId = nextNotificationId(collapseKey);

        if (extras.getString("large_icon_url") != null) {
            // The download runs in doInBackground, and notify runs in onPostExecute after
            // setLargeIcon, so the notification appears only once the download has finished or
            // failed.
            AsyncTask<Void, Void, Bitmap>  task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return downloadBitmap(extras.getString("large_icon_url"));
                }
                @Override
                protected void onPostExecute(Bitmap result) {
                    builder.setLargeIcon(result);
                    notificationManager.notify(collapseKey, notificationId, builder.build());
                }
            };
            task.execute();
        } else {
            // Without a URL, a drawable name is resolved at once from the app's resources, and the
            // notification is posted on this thread.
            if (extras.getString("large_icon_name") != null) {
                int largeIconId = context.getResources().getIdentifier(extras.getString("large_icon_name"), "drawable", context.getPackageName());
                Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                builder.setLargeIcon(largeIconBmp);
            }
            notificationManager.notify(collapseKey, notificationId, builder.build());
        }
    }

    /**
     * Opens a connection to the URL, decodes the whole response stream as a bitmap and returns it,
     * or null on any exception; it does network I/O, so onBackgroundReceived calls it from a
     * background task.
     */
    static Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;
        try{
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        }catch (MalformedURLException e) {
            // the notification is shown without a large icon
        } catch (Exception e){
            // the notification is shown without a large icon
        }
        return bitmap;
    }

    /**
     * Tries the drawable named in the given extra, then falls back in turn to drawables named
     * icon, app_icon and ic_launcher; getIdentifier returns 0 for a missing name, so the result is
     * 0 only if none of them exist.
     */
    private int getBitmapId(Context context, Bundle extras, String iconName) {
        int iconId = 0;
        if (extras.getString(iconName) != null) {
            iconId = context.getResources().getIdentifier(extras.getString(iconName), "drawable", context.getPackageName());
        }

        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        }

        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }

        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        }

        return iconId;
    }

    private int getSmallIconId(Context context, Bundle extras) {
        return getBitmapId(context, extras, "small_icon_name");
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
