/*
 * Static entry points for ranking requests: listing rankings, reading one ranking, fetching ranks
 * around the player or from the top, posting scores, claiming rewards and looking up rankings by
 * key. Each method draws a request id, returns a SakashoAPICallContext with it at once, and gives
 * RankingApi an ApiCallbackAdapter with the caller's handlers and the same id. Results arrive only
 * through those handlers.
 */
package jp.obtarel.sakasho.api;

import unnamed.RankingApi;
import unnamed.ApiCallbackAdapter;

public class SakashoRanking {

    /**
     * Values for the rankType argument of getRanksAroundSelf and getTopRanks: ALL is 0 and FRIEND
     * is 1.
     */
    public static class RankType {
        public final static int ALL = 0;
        public final static int FRIEND = 1;
    }

    private SakashoRanking() {
    }

    public static SakashoAPICallContext getRankings(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.getRankings(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext getRankingRecord(int rankId, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.getRanking(rankId, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * rankType takes a RankType constant as a plain int, so nothing here limits it to 0 or 1;
     * range and limit are forwarded unchanged.
     */
    public static SakashoAPICallContext getRanksAroundSelf(int rankId, int rankType, int range, int limit, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.getAroundRanking(rankId, rankType, range, limit, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * page and ipp pass through to getTopRanking for paging; rankType again takes a RankType
     * value.
     */
    public static SakashoAPICallContext getTopRanks(int rankId, int rankType, int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.getTopRanking(rankId, rankType, page, ipp, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * The comment may be null; the overload without one passes null here.
     */
    public static SakashoAPICallContext updateRankingScore(int rankId, double score, String comment, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.postScore(rankId, score, comment, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext claimRankingRewards(int rankId, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.getRewards(rankId, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext updateRankingScore(int rankId, double score, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return updateRankingScore(rankId, score, null, onSuccess, onError);
    }

    /**
     * Looks up ranking masters by key strings rather than numeric rank ids; the keys array is
     * forwarded as given.
     */
    public static SakashoAPICallContext getRankingRecordsByKeys(String[] keys, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RankingApi.getRankingMasters(keys, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
