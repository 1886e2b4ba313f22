/*
 * Robolectric tests that drive the push path from end to end: registration keyed by the session's
 * sender id, accepting and blocking at the game server, showing a received message as a toast or a
 * notification depending on process importance, passing payloads to an app listener, and building
 * send requests. Most tests follow the same order of calls: installPlayServices, then
 * Host.startWithPlayer or Host.start, then registered, which waits until registration has
 * finished. The listener is static, so the After method puts back a PushMessageReceiver to keep
 * one test's listener from reaching the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.obtarel.a12020574.Host;
import com.obtarel.a12020574.Host.Reply;
import com.obtarel.a12020574.R;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.obtarel.sakasho.api.SakashoPushNotification;
import jp.obtarel.sakasho.api.SakashoPushNotificationPayload;
import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Push registration, the push setting, receiving and sending, with the push-service and
 * game-server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Every helper goes through this one application, so the package manager, activity manager and
	 * broadcasts all refer to the same context.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Push calls that need the services package fail until this runs; the test below shows that
	 * status answers GCM_NOT_SUPPORTED without it.
	 */
	private static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(playServices);
	}

	/**
	 * Reply.await blocks until the status callback has delivered its body, so the player id is
	 * read from a finished answer.
	 */
	private static int playerId() throws Exception {
		Reply status = new Reply();
		PlayerSessionManager.checkStatus(status);
		return new JSONObject(status.await()).getInt("player_id");
	}

	/** Waits until the registration id and its app version are both stored. */
	private static void registered() {
		Host.until(() -> jp.obtarel.sakasho.core.SakashoSystem.getSavedValue("sakasho_android_registration_id_app_version") != null);
	}

	@After
	public void defaultListener() {
		// Without this reset, the capturing listener set in the payload test would stay in place
		// for later tests.
		SakashoPushNotificationReceiver.setListener(new PushMessageReceiver());
	}

	@Test
	public void theSessionsSenderIdRegistersTheDeviceUntilTheAppVersionChanges() throws Exception {
		// The first id maps to the session's sender id in the registrations map; raising
		// versionCode to 2 then makes the stored id read as empty.
		installPlayServices();
		Host.startWithPlayer();
		registered();
		String first = GcmRegistration.getRegistrationId();
		assertEquals("sender-12020574", com.google.android.gms.gcm.GoogleCloudMessaging.registrations.get(first));

		// The saved app version no longer matches the installed one, so getRegistrationId answers
		// "" even though an id is still stored.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		assertEquals("", GcmRegistration.getRegistrationId());
		// A registration that fails, as without a network, keeps no reader on another thread waiting.
		GcmRegistration.storeSenderId("");
		GcmRegistration.registerGcm();
		// The serial executor runs tasks in order, so once this empty task's get returns,
		// everything queued ahead of it has completed; idling the main looper then runs what those
		// tasks posted back.
		FutureTask<Void> registrationDone = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(registrationDone);
		registrationDone.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Reading on a fresh thread with a 5-second limit turns a reader that was left waiting
		// into a TimeoutException instead of a hung test.
		assertEquals("", Executors.newSingleThreadExecutor().submit(GcmRegistration::getRegistrationId).get(5, TimeUnit.SECONDS));
		GcmRegistration.storeSenderId("sender-12020574");
		GcmRegistration.registerGcm();
		// Waits for the saved version to become "2", the versionCode set above, which marks the
		// second registration as stored.
		Host.until(() -> "2".equals(jp.obtarel.sakasho.core.SakashoSystem.getSavedValue("sakasho_android_registration_id_app_version")));
		assertNotEquals(first, GcmRegistration.getRegistrationId());
	}

	@Test
	public void acceptingAndBlockingSetTheTokenAtTheServerAndTheStatus() throws Exception {
		installPlayServices();
		Host.startWithPlayer();
		registered();
		int player = playerId();

		Reply accept = new Reply();
		// Accepting must leave the current registration id as the player's only token at the
		// server, and status then reports is_accepted 1.
		SakashoPushNotification.acceptPushNotifications(accept, accept);
		accept.await();
		assertEquals(Collections.singleton(GcmRegistration.getRegistrationId()), Host.server().deviceTokens(player));
		Reply accepted = new Reply();
		SakashoPushNotification.getPushNotificationStatus(accepted, accepted);
		assertEquals("{\"is_accepted\":1}", accepted.await());

		Reply block = new Reply();
		// Blocking removes the token, leaving an empty set, and status reports is_accepted 0.
		SakashoPushNotification.blockPushNotifications(block, block);
		block.await();
		assertTrue(Host.server().deviceTokens(player).isEmpty());
		Reply blocked = new Reply();
		SakashoPushNotification.getPushNotificationStatus(blocked, blocked);
		assertEquals("{\"is_accepted\":0}", blocked.await());
	}

	@Test
	public void aPlayerNotYetCreatedGetsNothingAndNoPlayServicesIsAnError() throws Exception {
		// Host.start creates no player, so after Play services are installed, accepting answers an
		// empty object instead of an error.
		Host.start();
		Reply noServices = new Reply();
		SakashoPushNotification.getPushNotificationStatus(noServices, noServices);
		noServices.await();
		assertEquals(ApiError.GCM_NOT_SUPPORTED.getMessage(), noServices.error);

		installPlayServices();
		Reply notCreated = new Reply();
		SakashoPushNotification.acceptPushNotifications(notCreated, notCreated);
		assertEquals("{}", notCreated.await());
	}

	/**
	 * Builds a receive broadcast for this package. Extras come in name-value pairs:
	 * message("message", "Hi", "collapse_key", "k") puts two extras, and an odd count would read
	 * past the end of the array.
	 */
	private static Intent message(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/**
	 * Makes a single process with this package's name the only running one, marked FOREGROUND or
	 * CACHED. The tests below show the receiver's choice between a toast and a notification
	 * following this importance.
	 */
	private static void inForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app().getPackageName();
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	@Test
	public void aMessageIsAToastInFrontAndANotificationBehind() throws Exception {
		Host.start();
		inForeground(true);
		app().sendBroadcast(message("message", "In front"));
		Host.until(() -> "In front".equals(ShadowToast.getTextOfLatestToast()));

		inForeground(false);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		app().sendBroadcast(message("message", "Behind", "message_title", "Title", "collapse_key", "news",
				"small_icon_name", "missing", "large_icon_name", "ic_launcher"));
		// A message with a collapse key is posted with the key as its tag and id 0, so it can be
		// looked up as ("news", 0).
		Host.until(() -> shadowOf(notifications).getNotification("news", 0) != null);
		Notification posted = shadowOf(notifications).getNotification("news", 0);
		assertEquals("Title", shadowOf(posted).getContentTitle().toString());
		assertEquals("Behind", shadowOf(posted).getContentText().toString());
		// The unknown small_icon_name leaves ic_launcher as the posted icon, while large_icon_name
		// resolves to a large icon.
		assertEquals(R.drawable.ic_launcher, posted.icon);
		assertNotNull(posted.getLargeIcon());

		// Messages with collapse key "do_not_collapse" or with no collapse key are posted untagged
		// with numeric ids, which is why the count reaches 3 together with "news".
		app().sendBroadcast(message("message", "One", "collapse_key", "do_not_collapse"));
		app().sendBroadcast(message("message", "Two"));
		Host.until(() -> shadowOf(notifications).size() == 3);
		List<Integer> ids = new ArrayList<Integer>();
		// Scans ids 1 to 99 for untagged notifications. The two found must follow each other, for
		// example 5 and 6.
		for (int id = 1; id < 100; id++) {
			if (shadowOf(notifications).getNotification(null, id) != null) {
				ids.add(id);
			}
		}
		assertEquals(2, ids.size());
		assertEquals(ids.get(0) + 1, (int) ids.get(1));
	}

	@Test
	public void aLargeIconIsDownloadedFromItsUrl() throws Exception {
		// The picture server serves an 8 by 8 image at /icon.png; stopping it in finally releases
		// its port even when an assertion fails.
		HttpServer icons = Host.pictureServer("/icon.png", 8, 8);
		try {
			Host.start();
			inForeground(false);
			NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			app().sendBroadcast(message("message", "Icon", "collapse_key", "icon",
					"large_icon_url", "http://127.0.0.1:" + icons.getAddress().getPort() + "/icon.png"));
			Host.until(() -> shadowOf(notifications).getNotification("icon", 0) != null);
			assertNotNull(shadowOf(notifications).getNotification("icon", 0).getLargeIcon());
		} finally {
			icons.stop(0);
		}
	}

	@Test
	public void anAppsListenerGetsThePayloadOfReceivedAndOpenedMessages() throws Exception {
		Host.start();
		final List<String> got = new ArrayList<String>();
		// Records each callback as one string, so the final check fixes both what each callback
		// received and the order in which they came.
		SakashoPushNotification.setListener(new SakashoPushNotification.PushNotificationListener() {
			public void onForegroundReceived(Context context, SakashoPushNotificationPayload payload) {
				got.add("front " + payload.getMessage() + " " + payload.getAndroidMessageTitle() + " " + payload.getExtras());
			}

			public void onBackgroundReceived(Context context, SakashoPushNotificationPayload payload) {
				got.add("behind " + payload.getMessage() + " " + payload.getAndroidCollapseKey());
			}

			public void onNewIntent(SakashoPushNotificationPayload payload) {
				got.add("opened " + payload.getMessage());
			}
		});
		inForeground(true);
		app().sendBroadcast(message("message", "Hi", "message_title", "T", "extras", "{\"a\":1}"));
		// Waiting for each entry before changing importance keeps the front and behind messages
		// from being handled under the wrong setting.
		Host.until(() -> got.size() == 1);
		inForeground(false);
		app().sendBroadcast(message("message", "Later", "collapse_key", "k"));
		Host.until(() -> got.size() == 2);
		// Calling onNewIntent directly stands for a tapped notification and reaches the listener's
		// onNewIntent with the intent's message.
		SakashoPushNotification.onNewIntent(new Intent().putExtra("message", "Tapped"));
		assertEquals("[front Hi T {\"a\":1}, behind Later k, opened Tapped]", got.toString());
	}

	@Test
	public void sendingBuildsTheBodyForUsersFriendsAndAll() throws Exception {
		installPlayServices();
		Host.startWithPlayer();
		SakashoPushNotificationPayload payload = new SakashoPushNotificationPayload();
		payload.setMessage("Come back");
		payload.setTimeToLive(60);
		payload.setAndroidMessageTitle("Game");
		payload.setAndroidCollapseKey("");
		payload.setExtras("{\"stage\":3}");
		// Ids 1 to 1000, the largest list accepted here; 1001 ids are refused below.
		int[] ids = new int[1000];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i + 1;
		}
		// The JSON that ContentTest.ok returns carries the sent request under "body", which holds
		// the recipient ids joined by commas.
		JSONObject body = ContentTest.ok(r -> SakashoPushNotification.sendPushNotification(ids, payload, r, r)).getJSONObject("body");
		assertTrue(body.getString("recipient_id").startsWith("1,2,3,"));
		assertEquals(60, body.getInt("time_to_live"));
		assertEquals("Game", body.getString("message_title"));
		// An empty collapse key is left out of the body instead of being sent as "".
		assertFalse(body.has("collapse_key"));
		assertEquals(3, body.getJSONObject("extras").getInt("stage"));
		// Sending to friends or to all users puts "@friends" or "@all" as recipient_id in place of
		// an id list.
		assertEquals("@friends", ContentTest.ok(r -> SakashoPushNotification.sendPushNotificationToFriends(payload, r, r))
				.getJSONObject("body").getString("recipient_id"));
		assertEquals("@all", ContentTest.ok(r -> SakashoPushNotification.sendPushNotificationToAllUsers(payload, r, r))
				.getJSONObject("body").getString("recipient_id"));

		// An over-long list fails with REQUEST_PARAMETER_NOT_ALLOWED at
		// PushNotification.sendToUsers, but with ILLEGAL_ARGUMENT through the public API on the
		// next line.
		ContentTest.refused(ApiError.REQUEST_PARAMETER_NOT_ALLOWED, r -> PushNotification.sendToUsers(new int[1001],
				"Hi", null, null, null, null, null, null, null, null, null, null, r));
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPushNotification.sendPushNotification(new int[1001], payload, r, r));
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPushNotification.sendPushNotification(ids, null, r, r));
		// Extras that parse as a JSON array instead of an object are refused.
		payload.setExtras("[1]");
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPushNotification.sendPushNotificationToAllUsers(payload, r, r));
		assertNull(PushNotification.normalizeCollapseKey("do_not_collapse"));
	}
}
