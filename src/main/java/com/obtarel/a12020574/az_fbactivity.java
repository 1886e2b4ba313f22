/*
 * Activity that bridges its caller to the Facebook SDK, a rating dialog and another app's share
 * URIs. Its methods either start work or report flags that the caller polls. Every session change
 * goes to onSessionStateChange, which, once the session is open, fetches the user and friends in
 * one batch into userInfo, friendList and friendInfo. Results return through static fields: sLogin
 * is 0 during a login, sFacebookError is 1 on failure and 2 on a refused permission, and
 * sPostFinish turns true after a post. Post methods block on a new thread in hasActionsPermission
 * and then send their request from the UI thread.
 */
package com.obtarel.a12020574;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.arika.azlib.az_activity;
import jp.obtarel.sakasho.core.SakashoSystem;

public class az_fbactivity extends az_activity {
	private static final String TAG = "az_fbactivity";

	/**
	 * This one callback is used for every session open and is registered in onStart and removed in
	 * onStop.
	 */
	private Session.StatusCallback facebookStateCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Returns true at once when the active session already has publish_actions. Otherwise it asks
	 * for the permission and busy-waits on the calling thread, so it must not run on the UI
	 * thread, which has to show the request and deliver the callback that ends the wait.
	 */
	private boolean hasActionsPermission() {
		boolean ret = true;

		Session session = Session.getActiveSession();
		if (session == null || !session.getPermissions().contains("publish_actions")) {
		      session = Session.getActiveSession();

		      if (session.isOpened()) {
		        ArrayList<String> ary = new ArrayList<String>();
		        ary.add("publish_actions");
		        if (ary.size() != 0) {
		        	// Marks the coming activity result as the SDK's, so onActivityResult forwards
		        	// it.
		        	activityResultMove = true;
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							this, ary);
					session.requestNewPublishPermissions(newPermissionsRequest);
		        }
		      }

		      // 処理が完了するまで待機
		      sPermission = 0;
		      // Loops until onSessionStateChange sets sPermission to 1 on OPENED_TOKEN_UPDATED, or
		      // until the session closes, as a cancelled permission screen does. There is no timeout.
		      while (sPermission == 0 && !session.isClosed()) {
		        try {
		          Thread.sleep(100);
		        } catch (InterruptedException e) {}
		      }

		      // 処理が終了したとき，手に入れたセッションにpublish_actions権限があるか再度チェック
		      ret = session.getPermissions().contains("publish_actions");
		}

