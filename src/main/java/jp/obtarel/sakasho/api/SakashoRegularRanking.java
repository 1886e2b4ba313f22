/*
 * Static entry points for regular rankings: listing categories with paging, reading a category's
 * ranking in a chosen order, reading top ranks for one period target, and reading ranks around a
 * target. Each method draws a request id, returns a SakashoAPICallContext with it, and hands
 * RegularRankingApi an ApiCallbackAdapter carrying the handlers and that id.
 */
package jp.obtarel.sakasho.api;

import unnamed.RegularRankingApi;
import unnamed.ApiCallbackAdapter;

public class SakashoRegularRanking {

    /**
     * Values for the rankingOrder argument of getRegularRankings: NONE is 0, TARGET_ID_ASC is 1
     * and TARGET_ID_DESC is 2.
     */
    public static class RankingOrder
    {
        public final static int NONE = 0;

        public final static int TARGET_ID_ASC = 1;

        public final static int TARGET_ID_DESC = 2;
    }

    private SakashoRegularRanking() {
    }

    public static SakashoAPICallContext getRegularRankingCategories(int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RegularRankingApi.getCategories(page, ipp, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext getRegularRankings(String rankId, int rankingOrder, int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RegularRankingApi.getCategoryRanking(rankId, rankingOrder, page, ipp, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Both ids are strings forwarded unchanged, with page and ipp for paging.
     */
    public static SakashoAPICallContext getRegularRankingTopRanks(String rankId, String periodTargetId, int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RegularRankingApi.getSubCategoryRanking(rankId, periodTargetId, page, ipp, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * userId is a boxed Integer, so null can be passed unchanged to getSubCategoryAroundRanking.
     */
    public static SakashoAPICallContext getRegularRankingRanksAroundTarget(String categoryId, String targetId, int range, int limit, Integer userId, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        RegularRankingApi.getSubCategoryAroundRanking(categoryId, targetId, range, limit, userId, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Shorter form that fixes rankingOrder to RankingOrder.NONE (0) and delegates to the full
     * overload.
     */
    public static SakashoAPICallContext getRegularRankings(String categoryId, int page, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return getRegularRankings(categoryId, RankingOrder.NONE, page, ipp, onSuccess, onError);
    }
}
