// Stand-in for the Mobage SDK, a sign-in service that is not rebuilt here: one local user signs
// in through its login dialog, out through its logout dialog, and confirms mobacoin purchases in
// its purchase dialog. The dialogs answer at once, as the user's choice in userCancels says.
package com.mobage.android;

import android.app.Activity;

public final class Mobage {
	/** The account the login dialog signs in to. */
	public static String user = "mobage-user";
	/** Whether the user cancels the login, logout and purchase dialogs. */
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

	public interface OnPurchaseComplete {
		void onSuccess();

		void onCancel();

		void onError(Error error);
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

	/** Asks the signed-in user to confirm a purchase paid in mobacoin. */
	public static void showPurchaseDialog(OnPurchaseComplete callback) {
		if (loggedInUser == null) {
			callback.onError(new Error(401, "Not logged in"));
		} else if (userCancels) {
			callback.onCancel();
		} else {
			callback.onSuccess();
		}
	}
}
