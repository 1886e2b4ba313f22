package com.obtarel.a12020574;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Names and pictures of the user and the friends, by user id. A picture is downloaded the first
 * time it is asked for.
 */
class facebookFriend {
	private final HashMap<String, String> names = new HashMap<String, String>();
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	private final HashSet<String> loading = new HashSet<String>();

	public synchronized void setName(String id, String name) {
		names.put(id, name);
	}

	public synchronized String getName(String id) {
		return names.get(id);
	}

	public synchronized void setImage(String id, Bitmap image) {
		images.put(id, image);
	}

	/**
	 * The picture of id, or null while it is not there; the first call starts its download.
	 */
	public synchronized Bitmap getImage(String id) {
		Bitmap image = images.get(id);
		if (image == null && loading.add(id)) {
			new GetImage(this).execute(id);
		}
		return image;
	}

	public synchronized void cancel(String id) {
		loading.remove(id);
	}

	/**
	 * Drops the pictures; they are downloaded again when asked for.
	 */
	public synchronized void imageClear() {
		images.clear();
		loading.clear();
	}

	public synchronized void allClear() {
		names.clear();
		imageClear();
	}
}
