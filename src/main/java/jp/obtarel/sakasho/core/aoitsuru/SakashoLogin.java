package jp.obtarel.sakasho.core.aoitsuru;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import unnamed.ApiError;
import unnamed.ErrorSender;
import unnamed.Utf8Codec;
import unnamed.LoginManager;
import unnamed.ResponseHandler;

/**
 * Static entry points for login, logout and session handling. When the system does not depend on
 * Mobage, the callback-based calls report UNSUPPORTED_API_CALLED instead.
 */
public class SakashoLogin {
  private static final String TAG = SakashoLogin.class.getSimpleName();

  static {
    // A missing native library is only logged, so the class still loads. The native
    // updateSessionId then throws UnsatisfiedLinkError when it is called.
    try {
      System.loadLibrary("sakasho");
    } catch (UnsatisfiedLinkError e) {
    }
  }

  private SakashoLogin() {
  }

  /**
   * Check whether the user has logged in, that is whether a player's session is held. Always true
   * when not depending on Mobage.
   */
  public static boolean isLoggedIn() {
    boolean loggedIn = true;

    if (SakashoSystem.dependsOnMobage()) {
      loggedIn = SakashoRequest.getSessionId() != null;
    }

    return loggedIn;
  }

  /**
   * Logout from Sakasho: the player's session ends, as in resetSession.
   */
  public static void logout() {
    if (SakashoSystem.dependsOnMobage()) {
      resetSession(null);
    }
  }

  /**
   * Login to Sakasho and execute callback after login process has finished.
   *
   * @param callback Any actions to be executed after login process has finished
   */
  public static void login(ResponseHandler callback) {

    // tryLogin returns false only when LoginManager.makeSureLogin does, and that case is reported
    // as ANOTHER_PROCESS_IN_PROGRESS.
    if (!tryLogin(callback, false, true)) {
      ErrorSender.sendErrorCode(callback, ApiError.ANOTHER_PROCESS_IN_PROGRESS, null);
    }
  }

  /**
   * Same behavior as login method except it asks if displays UI
   *
   * @param callback  Any actions to be executed after login process has finished
   * @param showLogin Whether or not displays Aoitsuru
   * @return false if another login process is in progress
   */
  public static boolean loginWithOption(ResponseHandler callback, boolean showLogin) {
    return tryLogin(callback, showLogin, true);
  }

  private static boolean tryLogin(ResponseHandler callback, boolean showLogin,
      boolean displayMessage) {
    if (!SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      // Returns true after sending the error, so login does not also send
      // ANOTHER_PROCESS_IN_PROGRESS. The callback gets exactly one error.
      return true;

    } else {
      return LoginManager.makeSureLogin(callback, showLogin, displayMessage);
    }
  }

  /**
   * Execute the login flow
   *
   * @param callback Handle this call's result
   */
  public static void checkLogin(ResponseHandler callback) {
    if (!SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
    } else {
      LoginManager.login(callback);
    }
  }

  /**
   * Execute login
   */
  public static void loginSilently(ResponseHandler callback) {
    // Same as login but with displayMessage false. A false result is ignored here, so no error
    // reaches the callback in that case.
    tryLogin(callback, false, false);
  }

  /**
   * Execute the logout flow
   *
   * @param callback Handle this call's result
   */
  public static void logoutWithCallback(ResponseHandler callback) {

    if (!SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
    } else {
      LoginManager.logout(callback);
    }
  }

  /**
   * Reset session
   *
   * @param callback Handle this call's result
   */
  public static void resetSession(ResponseHandler callback) {
    // The callback may be null. When present, it receives EMPTY_JSON as a success body.
    SakashoRequest.restartClient();
    SakashoSystem.setSession(null);
    if (callback != null) {
      callback.onSuccess(Utf8Codec.EMPTY_JSON);
    }
  }

  public static boolean hasSession() {
    return LoginManager.isInLoginProcess();
  }

  native public static void updateSessionId(String sessionId);
}
