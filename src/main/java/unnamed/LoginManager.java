package unnamed;

import com.mobage.android.Mobage;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;

/**
 * Manages login state.
 * 
 */
public class LoginManager
{
    static final String TAG = LoginManager.class.getSimpleName();

    // 一部Platform由来のコールバックで、
    // ResponseCallbackを渡す余地がないので
    // 一時的に保持する
    private ResponseHandler temporaryDelegate;
    /**
     * Unlike the temporary delegate, this survives takeDelegate. The session step callbacks also
     * read its retry count.
     */
    ResponseHandler fallbackDelegate;
    private static LoginManager instance = null;
    private Mobage.PlatformListener platformListener;

    /**
     * Only touched through synchronized methods. tryBeginLogin sets it and endLoginProcess clears
     * it.
     */
    private static boolean inLoginProcess;

    private LoginManager()
    {

    }

    /**
     * Initialize LoginManager.
     * 
     * @return true, if it succeeds.
     */
    public static boolean init()
    {
        // Replaces any existing instance and clears the login flag. Every other method
        // dereferences instance, so this must run first.
        instance = new LoginManager();
        inLoginProcess = false;
        return true;
    }
    
    /**
     * Initialize platform.
     */
    public static void initPlatform() {
    	// The listener is created once and told the splash is complete right away. It is
    	// re-registered every time initPlatform runs.
    	SakashoSystem.postRunnable(new Runnable() {
			public final void run() {
				if(instance.platformListener == null) {
					instance.platformListener = new PlatformListenerImpl(instance);
					instance.platformListener.onSplashComplete();
				}
				Mobage.addPlatformListener(SakashoSystem.getCurrentActivity(), instance.platformListener);
			}
		});
    }

    /**
     * Login and get received PlayerSession. To login, if it is not logged in. Asks if there is
     * the player.
     * 
     * @param callback callback.
     * @param isTemporary false for SessionRequest.
     * @param validate, do validate before start.
     * @return false is if the call is ignored due to it being in the login process.
     */
    public static boolean makeSureLogin(final ResponseHandler callback, final boolean isTemporary, final boolean validate)
    {
		// When validate is false, the login flag is neither checked nor set, and no status check
		// is started; the callback is only stored.
		if(!validate || tryBeginLogin()) {
			SakashoSystem.runOnUiThread(new Runnable() {
				public final void run() {
					instance.setDelegate(callback, isTemporary);
					if(validate) {
						Mobage.checkLoginStatus();
					}
				}
			});
			return true;
		}
		return false;
    }
    
    /**
     * Proceeds to reset a session with a given callback.
     *
     * @param callback Callback.
     */
    public static void login(ResponseHandler callback) {
    	final LoginManager manager = instance;
        SakashoLogin.resetSession(new LoginCallback(manager, callback));
    }

    /**
     * The check and set happen under the class lock, so two callers can never both start a login.
     */
    private static synchronized boolean tryBeginLogin()
    {
        if(LoginManager.inLoginProcess) {
            return false;
        }
        LoginManager.inLoginProcess = true;
        return true;
    }

    /**
     * Returns a login state.
     * 
     * @return boolean
     */
    public static synchronized boolean isInLoginProcess()
    {
        return LoginManager.inLoginProcess;
    }

    static synchronized void endLoginProcess()
    {
        LoginManager.inLoginProcess = false;
    }

    final void setDelegate(ResponseHandler callback, boolean isTemporary)
    {
        // A new temporary callback replaces a pending one, and the replaced callback is never
        // called.
        if(isTemporary) {
            temporaryDelegate = callback;
        } else {
            fallbackDelegate = callback;
        }
    }

    /**
     * The temporary callback is handed out once and then cleared. The fallback is returned without
     * clearing and may be null.
     */
    final ResponseHandler takeDelegate()
    {
        ResponseHandler callback;
        if(temporaryDelegate != null) {
            callback = temporaryDelegate;
            temporaryDelegate = null;
        } else {
            callback = fallbackDelegate;
        }
        return callback;
    }

    /**
     * Executes logout process and reset a session with a given callback if a logout dialog is acceptable.
     * 
     * @param callback callback.
     */
    public static void logout(final ResponseHandler callback) {
        // Logout is only supported on Mobage. Elsewhere it reports UNSUPPORTED_API_CALLED.
        if (!SakashoSystem.dependsOnMobage()) {
            ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
            return;
        }

        SakashoSystem.runOnUiThread(new Runnable() {
            public final void run() {
                Mobage.showLogoutDialog(new Mobage.OnLogoutComplete() {
                    public final void onSuccess() {
                        SakashoLogin.resetSession(callback);
                    }
                    // Cancelling leaves the current session untouched.
                    public final void onCancel() {
                        ErrorSender.sendErrorCode(callback, ApiError.LOGOUT_CANCELLED, null);
                    }
                });
            }
        });
    }
}
