/*
 * Drives the activity's polled methods the way the game engine calls them. Each test starts an
 * action, answers any screen the account code opened, then runs the main thread with Host.until
 * until a flag such as facebook_is_login or facebook_is_post turns true before reading results.
 * LocalAccount's static state is reset before every test, with twelve friends f0 to f11. The
 * asserts show error code 0 for success, 1 for a failed request and 2 for a cancelled or refused
 * screen.
 */
package com.obtarel.a12020574;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;

import com.facebook.LocalAccount;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/**
 * The activity's polled calls for the game engine, made as the engine makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private az_fbactivity activity;

	/**
	 * LocalAccount's fields are static and outlive a test, so posts and failure flags left by one
	 * test must be reset here or they would leak into the next.
	 */
	@Before
	public void account() throws Exception {
		LocalAccount.friends.clear();
		for (int i = 0; i < 12; i++) {
			LocalAccount.friends.add(LocalAccount.user("f" + i, "Friend " + i));
		}
		LocalAccount.profileFails = false;
		LocalAccount.friendsFail = false;
		LocalAccount.grantsPublish = true;
		LocalAccount.posts.clear();
		activity = Host.start();
	}

	/** The user goes through the login or permission screen the stand-in opened. */
	private void answerScreen(int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		// The screen is started asynchronously, so the main thread runs until a result-expecting
		// start is recorded; peeking leaves that start in place for the get below.
		Host.until(() -> shadow.peekNextStartedActivityForResult() != null);
		// The result goes back with the request code the activity used, which is how the activity
		// matches the answer to the screen it opened.
		activity.onActivityResult(shadow.getNextStartedActivityForResult().requestCode, resultCode, null);
	}

	private void login() {
		activity.facebook_login(0);
		answerScreen(Activity.RESULT_OK);
		// facebook_is_login turns true once the attempt ends, even when it fails, as the cancelled
		// case in the next test shows.
		Host.until(() -> activity.facebook_is_login());
	}

	@Test
	public void aLoginGivesTheAccountsIdAndTokenUntilLogout() {
		// Before any login the id reads ????.
		assertEquals("????", activity.facebook_my_id());
		login();
		assertEquals(0, activity.facebook_get_error());
		assertEquals("100001", activity.facebook_my_id());
		assertEquals("local-token-100001", activity.facebook_get_accesstoken());
		assertEquals("Local User", activity.facebook_user_name("100001"));

		activity.facebook_logout();
		// Logout finishes on the main thread, so the test polls until the id reads ???? again and
		// only then expects no token.
		Host.until(() -> "????".equals(activity.facebook_my_id()));
		assertNull(activity.facebook_get_accesstoken());
	}

	@Test
	public void aFailedRequestOrACancelledScreenSetsTheErrorCode() {
		// With the friends request failing, the login still ends, but it reports error 1 and
		// leaves no token.
		LocalAccount.friendsFail = true;
		login();
		assertEquals(1, activity.facebook_get_error());
		assertNull(activity.facebook_get_accesstoken());

		activity.facebook_login(0);
		answerScreen(Activity.RESULT_CANCELED);
		Host.until(() -> activity.facebook_is_login());
		assertEquals(2, activity.facebook_get_error());
	}

	@Test
	public void theFriendListIsSlicedByAbsoluteIndex() throws Exception {
		// Without a login, the list is empty JSON.
		assertEquals("{}", activity.facebook_friendlist(0, 1));
		login();
		// Keys are absolute indexes. Start 10 with count 3 over twelve friends yields only 10 and
		// 11, so there are two entries.
		JSONObject slice = new JSONObject(activity.facebook_friendlist(10, 3));
		assertEquals(2, slice.length());
		assertEquals("f11", slice.getString("11"));
		// A start of 12 is past the last index, 11, and yields {}.
		assertEquals("{}", activity.facebook_friendlist(12, 1));
		assertEquals("{\"0\":\"f0\"}", activity.facebook_friendlist(0, 1));
		assertEquals("Friend 7", activity.facebook_user_name("f7"));
	}

	@Test
	public void picturesAreDownloadedScaledAndCleared() throws Exception {
		// The server gives a 100x80 PNG for f1 and 404 for other names. The property points the
		// activity's picture URL base at it.
		HttpServer pictures = Host.pictureServer("/f1/picture", 100, 80);
		// The process-wide handler is kept so the finally block can restore it after crashes are
		// captured below.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		System.setProperty("com.obtarel.a12020574.picture_url",
				"http://127.0.0.1:" + pictures.getAddress().getPort() + "/");
		try {
			login();
			// The first request only starts the download and returns null; polling then waits
			// until the bitmap is available.
			assertNull(activity.facebook_user_picture("f1"));
			Host.until(() -> activity.facebook_user_picture("f1") != null);
			Bitmap picture = activity.facebook_user_picture("f1");
			// The 100x80 picture comes back as 64x64, so both sides are scaled to 64 whatever the
			// aspect ratio.
			assertEquals(64, picture.getWidth());
			assertEquals(64, picture.getHeight());

			// After the clear, f1 is gone. f2 gets a 404 and is still null after 300 ms, enough
			// time for its download to end.
			activity.facebook_image_clear();
			assertNull(activity.facebook_user_picture("f1"));
			assertNull(activity.facebook_user_picture("f2"));
			Thread.sleep(300);
			assertNull(activity.facebook_user_picture("f2"));

			// Data that is not a picture, which a device decodes to nothing, gives no picture and no crash.
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			// Crashes on other threads are collected here instead of ending the run; the list must
			// still be empty after the wait.
			List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
			assertNull(activity.facebook_user_picture("text3"));
			Thread.sleep(300);
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			// The handler, the property and the server are restored even when an assert fails,
			// since they would otherwise affect later tests.
			Thread.setDefaultUncaughtExceptionHandler(handler);
			System.clearProperty("com.obtarel.a12020574.picture_url");
			pictures.stop(0);
		}
	}

	@Test
	public void postsAreRecordedWithTheFieldsSent() {
		login();
		// The first post asks for publish permission, so a screen must be answered before
		// facebook_is_post turns true. The later posts open no screen because the grant is kept.
		activity.facebook_post_message("Hello");
		answerScreen(Activity.RESULT_OK);
		Host.until(() -> activity.facebook_is_post());
		assertEquals("Hello", LocalAccount.posts.get(0).getString("message"));

		activity.facebook_post_link("http://p/pic.png", "Name", "http://p/", "Caption", "Text");
		Host.until(() -> activity.facebook_is_post());
		Bundle link = LocalAccount.posts.get(1);
		assertEquals("http://p/", link.getString("link"));
		assertEquals("Caption", link.getString("caption"));

		// The array length 6 matches width 3 times height 2.
		activity.facebook_post_image(3, 2, new int[6], "Look");
		Host.until(() -> activity.facebook_is_post());
		assertEquals("3x2", LocalAccount.posts.get(2).getString("image"));
		assertEquals("Look", LocalAccount.posts.get(2).getString("message"));
		assertEquals(0, activity.facebook_get_error());
	}

	@Test
	public void aRefusedOrCancelledPublishPermissionGivesErrorTwo() {
		// The account refuses publish even though the screen returns OK, which gives error 2. A
		// cancelled screen also gives 2, and neither case records a post.
		LocalAccount.grantsPublish = false;
		login();
		activity.facebook_post_message("Hello");
		answerScreen(Activity.RESULT_OK);
		Host.until(() -> activity.facebook_is_post());
		assertEquals(2, activity.facebook_get_error());

		activity.facebook_post_message("Level 7 cleared");
		answerScreen(Activity.RESULT_CANCELED);
		Host.until(() -> activity.facebook_is_post());
		assertEquals(2, activity.facebook_get_error());
		assertTrue(LocalAccount.posts.isEmpty());
	}

	@Test
	public void lineIsUsedOnceInstalled() throws Exception {
		// Installing a package with this name in the shadow package manager flips line_is_install
		// from false to true.
		assertFalse(activity.line_is_install());
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
		assertTrue(activity.line_is_install());

		activity.line_post_message("hi");
		assertEquals("line://msg/text/hi", shadowOf(activity).getNextStartedActivity().getDataString());
		// Four ARGB pixels make a 2x2 image. A non-empty PNG is written under external storage,
		// and its path goes into the image URI.
		activity.line_post_image(2, 2, new int[] {0xff000000, 0xffffffff, 0xffff0000, 0xff00ff00});
		String path = Environment.getExternalStorageDirectory().getPath() + "/com.obtarel.a12020574_lineup.png";
		assertTrue(new File(path).length() > 0);
		assertEquals("line://msg/image/" + path, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private AlertDialog showRating() {
		activity.rating_show();
		// The dialog is shown from the main thread, so the loop runs it until a dialog is actually
		// showing.
		Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.rating_is_show());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theRatingPromptReportsTheChoiceMade() {
		AlertDialog dialog = showRating();
		assertEquals("Rate a12020574", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("playing a12020574"));
		dialog.findViewById(R.id.lr_rate_button).performClick();
		Host.until(() -> !activity.rating_is_show());
		// The rate button gives choice 1 and opens the store page for the app's own package.
		assertEquals(1, activity.rating_get_select());
		assertEquals("market://details?id=com.obtarel.a12020574",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Remind, cancel and report give 2, 0 and 3. The prompt is reopened for each button.
		int[] buttons = {R.id.lr_remind_button, R.id.lr_cancel_button, R.id.lr_report_button};
		int[] choices = {2, 0, 3};
		for (int i = 0; i < buttons.length; i++) {
			((Button) showRating().findViewById(buttons[i])).performClick();
			Host.until(() -> !activity.rating_is_show());
			assertEquals(choices[i], activity.rating_get_select());
		}

		// Dismissing the dialog without a button counts as remind, choice 2.
		showRating().cancel();
		Host.until(() -> !activity.rating_is_show());
		assertEquals(2, activity.rating_get_select());

		// A device with no store app
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), starting an activity nothing can handle fails. The rate
		// choice is still 1 and the test goes on without a crash.
		showRating().findViewById(R.id.lr_rate_button).performClick();
		Host.until(() -> !activity.rating_is_show());
		assertEquals(1, activity.rating_get_select());
	}

	@Test
	public void theSessionSurvivesTheActivityBeingRecreated() {
		// A controller is kept so the same activity can be recreated, as on a configuration
		// change.
		ActivityController<az_fbactivity> controller = Robolectric.buildActivity(az_fbactivity.class).setup();
		activity = controller.get();
		login();
		String token = activity.facebook_get_accesstoken();
		// Recreation gives a new instance, which must report the same token, login state, id and
		// friend list without a new login.
		activity = controller.recreate().get();
		assertEquals(token, activity.facebook_get_accesstoken());
		assertTrue(activity.facebook_is_login());
		Host.until(() -> "100001".equals(activity.facebook_my_id()));
		assertEquals("{\"0\":\"f0\",\"1\":\"f1\"}", activity.facebook_friendlist(0, 2));
		assertEquals("Friend 1", activity.facebook_user_name("f1"));
	}
}
