package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls for the player blacklist endpoints; each result or error goes to the given handler.
 */
public class PlayerBlacklistApi {

    private static final String TAG = PlayerBlacklistApi.class.getSimpleName();

    private PlayerBlacklistApi() {
        // Block constructor call
    }

    /**
     *
     * @param page page number of search result.
     * @param ipp number per page of search result.
     * @param handler Response handler
     */
    public static void getBlacklistPage(int page, int ipp,
                                        ResponseHandler handler) {

        StringBuilder sb = new StringBuilder();
        sb.append("/v1/player_blacklist");
        // Example: page 1 with ipp 10 gives "/v1/player_blacklist?page=1&ipp=10".
        sb.append("?page=").append(page);
        sb.append("&ipp=").append(ipp);

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(handler));
    }

    /**
     *
     * @param targetPlayerId player id of the player which check whether to be blacklisted
     * @param handler Response handler
     */
    public static void getBlacklistedPlayer(int targetPlayerId,
                                            ResponseHandler handler) {

        new SakashoRequest()
                .setApiPath("/v1/player_blacklist/" + targetPlayerId)
                .send(new CookedResponseDelegate(handler));
    }

    public static void checkBlacklisted(int targetPlayerId,
                                        ResponseHandler handler) {

        new SakashoRequest()
                .setApiPath("/v1/player_blacklist/blacklist/" + targetPlayerId + "/blacklisted")
                .send(new CookedResponseDelegate(handler));
    }

    /**
     *
     * @param targetPlayerIds List of Player ids of targets of this blacklist edit
     * @param handler Response handler
     */
    public static void addToBlacklist(int[] targetPlayerIds,
                                      ResponseHandler handler) {

        String apiPath = "/v1/player_blacklist";

        // Add and remove share postPlayerIds and differ only in path and the method code passed
        // on.
        postPlayerIds(targetPlayerIds, apiPath, 1, handler);
    }

    /**
     *
     * @param targetPlayerIds List of Player ids of targets of this blacklist edit
     * @param handler Response handler
     */
    public static void removeFromBlacklist(int[] targetPlayerIds,
                                           ResponseHandler handler) {

        String apiPath = "/v1/player_blacklist/remove";

        postPlayerIds(targetPlayerIds, apiPath, 2, handler);
    }

    /**
     * Posts {"player_ids":[...]} to apiPath; rejected input is reported to the handler and nothing
     * is sent.
     */
    private static void postPlayerIds(int[] targetPlayerIds, String apiPath, int method,
                                      ResponseHandler handler) {

        try {
            // A validation failure becomes an ILLEGAL_ARGUMENT error on the handler instead of an
            // exception to the caller.
            Validate.requireNonEmptyInts(targetPlayerIds);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // At most 30 ids per call; 30 passes, 31 is rejected before any JSON is built.
        if (targetPlayerIds.length > 30) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // Ids keep their input order, and duplicates are passed through as given.
        JSONArray playerIds = new JSONArray();
        for (int targetPlayerId : targetPlayerIds) {
            playerIds.put(targetPlayerId);
        }

        JSONObject request = new JSONObject();
        try {
            request.put("player_ids", playerIds);
        } catch (JSONException e) {
            ErrorSender.sendErrorCode(handler, ApiError.INTERNAL_CLIENT_ERROR, null);
            return;
        }

        new SakashoRequest()
                .setApiPath(apiPath)
                .setRequestBody(new CookedRequestBody(request.toString()))
                .setHttpMethod(method)
                .send(new CookedResponseDelegate(handler));
    }
}
