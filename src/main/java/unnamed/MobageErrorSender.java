package unnamed;

public final class MobageErrorSender {

    /**
     * Codes other than the two below stay INTERNAL_SERVER_ERROR.
     */
    public static void sendMobageError(ResponseHandler responseHandler, com.mobage.android.Error error) {
        ApiError apiError = ApiError.INTERNAL_SERVER_ERROR;
        if (error != null) {
            int errorCode = error.getCode();
            // these two codes are reported as network errors
            if (errorCode == 500
                    || errorCode == 10002) {
                apiError = ApiError.NETWORK_ERROR;
            }
        }
        sendMobageErrorWithCode(responseHandler, apiError, error);
    }

    public static void sendMobageErrorWithCode(ResponseHandler errHandler, ApiError apiError, com.mobage.android.Error error) {
        // The message is "(code) description". For example, code 500 with description "x" gives
        // "(500) x". A null error sends no message.
        ErrorSender.sendErrorCode(errHandler, apiError,
                error == null ? null : "(" + error.getCode() + ") " + error.getDescription());
    }
}
