/*
 * Builds and sends player-counter requests: a query by master name and player ids, a paged master
 * listing, a single counter delta, and batched update and get calls. Methods that take names or
 * arrays first check them through Validate; on an IllegalArgumentException they report
 * ApiError.ILLEGAL_ARGUMENT to the handler and return without sending. Request bodies are
 * assembled as org.json objects, and a JSONException while building them is reported as a "System
 * error" message instead. Each call sends a new SakashoRequest whose response reaches the caller's
 * handler via CookedResponseDelegate. The two reads set no HTTP method code, while the single
 * update and both batch calls set code 2 with a JSON body.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCounterApi {

    private static final String TAG = PlayerCounterApi.class.getSimpleName();

    /**
     * Private constructor keeps the class static-only.
     */
    private PlayerCounterApi() {
        // Block constructor call
    }

    /**
     *  Get counters by master name and player ids.
     *
     * @param masterName player counter master name
     * @param playerIds player id
     * @param handler Response handler
     */
    public static void getCountersByPlayers(String masterName, int[] playerIds,
                                            ResponseHandler handler) {

        // Both checks share one catch, so a failure in either gives the same ILLEGAL_ARGUMENT
        // error and no request is sent.
        try {
            Validate.requireNonEmpty(masterName);
            Validate.requireNonEmptyInts(playerIds);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        String joinedPlayerIds = Utf8Codec.joinInts(playerIds, ",");

        // masterName and the joined ids go into the path as given, so for master "coins" the path
        // is /v1/player_counter/masters/coins?player_ids= followed by the ids joined with ",".
        new SakashoRequest()
                .setApiPath("/v1/player_counter/masters/" + masterName
                        + "?player_ids=" + joinedPlayerIds)
                .send(new CookedResponseDelegate(handler));
    }

    /**
     *
     * @param label LABEL
     * @param page PAGE
     * @param ipp IPP
     * @param handler Response handler
     */
    public static void listMasters(Integer label, int page, int ipp,
                                  ResponseHandler handler) {

        // Listing does no validation; page and ipp are appended as given.
        StringBuilder sb = new StringBuilder()
                .append("/v1/player_counter")
                .append("/masters")
                .append("?page=").append(page)
                .append("&ipp=").append(ipp);

        // label is optional: with label null, page 2 and ipp 20 the path ends ?page=2&ipp=20, and
        // label 5 appends &label=5.
        if (label != null) {
            sb.append("&label=").append(label);
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(handler));
    }

    /**
     *
     * @param masterName name of PlayerCounterMaster
     * @param playerId PlayerID
     * @param amount increase value.
     * @param handler Response handler
     */
    public static void updateCounter(String masterName, int playerId, int amount,
                                     ResponseHandler handler) {

        try {
            Validate.requireNonEmpty(masterName);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb = new StringBuilder()
                .append("/v1/player_counter")
                .append("/masters/").append(masterName);

        // For playerId 12 and amount 5 the body carries player_id 12 and count_delta 5.
        JSONObject request = new JSONObject();
        try {
            request.put("player_id", playerId);
            request.put("count_delta", amount);
        } catch (JSONException e) {
            // JSON build failures report a plain message rather than an ApiError code, unlike the
            // validation path above.
            ErrorSender.sendErrorMessage(handler, "System error");
            return;
        }

        // Sent with HTTP method code 2 and the JSON body; both batch calls below use the same
        // code.
        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(request.toString()))
                .send(new CookedResponseDelegate(handler));
    }

    /**
     *
     * @param counters List of counter information to update
     * @param handler Response handler
     */
    public static void multiUpdateCounters(CounterUpdate[] counters,
                                           ResponseHandler handler) {

        try {
            // Only the array is checked here; each CounterUpdate's fields are copied into the body
            // as they are.
            Validate.requireNonEmptyObjects(counters);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb = new StringBuilder()
                .append("/v1/player_counter")
                .append("/multi_update");

        JSONObject request = new JSONObject();

        try {
            JSONArray infoList = new JSONArray();
            // Each CounterUpdate becomes one object in counter_update_info, in array order, so two
            // updates give a two-element list.
            for (int i = 0; i < counters.length; i++) {
                JSONObject post = new JSONObject();
                CounterUpdate counter = counters[i];
                post.put("player_id", counter.playerId);
                post.put("player_counter_master_name", counter.playerCounterMasterName);
                post.put("count_delta", counter.countDelta);
                infoList.put(post);
            }

            request.put("counter_update_info", infoList);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(handler, "System error");
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(request.toString()))
                .send(new CookedResponseDelegate(handler));
    }

    /**
     *
     * @param playerData List of player id and its required counter name
     * @param handler Response handler
     */
    public static void multiGetCounters(PlayerData[] playerData,
                                        ResponseHandler handler) {

        // Every entry's playerCounterMasterNames is checked before any JSON is built, so one bad entry rejects
        // the whole call.
        try {
            Validate.requireNonEmptyObjects(playerData);
            for (int i = 0; i < playerData.length; i++) {
                Validate.requireNonEmptyStrings(playerData[i].playerCounterMasterNames);
            }
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb = new StringBuilder()
                .append("/v1/player_counter")
                .append("/multi_get");

        JSONObject request = new JSONObject();

        try {
            JSONArray infoList = new JSONArray();
            for (int i = 0; i < playerData.length; i++) {
                JSONObject post = new JSONObject();
                PlayerData data = playerData[i];
                post.put("player_id", data.playerId);
                JSONArray nameList = new JSONArray();
                // Names are copied one by one into a fresh array for each player, keeping their
                // order.
                for (int j = 0; j < data.playerCounterMasterNames.length; j++) {
                    nameList.put(data.playerCounterMasterNames[j]);
                }
                post.put("player_counter_master_names", nameList);
                infoList.put(post);
            }

            // The full body is {target_counters: [...]}, with one entry per PlayerData holding its
            // player_id and player_counter_master_names.
            request.put("target_counters", infoList);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(handler, "System error");
            return;
        }

        // Although this call fetches counters, it is sent with method code 2 and a body, like the
        // writes.
        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(request.toString()))
                .send(new CookedResponseDelegate(handler));
    }
}
