// Stand-in for the Facebook SDK 3 Session (Facebook's service is not rebuilt here). It signs in to
// LocalAccount: the login and permission screens are an activity started for result with request
// code 64206, whose result comes back through onActivityResult. An opened session's token and
// permissions are cached in the app's shared preferences until closeAndClearTokenInformation, and
// openActiveSession without a permission list opens from that cache without the login screen.
// State changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Session {
	static final int REQUEST_CODE = 64206;
	private static Session active;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private final List<String> requested = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final SharedPreferences tokenCache;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
		tokenCache = context.getSharedPreferences("com.facebook.TokenCache", Context.MODE_PRIVATE);
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	/**
	 * Opens from the cached token. Without one it shows the login screen when allowed, and else
	 * gives null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		session.accessToken = session.tokenCache.getString("token", null);
		if (session.accessToken == null) {
			return allowLoginUI ? openActiveSession(activity, true, new ArrayList<String>(), callback) : null;
		}
		session.permissions.addAll(session.tokenCache.getStringSet("permissions", new HashSet<String>()));
		setActiveSession(session);
		session.addCallback(callback);
		session.change(SessionState.OPENED);
		return session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putString("com.facebook.state", session.state.name());
			bundle.putString("com.facebook.token", session.accessToken);
			bundle.putStringArrayList("com.facebook.permissions", new ArrayList<String>(session.permissions));
		}
	}

	/**
	 * The tokenCachingStrategy argument is ignored: the restored session caches in the shared
	 * preferences its constructor opens, where the SDK caches through the strategy it is given.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		if (bundle == null || bundle.getString("com.facebook.state") == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString("com.facebook.state"));
		session.accessToken = bundle.getString("com.facebook.token");
		session.permissions.addAll(bundle.getStringArrayList("com.facebook.permissions"));
		session.addCallback(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		requested.clear();
		requested.addAll(request.permissions);
		change(SessionState.OPENING);
		showScreen(request.activity);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requested.clear();
		requested.addAll(request.permissions);
		showScreen(request.activity);
	}

	private void showScreen(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The screen is whatever activity of the app answers the com.facebook.LOGIN
				// action; the SDK runs its own login flow instead.
				activity.startActivityForResult(new Intent("com.facebook.LOGIN").setPackage(activity.getPackageName()),
						REQUEST_CODE);
			}
		});
	}

	/** The login or permission screen's result: the user went through it when it is RESULT_OK. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		if (state == SessionState.OPENING) {
			if (resultCode == Activity.RESULT_OK) {
				accessToken = LocalAccount.token();
				permissions.addAll(requested);
				change(SessionState.OPENED);
			} else {
				change(SessionState.CLOSED_LOGIN_FAILED);
			}
		} else if (isOpened() && resultCode == Activity.RESULT_OK) {
			if (LocalAccount.grantsPublish) {
				permissions.addAll(requested);
			}
			// A cancelled permission screen on an open session reaches no callback here, where the
			// SDK reports the cancel to the callbacks with an exception.
			change(SessionState.OPENED_TOKEN_UPDATED);
		}
		return true;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void close() {
		if (!isClosed()) {
			change(state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : SessionState.CLOSED);
		}
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().clear().apply();
		accessToken = null;
		permissions.clear();
		close();
	}

	private void change(final SessionState newState) {
		state = newState;
		if (isOpened()) {
			tokenCache.edit().putString("token", accessToken)
					.putStringSet("permissions", new HashSet<String>(permissions)).apply();
		}
		final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : targets) {
					// The exception is always null, even for CLOSED_LOGIN_FAILED, where the SDK
					// passes the failure's exception.
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
