/*
 * Downloads one user's picture on a background thread, scales it to 64 by 64 and stores it in the
 * shared facebookFriend under the ID passed to execute. The picture is fetched from the ID's
 * picture address, and the result is both stored and returned.
 */
package com.obtarel.a12020574;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class GetImage extends AsyncTask<String, Integer, Bitmap>  
{
	private static final String TAG = "facebook_test";
	private String mID;
	/**
	 * This object is shared with its readers, so the write below locks on it.
	 */
	private facebookFriend mFriend;
	
	public GetImage(facebookFriend friendInfo){
		mFriend = friendInfo;
	}
	
	@Override  
	protected Bitmap doInBackground(String... params)  
	{
		Bitmap image;
		try {
			mID = params[0];
			// The base is the setting com.obtarel.a12020574.picture_url, the Graph API by default.
			String img_addr = System.getProperty("com.obtarel.a12020574.picture_url",
					"https://graph.facebook.com/") + mID + "/picture";
			URL image_url = new URL(img_addr);
			InputStream is = image_url.openStream();
			Bitmap _image_buff = BitmapFactory.decodeStream(is);
			is.close();
			if (_image_buff == null) {
				// Data that is not a picture returns null too.
				return null;
			}
			// Every stored picture is first copied into ARGB_8888 and then scaled to 64 by 64
			// without filtering, so all of them have one size and format.
			image = Bitmap.createScaledBitmap(_image_buff.copy(Bitmap.Config.ARGB_8888,false), 64, 64, false);
			synchronized(mFriend)
			{
				mFriend.setImage(mID, image);
			}
		} catch (IOException e) {
			image = null;
		}
		return image;
	}
	
	@Override
	protected void onCancelled(){
		// mID is set only once doInBackground runs, so a task cancelled before then passes null
		// here.
		mFriend.cancel(mID);
	}
}
