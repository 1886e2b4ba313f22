/*
 * Builds the JSON error strings handed to ResponseHandler.onFailure and reads error information
 * back out of raw response bytes. buildErrorResponse feeds buildResponse, which wraps a message in
 * an error_detail object. buildResponseWithBody then parses the byte content, and mergeResponse
 * joins everything into one string. resolveErrorCode, errorFromCode and extractErrorDetail work
 * the other way, decoding a UTF-8 body and falling back to defaults when it is missing or not a
 * JSON object.
 */
package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder {

    private static final String TAG = ResponseBuilder.class.getSimpleName();

    private ResponseBuilder() {}

    public static String buildErrorResponse(String errorCode, String errorMessage) {
        return buildResponse(ApiError.INTERNAL_CLIENT_ERROR.getStatusCode(), errorCode, errorMessage, null);
    }

    /**
     * A non-null errorMessage becomes {"message": errorMessage} under error_detail; a null one
     * leaves error_detail out.
     */
    public static String buildResponse(int errno, String error, String errorMessage, byte[] content) {
        JSONObject errorDetail = null;
        if (errorMessage != null) {
            errorDetail = new JSONObject();
            try {
                errorDetail.put("message", errorMessage);
            } catch (JSONException e) {
            }
        }

        return buildResponseWithBody(errno, error, errorDetail, content);
    }

    public static String buildResponseWithBody(int errno, String error, JSONObject errorDetail, byte[] content) {
        JSONObject contentJson = null;
        // Null, empty or non-object content counts as no body, so the result then holds only the
        // error fields.
        if (content != null && content.length > 0) {
            String contentStr = Utf8Codec.decodeUtf8(content);
            try {
                contentJson = new JSONObject(contentStr);
            } catch (JSONException e) {
            }
        }
        return mergeResponse(error, errorDetail, contentJson);
    }

    public static String mergeResponse(String error,
                                       JSONObject errorDetail,
                                       JSONObject responseBody) {
        // Body keys are copied first, so error_code and error_detail overwrite same-named body
        // keys. Example: body {"a":1,"error_code":"x"} with error "y" gives
        // {"a":1,"error_code":"y"}.
        JSONObject resultJson = new JSONObject();
        try {
            if (responseBody != null) {
                Iterator<String> keys = responseBody.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = responseBody.opt(key);
                    if (value != null) {
                        resultJson.put(key, value);
                    }
                }
            }
            if (error != null) {
                resultJson.put("error_code", error);
            }
            if (errorDetail != null) {
                resultJson.put("error_detail", errorDetail);
            }
        } catch (JSONException e) {
            // mergeResponse declares no checked exception, so a JSONException is rethrown
            // unchecked.
            throw new RuntimeException("Can't happen!", e);
        }

        return resultJson.toString();
    }

    /**
     * A non-null sourceError wins. Otherwise the body's error_code is used, and if that is absent,
     * null or unreadable, the INTERNAL_CLIENT_ERROR message is returned.
     */
    public static String resolveErrorCode(String sourceError, byte[] responseBody) {
        String error = sourceError;
        if (error == null) {
            JSONObject json;
            if (responseBody != null && responseBody.length > 0) {
                String contentStr = Utf8Codec.decodeUtf8(responseBody);
                try {
                    json = new JSONObject(contentStr);
                    error = JsonUtils.getStringOrDefault(json, "error_code", null);
                } catch (JSONException e) {
                }
            }
            if (error == null) {
                error = ApiError.INTERNAL_CLIENT_ERROR.getMessage();
            }
        }

        return error;
    }

    /**
     * The two not-allowed request codes map to ILLEGAL_ARGUMENT and the JWT decode code maps to
     * INTERNAL_SERVER_ERROR. Any other code, including null, returns null.
     */
    public static ApiError errorFromCode(String code) {
        ApiError result;
        if (ApiError.REQUEST_PARAMETER_NOT_ALLOWED.getMessage().equals(code)
                || ApiError.REQUEST_BODY_NOT_ALLOWED.getMessage().equals(code)) {
            result = ApiError.ILLEGAL_ARGUMENT;
        } else if (ApiError.JWT_DECODE_ERROR.getMessage().equals(code)) {
            result = ApiError.INTERNAL_SERVER_ERROR;
        } else {
            result = null;
        }
        return result;
    }

    public static JSONObject extractErrorDetail(byte[] responseBody) {
        JSONObject detail = null;

        if (responseBody != null && responseBody.length > 0) {
            String contentStr = Utf8Codec.decodeUtf8(responseBody);
            try {
                JSONObject responseBodyJson = new JSONObject(contentStr);
                detail = responseBodyJson.optJSONObject("error_detail");
            } catch (JSONException e) {
            }
        }

        // Covers a missing body, non-JSON text, and an error_detail that is absent or not an
        // object, so the result is never null.
        if (detail == null) {
            detail = new JSONObject();
        }

        return detail;
    }
}
