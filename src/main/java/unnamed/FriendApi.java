/*
 * Static builders for the friend and friend-request endpoints under /v1/friends,
 * /v1/friend_requests and /v1/player/<ids>/friends/limit. Each method assembles a path from ids
 * and paging values, optionally adds a small JSON body, and sends one SakashoRequest whose
 * CookedResponseDelegate reports to the caller's ResponseHandler. Actions on requests mostly use
 * method code 2 on a suffix such as /acception or /refusal, removals use code 3 on the bare
 * resource, and listings leave the method unset. Only refuseFriendRequests validates its id list,
 * and savePlayerFriendLimit checks only that its saved data parses.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フレンド機能API.
 */
public final class FriendApi {

    /**
     * フレンドの一覧を取得する.
     *
     * @param page ページ
     * @param itemsPerPage ページごとの要素数
     * @param responseHandler コールバック
     */
    public static void getFriends(int page, int itemsPerPage, ResponseHandler responseHandler) {
        // Page 1 with 50 per page gives /v1/friends?page=1&ipp=50, and neither value is
        // range-checked.
        StringBuilder path = new StringBuilder();
        path.append("/v1/friends");
        path.append("?page=").append(page);
        path.append("&ipp=").append(itemsPerPage);

        new SakashoRequest().setApiPath(path.toString()).send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド申請を送信する.
     *
     * @param requestId 申請ID
     * @param autoAcception 自動承認を指定する
     * @param responseHandler コールバック
     */
    public static void acceptFriendRequestAuto(
            int requestId, boolean autoAcception, ResponseHandler responseHandler)
    {
        // Request 42 with autoAcception true gives /v1/friend_requests/42?auto_acception=true;
        // with false the query is left out entirely rather than sent as false.
        StringBuilder path = new StringBuilder();
        path.append("/v1/friend_requests").append("/" + requestId);
        if (autoAcception) {
            path.append("?auto_acception=true");
        }

        // Method code 1 on the bare request path, unlike acceptFriendRequest, which uses code 2 on
        // /acception.
        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(1)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * 受信したフレンド申請の一覧を取得する.
     *
     * @param page ページ
     * @param itemsPerPage ページごとの要素数
     * @param responseHandler コールバック
     */
    public static void getReceivedFriendRequests(
            int page, int itemsPerPage, ResponseHandler responseHandler)
    {
        // Same paging shape as getFriends, under the received_request sub-path.
        StringBuilder path = new StringBuilder();
        path.append("/v1/friend_requests/received_request");
        path.append("?page=").append(page);
        path.append("&ipp=").append(itemsPerPage);

        new SakashoRequest().setApiPath(path.toString()).send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * 送信したフレンド申請の一覧を取得する.
     *
     * @param page ページ
     * @param itemsPerPage ページごとの要素数
     * @param responseHandler コールバック
     */
    public static void getSentFriendRequests(
            int page, int itemsPerPage, ResponseHandler responseHandler)
    {
        StringBuilder path = new StringBuilder();
        path.append("/v1/friend_requests/sent_request");
        path.append("?page=").append(page);
        path.append("&ipp=").append(itemsPerPage);

        new SakashoRequest().setApiPath(path.toString()).send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド申請を承認する.
     *
     * @param requestId 申請ID
     * @param responseHandler コールバック
     */
    public static void acceptFriendRequest(int requestId, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Request 42 gives /v1/friend_requests/42/acception.
        path.append("/v1/friend_requests").append("/" + requestId).append("/acception");

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド申請を拒否する.
     *
     * @param requestId 申請ID
     * @param responseHandler コールバック
     */
    public static void refuseFriendRequest(int requestId, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Same shape as acceptFriendRequest with /refusal; refuseFriendRequests sends the same
        // suffix for several ids at once.
        path.append("/v1/friend_requests").append("/" + requestId).append("/refusal");

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド申請をブロックする.
     *
     * @param requestId 申請ID
     * @param responseHandler コールバック
     */
    public static void blockFriendRequest(int requestId, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Same shape, with the /block suffix.
        path.append("/v1/friend_requests").append("/" + requestId).append("/block");

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド申請のブロックを解除する.
     */
    public static void unblockFriendRequest(int requestId, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Same shape, with the /unblock suffix and method code 2.
        path.append("/v1/friend_requests").append("/" + requestId).append("/unblock");

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンドを解除する.
     *
     * @param friendId フレンドのユーザーID
     * @param responseHandler コールバック
     */
    public static void removeFriend(int friendId, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Friend id 9 gives /v1/friends/9, sent with code 3.
        path.append("/v1/friends/").append(friendId);

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(3)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド申請をキャンセルする.
     *
     * @param requestId 申請ID
     * @param responseHandler コールバック
     */
    public static void cancelFriendRequest(int requestId, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Code 3 on the bare request path, the same path that acceptFriendRequestAuto sends code 1
        // to.
        path.append("/v1/friend_requests/").append(requestId);

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(3)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド数の上限を設定する.
     */
    public static void setFriendLimit(int maxFriends, ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/friends/limit");

        JSONObject json = new JSONObject();
        try {
            // The body is {"friend_limit": maxFriends}, and a JSONException is reported with its
            // own message text rather than as an ApiError code.
            json.put("friend_limit", maxFriends);

        } catch (JSONException ex) {
            ErrorSender.sendErrorMessage(responseHandler, ex.getMessage());
            return;
        }

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(json.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンド数の上限を取得する.
     *
     * @param responseHandler コールバック
     */
    public static void getFriendLimit(ResponseHandler responseHandler) {
        StringBuilder path = new StringBuilder();
        // Reads the same /v1/friends/limit path that setFriendLimit writes, without a method code.
        path.append("/v1/friends/limit");
        new SakashoRequest().setApiPath(path.toString()).send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * ブロック済みのフレンドリクエストの一覧を取得する.
     *
     * @param page ページ
     * @param itemsPerPage ページごとの要素数
     * @param responseHandler コールバック
     */
    public static void getBlockedRequests(
            int page, int itemsPerPage, ResponseHandler responseHandler)
    {
        StringBuilder path = new StringBuilder();
        // Same paging shape, under the blocked_request sub-path.
        path.append("/v1/friend_requests/blocked_request");
        path.append("?page=").append(page);
        path.append("&ipp=").append(itemsPerPage);

        new SakashoRequest().setApiPath(path.toString()).send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * お気に入りフレンドを設定・解除する.
     */
    public static void setFavoriteFriends(
            int[] userIds, int isFavorite, ResponseHandler responseHandler)
    {
        StringBuilder path = new StringBuilder();
        path.append("/v1/friends");
        // userIds are joined with "," by Utf8Codec.joinInts without validation, unlike
        // refuseFriendRequests, and isFavorite is sent as a number, not a boolean.
        path.append("/").append(Utf8Codec.joinInts(userIds, ","));
        path.append("/favorite");

        JSONObject json = new JSONObject();
        try {
            json.put("favorite", isFavorite);

        } catch (JSONException ex) {
            ErrorSender.sendErrorMessage(responseHandler, ex.getMessage());
            return;
        }

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(json.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * フレンドリクエストを一括で拒否をする.
     *
     * @param requestIds 申請IDの一覧
     * @param responseHandler コールバック
     */
    public static void refuseFriendRequests(
            int[] requestIds, ResponseHandler responseHandler)
    {
        // The builder exists before validation but is filled only after it passes, so a rejected
        // array produces no path and no request.
        StringBuilder path = new StringBuilder();

        // 引数の検証
        try {
            Validate.requireNonEmptyInts(requestIds);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        path.append("/v1/friend_requests");
        path.append("/").append(Utf8Codec.joinInts(requestIds, ","));
        path.append("/refusal");

        new SakashoRequest().setApiPath(path.toString()).setHttpMethod(2)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * プレイヤーデータにフレンド上限数を保存する.
     *
     * @param playerIds プレイヤーIDの一覧
     * @param playerSavedData プレイヤーセーブデータ
     * @param clearData セーブ済の情報を削除する
     * @param maxFriends フレンド上限数
     * @param responseHandler コールバック
     */
    public static void savePlayerFriendLimit(String[] playerIds, String playerSavedData,
            boolean clearData, int maxFriends, ResponseHandler responseHandler) {
        // APIパス構築
        StringBuilder path = new StringBuilder();
        // playerIds are joined by ArrayJoiner.join with "," as the separator and are not
        // validated.
        path.append("/v1/player").append("/").append(ArrayJoiner.join(playerIds, ","))
                .append("/friends/limit");

        // dont_deleteをクエリパラメータとして渡す
        StringBuilder mark = new StringBuilder();
        // mark is a separate copy, so path keeps no query string, and only mark, carrying
        // dont_delete=true, is sent.
        mark.append(path).append("?dont_delete=true");

        // ユーザーデータのJSON化
        JSONObject saveData = null;
        try {
            // Unparsable saved data is reported here as INVALID_JSON_DATA, whereas
            // AchievementApi.savePlayerAchievements reports the same case as ILLEGAL_ARGUMENT.
            saveData = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.INVALID_JSON_DATA, null);
            return;
        }

        // リクエストボディーのJSONを構築
        JSONObject json = new JSONObject();
        try {
            json.put("friend_limit", maxFriends);
            // The parsed object is nested in the body next to friend_limit.
            json.put("player_saved_data", saveData);

        } catch (JSONException ex) {
            ErrorSender.sendErrorMessage(responseHandler, ex.getMessage());
            return;
        }

        // clearData true selects method code 2 and false selects 4; the path and body are the same
        // either way.
        new SakashoRequest()
                // パスを渡す
                .setApiPath(mark.toString())
                // clearDataに応じてHTTPメソッドを変える
                .setHttpMethod((clearData ? 2 : 4))
                .setRequestBody(new CookedRequestBody(json.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }
}
