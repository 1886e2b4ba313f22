/*
 * Fixed set of error constants, each pairing a name string with a numeric status, and instances
 * exist only as these static fields. Codes 400 to 511 follow HTTP status numbering. The 600s
 * include codes the client raises itself, such as ILLEGAL_ARGUMENT from argument checks, and a
 * further block starts at 1001. Codes are not unique: many constants share 400, 403, 404 or 409,
 * so statusCode alone cannot identify a constant. Every message string repeats its field name.
 */
package unnamed;

public final class ApiError {

    /**
     * Sixteen constants carry 400, nine before SESSION_NOT_FOUND and seven after it.
     */
    public static final ApiError REQUEST_PARAMETER_NOT_ALLOWED =
            new ApiError("REQUEST_PARAMETER_NOT_ALLOWED", 400);

    public static final ApiError REQUEST_BODY_NOT_ALLOWED =
            new ApiError("REQUEST_BODY_NOT_ALLOWED", 400);

    public static final ApiError MESSAGE_JSON_PARSE_ERROR =
            new ApiError("MESSAGE_JSON_PARSE_ERROR", 400);

    public static final ApiError LABEL_NOT_FOUND =
            new ApiError("LABEL_NOT_FOUND", 400);

    public static final ApiError LOG_JSON_PARSE_ERROR =
            new ApiError("LOG_JSON_PARSE_ERROR", 400);

    public static final ApiError PLAYER_DATA_JSON_PARSE_ERROR =
            new ApiError("PLAYER_DATA_JSON_PARSE_ERROR", 400);

    public static final ApiError PLATFORM_RECEIPT_INVALID =
            new ApiError("PLATFORM_RECEIPT_INVALID", 400);

    public static final ApiError RECEIPT_INVALID =
            new ApiError("RECEIPT_INVALID", 400);

    public static final ApiError QUANTITY_INVALID =
            new ApiError("QUANTITY_INVALID", 400);

    /**
     * The only 401 constant, so among these fields a status of 401 maps back to SESSION_NOT_FOUND
     * alone.
     */
    public static final ApiError SESSION_NOT_FOUND =
            new ApiError("SESSION_NOT_FOUND", 401);

    public static final ApiError INVALID_PLAYER_TOKEN =
            new ApiError("INVALID_PLAYER_TOKEN", 400);

    /**
     * LogApi sends this for an event id that is null, empty or starts with an underscore.
     */
    public static final ApiError INVALID_EVENT_ID =
            new ApiError("INVALID_EVENT_ID", 400);

    /**
     * LogApi sends this for a null or unparsable log payload, and FriendApi.savePlayerFriendLimit
     * sends it for unparsable saved data.
     */
    public static final ApiError INVALID_JSON_DATA =
            new ApiError("INVALID_JSON_DATA", 400);

    /**
     * LogApi sends this when more than 10 entries are passed.
     */
    public static final ApiError EXCEEDED_MAX_LOGS =
            new ApiError("EXCEEDED_MAX_LOGS", 400);

    public static final ApiError EXCEEDED_MAX_JSON_DATA_SIZE =
            new ApiError("EXCEEDED_MAX_JSON_DATA_SIZE", 400);

    public static final ApiError OLDER_REQUIREMENT_CLIENT_VERSION =
            new ApiError("OLDER_REQUIREMENT_CLIENT_VERSION", 400);

    public static final ApiError JWT_DECODE_ERROR =
            new ApiError("JWT_DECODE_ERROR", 400);

    /**
     * Start of the 403 group; PURCHASE_DISABLED, defined near the end of the class, also uses 403.
     */
    public static final ApiError DEVICE_TOKEN_NOT_READY =
            new ApiError("DEVICE_TOKEN_NOT_READY", 403);

    public static final ApiError PLAYER_AGE_UNKNOWN =
            new ApiError("PLAYER_AGE_UNKNOWN", 403);

    public static final ApiError PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY =
            new ApiError("PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY", 403);

    public static final ApiError PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY =
            new ApiError("PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY", 403);

    public static final ApiError CURRENCY_ID_NOT_FOUND =
            new ApiError("CURRENCY_ID_NOT_FOUND", 404);

    public static final ApiError TRANSACTION_NOT_FOUND =
            new ApiError("TRANSACTION_NOT_FOUND", 404);

    public static final ApiError PRODUCT_NOT_FOUND =
            new ApiError("PRODUCT_NOT_FOUND", 404);

    public static final ApiError PLATFORM_PRODUCT_ID_NOT_REGISTERED =
            new ApiError("PLATFORM_PRODUCT_ID_NOT_REGISTERED", 404);

    public static final ApiError IAB_APP_PUBLIC_KEY_NOT_FOUND =
            new ApiError("IAB_APP_PUBLIC_KEY_NOT_FOUND", 404);

    public static final ApiError PLAYER_NOT_FOUND =
            new ApiError("PLAYER_NOT_FOUND", 404);

    public static final ApiError ACTIVE_GAME_NOT_FOUND =
            new ApiError("ACTIVE_GAME_NOT_FOUND", 404);

    /**
     * The only 406 constant.
     */
    public static final ApiError RECOVERY_ERROR =
            new ApiError("RECOVERY_ERROR", 406);

    public static final ApiError PRODUCT_TRANSACTION_EXISTS =
            new ApiError("PRODUCT_TRANSACTION_EXISTS", 409);

    public static final ApiError TRANSACTION_INVALID =
            new ApiError("TRANSACTION_INVALID", 409);

