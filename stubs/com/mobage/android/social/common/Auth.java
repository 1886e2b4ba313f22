// Stand-in for the Mobage SDK's Auth: the signed-in user authorizes a temporary credential; the
// verifier is "<user>:<credential>", which the game-server stand-in reads.
package com.mobage.android.social.common;

import com.mobage.android.Error;
import com.mobage.android.MobageUsers;

public final class Auth {
	public interface OnAuthorizeTokenComplete {
		void onSuccess(String verifier);

		void onError(Error error);
	}

	private Auth() {
	}

	public static void authorizeToken(String temporaryCredential, OnAuthorizeTokenComplete callback) {
		String user = MobageUsers.loggedIn();
		if (user == null) {
			callback.onError(new Error(401, "Not logged in"));
		} else {
			callback.onSuccess(user + ":" + temporaryCredential);
		}
	}
}
