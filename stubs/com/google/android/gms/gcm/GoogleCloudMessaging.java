// Stand-in for Google Cloud Messaging, the push service, which is not rebuilt here. It registers
// an app with a sender id and keeps the registrations; messages reach the app's receiver as
// broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** Registration ids given out, each with the sender id it was given for. */
	public static final Map<String, String> registrations = new HashMap<String, String>();
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String id = context.getPackageName() + ":" + UUID.randomUUID();
		synchronized (registrations) {
			registrations.put(id, senderIds[0]);
		}
		return id;
	}

	/** A message without a message_type is a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
