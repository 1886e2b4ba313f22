/*
 * Reports client-side failures to a ResponseHandler. It calls onFailure with the ApiError's status
 * code, a null second argument and a UTF-8 JSON body built by ResponseBuilder; a null handler
 * means nothing is reported.
 */
package unnamed;

import org.json.JSONObject;

public final class ErrorSender {

    /**
     * Every message sent this way is tagged INTERNAL_CLIENT_ERROR; use sendErrorCode to choose
     * another kind.
     */
    public static void sendErrorMessage(ResponseHandler errHandler, String errorMessage) {
        sendErrorCode(errHandler, ApiError.INTERNAL_CLIENT_ERROR, errorMessage);
    }

    public static void sendErrorCode(ResponseHandler errHandler, ApiError apiError, String errorMessage) {
        if (errHandler != null) {
            errHandler.onFailure(
                    apiError.getStatusCode(),
                    null,
                    Utf8Codec.encodeUtf8(ResponseBuilder.buildErrorResponse(apiError.getMessage(), errorMessage))
            );
        }
    }

    /**
     * The body is responseBody's keys merged with error_code and error_detail, with the last two
     * taking precedence.
     */
    public static void sendErrorDetail(ResponseHandler errHandler, ApiError apiError, JSONObject errorDetail, JSONObject responseBody) {
        if (errHandler != null) {
            final int statusCode = apiError.getStatusCode();
            final int errno = apiError.getStatusCode();
            errHandler.onFailure(
                    statusCode,
                    null,
                    Utf8Codec.encodeUtf8(ResponseBuilder.mergeResponse(apiError.getMessage(), errorDetail, responseBody))
            );
        }
    }
}
