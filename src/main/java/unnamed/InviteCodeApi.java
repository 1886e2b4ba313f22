/*
 * Wraps the invite code endpoint. fetchInviteCode sends a request with no method or body set.
 * submitInviteCode sends {"invite_code": ...} with HTTP method code 2. Both pass the server reply
 * to the caller's handler through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteCodeApi
{

    public static void fetchInviteCode(ResponseHandler callback)
    {
        new SakashoRequest()
            .setApiPath("/v1/invite_code")
            .send(new CookedResponseDelegate(callback));
    }
    
    public static void submitInviteCode(String inviteCode, ResponseHandler callback)
    {
        JSONObject jsonObject = new JSONObject();

        // If building the JSON fails, a generic message is reported and no request is sent.
        try {
            jsonObject.put("invite_code", inviteCode);
        } catch(JSONException e) {
            ErrorSender.sendErrorMessage(callback, "System error");
            return;
        }
        
        new SakashoRequest()
            .setApiPath("/v1/invite_code")
            .setHttpMethod(2)
            .setRequestBody(new CookedRequestBody(jsonObject.toString()))
            .send(new CookedResponseDelegate(callback));
    }

}
