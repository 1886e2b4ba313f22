/*
 * Robolectric tests of the SDK's start, its request pipeline and player sessions, run against the
 * GameServer that Host starts. Most tests check two things: what the server received, read through
 * receivedOn, and the request headers and body that the server echoes back in its replies. Some
 * tests change the server's keepsSessions and cacheMaxAge, and the After method restores them. The
 * helpers at the end build log entries, pick the last received request and read the keystore asset
 * that is passed to SakashoRequest.initialize.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.obtarel.a12020574.Host;
import com.obtarel.a12020574.Host.Reply;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import jp.obtarel.sakasho.api.SakashoMaster;
import jp.obtarel.sakasho.api.SakashoNgWords;
import jp.obtarel.sakasho.api.SakashoPassphrase;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.PlatformDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's start, request pipeline and player sessions, against the game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	@After
	public void restoreServer() throws Exception {
		// Resets the shared server to its defaults, so that a test that turned sessions off or
		// shortened caching to 1 second leaves no effect on the tests after it.
		Host.server().keepsSessions = true;
		Host.server().cacheMaxAge = 60;
	}

	/**
	 * Fetches master record 1 of the given name and parses the reply; the dropped-session test
	 * reads the echoed "path" from it.
	 */
	private static JSONObject get(String name) throws Exception {
		Reply reply = new Reply();
		SakashoMaster.getMasterRecord(name, 1, reply, reply);
		return new JSONObject(reply.await());
	}

	@Test
	public void requestsCarryTheSettingsHeadersAndTravelEncodedBothWays() throws Exception {
		Host.startWithPlayer();
		// Device data is sent only on the session request, as a Base64 header that holds UTF-8
		// JSON; the log call later checks that its own headers lack it.
		GameServer.Received session = last(Host.server().receivedOn("/v2/token/session"));
		JSONObject deviceData = new JSONObject(new String(Base64.decode(
				session.headers.get("X-sakasho-device-data"), Base64.DEFAULT), "UTF-8"));
		assertEquals("android", deviceData.getString("os"));

		Reply reply = new Reply();
		LogApi.sendLogs(new LogEntry[] {log("battle", "{\"score\":12}")}, reply);
		JSONObject answer = new JSONObject(reply.await());
		assertEquals(12, answer.getJSONObject("body").getJSONArray("logs").getJSONObject(0)
				.getJSONObject("json_data").getInt("score"));
		JSONObject headers = answer.getJSONObject("headers");
		assertEquals("12020574", headers.getString("x-sakasho-gameid"));
		// The echoed uiid must equal the one inside the session's device data, so every request
		// carries the same device identity.
		assertEquals(deviceData.getString("uiid"), headers.getString("x-sakasho-uiid"));
		assertEquals("a12020574/1.0", headers.getString("user-agent"));
		assertFalse(headers.has("x-sakasho-device-data"));
	}

	@Test
	public void anHttpAddressSendsNothingAndAnUntrustedCertificateIsRefused() throws Exception {
		Host.startWithPlayer();
		// Re-initialising with an http address must send nothing: the callback never fires and the
		// server's count of received requests stays the same.
		SakashoRequest.initialize(SakashoSystem.getCurrentActivity(), "12020574", "client", new JSONObject(),
				"http://127.0.0.1:" + GameServer.PORT, readKeystore());
		int before = Host.server().received.size();
		Reply silent = new Reply();
		SakashoMaster.getMasterRecord("item", 1, silent, silent);
		// Gives a request time to go out before the callback and the server count are checked.
		Thread.sleep(300);
		Host.until(() -> true);
		assertFalse(silent.done);
		assertEquals(before, Host.server().received.size());

		// This server presents a certificate the bundled keystore does not accept, so the request
		// fails as NETWORK_ERROR before any request reaches the server.
		GameServer other = new GameServer(18444, "/other-server.p12");
		try {
			Host.start();
			SakashoRequest.initialize(SakashoSystem.getCurrentActivity(), "12020574", "client", new JSONObject(),
					"https://127.0.0.1:18444", readKeystore());
			Reply refused = new Reply();
			SakashoMaster.getMasterRecord("item", 1, refused, refused);
			refused.await();
			assertEquals(ApiError.NETWORK_ERROR.getStatusCode(), refused.status);
			assertTrue(other.received.isEmpty());
		} finally {
			other.stop();
		}
	}

	@Test
	public void cachedAnswersAreServedUntilTheyExpireOrANewSessionStarts() throws Exception {
		Host.startWithPlayer();
		// With answers cacheable for 1 second, the second call is served from cache, adding only
		// one request; after 1100 ms a call fetches again, adding a second.
		Host.server().cacheMaxAge = 1;
		int before = Host.server().receivedOn("/v1/ng_words").size();
		Reply first = new Reply();
		SakashoNgWords.getNgWords(first, first);
		first.await();
		Reply second = new Reply();
		SakashoNgWords.getNgWords(second, second);
		assertEquals(first.body, second.await());
		assertEquals(before + 1, Host.server().receivedOn("/v1/ng_words").size());

		Thread.sleep(1100);
		Reply expired = new Reply();
		SakashoNgWords.getNgWords(expired, expired);
		expired.await();
		assertEquals(before + 2, Host.server().receivedOn("/v1/ng_words").size());

		Reply login = new Reply();
		// A new session drops cached answers, so the call after login reaches the server a third
		// time.
		PlayerSessionManager.loginAndCreateSession(login);
		login.await();
		Reply afterLogin = new Reply();
		SakashoNgWords.getNgWords(afterLogin, afterLogin);
		afterLogin.await();
		assertEquals(before + 3, Host.server().receivedOn("/v1/ng_words").size());
	}

	@Test
	public void aNewPlayerGetsATokenADeviceNameAndASessionWithItsSettings() throws Exception {
		Host.startWithPlayer();
		String game = SakashoSystem.getGameId();
		assertNotNull(SakashoRequest.getSessionId());
		assertEquals("sender-12020574", GcmRegistration.getSenderId());
		Reply token = new Reply();
		PlayerSessionManager.getUserToken(game, token);
		// optString with "null" as default makes a missing token and a JSON null token fail this
		// check alike.
		assertNotEquals("null", new JSONObject(token.await()).optString("user_token", "null"));
		Reply name = new Reply();
		PlayerSessionManager.getDeviceName(game, name);
		assertTrue(new JSONObject(name.await()).getString("device_name").length() > 0);

		Reply status = new Reply();
		PlayerSessionManager.checkStatus(status);
		assertEquals(1, new JSONObject(status.await()).getInt("is_created"));
	}

	@Test
	public void statusTellsAnUnknownPlayerFromARejectedToken() throws Exception {
		Host.start();
		Reply unknown = new Reply();
		// With no stored token, the keep-data status answers is_created 0.
		PlayerSessionManager.checkStatusKeepData(unknown);
		assertEquals("{\"is_created\":0}", unknown.await());

		String game = SakashoSystem.getGameId();
		// A token the server does not know gives is_created 2; it is moved to the backup key and
		// the main token key is cleared.
		PlayerSessionManager.setUserToken("forged", game);
		PlayerSessionManager.setDeviceName("device", game);
		Reply rejected = new Reply();
		PlayerSessionManager.checkStatus(rejected);
		assertEquals(2, new JSONObject(rejected.await()).getInt("is_created"));
		assertEquals("forged", SakashoSystem.getSetting(game, "SAKASHO_TOKEN_KEY.backup"));
		assertNull(SakashoSystem.getSetting(game, "SAKASHO_TOKEN_KEY"));
	}

	@Test
	public void aPassphraseLogsInAsThePlayerWhoGotIt() throws Exception {
		Host.startWithPlayer();
		String game = SakashoSystem.getGameId();
		String owner = SakashoSystem.getSetting(game, "SAKASHO_TOKEN_KEY");
		Reply passphrase = new Reply();
		SakashoPassphrase.getPassphrase(passphrase, passphrase);
		String phrase = new JSONObject(passphrase.await()).getString("passphrase");

		// The tokens are backed up and the session is cleared before login, so only the passphrase
		// can bring back the owner's token.
		PlayerSessionManager.backupPlayerTokens(game);
		PlayerSessionManager.clearSession();
		Reply login = new Reply();
		PlayerSessionManager.loginWithPassphrase(phrase, login);
		login.await();
		assertEquals(200, login.status);
		assertEquals(owner, SakashoSystem.getSetting(game, "SAKASHO_TOKEN_KEY"));
	}

	@Test
	public void aDroppedSessionLogsInAgainOnceAndThenEndsAsSessionNotFound() throws Exception {
		Host.startWithPlayer();
		// After one drop, the SDK logs in again and the master request still succeeds.
		Host.server().dropSessions();
		assertEquals("/v2/master/item/1", get("item").getString("path"));

		Host.server().dropSessions();
		// With sessions no longer kept, the fresh session is dropped too and the call ends with
		// SESSION_NOT_FOUND.
		Host.server().keepsSessions = false;
		Reply reply = new Reply();
		SakashoMaster.getMasterRecord("item", 1, reply, reply);
		reply.await();
		assertEquals(ApiError.SESSION_NOT_FOUND.getMessage(), reply.error);
	}

	@Test
	public void theEngineGetsResultsUnderItsCallbackIdAndNothingForACancelledCall() throws Exception {
		Host.startWithPlayer();
		ByteArrayOutputStream engine = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Engine results are written to System.err as "callback <id> success|error ...". The test
		// captures them and restores the real stream in finally, even on timeout.
		System.setErr(new PrintStream(engine, true));
		try {
			MasterApi.getMaster("item", 3, new PlatformDelegate(41, 1));
			// An empty master name ends under callback 42 with error 602 and ILLEGAL_ARGUMENT.
			MasterApi.getMaster("", 3, new PlatformDelegate(42, 2));
			ErrorSender.sendErrorCode(new PlatformDelegate(43, 3), ApiError.API_CALL_CANCELLED, null);
			Host.until(() -> engine.toString().contains("callback 41"));
		} finally {
			System.setErr(stderr);
		}
		String lines = engine.toString();
		// The slashes are escaped as org.json writes them in the echoed path.
		assertTrue(lines, lines.contains("callback 41 success {\"method\":\"GET\",\"path\":\"\\/v2\\/master\\/item\\/3\""));
		assertTrue(lines, lines.contains("callback 42 error 602 {\"error_code\":\"ILLEGAL_ARGUMENT\"}"));
		assertFalse(lines, lines.contains("callback 43"));
	}

	@Test
	public void serverErrorsReachJavaCallbacksNormalisedAndCancelsReachNothing() throws Exception {
		Host.startWithPlayer();
		Reply parameter = new Reply();
		// A request the server refuses for its parameters reaches the Java error callback as
		// ILLEGAL_ARGUMENT with an empty object as body.
		jp.obtarel.sakasho.api.SakashoPlayerBlacklist.getBlacklist(1, 101, parameter, parameter);
		parameter.await();
		assertEquals(ApiError.ILLEGAL_ARGUMENT.getMessage(), parameter.error);
		assertEquals("{}", parameter.body);

		Reply body = new Reply();
		jp.obtarel.sakasho.api.SakashoPlayerData.savePlayerData("not json", body, body);
		body.await();
		assertEquals(ApiError.ILLEGAL_ARGUMENT.getMessage(), body.error);

		Reply jwt = new Reply();
		jp.obtarel.sakasho.api.SakashoMessageQueue.deleteMessageQueuesAndSave(new int[] {1}, new String[] {"base"},
				"{}", "not-a-jwt", jwt, jwt);
		jwt.await();
		// A token that is not a JWT comes back with INTERNAL_SERVER_ERROR's status code.
		assertEquals(ApiError.INTERNAL_SERVER_ERROR.getStatusCode(), jwt.status);

		Reply cancelled = new Reply();
		// A failure with code 608 reaches neither callback, so the reply is still not done after
		// the pause.
		new ApiCallbackAdapter(cancelled, cancelled, 1).onFailure(608, null, null);
		Thread.sleep(100);
		Host.until(() -> true);
		assertFalse(cancelled.done);
	}

	static LogEntry log(String eventId, String json) {
		LogEntry entry = new LogEntry();
		entry.eventId = eventId;
		entry.jsonData = json;
		return entry;
	}

	/**
	 * Returns the most recent request; an empty list throws IndexOutOfBoundsException.
	 */
	static GameServer.Received last(List<GameServer.Received> requests) {
		return requests.get(requests.size() - 1);
	}

	/**
	 * The keystore bytes come from the sakasho.bks asset of the current activity and are passed as
	 * the trust material for the server address.
	 */
	static byte[] readKeystore() throws Exception {
		return SakashoSystem.getCurrentActivity().getAssets().open("sakasho.bks").readAllBytes();
	}
}
