/*
 * Sends requests to the opinion-box endpoints: a plain request for the category list, and a
 * message with its category id sent as a JSON body with HTTP method code 1. Both hand the response
 * to a CookedResponseDelegate that wraps the caller's handler.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意見箱 APIs.
 */
public class OpinionApi {
    private OpinionApi() {}

    private static final String TAG = OpinionApi.class.getSimpleName();

    /**
     * Fetch categories.
     * @param responseHandler Response Handler
     */
    public static void getCategories(final ResponseHandler responseHandler) {
        // Build api path
        StringBuilder sb = new StringBuilder();
        // No HTTP method is set here, so the request uses SakashoRequest's default.
        sb.append("/v1/opinion/categories");

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * To post a message.
     * @param categoryId Category Id
     * @param comment Message text
     * @param responseHandler Response Handler
     */
    public static void postMessage(final Integer categoryId, final String comment, final ResponseHandler responseHandler) {
        JSONObject jsonObj;
        jsonObj = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so a null comment or
            // categoryId leaves that field out of the body instead of failing.
            jsonObj.put("message", comment);
            jsonObj.put("category_id", categoryId);
        } catch (JSONException e) {
            // On failure no request is sent; the handler gets INTERNAL_CLIENT_ERROR through
            // ErrorSender instead.
            ErrorSender.sendErrorMessage(responseHandler, "Can't make JSON.");
            return;
        }

        // Build api path
        StringBuilder sb = new StringBuilder();
        sb.append("/v1/opinion/messages");

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(jsonObj.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }
}