		return ret;
	}
	
	GraphUser userInfo = null;
	List<GraphUser> friendList = null;
    /**
     * Maps user IDs to names and pictures for facebook_user_name and facebook_user_picture.
     */
    facebookFriend friendInfo = new facebookFriend();
    static boolean activityResultMove = false;
    
    static int sFacebookError = 0;    // 1:エラーあり，2:パーミッションエラー
    static int sLogin = 1;            // 0:処理中，1:ログイン/ログアウトが完了
    static volatile int sPermission = 0;       // publish_actionsのリクエストの処理が行われたことの確認用
    static int sLang = 0;             // ユーザ情報を取得する際の言語指定用
    static volatile boolean sPostFinish = false; // 投稿が終了しているか
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before onStart, because onStart adds the callback to the active session
		// that facebook_init sets.
		facebook_init(savedInstanceState);
		SakashoSystem.initialize(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(facebookStateCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(facebookStateCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The flag limits this to results from SDK screens. A result other than RESULT_OK closes
		// the session, clears its token and sets permission error 2. The flag is reset after every
		// result.
		if(activityResultMove){
			if(Session.getActiveSession() != null){
				if(resultCode == RESULT_OK){
					Session.getActiveSession().onActivityResult(this, requestCode,
							resultCode, data);
				}else{
					Session.getActiveSession().closeAndClearTokenInformation();
					sFacebookError = 2;
				}
			}
		}
		activityResultMove = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// facebook_init restores this saved session through restoreSession when the activity is
		// recreated.
		Session.saveSession(session, outState);
	}
	
	/**
	 * Tries to open a cached session without showing UI. If there is none, it restores one from
	 * the bundle or creates a new one, and then makes it active.
	 */
	private void facebook_init(Bundle savedInstanceState) {
		activityResultMove = true;
		Session session = Session.openActiveSession(this, false,
				facebookStateCallback);
		if (session == null) {
			if (savedInstanceState != null) {
				activityResultMove = true;
				session = Session.restoreSession(this, null,
						facebookStateCallback, savedInstanceState);
			} else {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			activityResultMove = false;
		}else{
			activityResultMove = false;
		}
	}

	public int facebook_get_error(){
		return sFacebookError;
	}
	
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (session.isClosed()) {
			activityResultMove = false;
			userInfo = null;
		}

		// A failed login keeps an earlier code, such as 2 from onActivityResult, and sets 1 only
		// when no code is set. sLogin becomes 1 so the caller's wait ends.
		if (state == SessionState.CLOSED_LOGIN_FAILED){
			if (sFacebookError==0)sFacebookError = 1;
			sLogin = 1;
		}
	    else{

	      // This state follows a granted permission request, and sPermission 1 releases the wait
	      // loop in hasActionsPermission.
	      if (state == SessionState.OPENED_TOKEN_UPDATED) {
	        sPermission = 1;
	        sFacebookError = 0;
	      }
	      // The fetch runs only while no user is loaded, so later changes on an open session do
	      // not fetch again.
	      if ((userInfo == null) && session.isOpened()) {
	    	sFacebookError = 0;
			activityResultMove = false;
			runOnUiThread(new Runnable() {
				public void run() {
					Request request_me = Request.newMeRequest(session, new Request.GraphUserCallback() {
						  public void onCompleted(GraphUser user, Response response) {
						      FacebookRequestError error = response.getError();
						      if(error != null){
						    	sFacebookError = 1;
						        userInfo = null;
						      }else{
						    	userInfo = user;
						    	friendInfo.setName(user.getId(), user.getName());
						      }
						  }
					});
					// 言語指定が0のときは日本語で取得
					switch(sLang){
					  case 0:
						  Bundle jp_parameters = new Bundle();
						  jp_parameters.putCharSequence("locale", "ja_JP");
						  request_me.setParameters(jp_parameters);
					  	break;
					}
					Request request_friend = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
						  public void onCompleted(List<GraphUser> friends, Response response) {
						    FacebookRequestError error = response.getError();
						    if (error != null){
						      sFacebookError = 1;
						      friendList = null;
						    }else{
						      friendList = friends;
						      for(int i=0;i<friends.size();i++){
						    	  GraphUser friend = friends.get(i);
						    	  friendInfo.setName(friend.getId(), friend.getName());
						      }
						    }
						  }
					});
					
					// The friend request gets the same Japanese locale when sLang is 0. Any other
					// sLang leaves the server's default.
					switch(sLang){
						case 0:
							  Bundle jp_parameters = new Bundle();
							  jp_parameters.putCharSequence("locale", "ja_JP");
							  request_friend.setParameters(jp_parameters);
							break;
					}
					// The batch callback runs after both request callbacks, so it sees both
					// results. If either one failed, all user data is dropped, error 1 is set and
					// the session is closed, so a later login starts fresh.
					RequestBatch requestBatch = new RequestBatch(request_friend, request_me);
					requestBatch.addCallback(new RequestBatch.Callback() {
						  @Override
						  public void onBatchCompleted(RequestBatch batch) {
						      if (userInfo == null || friendList == null) {
						        friendList = null;
						        userInfo = null;
						        friendInfo.allClear();
						        sFacebookError = 1;
						        Session now_session = Session.getActiveSession();
						        if (now_session != null && !now_session.isClosed())
						          now_session.close();
						      }
						      // This is set on success and on failure alike, so callers should
						      // read facebook_get_error once facebook_is_login turns true.
						      sLogin = 1;
						  }
					});
					requestBatch.executeAsync();
				}

			});
		  }
	      // When the user is already loaded, a later change, such as a token update, reports the
	      // login as done at once.
	      if ((userInfo != null && session.isOpened())){
		    sFacebookError = 0;
		    sLogin = 1;
		  }
	    }
	}

	/**
	 * Sets sLogin to 0 and returns; the caller then polls facebook_is_login. An open session
	 * finishes at once. lang is kept for the requests made after the session opens.
	 */
	public void facebook_login(int lang) {
		sFacebookError = 0;
		sLogin = 0;
		sLang = lang;
		Session session = Session.getActiveSession();
		if (!session.isOpened()){
			String[] permissions= {"public_profile", "user_friends" };
			activityResultMove = true;
			// An unused session can be opened in place. A closed session cannot be reopened, so
			// openActiveSession makes a new one and shows the login UI.
			if (!session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this)
						.setPermissions(Arrays.asList(permissions))
						.setCallback(facebookStateCallback));
			} else {
				Session.openActiveSession(this, true, Arrays.asList(permissions),
						facebookStateCallback);
			}
		}else{
			sLogin = 1;
		}
	}

	public boolean facebook_is_login() {
		return (sLogin==1);
	}

	/**
	 * Closing the session fires the callback, which clears userInfo, while friendList and
	 * friendInfo are kept.
	 */
	public void facebook_logout() {
		sFacebookError = 0;
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed())
			session.close();
	}

	/**
	 * Logout is reported as finished as soon as facebook_logout returns.
	 */
	public boolean facebook_is_logout() {
		return true;
	}
	
	public final String facebook_get_accesstoken(){
		Session session = Session.getActiveSession();
		String token = null;
		if(session.isOpened()){
		  token = session.getAccessToken();
		}
        return token;
	}
	public final String facebook_my_id(){
		// "????" is returned until the login batch has loaded the user.
		String my_id = "????";
		if(userInfo != null) my_id = userInfo.getId();
        return my_id;
	}
	
	public final String facebook_user_name(String id){
		return friendInfo.getName(id);
	}

	public final Bitmap facebook_user_picture(String id){
		return friendInfo.getImage(id);
	}
	
	public void facebook_image_clear(){
		friendInfo.imageClear();
	}

	/**
	 * Clears cached pictures, then returns friends from start up to start+num-1 as JSON keyed by
	 * list index, cut at the list's end. For example, start 2 and num 3 on a four-friend list give
	 * {"2":"id2","3":"id3"}. A start past the end gives "{}".
	 */
	public final String facebook_friendlist(int start,int num){
		friendInfo.imageClear();
		String _Json = "{";
		int _End = start+num;
		if(friendList == null) _End = start;	// no list before a login completes or after a logout
		else if(friendList.size()<_End) _End = friendList.size();
		for(int idx=start;idx<_End;idx++){
			GraphUser user = friendList.get(idx);
			_Json = _Json.concat("\"" + idx + "\":\"" + user.getId() + "\"");
			if(idx+1!=_End) _Json = _Json.concat(",");
		}
		_Json = _Json.concat("}");
		return _Json;
	}

	/**
	 * Like the other post methods, this resets the flags and checks the permission on a new
	 * thread, because that check can block. sPostFinish turns true on success, on a request error
	 * (1) and on a missing permission (2).
	 */
	public void facebook_post_message(String message_org) {
		sFacebookError = 0;
		sPostFinish = false;
		new Thread(new Runnable(){
			public void run(){
				if(hasActionsPermission()){
					final String message = message_org;
					runOnUiThread(new Runnable() {
						public void run() {
							Request request = Request.newStatusUpdateRequest(
									Session.getActiveSession(), message,
									new Request.Callback() {
										public void onCompleted(Response response) {
											if (response.getError() != null) {
												sFacebookError = 1;
											}
											sPostFinish = true;
										}
									});
							request.executeAsync();
						}
					});
				}else{
					sFacebookError = 2;
					sPostFinish = true;
				}
			}
		}).start();
	}

	public void facebook_post_link(String pictureURL_org, String linkname_org, String linkURL_org,String caption_org, String description_org) {
		sFacebookError = 0;
		sPostFinish = false;
		new Thread(new Runnable(){
			public void run(){
				if(hasActionsPermission()){
					final String pictureURL = pictureURL_org;
					final String linkname   = linkname_org;
					final String linkURL    = linkURL_org;
					final String caption    = caption_org;
					final String description = description_org;
					runOnUiThread(new Runnable() {
						public void run() {
							Bundle params = new Bundle();
							params.putString("link", linkURL);
							params.putString("picture", pictureURL);
							params.putString("name", linkname);
							params.putString("caption", caption);
							params.putString("description", description);

							// Posts the link fields as parameters of a POST to me/feed.
							Request request = new Request(
									Session.getActiveSession(), "me/feed", params,
									HttpMethod.POST, new Request.Callback() {
										public void onCompleted(Response response) {
											if (response.getError() != null) {
												sFacebookError = 1;
												FacebookRequestError errorMsg = response.getError();
											}
											sPostFinish = true;
										}
									});

							request.executeAsync();
						}
					});
				}else{
					sFacebookError = 2;
					sPostFinish = true;
				}
			}
		}).start();
	}

	public void facebook_post_image(int width_org,int height_org,int[] img_org,String message_org) {
		sFacebookError = 0;
		sPostFinish = false;
		new Thread(new Runnable(){
			public void run(){
				if(hasActionsPermission()){
					final int width = width_org;
					final int height = height_org;
					final String message = message_org;
					final int[] img = img_org;
					runOnUiThread(new Runnable() {
						public void run() {
							// img must hold width*height ARGB pixels in rows of width, as
							// setPixels with stride width reads them.
							Bitmap bmp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
							bmp.setPixels(img,0,width,0,0,width,height);
							
							Request request = Request.newUploadPhotoRequest(
									Session.getActiveSession(), bmp, new Request.Callback() {
										public void onCompleted(Response response) {
											if (response.getError() != null) {
												sFacebookError = 1;
											}
											sPostFinish = true;
										}
									});
							// The message is added to the upload request's own parameter bundle
							// before it is sent.
							final Bundle params = request.getParameters();
							params.putString("message", message);
							request.executeAsync();
						}
					});
				}else{
					sFacebookError = 2;
					sPostFinish = true;
				}
			}
		}).start();
	}

	public boolean facebook_is_post(){
		return sPostFinish;
	}

	/**
	 * Shows the dialog from the UI thread. Callers then poll rating_is_show and rating_get_select.
	 */
	public void rating_show(){
		runOnUiThread(new Runnable() {
			public void run() {
				new LeadRating().ShowDialog(getSupportFragmentManager());
			}
		});
	}

	public int rating_get_select(){
		return LeadRating.getSelectID();
	}

	public boolean rating_is_show(){
		return LeadRating.isShow();
	}

	/**
	 * Only the missing-package exception matters here; the flag only affects what getPackageInfo
	 * fills in.
	 */
	public boolean line_is_install(){
		boolean ret = true;
		PackageManager pm = this.getPackageManager();
		try {
		    pm.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES );
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}
	public void line_post_message(String message_org){
		final String message = message_org;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The message goes into the URI as given, and any exception, such as having no
					// app for the URI, is ignored.
					Intent in = Intent.parseUri("line://msg/text/" + message, Intent.URI_INTENT_SCHEME );
					startActivity(in);
				} catch (Exception e) {
				}
			}
		});
	}
	public void line_post_image(int width_org,int height_org,int[] img_org){
		final int width = width_org;
		final int height = height_org;
		final int[] img = img_org;
		runOnUiThread(new Runnable() {
			public void run() {
				FileOutputStream os = null;
				try {
					Bitmap bmp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
					bmp.setPixels(img,0,width,0,0,width,height);
					// this is the Runnable, whose package is this app's. The PNG is written to the
					// external storage root, and its path goes into the share URI.
					String filename = new String(Environment.getExternalStorageDirectory().getPath() + "/" + this.getClass().getPackage().getName() + "_lineup.png");
					os = new FileOutputStream(new File(filename));
					bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
					// Setting os to null after the close stops the finally block from closing it a
					// second time.
					os = null;
					try {
						Intent in = Intent.parseUri("line://msg/image/" + filename, Intent.URI_INTENT_SCHEME );
						startActivity(in);
					} catch (Exception e) {
					}
				} catch (IOException e) {
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException ehth) {
						}
					}
				}
			}
		});
	}
}
