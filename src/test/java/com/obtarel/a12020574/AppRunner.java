package com.obtarel.a12020574;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PlayerSessionManager;

/**
 * Starts the app in Robolectric against the game-server stand-in, doing the host's part: the
 * server, a device with Play services, the launch, and the engine's first call, a new player.
 * Run with: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	@Test
	public void run() throws Exception {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		az_fbactivity activity = Host.start();
		System.out.println("started " + activity.getComponentName().flattenToShortString()
				+ " with the game server at https://127.0.0.1:" + gameserver.GameServer.PORT);
		Host.Reply reply = new Host.Reply();
		PlayerSessionManager.createPlayer(reply);
		System.out.println("new player and session: " + reply.await());
		System.out.println("player_session_id " + SakashoRequest.getSessionId());
	}
}
