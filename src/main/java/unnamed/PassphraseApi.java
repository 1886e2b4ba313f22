/*
 * Sends one request to /v2/passphrase with HTTP method code 1 and no body, passing the response to
 * the caller's handler through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PassphraseApi {

    private static final String TAG = PassphraseApi.class.getSimpleName();

    /**
     * Private so the class is used only through its static method.
     */
    private PassphraseApi() {
        // Block constructor call
    }

    /**
     *
     * @param handler Response handler
     */
    public static void requestPassphrase(ResponseHandler handler) {
        new SakashoRequest()
                .setApiPath("/v2/passphrase")
                .setHttpMethod(1)
                .send(new CookedResponseDelegate(handler));
    }
}
