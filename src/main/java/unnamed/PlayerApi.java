/*
 * Static entry points that build player API paths and queries as strings and hand them to a new
 * SakashoRequest, with a CookedResponseDelegate wrapping the caller's handler. Invalid input is
 * reported through ErrorSender as ApiError.ILLEGAL_ARGUMENT, and the method returns before any
 * request is built. Some calls set an integer HTTP method code, while the others use the request's
 * default.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * HTTPが絡むアクセスを扱います.
 */
public final class PlayerApi {

	public static void getPlayers(final String[] playerIds, final boolean withToken, final ResponseHandler handler) {
		try {
			// A validation failure reaches the handler as an error code instead of propagating to
			// the caller.
			Validate.requireNonEmptyStrings(playerIds);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/player/").append(ArrayJoiner.join(playerIds, ","));
		if (withToken) {
			sb.append("?with_token=1");
		}
		// 実際にサーバーにアクセス
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * 指定したプレイヤーのインベントリに対してリクエストを送信します.
	 */
	public static void requestPlayerInventories(final String[] playerIds, final String baseUrl, final boolean isAllPlayer,
			final int[] inventoryId, final String cdrfToken, final ResponseHandler handler) {
		try {
			Validate.requireNonEmptyStrings(playerIds);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/player/").append(ArrayJoiner.join(playerIds, ","));
		// Inventory ids are appended only when present. For example, ids {3,7} give
		// /v1/player/<ids>/inventories/3,7?dont_delete=true, while null or an empty array gives
		// /v1/player/<ids>?dont_delete=true.
		if (inventoryId != null && 0 < inventoryId.length) {
			sb.append('/').append("inventories/");
			for (int i = 0; i < inventoryId.length; i++) {
				if (0 < i) {
					sb.append(',');
				}
				sb.append(inventoryId[i]);
			}
		}
		sb.append("?dont_delete=true");
		// HTTP メソッドの種別コード
		final int httpMethod = isAllPlayer ? 2 : 4;
		new SakashoRequest().setApiPath(sb.toString()).setHttpMethod(httpMethod).setCdrfToken(cdrfToken)
				.setRequestBody(new CookedRequestBody(baseUrl)).send(new CookedResponseDelegate(handler));
	}

	/**
	 * Both arrays must pass validation. Numeric ids are written comma-separated and the joined app
	 * names follow as one more path segment, e.g. ids {1,2} give /v1/player/1,2/ followed by the
	 * names.
	 */
	public static void getPlayersByIds(final int[] playerId, final String[] appNames, final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();

		try {
			Validate.requireNonEmptyInts(playerId);
			Validate.requireNonEmptyStrings(appNames);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		sb.append("/v1/player/");
		for (int i = 0; i < playerId.length; i++) {
			if (0 < i) {
				sb.append(',');
			}
			sb.append(playerId[i]);
		}

		sb.append('/').append(ArrayJoiner.join(appNames, ","));
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	public static void searchPlayers(final String namespace, final String query, final Integer fromJstAsEpoch,
			final Integer toJstAsEpoch, final String startsWith, final boolean searchFriends,
			final String[] matchFields, final int orderBy, final int currentPage, final int itemPerPage,
			final ResponseHandler handler) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/v2/player_search");
		sb.append("?page=").append(currentPage);
		sb.append("&ipp=").append(itemPerPage);

		// Counts the filter groups given: query, the from/to range (either bound alone counts
		// once), and startsWith. The count is checked only after these parts are already appended.
		int nEssentialMatches = 0;
		if (query != null) {
			sb.append("&query=").append(ArrayJoiner.encode(query));
			nEssentialMatches++;
		}
		if (fromJstAsEpoch != null || toJstAsEpoch != null) {
			nEssentialMatches++;
			if (fromJstAsEpoch != null) {
				sb.append("&from=").append(fromJstAsEpoch);
			}
			if (toJstAsEpoch != null) {
				sb.append("&to=").append(toJstAsEpoch);
			}
		}
		if (startsWith != null) {
			nEssentialMatches++;
			sb.append("&starts_with=").append(ArrayJoiner.encode(startsWith));
		}

		// A null namespace, no filter, or more than one filter is rejected; e.g. query plus
		// startsWith counts 2 and fails, and the partly built string is discarded.
		if (namespace == null || nEssentialMatches != 1) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		if (searchFriends) {
			sb.append("&friend_only=1");
		}
		sb.append("&key=").append(ArrayJoiner.encode(namespace));

		if (matchFields != null && 0 < matchFields.length) {
			sb.append("&namespaces=").append(ArrayJoiner.join(matchFields, ","));
		}
		// orderBy のビット: 1, 2 は order_by_key, 4, 8 は order_by_updated_at
		if ((orderBy & 1) != 0) {
			// Within each pair the lower bit wins: orderBy 3 yields only order_by_key=1, and
			// orderBy 10 yields order_by_key=2 and order_by_updated_at=2.
			sb.append("&order_by_key=1");
		} else if ((orderBy & 2) != 0) {
			sb.append("&order_by_key=2");
		}
		if ((orderBy & 4) != 0) {
			sb.append("&order_by_updated_at=1");
		} else if ((orderBy & 8) != 0) {
			sb.append("&order_by_updated_at=2");
		}
		new SakashoRequest().setApiPath(sb.toString()).send(new CookedResponseDelegate(handler));
	}

	/**
	 * プレイヤーのリストのリストを取得します
	 * 
	 * @param playerIds 取得したいプレイヤーのプレイヤーIDのリスト
	 * @param handler 結果を受け取るコールバック
	 */
	public static void getPlayerSummaries(final String[] playerIds, final ResponseHandler handler) {
		try {
			Validate.requireNonEmptyStrings(playerIds);
		} catch (final IllegalArgumentException e) {
			ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}
		// Summaries use method code 3 on the same path as getPlayers without the token flag.
		final int requestMethod = 3;

		final StringBuilder sb = new StringBuilder();
		sb.append("/v1/player/").append(ArrayJoiner.join(playerIds, ","));

		new SakashoRequest().setApiPath(sb.toString()).setHttpMethod(requestMethod)
				.send(new CookedResponseDelegate(handler));
	}
}
