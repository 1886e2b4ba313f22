/*
 * Static wrappers that turn achievement calls into requests against /v1/achievements and
 * /v1/player/<ids>/achievements. Each method checks its arrays with Validate, builds a path and,
 * for writes, a JSON body, then sends a SakashoRequest whose CookedResponseDelegate reports to the
 * caller's ResponseHandler. A failed check is reported through ErrorSender to that same handler,
 * and the method returns before any request is created, so argument errors and server results both
 * arrive at one handler.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アチーブメント関連のAPI.
 */
public class AchievementApi {
    private static final String tag = AchievementApi.class.getSimpleName();

    /** コンストラクタを隠蔽する. */
    private AchievementApi() {
    }

    /**
     * アチーブメントの一覧を取得する.
     *
     * @param responseHandler コールバック
     */
    public static void getAchievements(ResponseHandler responseHandler) {
        // No arguments to check, and no method code is set, so this read uses whatever
        // SakashoRequest does by default.
        new SakashoRequest()
                .setApiPath("/v1/achievements")
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * 指定したアチーブメント情報を取得する.
     *
     * @param achievementKeys アチーブメントキーの一覧
     * @param responseHandler コールバック
     */
    public static void getAchievementsByKeys(
            String[] achievementKeys, ResponseHandler responseHandler)
    {
        try {
            // The key array is rejected before anything is built, and an IllegalArgumentException
            // from Validate becomes ILLEGAL_ARGUMENT (602) on the handler.
            Validate.requireNonEmptyStrings(achievementKeys);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        // The keys go into one extra path segment, joined with "," as the separator, instead of
        // into a body, so this read targets the getAchievements path plus that segment.
        path.append("/v1/achievements")
                .append("/").append(ArrayJoiner.join(achievementKeys, ","));

        new SakashoRequest()
                .setApiPath(path.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * アチーブメントの達成情報を保存する.
     *
     * @param achievementKeys アチーブメントキーの一覧
     * @param responseHandler コールバック
     */
    public static void postAchievements(String[] achievementKeys, ResponseHandler responseHandler) {
        // 引数の検証
        try {
            Validate.requireNonEmptyStrings(achievementKeys);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // The body has the form {"keys":[...]} with the keys in array order, and a JSONException
        // here is reported as plain message text rather than as an ApiError code.
        JSONObject keysJson = new JSONObject();
        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < achievementKeys.length; i++) {
                array.put(achievementKeys[i]);
            }

            keysJson.put("keys", array);

        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "Can't make JSON.");
            return;
        }

        // Same path as getAchievements, but with method code 1 and the keys body.
        new SakashoRequest()
                .setApiPath("/v1/achievements")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(keysJson.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * プレイヤーデータとしてアチーブメント情報を保存する.
     *
     * @param achievementKeys アチーブメントキーの一覧
     * @param playerIds プレイヤーIDの一覧
     * @param playerSavedData プレイヤーセーブデータ
     * @param isSave as_receivedとして送る値
     * @param responseHandler コールバック
     */
    public static void savePlayerAchievements(String[] achievementKeys, String[] playerIds,
            String playerSavedData, boolean isSave, ResponseHandler responseHandler) {
        // 引数の検証
        JSONObject saveData = null;
        try {
            // Both arrays and the saved-data string are checked in one try, so a malformed
            // playerSavedData is also reported as ILLEGAL_ARGUMENT rather than as
            // INVALID_JSON_DATA.
            Validate.requireNonEmptyStrings(achievementKeys);
            Validate.requireNonEmptyStrings(playerIds);

            saveData = new JSONObject(playerSavedData);

        } catch (IllegalArgumentException | JSONException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // APIパス構築
        StringBuilder path = new StringBuilder();
        // Player ids form one comma-joined segment: /v1/player/<ids>/achievements.
        path.append("/v1/player").append("/").append(ArrayJoiner.join(playerIds, ","))
                .append('/').append("achievements");

        // dont_deleteをクエリパラメータで指定する
        StringBuilder mark = path.append("?dont_delete=true");

        // リクエストボディーのJSONを構築
        JSONObject keysJson = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < achievementKeys.length; i++) {
                array.put(achievementKeys[i]);
            }

            keysJson.put("keys", array);
            // saveData is the parsed object, so it is embedded as nested JSON, not as a quoted
            // string, and as_received carries isSave unchanged.
            keysJson.put("player_saved_data", saveData);
            keysJson.put("as_received", isSave);

        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "Can't make JSON.");
            return;
        }

        // mark and path are the same StringBuilder, because append returns its receiver, so the
        // dont_delete query is part of the path sent here; method code 2 differs from the code 1
        // used by postAchievements.
        new SakashoRequest()
                .setApiPath(mark.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(keysJson.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }
}
