// Stand-in for the Facebook SDK 3 Request (Facebook's service is not rebuilt here): the Graph
// requests the app makes, answered from LocalAccount. Reads need an open session; posts also need
// publish_actions, and are recorded in LocalAccount.posts.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final HttpMethod method;
	private final Callback callback;
	private Bundle parameters;
	private GraphUserCallback userCallback;
	private GraphUserListCallback listCallback;
	private Bitmap image;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.method = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET, null);
		request.userCallback = callback;
		return request;
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		Request request = new Request(session, "me/friends", null, HttpMethod.GET, null);
		request.listCallback = callback;
		return request;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		return new Request(session, "me/feed", parameters, HttpMethod.POST, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
		request.image = image;
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new RequestBatch(this).executeAsync();
	}

	void run() {
		FacebookRequestError error = session == null || !session.isOpened()
				? new FacebookRequestError() : null; // the session is not open
		if (userCallback != null) {
			if (error == null && LocalAccount.profileFails) {
				error = new FacebookRequestError(); // the profile can't be read
			}
			userCallback.onCompleted(error == null ? LocalAccount.user(LocalAccount.userId, LocalAccount.userName) : null,
					new Response(error));
		} else if (listCallback != null) {
			if (error == null && LocalAccount.friendsFail) {
				error = new FacebookRequestError(); // the friends can't be read
			}
			listCallback.onCompleted(error == null ? new ArrayList<GraphUser>(LocalAccount.friends) : null,
					new Response(error));
		} else {
			if (error == null && !session.getPermissions().contains("publish_actions")) {
				error = new FacebookRequestError(); // publish_actions is not granted
			}
			if (error == null) {
				Bundle post = new Bundle(parameters);
				post.putString("path", graphPath);
				if (image != null) {
					// Only the bitmap's size is recorded, as width, "x" and height under "image";
					// the SDK's upload request sends the picture itself to the Graph API.
					post.putString("image", image.getWidth() + "x" + image.getHeight());
				}
				LocalAccount.posts.add(post);
			}
			callback.onCompleted(new Response(error));
		}
	}
}
