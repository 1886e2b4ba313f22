// Stand-in for the Mobage SDK, a sign-in service that is not rebuilt here: one local user signs
// in through its login dialog and out through its logout dialog. The dialogs answer at once, as
// the user's choice in userCancels says.
package com.mobage.android;

import android.app.Activity;

public final class Mobage {
	/** The account the login dialog signs in to. */
	public static String user = "mobage-user";
	/** Whether the user cancels the login and logout dialogs. */
	public static boolean userCancels;
	static String loggedInUser;
	private static PlatformListener listener;

	public interface PlatformListener {
		void onSplashComplete();

		void onLoginRequired();

		void onLoginError(Error error);

		void onLoginComplete(String userId);

		void onLoginCancel();
	}

	public interface OnLogoutComplete {
		void onSuccess();

		void onCancel();
	}

	private Mobage() {
	}

	public static void addPlatformListener(Activity activity, PlatformListener platformListener) {
		listener = platformListener;
	}

	public static void hideSplashScreen() {
	}

	public static void checkLoginStatus() {
		if (loggedInUser != null) {
			listener.onLoginComplete(loggedInUser);
		} else {
			listener.onLoginRequired();
		}
	}

	public static void showLoginDialog() {
		if (userCancels) {
			listener.onLoginCancel();
		} else {
			loggedInUser = user;
			listener.onLoginComplete(user);
		}
	}

	public static void showLogoutDialog(OnLogoutComplete callback) {
		if (userCancels) {
			callback.onCancel();
		} else {
			loggedInUser = null;
			callback.onSuccess();
		}
	}
}
