package jp.obtarel.sakasho.api;

import unnamed.PlayerBlacklistApi;
import unnamed.ApiCallbackAdapter;

/**
 * SakashoPlayerBlacklist　Class of Player Blacklist.<br/>
 */
public class SakashoPlayerBlacklist {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoPlayerBlacklist() {
    }

    /**
     * Blacklist set acquisition
     *
     * @param page       Page
     * @param ipp        Items Per Page
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getBlacklist(int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // page and ipp are forwarded without range checks.
        PlayerBlacklistApi.getBlacklistPage(page, ipp, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     *Blacklisted player information
     *
     * @param playerId Player ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext isBlacklisted(int playerId, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // Uses getBlacklistedPlayer, a different call from the checkBlacklisted used by
        // isOnBlacklistOf, so the two methods are not interchangeable.
        PlayerBlacklistApi.getBlacklistedPlayer(playerId, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Is target Player blacklisted
     *
     * @param playerId Player ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext isOnBlacklistOf(int playerId, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // Uses checkBlacklisted for the same player id argument. Keep it distinct from
        // isBlacklisted.
        PlayerBlacklistApi.checkBlacklisted(playerId, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Add player to blacklist
     *
     * @param playerIds  Player ID list
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext addToBlacklist(int[] playerIds, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The whole id array is sent in one request, so an empty or duplicate list reaches the API
        // unchanged.
        PlayerBlacklistApi.addToBlacklist(playerIds, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Remove player from Blacklist
     *
     * @param playerIds  Player ID list
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext removeFromBlacklist(int[] playerIds, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The whole id array is sent in one request, the same as addToBlacklist.
        PlayerBlacklistApi.removeFromBlacklist(playerIds, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
