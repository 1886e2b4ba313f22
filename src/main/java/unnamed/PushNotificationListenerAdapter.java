/*
 * Turns each receiver callback into a call on the app's push listener. All three callbacks pass
 * the intent through toPayload, so the app gets named payload fields instead of raw extras.
 * Foreground and background callbacks also forward the context unchanged. No state is kept between
 * calls beyond the wrapped listener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.obtarel.sakasho.api.SakashoPushNotification;
import jp.obtarel.sakasho.api.SakashoPushNotificationPayload;
import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

/**
 * Hands received messages to an app's listener as payloads carrying the message's fields.
 */
public final class PushNotificationListenerAdapter implements SakashoPushNotificationReceiver.Listener {
	/**
	 * Every callback forwards to this listener, which the constructor fixes for the adapter's
	 * lifetime.
	 */
	private final SakashoPushNotification.PushNotificationListener listener;

	public PushNotificationListenerAdapter(final SakashoPushNotification.PushNotificationListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onForegroundReceived(final Context context, final Intent intent) {
		listener.onForegroundReceived(context, toPayload(intent));
	}

	@Override
	public final void onBackgroundReceived(final Context context, final Intent intent) {
		listener.onBackgroundReceived(context, toPayload(intent));
	}

	@Override
	public final void onNewIntent(final Intent intent) {
		listener.onNewIntent(toPayload(intent));
	}

	/**
	 * Extras arrive as text; the numbers among them are read as integers when they are numbers.
	 */
	static SakashoPushNotificationPayload toPayload(final Intent intent) {
		// An intent without extras gets an empty bundle, so each getString below yields null
		// instead of throwing.
		final Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		final SakashoPushNotificationPayload payload = new SakashoPushNotificationPayload();
		payload.setMessage(extras.getString("message"));
		// A missing or non-numeric time_to_live becomes null rather than failing the whole
		// payload; for example "30" becomes 30 and "abc" becomes null.
		payload.setTimeToLive(toInteger(extras.getString("time_to_live")));
		payload.setIOSCategory(extras.getString("category"));
		payload.setIOSBadgeNumber(toInteger(extras.getString("badge")));
		payload.setIOSSoundPath(extras.getString("sound"));
		payload.setAndroidMessageTitle(extras.getString("message_title"));
		payload.setAndroidCollapseKey(extras.getString("collapse_key"));
		payload.setAndroidLargeIconName(extras.getString("large_icon_name"));
		payload.setAndroidLargeIconUrl(extras.getString("large_icon_url"));
		payload.setAndroidSmallIconName(extras.getString("small_icon_name"));
		payload.setExtras(extras.getString("extras"));
		return payload;
	}

	/**
	 * Returns null for null text and for text Integer.valueOf rejects, such as "12a" or
	 * "3000000000", which is beyond int range.
	 */
	private static Integer toInteger(final String text) {
		try {
			return text == null ? null : Integer.valueOf(text);
		} catch (final NumberFormatException e) {
			return null;
		}
	}
}
