/*
 * Links, unlinks and reads the Facebook association through one /v1/facebook_linkage path, told
 * apart by method code: 1 to link, 3 to unlink, and unset to read. Linking sends the access token
 * as JSON and enables the response cache under the key "facebook". Unlinking first removes the
 * "facebook" group from ResponseCache.instance, so anything stored under that name is dropped
 * before the request goes out.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebookユーザーをプレイヤーに関連付けるAPI.
 */
public class FacebookLinkageApi {
    private static final String tag = FacebookLinkageApi.class.getSimpleName();

    /** コンストラクタを隠蔽する. */
    private FacebookLinkageApi() {
    }

    /**
     * Facebookユーザーを関連付ける.
     *
     * @param accessToken アクセストークン
     * @param responseHandler コールバック
     */
    public static void linkFacebook(String accessToken, ResponseHandler responseHandler) {
        JSONObject data = new JSONObject();
        // The null check sits inside the try and returns early with ILLEGAL_ARGUMENT, but an empty
        // string is not rejected and is sent as it is.
        try {
            // 引数の検証
            if (accessToken == null) {
                ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
                return;
            }

            // リクエストボディーを組み立てる
            data.put("access_token", accessToken);

        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "Can't create JSON");
            return;
        }

        // Only this call enables caching, and its cache key is the same string that unlinkFacebook
        // clears as a group.
        new SakashoRequest()
                .setApiPath("/v1/facebook_linkage")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(data.toString()))
                .enableCache(true)
                .setCacheKey("facebook")
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Facebookユーザーの関連付けを解除する.
     *
     * @param responseHandler コールバック
     */
    public static void unlinkFacebook(ResponseHandler responseHandler) {
        // キャッシュをクリアする
        ResponseCache.instance.removeGroup("facebook");

        // The cache is cleared before the request is sent, so it is already gone even if the
        // unlink then fails.
        new SakashoRequest()
                .setApiPath("/v1/facebook_linkage")
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Facebookユーザーの関連付け情報を取得する.
     *
     * @param responseHandler コールバック
     */
    public static void getFacebookLinkage(ResponseHandler responseHandler) {

        // No method code is set and caching is not enabled for this read.
        new SakashoRequest()
                .setApiPath("/v1/facebook_linkage")
                .send(new CookedResponseDelegate(responseHandler));
    }
}
