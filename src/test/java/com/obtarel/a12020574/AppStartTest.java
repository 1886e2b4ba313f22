/*
 * Starts the app from its launcher intent, creates a player through PlayerSessionManager and waits
 * on the reply. It then checks for status 200, a sender id in the returned settings, and a session
 * id now held by the request layer.
 */
package com.obtarel.a12020574;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlayerSessionManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void theLauncherStartsTheSdkWhichGetsASessionFromTheServer() throws Exception {
		Host.start();
		Host.Reply reply = new Host.Reply();
		PlayerSessionManager.createPlayer(reply);
		JSONObject session = new JSONObject(reply.await());

		assertEquals(200, reply.status);
		assertNotNull(session.getJSONObject("setting").getString("android_gms_sender_id"));
		assertNotNull(SakashoRequest.getSessionId());
	}
}
