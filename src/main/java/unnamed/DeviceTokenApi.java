/*
 * Registers or removes the device's push-notification token with the server. Both calls treat an
 * empty token as DEVICE_TOKEN_NOT_READY and report it through the handler before any request is
 * built. Registration sends the token in a JSON body, while removal puts it, URL-encoded, at the
 * end of the path.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceTokenApi {

    public static void registerDeviceToken(String deviceToken, ResponseHandler handler) {
        try {
            Validate.requireNonEmpty(deviceToken);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.DEVICE_TOKEN_NOT_READY, null);
            return;
        }

        final StringBuilder path = new StringBuilder().append("/v1/push_notification/device_token");

        final JSONObject json = new JSONObject();
        try {
            json.put("device_token", deviceToken);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(handler, "Can't make JSON.");
            return;
        }
        // The body is the JSON text {"device_token": token}, and the request uses method code 1,
        // while unregisterDeviceToken uses code 3 with no body.
        CookedRequestBody body = new CookedRequestBody(json.toString());
        new SakashoRequest()
                .setApiPath(path.toString())
                .setHttpMethod(1)
                .setRequestBody(body)
                .send(new CookedResponseDelegate(handler));
    }

    public static void unregisterDeviceToken(String deviceToken, ResponseHandler handler) {
        try {
            Validate.requireNonEmpty(deviceToken);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.DEVICE_TOKEN_NOT_READY, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        // Here the token travels in the path, passed through ArrayJoiner.encodeUrl, instead of in
        // a request body.
        path.append("/v1/push_notification/device_token/")
                .append(ArrayJoiner.encodeUrl(deviceToken));

        new SakashoRequest()
                .setApiPath(path.toString())
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(handler));
    }
}
