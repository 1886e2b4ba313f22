/*
 * Builds web page URLs that carry a fresh temporary token and app details, and hands them to the
 * caller's handler. Each fetch method checks its input, forms a path and calls
 * requestUrlWithToken. That method first obtains a token through requestTemporaryToken. It then
 * adds a url_with_token field to the token response, built from the web base URL, the path, the
 * token and appQueryParams. appQueryParams is static and set only by updateQueryParams, so until
 * that has run the URL ends in "null". Only fetchTemplate allows the fallback to a game token.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
    private final static String TAG = ServerApi.class.getSimpleName();
    private static String appQueryParams;

    private ServerApi() {
    }

    /**
     * Every pair starts with "&" because requestUrlWithToken appends this string after its own
     * "?key=token" pair; for release 9 the OS part reads "&_os=android&_os_version=9". Always
     * returns true.
     */
    public static boolean updateQueryParams(Activity activity) {
        final String appVersion = SakashoSystem.getAppVersionName(activity);
        final String osVersion = Build.VERSION.RELEASE;
        final String modelName = Build.MODEL;
        appQueryParams =
                "&_app_version=" + ArrayJoiner.encodeUrl(appVersion) +
                        "&_os=android" +
                        "&_os_version=" + ArrayJoiner.encodeUrl(osVersion) +
                        "&_model_name=" + ArrayJoiner.encodeUrl(modelName);
        return true;
    }

    public static void fetchTemporaryToken(ResponseHandler handler) {
        requestTemporaryToken(false, handler);
    }

    /**
     * With retryUsingGameToken false, this is a single request for a temporary token. With true,
     * one kind of failure triggers a second request for a game temporary token, answered straight
     * to the caller's handler: the resolved error must be SESSION_NOT_FOUND and the detail message
     * PLAYER_NOT_FOUND. Every other outcome passes through unchanged. When the system's dependency
     * check returns true, UNSUPPORTED_API_CALLED is reported and nothing is sent.
     */
    private static void requestTemporaryToken(boolean retryUsingGameToken, final ResponseHandler handler) {
        if (SakashoSystem.dependsOnMobage()) {
            ErrorSender.sendErrorCode(handler, ApiError.UNSUPPORTED_API_CALLED, null);
        } else {
            if (retryUsingGameToken) {
                new SakashoRequest()
                        .setApiPath("/v1/sss_token/temporary_token")
                        .setHttpMethod(1)
                        .send(new CookedResponseDelegate(new ResponseHandler() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (handler != null) {
                                    handler.onSuccess(data);
                                }
                            }

                            @Override
                            public void onFailure(int eCode, String eMessage, byte[] data) {
                                String errorMessage = ResponseBuilder.resolveErrorCode(eMessage, data);
                                String requestMessage = JsonUtils.getStringOrDefault(ResponseBuilder.extractErrorDetail(data), "message", null);

                                // The second test calls equals on the constant, so a missing
                                // detail message just makes the condition false.
                                if (errorMessage.equals(ApiError.SESSION_NOT_FOUND.getMessage())
                                        && ApiError.PLAYER_NOT_FOUND.getMessage().equals(requestMessage)) {
                                    // The fallback response goes to the caller's handler without
                                    // this wrapper, so a failure of the second request is passed
                                    // on as is and not retried again here.
                                    new SakashoRequest()
                                            .setApiPath("/v1/sss_token/game_temporary_token")
                                            .setHttpMethod(1)
                                            .sendDirect(new CookedResponseDelegate(handler));
                                } else if (handler != null) {
                                    handler.onFailure(eCode, eMessage, data);
                                }
                            }

                            @Override
                            public int getRetryCount() {
                                // Unlike the plain path above, this wrapper accepts a null handler
                                // and reports zero retries for it.
                                return handler != null ? handler.getRetryCount() : 0;
                            }
                        }));
            } else {
                new SakashoRequest()
                    .setApiPath("/v1/sss_token/temporary_token")
                    .setHttpMethod(1)
                    .send(new CookedResponseDelegate(handler));
            }
        }
    }

    private static void requestUrlWithToken(final String path, final boolean retryUsingGameToken, final ResponseHandler handler) {
        requestTemporaryToken(retryUsingGameToken, new ResponseHandler() {
            @Override
            public void onSuccess(byte[] data) {
                String tokenKey = "sss_temporary_token";
                String responseData = Utf8Codec.decodeUtf8(data);
                try {
                    JSONObject json = new JSONObject(responseData);
                    // When the fallback was allowed and the response lacks sss_temporary_token,
                    // the game token names the query pair instead. For example,
                    // {"game_temporary_token":"abc"} with path /templates/t gives base +
                    // "/templates/t?game_temporary_token=abc" + appQueryParams.
                    if (retryUsingGameToken && !json.has("sss_temporary_token")) {
                        tokenKey = "game_temporary_token";
                    }
                    // The token response itself is returned with url_with_token added, so the
                    // caller gets the token fields next to the ready URL.
                    json.put("url_with_token",
                            SakashoSystem.getWebBaseUrl() +
                                    path + "?" +
                                    tokenKey + "=" + ArrayJoiner.encodeUrl(JsonUtils.getStringOrNull(json, tokenKey)) +
                                    appQueryParams
                    );
                    if (handler != null) {
                        handler.onSuccess(Utf8Codec.encodeUtf8(json.toString()));
                    }
                } catch (JSONException e) {
                    // A response that is not a JSON object is reported as INTERNAL_CLIENT_ERROR.
                    ErrorSender.sendErrorCode(handler, ApiError.INTERNAL_CLIENT_ERROR, null);
                }
            }

            @Override
            public void onFailure(int eCode, String eMessage, byte[] data) {
                if (handler != null) {
                    handler.onFailure(eCode, eMessage, data);
                }
            }

            @Override
            public int getRetryCount() {
                return handler != null ? handler.getRetryCount() : 0;
            }
        });
    }

    public static void fetchOriginalTemplate(String templateName, ResponseHandler handler) {
        try {
            // Empty names are rejected with ILLEGAL_ARGUMENT before any token is requested; a
            // valid name is URL-encoded as the last path segment.
            Validate.requireNonEmpty(templateName);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/original_templates/")
                .append(ArrayJoiner.encodeUrl(templateName));
        requestUrlWithToken(apiPath.toString(), false, handler);
    }

    public static void fetchInformation(final ResponseHandler handler) {
        requestUrlWithToken("/information", false, handler);
    }

    public static void fetchCustomizedInformation(final ResponseHandler handler) {
        requestUrlWithToken("/customized_information", false, handler);
    }

    public static void fetchInquiries(final ResponseHandler handler) {
        requestUrlWithToken("/inquiries", false, handler);
    }

    public static void openOpinionForm(ResponseHandler handler) {
        requestUrlWithToken("/opinions/new", false, handler);
    }

    public static void fetchCampaigns(ResponseHandler handler) {
        requestUrlWithToken("/campaigns", false, handler);
    }

    public static void newInviteCode(final ResponseHandler handler) {
        requestUrlWithToken("/invite_codes/new", false, handler);
    }

    public static void fetchInviteCodes(final ResponseHandler handler) {
        requestUrlWithToken("/invite_codes", false, handler);
    }

    public static void fetchTemplate(String templateName, ResponseHandler handler) {
        try {
            Validate.requireNonEmpty(templateName);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/templates/")
                .append(ArrayJoiner.encodeUrl(templateName));
        // The only caller that passes true, so template pages can fall back to a game temporary
        // token when the player is not found.
        requestUrlWithToken(apiPath.toString(), true, handler);
    }

    public static void fetchVirtualCurrencyBalances(int[] tagIds, final ResponseHandler handler) {
        try {
            // An array rejected by requireNonEmptyInts is reported as ILLEGAL_ARGUMENT and no
            // token is requested.
            Validate.requireNonEmptyInts(tagIds);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // The tag ids become a single path segment, joined by Utf8Codec.joinInts with a comma
        // separator.
        String tagIdsValue = Utf8Codec.joinInts(tagIds, ",");
        StringBuilder path = new StringBuilder();
        path.append("/payment/virtual_currencies")
                .append("/").append(tagIdsValue)
                .append("/balances");

        requestUrlWithToken(path.toString(), false, handler);
    }

    public static void fetchPlayerSavedData(final ResponseHandler handler) {
        requestUrlWithToken("/player_saved_data", false, handler);
    }

    public static void fetchPlayerSavedDataForEdit(String playerDataKey, final ResponseHandler handler) {
        try {
            Validate.requireNonEmpty(playerDataKey);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }
        StringBuilder apiPath = new StringBuilder();
        // The key is URL-encoded and placed between /player_saved_data/ and /edit.
        apiPath.append("/player_saved_data").append("/")
                .append(ArrayJoiner.encodeUrl(playerDataKey)).append("/edit");
        requestUrlWithToken(apiPath.toString(), false, handler);
    }
}
