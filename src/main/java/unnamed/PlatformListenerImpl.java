/*
 * Reacts to platform login events and starts the credential exchange. splashDone and loginStep
 * record what has happened, and resume acts only once the splash is done. Step 1 shows the login
 * dialog on the UI thread, and step 2 requests a temporary credential that
 * TemporaryCredentialCallback handles. A login error or cancellation instead takes the pending
 * handler from LoginManager, clears the in-progress flag and reports the failure.
 */
package unnamed;

import com.mobage.android.Mobage;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

final class PlatformListenerImpl implements Mobage.PlatformListener {
    private boolean splashDone;
    private int loginStep;
    final LoginManager manager;

    /*
     * constructor
     */
    PlatformListenerImpl(final LoginManager manager) {
        this.manager = manager;
        this.splashDone = false;
        this.loginStep = 0;
    }

    /*
     * スプラッシュスクリーンが終了した場合
     */
    public void onSplashComplete() {
        Mobage.hideSplashScreen();
        // The flag is set only once, so repeated splash callbacks resume only the first time,
        // although the screen is hidden on every call.
        if (!splashDone) {
            splashDone = true;
            resume();
        }
    }

    /*
     * ダイアログ表示が必要な場合
     */
    public void onLoginRequired() {
        loginStep = 1;
        resume();
    }

    /*
     * 認証エラー時
     */
    public void onLoginError(com.mobage.android.Error error) {
        final ResponseHandler callback = manager.takeDelegate();
        LoginManager.endLoginProcess();
        MobageErrorSender.sendMobageError(callback, error);
    }

    /*
     * 認証成功時
     */
    public void onLoginComplete(String userId) {
        loginStep = 2;
        resume();
    }

    /*
     * ログインキャンセル時
     */
    public void onLoginCancel() {
        final ResponseHandler callback = manager.takeDelegate();
        LoginManager.endLoginProcess();
        ErrorSender.sendErrorCode(callback, ApiError.LOGIN_CANCELLED, null);
    }

    private void resume() {
        // Login events that arrive before the splash finishes only record loginStep, and
        // onSplashComplete later replays them through resume.
        if (splashDone) {
            if (loginStep == 1) {
                // アプリメインスレッド上でログインダイアログ表示
                SakashoSystem.runOnUiThread(new Runnable() {
                    public final void run() {
                        Mobage.showLoginDialog();
                    }
                });
            } else if (loginStep == 2) {
                final SakashoRequest request = new SakashoRequest();
                request
                    .setApiPath("/v1/session/temporary_credential")
                    .sendDirect(new TemporaryCredentialCallback(manager));
            }
        }
    }
}
