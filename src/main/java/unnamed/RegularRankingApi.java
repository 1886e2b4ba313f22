/*
 * Static helpers for the regular ranking endpoints under /v1/regular_ranking/categories, covering
 * categories, a category's ranking, a sub-category's top entries and entries around a rank.
 * Category and sub-category ids are checked non-empty and encoded before going into the path.
 * Failures are reported to the handler as ILLEGAL_ARGUMENT and nothing is sent. Page and item
 * counts pass through without checks.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * 定期開催ランキングのAPIにアクセスするクラスです.
 */
public class RegularRankingApi {
	private static final String TAG = RegularRankingApi.class.getSimpleName();

	private RegularRankingApi() {
	}

	/**
	 * カテゴリの一覧を取得します.
	 */
	public static void getCategories(final int currentPage, final int itemPerPage, final ResponseHandler handler) {
		// This method has no validation step and sends on every call.
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/regular_ranking/categories");
		sb.append("?page=").append(currentPage);
		sb.append("&ipp=").append(itemPerPage);
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 指定したカテゴリのランキングを取得します.
	 * 
	 * @param order 0: default, 1: asc, 2: desc
	 */
	public static void getCategoryRanking(final String categoryId, final int order, final int currentPage,
			final int itemPerPage, final ResponseHandler handler) {
		try {
			Validate.requireNonEmpty(categoryId);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/regular_ranking/categories/").append(ArrayJoiner.encode(categoryId));

		// default は 0
		String sortOpt;
		// An order outside 0 to 2, e.g. 3 or -1, is rejected here; e.g. order 2, page 1 and ipp 20
		// give ?page=1&ipp=20&sort_by_target_id=desc.
		if (order == 1) {
			sortOpt = "asc";
		} else if (order == 2) {
			sortOpt = "desc";
		} else if (order == 0) {
			sortOpt = "default";
		} else {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}
		sb.append("?page=").append(currentPage);
		sb.append("&ipp=").append(itemPerPage);
		sb.append("&sort_by_target_id=").append(sortOpt);
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 定期開催ランキングを上位X件分取得します.
	 */
	public static void getSubCategoryRanking(final String categoryId, final String subCategoryId, final int currentPage,
			final int itemPerPage, final ResponseHandler handler) {
		// Both ids are checked before any building, and the first empty one stops the call.
		try {
			Validate.requireNonEmpty(categoryId);
			Validate.requireNonEmpty(subCategoryId);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}
		final StringBuilder sb = new StringBuilder();
		// The path is categories/<category>/<subCategory>, with each part encoded separately and a
		// / between them.
		sb.append("/v1/regular_ranking/categories/").append(ArrayJoiner.encode(categoryId)).append("/")
				.append(ArrayJoiner.encode(subCategoryId));
		sb.append("?page=").append(currentPage);
		sb.append("&ipp=").append(itemPerPage);
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 定期開催ランキングの前後の順位を取得します.
	 * 
	 * @param playerId 指定しない場合は null
	 */
	public static void getSubCategoryAroundRanking(final String categoryId, final String subCategoryId, final int from,
			final int to, final Integer playerId, final ResponseHandler handler) {
		try {
			Validate.requireNonEmpty(categoryId);
			Validate.requireNonEmpty(subCategoryId);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/regular_ranking/categories/").append(ArrayJoiner.encode(categoryId)).append("/")
				.append(ArrayJoiner.encode(subCategoryId)).append("/around");
		sb.append("?from=").append(from);
		sb.append("&to=").append(to);
		// player_id is added only when given; e.g. from 1, to 3 and player 42 give
		// ?from=1&to=3&player_id=42, while null leaves it out.
		if (playerId != null) {
			sb.append("&player_id=").append(playerId);
		}
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}
}
