/*
 * Static entry points for player counters. Each call draws a fresh request id from the core
 * SakashoSystem, wraps it in a SakashoAPICallContext that is returned at once, and hands the work
 * to PlayerCounterApi. It passes an ApiCallbackAdapter holding the caller's success and error
 * handlers and that same id, so results arrive later through those handlers rather than the return
 * value. The two batch methods first convert caller-side criteria or info objects into PlayerData
 * or CounterUpdate request objects, and report a null array through the error handler instead of
 * calling the API.
 */
package jp.obtarel.sakasho.api;

import unnamed.CounterUpdate;
import unnamed.PlayerCounterApi;
import unnamed.PlayerData;
import unnamed.ApiCallbackAdapter;
import unnamed.ApiError;

public class SakashoPlayerCounter {
    /**
     * Private constructor: the class only holds static methods and is never instantiated.
     */
    private SakashoPlayerCounter() {
    }

    /**
     * groupId is a boxed Integer, so null can reach listMasters unchanged; page and ipp are
     * forwarded as given.
     */
    public static SakashoAPICallContext getPlayerCounterMasters(Integer groupId, int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerCounterApi.listMasters(groupId, page, ipp, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext getPlayerCounters(String groupName, int[] playerIds, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerCounterApi.getCountersByPlayers(groupName, playerIds, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Single-player, single-group form: countDelta is forwarded unchanged, and the batch form is
     * updatePlayerCounters.
     */
    public static SakashoAPICallContext updatePlayerCounter(String groupName, int playerId, int countDelta, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerCounterApi.updateCounter(groupName, playerId, countDelta, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Retrieves the player counter info for each of the players given, based on the master name specified by the player criteria.
     */
    public static SakashoAPICallContext getPlayersCounters(SakashoPlayerCounterCriteria[] playerCounterCriteria, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter cb = new ApiCallbackAdapter(onSuccess, onError, requestId);

        // A null array is reported as ILLEGAL_ARGUMENT through the same adapter, so onError fires
        // with this request's id and the context is still returned. An empty array is not caught
        // here and yields an empty batch.
        if (playerCounterCriteria == null)
        {
            unnamed.ErrorSender.sendErrorCode(cb, ApiError.ILLEGAL_ARGUMENT, null);
        }
        else
        {
            // One PlayerData per criteria, index for index. A null element throws
            // NullPointerException before any request is made, and the master-name array is shared
            // by reference, not copied.
            PlayerData[] playerDatas = new PlayerData[playerCounterCriteria.length];
            for (int i = 0; i < playerCounterCriteria.length; i++)
            {
                PlayerData playerData = new PlayerData();
                playerData.playerId = playerCounterCriteria[i].playerId;
                playerData.playerCounterMasterNames = playerCounterCriteria[i].playerCounterMasterNames;
                playerDatas[i] = playerData;
            }
            PlayerCounterApi.multiGetCounters(playerDatas, cb);
        }
        return ctx;
    }


    /**
     * Decrements / increments the values of the player counters for each entry in the given array, by the player ID and master name specified by the PlayerCounterInfo.
     */
    public static SakashoAPICallContext updatePlayerCounters(SakashoPlayerCounterInfo[] playerCounterInfo, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter cb = new ApiCallbackAdapter(onSuccess, onError, requestId);

        if (playerCounterInfo == null)
        {
            unnamed.ErrorSender.sendErrorCode(cb, ApiError.ILLEGAL_ARGUMENT, null);
        }
        else
        {
            // Each info entry becomes a CounterUpdate with its player id, master name and delta
            // copied field by field in array order; for example, two entries give a two-element
            // batch sent in one multiUpdateCounters call. A null element throws
            // NullPointerException here.
            CounterUpdate[] counterUpdates = new CounterUpdate[playerCounterInfo.length];
            for (int i = 0; i < playerCounterInfo.length; i++)
            {
                CounterUpdate update = new CounterUpdate();
                update.playerId = playerCounterInfo[i].playerId;
                update.playerCounterMasterName = playerCounterInfo[i].playerCounterMasterName;
                update.countDelta = playerCounterInfo[i].countDelta;
                counterUpdates[i] = update;
            }
            PlayerCounterApi.multiUpdateCounters(counterUpdates, cb);
        }
        return ctx;
    }

}
