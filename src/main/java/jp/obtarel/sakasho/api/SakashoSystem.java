package jp.obtarel.sakasho.api;

/**
 * The callbacks every public call reports to.
 */
public class SakashoSystem {
    private SakashoSystem() {
    }

    /**
     * Receives the response body of a call that succeeded.
     */
    public interface OnSuccess {
        void onSuccess(String response);
    }

    /**
     * Receives the error of a call that failed.
     */
    public interface OnError {
        void onError(SakashoError error);
    }
}
