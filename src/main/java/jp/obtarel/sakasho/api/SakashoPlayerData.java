/*
 * Static entry points for saving, loading, searching and fetching player data records, plus the
 * SearchOrder bit flags used to sort searches. Each public method either creates a request id,
 * returns a SakashoAPICallContext and calls PlayerApi with an ApiCallbackAdapter carrying the
 * handlers and that id, or is a shorter overload that fills in defaults and delegates down a
 * chain. The defaults are the single record name in DEFAULT_PLAYER_DATA_NAMES, isPlaying false,
 * isRawData true, and null for item ids and access token. Search criteria are unpacked into
 * PlayerApi's positional arguments, with the sort set collapsed to an int bitmask.
 */
package jp.obtarel.sakasho.api;

import java.util.EnumSet;

import unnamed.ApiError;
import unnamed.PlayerApi;
import unnamed.ApiCallbackAdapter;

public class SakashoPlayerData {
    private SakashoPlayerData() {
    }

    /**
     * Record name used by every overload that takes no names array; DEFAULT_PLAYER_DATA_NAMES
     * wraps it as a one-element array. That array is public and its element can be reassigned,
     * which would change the default for all those overloads.
     */
    public static final String DEFAULT_PLAYER_DATA_NAME = "base";
    public static final String[] DEFAULT_PLAYER_DATA_NAMES = {DEFAULT_PLAYER_DATA_NAME};

    /**
     * Sort flags are powers of two (NONE 0, KEY_ASC 1, KEY_DESC 2, UPDATED_AT_ASC 4,
     * UPDATED_AT_DESC 8), so several can be OR-ed into one int.
     */
    public static enum SearchOrder {
        NONE(0), KEY_ASC(1), KEY_DESC(1 << 1), UPDATED_AT_ASC((1 << 1) << 1), UPDATED_AT_DESC((((1 << 1) << 1) << 1));
		private int value;
        private SearchOrder(int value){this.value = value;}

        public final int asInt(){return value;}

        /**
         * Decodes a bitmask by testing each constant's bit. NONE has value 0, so it is never
         * added, and a mask of 0 yields an empty set. Example: 5 (binary 101) gives KEY_ASC and
         * UPDATED_AT_ASC.
         */
        public static EnumSet<SearchOrder> enumSetOf( int bitmask ) {
            EnumSet<SearchOrder> bitflags = EnumSet.noneOf(SearchOrder.class);
            SearchOrder[] flags = SearchOrder.values();
            for (SearchOrder flag : flags)
                if ( (flag.asInt() & bitmask) > 0 )
                    bitflags.add(flag);
            return bitflags;
        }

        /**
         * Encodes a set back into a bitmask by OR-ing each flag's value, e.g. {KEY_DESC,
         * UPDATED_AT_ASC} gives 2 | 4 = 6. A null or empty set maps to NONE, which is 0, so
         * callers may pass null for no ordering.
         */
        public static int asInt(EnumSet<SearchOrder> mask) {
            int bitmask = 0;
            if (mask != null && !mask.isEmpty()) {
                for (SearchOrder flag : mask) {
                    bitmask |= flag.asInt();
                }
            }
            else
            {
                bitmask = SearchOrder.NONE.asInt();
            }

            return bitmask;
        }
	};

