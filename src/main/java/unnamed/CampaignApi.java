/*
 * Builds requests for the /v1/campaign endpoints: a paged listing, a lookup by id, serial-code
 * redemption and a lookup by a list of names. Numeric arguments go into the path or query
 * unchecked, while the name list is validated first and a failure reaches the handler as
 * ILLEGAL_ARGUMENT. Each call ends by sending a SakashoRequest whose CookedResponseDelegate
 * forwards the result to the caller's ResponseHandler. A JSON failure in redeemSerialCode is
 * thrown to the caller as a RuntimeException instead of going to the handler.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャンペーンのAPI.
 */
public final class CampaignApi {
    /**
     * キャンペーンの一覧を取得する.
     *
     * @param page ページ
     * @param itemsPerPage ページごとの要素数
     * @param responseHandler コールバック
     */
    public static void getCampaigns(int page, int itemsPerPage, ResponseHandler responseHandler) {

        // パスの構築
        StringBuilder path = new StringBuilder()
                .append("/v1/campaign")
                .append("?page=").append(page)
                .append("&ipp=").append(itemsPerPage);

        // page and ipp are appended as given, so page 2 with 20 per page gives
        // /v1/campaign?page=2&ipp=20; there is no range check, so 0 or negative values reach the
        // server.
        new SakashoRequest()
                .setApiPath(path.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * 指定したIDに対応するキャンペーン情報を取得する.
     *
     * @param campaignId キャンペーンID
     * @param responseHandler コールバック
     */
    public static void getCampaign(int campaignId, ResponseHandler responseHandler) {

        // パスの構築
        StringBuilder path = new StringBuilder()
                .append("/v1/campaign")
                .append('/').append(campaignId);

        // Campaign id 7 yields /v1/campaign/7, which is the same path redeemSerialCode sends to.
        new SakashoRequest()
                .setApiPath(path.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * シリアルキーを利用する.
     *
     * @param campaignId キャンペーンID
     * @param serialCode シリアルコード
     * @param serialCodeGroupId グループID
     * @param responseHandler コールバック
     */
    public static void redeemSerialCode(int campaignId, String serialCode, int serialCodeGroupId,
            ResponseHandler responseHandler) {

        // パスの構築
        StringBuilder path = new StringBuilder()
                .append("/v1/campaign")
                .append('/').append(campaignId);

        // リクエストボディーを構築
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("serial_code", serialCode);
            dataJson.put("serial_code_group_id", serialCodeGroupId);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so the caller's thread sees it and
            // responseHandler is not called.
            throw new RuntimeException("System error", e);
        }

        // Redemption reuses the single-campaign path with method code 2 and the serial-code body.
        new SakashoRequest()
                .setApiPath(path.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(dataJson.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * 指定したキーに対応するキャンペーン情報の一部を取得する.
     *
     * @param campaignNames キャンペーン名
     * @param responseHandler コールバック
     */
    public static void getCampaignNames(String[] campaignNames, ResponseHandler responseHandler) {
        // 引数の検証
        try {
            // An array that Validate rejects stops here with ILLEGAL_ARGUMENT, and no request is
            // made; accepted names are then joined with "," under /v1/campaign/names/.
            Validate.requireNonEmptyStrings(campaignNames);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // パスの構築
        String joinedNames = ArrayJoiner.join(campaignNames, ",");

        // 送信
        new SakashoRequest()
                .setApiPath("/v1/campaign/names/" + joinedNames)
                .send(new CookedResponseDelegate(responseHandler));
    }

}
