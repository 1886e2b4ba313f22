/*
 * Exercises SakashoLogin's reply-based login, option, silent login, check and logout calls with
 * the DEPENDS_ON_MOBAGE setting on, plus one run with it off. Each test first calls
 * startUnderMobage, then fires calls with Host.Reply callbacks, awaits them, and asserts on the
 * JSON body, error message or status code. The @After hook signs out of Mobage, so a login made in
 * one test does not carry into the next. Mobage.userCancels is static and is set back to false
 * inside the test that turns it on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mobage.android.Mobage;
import com.mobage.android.MobageUsers;
import com.obtarel.a12020574.Host;
import com.obtarel.a12020574.Host.Reply;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logins through the Mobage stand-in, with the DEPENDS_ON_MOBAGE setting on.
 */
@RunWith(RobolectricTestRunner.class)
public class MobageLoginTest {
	private static void startUnderMobage() throws Exception {
		// The setting is written before Host.start, so the start sees the Mobage dependency.
		Host.setting("jp.obtarel.sakasho.DEPENDS_ON_MOBAGE", true);
		Host.start();
		Host.until(() -> true);
	}

	@After
	public void signOut() {
		Host.signOutOfMobage();
	}

	@Test
	public void aLoginEndsWithThePlayerIdAndASession() throws Exception {
		startUnderMobage();
		Reply login = new Reply();
		SakashoLogin.login(login);
		// hasSession is true here, before the reply has arrived, and false again once it has
		// (asserted below), so it tracks a login still in progress.
		assertTrue(SakashoLogin.hasSession());
		Reply again = new Reply();
		// A second login fired while the first is still running is refused with
		// ANOTHER_PROCESS_IN_PROGRESS instead of being queued.
		SakashoLogin.login(again);
		again.await();
		assertEquals(ApiError.ANOTHER_PROCESS_IN_PROGRESS.getMessage(), again.error);

		// The first login's reply is only awaited after the refusal, so the refusal is shown to
		// come while it was pending.
		assertTrue(new JSONObject(login.await()).getInt("player_id") > 0);
		assertNotNull(SakashoRequest.getSessionId());
		assertFalse(SakashoLogin.hasSession());
		assertEquals("mobage-user", MobageUsers.loggedIn());

		Reply check = new Reply();
		SakashoLogin.checkLogin(check);
		// login.body is read directly because login.await() above already filled it; checkLogin
		// must return the same player_id.
		assertEquals(new JSONObject(login.body).getInt("player_id"), new JSONObject(check.await()).getInt("player_id"));
	}

	@Test
	public void theOptionalAndSilentLoginsReportToTheirCallbacks() throws Exception {
		startUnderMobage();
		Reply withOption = new Reply();
		assertTrue(SakashoLogin.loginWithOption(withOption, true));
		assertTrue(new JSONObject(withOption.await()).has("player_id"));

		Reply silent = new Reply();
		SakashoLogin.loginSilently(silent);
		// The silent login has not finished before Mobage.checkLoginStatus is called, which is
		// what makes it answer.
		assertFalse(silent.done);
		Mobage.checkLoginStatus();
		assertTrue(new JSONObject(silent.await()).has("player_id"));
	}

	@Test
	public void cancelledDialogsGiveTheirCancelErrors() throws Exception {
		startUnderMobage();
		// With userCancels set, each Mobage dialog reports a cancel: the login is checked by
		// status code, the logout by message.
		Mobage.userCancels = true;
		Reply login = new Reply();
		SakashoLogin.login(login);
		login.await();
		assertEquals(ApiError.LOGIN_CANCELLED.getStatusCode(), login.status);

		Reply logout = new Reply();
		SakashoLogin.logoutWithCallback(logout);
		logout.await();
		assertEquals(ApiError.LOGOUT_CANCELLED.getMessage(), logout.error);

		Mobage.userCancels = false;
		Reply done = new Reply();
		SakashoLogin.logoutWithCallback(done);
		// A completed logout answers with an empty JSON object and clears the request session id.
		assertEquals("{}", done.await());
		assertNull(SakashoRequest.getSessionId());
	}

	@Test
	public void isLoggedInFollowsTheSessionAndLogoutEndsIt() throws Exception {
		startUnderMobage();
		assertFalse(SakashoLogin.isLoggedIn());
		Reply login = new Reply();
		SakashoLogin.login(login);
		assertTrue(new JSONObject(login.await()).has("player_id"));
		assertTrue(SakashoLogin.isLoggedIn());
		SakashoLogin.logout();
		assertFalse(SakashoLogin.isLoggedIn());
	}

	@Test
	public void withoutMobageTheCallbackCallsAreUnsupported() throws Exception {
		// Started without the Mobage setting, all four reply-based calls are refused as
		// unsupported, yet isLoggedIn is still true.
		Host.start();
		Reply[] replies = {new Reply(), new Reply(), new Reply(), new Reply()};
		SakashoLogin.login(replies[0]);
		SakashoLogin.checkLogin(replies[1]);
		SakashoLogin.logoutWithCallback(replies[2]);
		SakashoLogin.loginSilently(replies[3]);
		for (Reply reply : replies) {
			reply.await();
			assertEquals(ApiError.UNSUPPORTED_API_CALLED.getMessage(), reply.error);
		}
		assertTrue(SakashoLogin.isLoggedIn());
	}
}
