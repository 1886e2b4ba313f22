package com.obtarel.a12020574;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import jp.obtarel.sakasho.api.SakashoError;
import jp.obtarel.sakasho.api.SakashoSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.ResponseHandler;

/**
 * The host's part in tests: the game server stand-in, the app started from its launcher intent,
 * and waiting while the main thread runs.
 */
public final class Host {
	private Host() {
	}

	public static GameServer server() throws Exception {
		return GameServer.shared();
	}

	/** Starts the app as the launcher does, which starts the SDK. */
	public static az_fbactivity start() throws Exception {
		server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(az_fbactivity.class, launch).setup().get();
	}

	/** A local web server serving a PNG of the size given on a path, text under /text and 404 elsewhere. */
	public static com.sun.net.httpserver.HttpServer pictureServer(String path, int width, int height) throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String requested = exchange.getRequestURI().getPath();
			boolean known = requested.equals(path);
			boolean served = known || requested.startsWith("/text");
			byte[] body = known ? png.toByteArray() : "not a picture".getBytes();
			exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
			if (served) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Sets one of the app's meta-data settings, as the manifest would. */
	public static void setting(String name, boolean value) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putBoolean(name, value);
	}

	/** Signs the Mobage stand-in's user out, and has its dialogs confirm again. */
	public static void signOutOfMobage() {
		com.mobage.android.Mobage.userCancels = false;
		com.mobage.android.Mobage.showLogoutDialog(new com.mobage.android.Mobage.OnLogoutComplete() {
			public void onSuccess() {
			}

			public void onCancel() {
			}
		});
	}

	/** Starts the app and makes a player with a session, as the engine does first. */
	public static az_fbactivity startWithPlayer() throws Exception {
		az_fbactivity activity = start();
		Reply reply = new Reply();
		unnamed.PlayerSessionManager.createPlayer(reply);
		reply.await();
		return activity;
	}

	/** Runs the main thread until the condition holds, for 10 seconds at most. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Takes one result of a call, as the engine's handler or the Java callbacks. */
	public static final class Reply implements ResponseHandler, SakashoSystem.OnSuccess, SakashoSystem.OnError {
		public volatile String body;
		public volatile int status;
		public volatile String error;
		public volatile boolean done;

		@Override
		public void onSuccess(byte[] response) {
			onSuccess(new String(response, java.nio.charset.StandardCharsets.UTF_8));
		}

		@Override
		public void onFailure(int httpStatus, String errorCode, byte[] response) {
			status = httpStatus;
			error = unnamed.ResponseBuilder.resolveErrorCode(errorCode, response);
			body = response == null ? null : new String(response, java.nio.charset.StandardCharsets.UTF_8);
			done = true;
		}

		@Override
		public int getRetryCount() {
			return 0;
		}

		@Override
		public void onSuccess(String response) {
			body = response;
			status = 200;
			done = true;
		}

		@Override
		public void onError(SakashoError sakashoError) {
			status = sakashoError.getResponseCode();
			body = sakashoError.getResponseBody();
			error = unnamed.ResponseBuilder.resolveErrorCode(sakashoError.getErrorMessage(),
					body == null ? null : body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			done = true;
		}

		/** Waits for the result and gives the body. */
		public String await() {
			until(() -> done);
			return body;
		}
	}
}
