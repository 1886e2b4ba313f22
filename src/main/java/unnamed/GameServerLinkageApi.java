/*
 * Requests a player token from the fixed /v1/game_server_linkage/player_token path with method
 * code 1 and hands the caller's handler straight to the request delegate; the class has only
 * static members and a private constructor.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class GameServerLinkageApi {
    private final static String TAG = GameServerLinkageApi.class.getSimpleName();

    private GameServerLinkageApi() {
    }

    public static void fetchPlayerToken(ResponseHandler handler) {

        // /v1/game_server_linkage/player_token
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/game_server_linkage")
                .append("/player_token");

        new SakashoRequest()
                .setApiPath(apiPath.toString())
                .setHttpMethod(1)
                .send(new CookedResponseDelegate(handler));
    }
}