    /**
     * Full form of the load overloads. The two shorter ones pass isPlaying false, and the shortest
     * also uses DEFAULT_PLAYER_DATA_NAMES.
     */
    public static SakashoAPICallContext loadPlayerData(String[] playerDataNames, boolean isPlaying, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerApi.getPlayers(playerDataNames, isPlaying, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext loadPlayerData(String[] playerDataNames, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return loadPlayerData(playerDataNames, false, onSuccess, onError);
    }

    public static SakashoAPICallContext loadPlayerData(SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return loadPlayerData(DEFAULT_PLAYER_DATA_NAMES, false, onSuccess, onError);
    }

    /**
     * Full form of the save overloads and the only one that reaches PlayerApi. For example,
     * savePlayerData(data, onSuccess, onError) passes through four overloads before landing here,
     * adding the default names, isRawData true, null platformItemIds and a null accessToken.
     */
    public static SakashoAPICallContext savePlayerData(String[] playerDataNames, String playerData, boolean isRawData, int[] platformItemIds, String accessToken, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerApi.requestPlayerInventories(playerDataNames, playerData, isRawData, platformItemIds, accessToken, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext savePlayerData(String[] playerDataNames, String playerData, boolean isRawData, int[] platformItemIds, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(playerDataNames, playerData, isRawData, platformItemIds, null, onSuccess, onError);
    }

    public static SakashoAPICallContext savePlayerData(String playerData, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(DEFAULT_PLAYER_DATA_NAMES, playerData, onSuccess, onError);
    }

    public static SakashoAPICallContext savePlayerData(String[] playerDataNames, String playerData, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(playerDataNames, playerData, true, onSuccess, onError);
    }

    public static SakashoAPICallContext savePlayerData(String playerData, boolean isRawData, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(DEFAULT_PLAYER_DATA_NAMES, playerData, isRawData, onSuccess, onError);
    }

    public static SakashoAPICallContext savePlayerData(String[] playerDataNames, String playerData, boolean isRawData, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(playerDataNames, playerData, isRawData, null, onSuccess, onError);
    }

    /**
     * Like the data-only form but with item ids: on the way down it supplies the default names,
     * then isRawData true, then a null accessToken.
     */
    public static SakashoAPICallContext savePlayerData(String playerData, int[] platformItemIds, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(DEFAULT_PLAYER_DATA_NAMES, playerData, platformItemIds, onSuccess, onError);
    }

    public static SakashoAPICallContext savePlayerData(String[] playerDataNames, String playerData, int[] platformItemIds, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return savePlayerData(playerDataNames, playerData, true, platformItemIds, onSuccess, onError);
    }

    public static SakashoAPICallContext searchForPlayer(SakashoPlayerCriteria playerCriteria, String[] playerDataNames, EnumSet<SearchOrder> sortOrder, int page, int itemsPerPage, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter cb = new ApiCallbackAdapter(onSuccess, onError, requestId);

        // A null criteria is reported as ILLEGAL_ARGUMENT through onError without calling
        // PlayerApi; the context is still returned.
        if (playerCriteria == null)
        {
            unnamed.ErrorSender.sendErrorCode(cb, ApiError.ILLEGAL_ARGUMENT, null);
        }
        else
        {
            // All six criteria getters are read and passed positionally. The sort set is converted
            // with SearchOrder.asInt, so a null set becomes 0.
            PlayerApi.searchPlayers(playerCriteria.getKey(), playerCriteria.getEqualTo(), playerCriteria.getNumberFrom(), playerCriteria.getNumberTo(), playerCriteria.getStringStartsWith(), playerCriteria.getOnlyFriends(), playerDataNames, SearchOrder.asInt(sortOrder), page, itemsPerPage, cb);
        }
        return ctx;
    }

    /**
     * Each convenience search builds its criteria with one SakashoPlayerCriteria factory: equal-to
     * for a string or int value, from-to for an Integer range, and starts-with for a prefix. It
     * then shares the null check and the call above.
     */
    public static SakashoAPICallContext searchForPlayer(String key, String valueEqualsValueStartsWith, String[] playerDataNames, EnumSet<SearchOrder> sortOrder, int page, int itemsPerPage, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return searchForPlayer(SakashoPlayerCriteria.newCriteriaEqualTo(key, valueEqualsValueStartsWith), playerDataNames, sortOrder, page, itemsPerPage, onSuccess, onError);
    }

    public static SakashoAPICallContext searchForPlayer(String key, int valueEqualsValueFrom, String[] playerDataNames, EnumSet<SearchOrder> sortOrder, int page, int itemsPerPage, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return searchForPlayer(SakashoPlayerCriteria.newCriteriaEqualTo(key, valueEqualsValueFrom), playerDataNames, sortOrder, page, itemsPerPage, onSuccess, onError);
    }

    public static SakashoAPICallContext searchForPlayerFromTo(String key, Integer valueFrom, Integer valueTo, String[] playerDataNames, EnumSet<SearchOrder> sortOrder, int page, int itemsPerPage, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return searchForPlayer(SakashoPlayerCriteria.newCriteriaFromTo(key, valueFrom, valueTo), playerDataNames, sortOrder, page, itemsPerPage, onSuccess, onError);
    }

    public static SakashoAPICallContext searchForPlayerStartsWith(String key, String valueEqualsValueStartsWith, String[] playerDataNames, EnumSet<SearchOrder> sortOrder, int page, int itemsPerPage, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        return searchForPlayer(SakashoPlayerCriteria.newCriteriaStartsWith(key, valueEqualsValueStartsWith), playerDataNames, sortOrder, page, itemsPerPage, onSuccess, onError);
    }

    public static SakashoAPICallContext getPlayerData(int[] objectIds, String[] playerDataNames, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerApi.getPlayersByIds(objectIds, playerDataNames, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    public static SakashoAPICallContext deletePlayerData(String[] playerDataNames, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        PlayerApi.getPlayerSummaries(playerDataNames, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
