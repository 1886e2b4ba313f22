package jp.obtarel.sakasho.api;

/**
 * Stands for one call in progress, by its call id.
 */
public class SakashoAPICallContext {
    private final int callId;

    public SakashoAPICallContext(int callId) {
        this.callId = callId;
    }
}
