// Part of the Mobage stand-in: who is signed in, for its Auth.
package com.mobage.android;

public final class MobageUsers {
	private MobageUsers() {
	}

	public static String loggedIn() {
		return Mobage.loggedInUser;
	}
}
