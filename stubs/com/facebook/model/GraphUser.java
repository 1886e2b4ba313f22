// Stand-in for the Facebook SDK's GraphUser: a user of the stand-in's local account.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();
}
