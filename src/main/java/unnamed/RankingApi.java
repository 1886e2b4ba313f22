/*
 * Static helpers that turn ranking operations into API paths under /v1/rankings and
 * /v1/ranking_masters. They send these through SakashoRequest with a CookedResponseDelegate around
 * the caller's handler. Bad type codes or ids are reported to the handler and no request is sent.
 * Score posting is the only call here that builds a JSON body.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングのAPIにアクセスするためのクラスです.
 */
public class RankingApi {
	private static final String TAG = RankingApi.class.getSimpleName();

	/**
	 * The private constructor keeps the class static-only.
	 */
	private RankingApi() {
	}

	/**
	 * アプリケーションに登録されたランキングのIDを取得します.
	 */
	public static void getRankings(final ResponseHandler handler) {
		new SakashoRequest().setApiPath("/v1/rankings").send(new CookedResponseDelegate(handler));
	}

	/**
	 * 指定したランキングの設定値を取得します.
	 */
	public static void getRanking(final int rankingId, final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/rankings/").append(rankingId);
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 自分を中心とした前後のプレイヤーのスコア順位を取得します.
	 */
	public static void getAroundRanking(final int rankingId, final int type, final int from, final int to,
			final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/rankings/").append(rankingId).append("/rank");
		// Type 0 selects /around and 1 selects /friend_around; any other value is reported as a
		// message, e.g. type 2 sends "Type is not allowed: 2".
		if (type == 0) {
			sb.append("/around");
		} else if (type == 1) {
			sb.append("/friend_around");
		} else {
			ErrorSender.sendErrorMessage(handler, "Type is not allowed: " + type);
			return;
		}

		// from and to pass through unchecked, e.g. ranking 7 with from -5 and to 5 gives
		// /v1/rankings/7/rank/around?from=-5&to=5.
		sb.append("?from=").append(from);
		sb.append("&to=").append(to);

		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 上位のプレイヤーのスコア順位を取得します.
	 */
	public static void getTopRanking(final int rankingId, final int type, final int currentPage,
			final int itemPerPage, final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/rankings/").append(rankingId).append("/rank");
		// Uses the same type codes as the around query, but selects /top or /friend_top and pages
		// the results.
		if (type == 0) {
			sb.append("/top");
		} else if (type == 1) {
			sb.append("/friend_top");
		} else {
			ErrorSender.sendErrorMessage(handler, "Type is not allowed: " + type);
			return;
		}

		sb.append("?page=").append(currentPage);
		sb.append("&ipp=").append(itemPerPage);

		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * スコアを送信します.
	 */
	public static void postScore(final int rankingId, final double score, final String extra,
			final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/rankings/").append(rankingId);

		final JSONObject obj = new JSONObject();
		try {
			// put throws JSONException for a NaN or infinite score, which turns into the System
			// error message.
			obj.put("score", score);
			if (extra != null) {
				obj.put("extra", extra);
			}
		} catch (final JSONException e) {
			ErrorSender.sendErrorMessage(handler, "System error");
			return;
		}

		// Method code 1 carries the JSON text as the body, e.g. {"score":12.5} when extra is null.
		new SakashoRequest().setApiPath(sb.toString()).setHttpMethod(1)
				.setRequestBody(new CookedRequestBody(obj.toString())).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 指定したランキングでの報酬を取得します.
	 */
	public static void getRewards(final int rankingId, final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/rankings/").append(rankingId).append("/rewards");
		// Rewards use method code 2 and send no body.
		new SakashoRequest().setApiPath(sb.toString()).setHttpMethod(2)
				.send(new CookedResponseDelegate(handler));
	}

	/**
	 * ランキングマスターを取得します.
	 */
	public static void getRankingMasters(final String[] rankingIds, final ResponseHandler handler) {
		try {
			Validate.requireNonEmptyStrings(rankingIds);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/ranking_masters/").append(ArrayJoiner.join(rankingIds, ","));
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}
}