    public static final ApiError EXCEEDED_PRODUCT_QUANTITY_LIMIT =
            new ApiError("EXCEEDED_PRODUCT_QUANTITY_LIMIT", 409);

    public static final ApiError MONTHLY_TOTAL_AMOUNT_OVER =
            new ApiError("MONTHLY_TOTAL_AMOUNT_OVER", 409);

    public static final ApiError PLAYER_ALREADY_CREATED =
            new ApiError("PLAYER_ALREADY_CREATED", 409);

    public static final ApiError PRODUCT_NOT_ON_SALE =
            new ApiError("PRODUCT_NOT_ON_SALE", 409);

    public static final ApiError PURCHASE_LIMIT_EXCEEDED =
            new ApiError("PURCHASE_LIMIT_EXCEEDED", 409);

    public static final ApiError TRANSACTION_ALREADY_CLOSED =
            new ApiError("TRANSACTION_ALREADY_CLOSED", 409);

    public static final ApiError INTERNAL_SERVER_ERROR =
            new ApiError("INTERNAL_SERVER_ERROR", 500);

    public static final ApiError APPLICATION_UNDER_MAINTENANCE =
            new ApiError("APPLICATION_UNDER_MAINTENANCE", 503);

    /**
     * 511 is the highest code in the HTTP-numbered range.
     */
    public static final ApiError STORE_SERVER_ERROR =
            new ApiError("STORE_SERVER_ERROR", 511);

    /**
     * The client-side block uses 600 and 602 to 608; no constant here has 601.
     */
    public static final ApiError INTERNAL_CLIENT_ERROR =
            new ApiError("INTERNAL_CLIENT_ERROR", 600);

    /**
     * The argument checks in AchievementApi, CampaignApi, FacebookLinkageApi and
     * FriendApi.refuseFriendRequests report this code.
     */
    public static final ApiError ILLEGAL_ARGUMENT =
            new ApiError("ILLEGAL_ARGUMENT", 602);

    public static final ApiError NETWORK_ERROR =
            new ApiError("NETWORK_ERROR", 603);

    public static final ApiError UNSUPPORTED_API_CALLED =
            new ApiError("UNSUPPORTED_API_CALLED", 604);

    public static final ApiError PLAYER_SESSION_CLOSED =
            new ApiError("PLAYER_SESSION_CLOSED", 605);

    public static final ApiError LOGOUT_CANCELLED =
            new ApiError("LOGOUT_CANCELLED", 606);

    public static final ApiError ANOTHER_PROCESS_IN_PROGRESS =
            new ApiError("ANOTHER_PROCESS_IN_PROGRESS", 607);

    /**
     * ApiCallbackAdapter tests for this code by value and routes it to onApiCallCancelled
     * instead of the error callback. So 608 must not be reused by another constant.
     */
    public static final ApiError API_CALL_CANCELLED =
            new ApiError("API_CALL_CANCELLED", 608);

    /**
     * 購入処理が失敗
     */
    public static final ApiError PURCHASING_FAILED =
            new ApiError("PURCHASING_FAILED", 1001);

    // 購入処理をユーザーがキャンセル
    public static final ApiError PURCHASING_CANCELLED =
            new ApiError("PURCHASING_CANCELLED", 1002);

    // The responses of the purchase flow that the store or the client gives
    public static final ApiError INVALID_RESPONSE =
            new ApiError("INVALID_RESPONSE", 1003);

    /**
     * Together with the two entries above it, this block runs through 1007 without gaps, starting
     * at 1001.
     */
    public static final ApiError PLATFORM_PRODUCT_NOT_FOUND =
            new ApiError("PLATFORM_PRODUCT_NOT_FOUND", 1004);

    public static final ApiError BILLING_NOT_SUPPORTED =
            new ApiError("BILLING_NOT_SUPPORTED", 1005);

    public static final ApiError TRANSACTION_SAVE_FAILED =
            new ApiError("TRANSACTION_SAVE_FAILED", 1006);

    public static final ApiError PURCHASE_NOT_STARTED =
            new ApiError("PURCHASE_NOT_STARTED", 1007);

    /**
     * ログイン呼び出し後、ユーザーがキャンセルした
     */
    public static final ApiError LOGIN_CANCELLED =
            new ApiError("LOGIN_CANCELLED", 1101);

    /**
     * ログイン中にまたログインを呼び出した
     */
    public static final ApiError LOGIN_IN_PROGRESS =
            new ApiError("LOGIN_IN_PROGRESS", 1102);

    /**
     * GCMが使えないデバイス
     */
    public static final ApiError GCM_NOT_SUPPORTED =
            new ApiError("GCM_NOT_SUPPORTED", 1202);

    /**
     * 購入処理が無効
     */
    public static final ApiError PURCHASE_DISABLED =
            new ApiError("PURCHASE_DISABLED", 403);

    /**
     * The name string returned by getMessage, which ApiCallbackAdapter passes to OnError as the
     * error message.
     */
    private String message;
    /**
     * ApiCallbackAdapter compares this with the code of API_CALL_CANCELLED and otherwise forwards
     * it as the error status.
     */
    private int statusCode;

    /**
     * Private, so the static fields above are the only instances.
     */
    private ApiError(String message, int statusCode) {
        this.message = message;
        this.statusCode = statusCode;
    }

    public final String getMessage() {
        return message;
    }

    public final int getStatusCode() {
        return statusCode;
    }
}
