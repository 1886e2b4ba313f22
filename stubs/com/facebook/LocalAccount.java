// Part of the Facebook stand-in (Facebook's service is not rebuilt here): the local account the
// stand-in signs in to and answers Graph requests from. Its fields are the account's data and the
// choices its user makes on the login and permission screens.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public final class LocalAccount {
	public static String userId = "100001";
	public static String userName = "Local User";
	public static List<GraphUser> friends = new ArrayList<GraphUser>();
	/** Whether the user grants publish_actions when the permission screen asks. */
	public static boolean grantsPublish = true;
	/** Whether the account refuses the profile or the friends request. */
	public static boolean profileFails;
	public static boolean friendsFail;
	/** What was posted to the account's feed, each with the parameters it was sent with. */
	public static final List<Bundle> posts = new ArrayList<Bundle>();

	private LocalAccount() {
	}

	public static GraphUser user(final String id, final String name) {
		return new GraphUser() {
			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}
		};
	}

	static String token() {
		return "local-token-" + userId;
	}
}
