/*
 * Runs the SDK's content calls against the shared game server within a fresh player session. It
 * checks the method, path and query each call sends, the fields the reply echoes back, and the
 * errors raised before any request leaves. Three helpers carry this: ok requires status 200 and
 * parses the body, sent also reads the last request's method and path, and refused requires a
 * given error while the server's received list keeps its size. A Reply serves as both callbacks,
 * or as the single handler of the lower-level APIs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtarel.a12020574.Host;
import com.obtarel.a12020574.Host.Reply;

import gameserver.GameServer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Consumer;

import jp.obtarel.sakasho.api.SakashoMaster;
import jp.obtarel.sakasho.api.SakashoMasterGroup;
import jp.obtarel.sakasho.api.SakashoMessageCriteria;
import jp.obtarel.sakasho.api.SakashoMessageQueue;
import jp.obtarel.sakasho.api.SakashoNgWords;
import jp.obtarel.sakasho.api.SakashoNormalLotProduct;
import jp.obtarel.sakasho.api.SakashoOpinion;
import jp.obtarel.sakasho.api.SakashoPlayerBlacklist;
import jp.obtarel.sakasho.api.SakashoPlayerCounter;
import jp.obtarel.sakasho.api.SakashoPlayerCounterCriteria;
import jp.obtarel.sakasho.api.SakashoPlayerCounterInfo;
import jp.obtarel.sakasho.api.SakashoPlayerCriteria;
import jp.obtarel.sakasho.api.SakashoPlayerData;
import jp.obtarel.sakasho.api.SakashoPlayerData.SearchOrder;
import jp.obtarel.sakasho.api.SakashoRanking;
import jp.obtarel.sakasho.api.SakashoRegularRanking;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's content calls within a session: what reaches the game-server stand-in, what comes
 * back, and the mistakes each call catches before sending anything.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	/**
	 * Content calls need a session, so every test first starts the app and creates a player. The
	 * server is shared, so its received list grows across tests, and checks compare counts instead
	 * of totals.
	 */
	@Before
	public void session() throws Exception {
		Host.startWithPlayer();
	}

	/** Makes a call that succeeds and gives the stand-in's answer. */
	static JSONObject ok(Consumer<Reply> call) throws Exception {
		Reply reply = new Reply();
		call.accept(reply);
		String body = reply.await();
		// The body is the assertion message, so a wrong status shows the server's answer.
		assertEquals(body, 200, reply.status);
		return new JSONObject(body);
	}

	/** Makes a call with a mistake: the error reaches the caller and nothing is sent. */
	static void refused(ApiError error, Consumer<Reply> call) throws Exception {
		// Any request that reached the server would grow this list, so an equal count proves the
		// call was stopped in the client.
		int before = Host.server().received.size();
		Reply reply = new Reply();
		call.accept(reply);
		reply.await();
		// reply.error holds the code ResponseBuilder resolved from the error message and body,
		// compared here with the enum's message.
		assertEquals(error.getMessage(), reply.error);
		assertEquals(before, Host.server().received.size());
	}

	/** The method and path with query the stand-in received for a call. */
	static String sent(Consumer<Reply> call) throws Exception {
		ok(call);
		// This takes the call just made as the last request received, which holds because each
		// call's reply is awaited before the next call.
		GameServer.Received request = SessionTest.last(Host.server().received);
		return request.method + " " + request.path;
	}

	@Test
	public void masters() throws Exception {
		// Several names join with commas into one path segment.
		assertEquals("GET /v2/master/a,b", sent(r -> SakashoMaster.getMasters(new String[] {"a", "b"}, r, r)));
		assertEquals("GET /v2/master/item/3", sent(r -> SakashoMaster.getMasterRecord("item", 3, r, r)));
		assertEquals("GET /v3/master/item/1,3", sent(r -> SakashoMaster.getMasterRecords("item", new int[] {1, 3}, r, r)));
		// The space in the glob is encoded as %20 in the query.
		assertEquals("GET /v1/masters_with_glob?q=it*%20x", sent(r -> SakashoMaster.getMastersWithGlob("it* x", r, r)));
		assertEquals("GET /v1/schedules", sent(r -> SakashoMaster.getDistributionSchedules(r, r)));
		assertEquals("GET /v1/schedules?label=5", sent(r -> SakashoMaster.getDistributionSchedules(5, r, r)));
		assertEquals("GET /v1/master_groups", sent(r -> SakashoMasterGroup.getMasterGroups(r, r)));
		assertEquals("GET /v1/master_groups/g1,g2", sent(r -> SakashoMasterGroup.getMasterGroupRecords(new String[] {"g1", "g2"}, r, r)));
		// Empty arrays are refused before sending.
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoMaster.getMasters(new String[0], r, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoMaster.getMasterRecords("item", new int[0], r, r));
	}

	@Test
	public void playerDataIsSavedLoadedAndSearched() throws Exception {
		// The one-argument save uses PUT, and the save with false below uses PATCH; both carry
		// dont_delete=true.
		assertEquals("PUT /v1/player/base?dont_delete=true", sent(r -> SakashoPlayerData.savePlayerData("{\"level\":3}", r, r)));
		assertEquals(3, ok(r -> SakashoPlayerData.loadPlayerData(r, r)).getInt("level"));
		assertEquals("PATCH /v1/player/base?dont_delete=true", sent(r -> SakashoPlayerData.savePlayerData("{\"gold\":9}", false, r, r)));
		// After the PATCH, the loaded data holds both level 3 and gold 9, so the partial save kept
		// the earlier field.
		JSONObject merged = ok(r -> SakashoPlayerData.loadPlayerData(new String[] {"base"}, true, r, r));
		assertEquals(3, merged.getInt("level"));
		assertEquals(9, merged.getInt("gold"));
		assertEquals("PUT /v1/player/base/inventories/4,5?dont_delete=true",
				sent(r -> SakashoPlayerData.savePlayerData("{}", new int[] {4, 5}, r, r)));
		assertEquals("GET /v1/player/7,8/base", sent(r -> SakashoPlayerData.getPlayerData(new int[] {7, 8}, new String[] {"base"}, r, r)));
		assertEquals("DELETE /v1/player/base", sent(r -> SakashoPlayerData.deletePlayerData(new String[] {"base"}, r, r)));

		// With both key orders in the set, the query carries order_by_key=1. UPDATED_AT_DESC adds
		// order_by_updated_at=2, and the space in the query text is encoded as %20.
		assertEquals("GET /v2/player_search?page=1&ipp=10&query=Al%20ice&key=name&order_by_key=1&order_by_updated_at=2",
				sent(r -> SakashoPlayerData.searchForPlayer("name", "Al ice", null,
						EnumSet.of(SearchOrder.KEY_ASC, SearchOrder.KEY_DESC, SearchOrder.UPDATED_AT_DESC), 1, 10, r, r)));
		assertEquals("GET /v2/player_search?page=2&ipp=5&from=1&to=9&key=lv&namespaces=base",
				sent(r -> SakashoPlayerData.searchForPlayerFromTo("lv", 1, 9, new String[] {"base"}, null, 2, 5, r, r)));
		// A friends-only prefix search sends starts_with and friend_only=1 instead of query. An
		// empty order set adds no order parameters.
		SakashoPlayerCriteria friends = SakashoPlayerCriteria.newCriteriaStartsWith("name", "Al");
		friends.setOnlyFriends(true);
		assertEquals("GET /v2/player_search?page=1&ipp=5&starts_with=Al&friend_only=1&key=name",
				sent(r -> SakashoPlayerData.searchForPlayer(friends, null, EnumSet.noneOf(SearchOrder.class), 1, 5, r, r)));
		// Null criteria and a range with neither bound are refused before sending.
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPlayerData.searchForPlayer(null, null, null, 1, 5, r, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPlayerData.searchForPlayerFromTo("lv", null, null, null, null, 1, 5, r, r));
	}

	@Test
	public void blacklistAndCounters() throws Exception {
		assertEquals("GET /v1/player_blacklist?page=1&ipp=20", sent(r -> SakashoPlayerBlacklist.getBlacklist(1, 20, r, r)));
		// Thirty ids are accepted and echoed back; thirty-one are refused below, so 30 is the most
		// one call takes.
		int[] thirty = new int[30];
		assertEquals(30, ok(r -> SakashoPlayerBlacklist.addToBlacklist(thirty, r, r)).getJSONObject("body")
				.getJSONArray("player_ids").length());
		sent(r -> SakashoPlayerBlacklist.removeFromBlacklist(new int[] {4}, r, r));
		sent(r -> SakashoPlayerBlacklist.isBlacklisted(4, r, r));
		sent(r -> SakashoPlayerBlacklist.isOnBlacklistOf(4, r, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPlayerBlacklist.addToBlacklist(new int[31], r, r));

		sent(r -> SakashoPlayerCounter.getPlayerCounterMasters(null, 1, 10, r, r));
		// Only the prefix is checked, so the form of the id list is left open.
		assertTrue(sent(r -> SakashoPlayerCounter.getPlayerCounters("wins", new int[] {1, 2}, r, r))
				.startsWith("GET /v1/player_counter/masters/wins"));
		// The delta 3 comes back as count_delta.
		assertEquals(3, ok(r -> SakashoPlayerCounter.updatePlayerCounter("wins", 1, 3, r, r))
				.getJSONObject("body").getInt("count_delta"));
		SakashoPlayerCounterCriteria criteria = new SakashoPlayerCounterCriteria();
		criteria.playerId = 1;
		criteria.playerCounterMasterNames = new String[] {"wins", "losses"};
		assertEquals("losses", ok(r -> SakashoPlayerCounter.getPlayersCounters(new SakashoPlayerCounterCriteria[] {criteria}, r, r))
				.getJSONObject("body").getJSONArray("target_counters").getJSONObject(0)
				.getJSONArray("player_counter_master_names").getString(1));
		SakashoPlayerCounterInfo info = new SakashoPlayerCounterInfo();
		info.playerId = 1;
		info.playerCounterMasterName = "wins";
		info.countDelta = -2;
		assertEquals("wins", ok(r -> SakashoPlayerCounter.updatePlayerCounters(new SakashoPlayerCounterInfo[] {info}, r, r))
				.getJSONObject("body").getJSONArray("counter_update_info").getJSONObject(0)
				.getString("player_counter_master_name"));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPlayerCounter.updatePlayerCounters(null, r, r));
		// Criteria with an empty name array are refused like a null criteria array.
		criteria.playerCounterMasterNames = new String[0];
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPlayerCounter.getPlayersCounters(new SakashoPlayerCounterCriteria[] {criteria}, r, r));
	}

	@Test
	public void rankings() throws Exception {
		// With 0 the path is rank/around. With 1, getTopRanks goes to rank/friend_top, and 2 is
		// refused below as an internal client error, not an illegal argument.
		assertEquals("GET /v1/rankings/4/rank/around?from=2&to=3", sent(r -> SakashoRanking.getRanksAroundSelf(4, 0, 2, 3, r, r)));
		assertEquals("GET /v1/rankings/4/rank/friend_top?page=1&ipp=10", sent(r -> SakashoRanking.getTopRanks(4, 1, 1, 10, r, r)));
		assertEquals("c", ok(r -> SakashoRanking.updateRankingScore(4, 1.5, "c", r, r)).getJSONObject("body").getString("extra"));
		assertFalse(ok(r -> SakashoRanking.updateRankingScore(4, 2, r, r)).getJSONObject("body").has("extra"));
		assertEquals("PUT /v1/rankings/4/rewards", sent(r -> SakashoRanking.claimRankingRewards(4, r, r)));
		assertEquals("GET /v1/ranking_masters/a,b", sent(r -> SakashoRanking.getRankingRecordsByKeys(new String[] {"a", "b"}, r, r)));
		sent(r -> SakashoRanking.getRankings(r, r));
		sent(r -> SakashoRanking.getRankingRecord(4, r, r));
		refused(ApiError.INTERNAL_CLIENT_ERROR, r -> SakashoRanking.getTopRanks(4, 2, 1, 10, r, r));

		String[] orders = {"default", "asc", "desc"};
		// Orders 0, 1 and 2 map to default, asc and desc, and 3 is refused below. The space in the
		// category is encoded as %20 in the path.
		for (int order = 0; order < 3; order++) {
			final int o = order;
			assertEquals("GET /v1/regular_ranking/categories/c%201?page=1&ipp=5&sort_by_target_id=" + orders[o],
					sent(r -> SakashoRegularRanking.getRegularRankings("c 1", o, 1, 5, r, r)));
		}
		sent(r -> SakashoRegularRanking.getRegularRankingCategories(1, 5, r, r));
		sent(r -> SakashoRegularRanking.getRegularRankingTopRanks("c", "t", 1, 5, r, r));
		sent(r -> SakashoRegularRanking.getRegularRankingRanksAroundTarget("c", "t", 1, 5, 7, r, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoRegularRanking.getRegularRankings("c", 3, 1, 5, r, r));
	}

	@Test
	public void messageQueues() throws Exception {
		SakashoMessageCriteria criteria = new SakashoMessageCriteria();
		// Label 0 is still sent, so zero counts as a value and not as unset.
		criteria.setLabel(0);
		assertEquals("GET /v1/message_queues?ipp=10&label=0", sent(r -> SakashoMessageQueue.getMessageQueues(criteria, 10, r, r)));
		// The body echoes label 4 and the message parsed into an object.
		JSONObject body = ok(r -> SakashoMessageQueue.sendMessageQueues(new int[] {2, 3}, "{\"text\":\"hi\"}", 4, "2030-01-01", true, r, r))
				.getJSONObject("body");
		assertEquals(4, body.getInt("label"));
		assertEquals("hi", body.getJSONObject("message").getString("text"));
		assertEquals("PUT /v1/player/base/message_queues/send?dont_delete=true",
				sent(r -> SakashoMessageQueue.sendMessageQueuesAndSave(new int[] {2}, "{}", null, false, new String[] {"base"},
						"{\"coins\":1}", "a.b.c", r, r)));
		// The save variant's last argument travels in the X-sakasho-cdrftoken header.
		assertEquals("a.b.c", SessionTest.last(Host.server().received).headers.get("X-sakasho-cdrftoken"));
		assertEquals("DELETE /v1/message_queues/7,8", sent(r -> SakashoMessageQueue.deleteMessageQueues(new int[] {7, 8}, r, r)));
		assertEquals("PUT /v1/player/base/message_queues/7?dont_delete=true",
				sent(r -> SakashoMessageQueue.deleteMessageQueuesAndSave(new int[] {7}, new String[] {"base"}, "{}", r, r)));
		// A message that is not JSON and player data that is not JSON are refused with separate
		// codes, both before sending.
		refused(ApiError.MESSAGE_JSON_PARSE_ERROR, r -> SakashoMessageQueue.sendMessageQueues(new int[] {2}, "hi", "x", false, r, r));
		refused(ApiError.PLAYER_DATA_JSON_PARSE_ERROR, r -> SakashoMessageQueue.sendMessageQueuesAndSave(new int[] {2}, "{}",
				"x", false, new String[] {"base"}, "[", r, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoMessageQueue.getMessageQueues(null, 10, r, r));
	}

	@Test
	public void ngWordsOpinionsPassphraseAndNormalLots() throws Exception {
		sent(r -> SakashoNgWords.getNgWords(r, r));
		// validate echoes the targets map back; an empty map is refused below.
		assertEquals("x", ok(r -> SakashoNgWords.validate(Collections.singletonMap("name", "x"), r, r))
				.getJSONObject("body").getJSONObject("targets").getString("name"));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoNgWords.validate(Collections.<String, String>emptyMap(), r, r));
		sent(r -> SakashoOpinion.getOpinionCategories(r, r));
		assertEquals("POST /v1/opinion/messages", sent(r -> SakashoOpinion.postOpinion(2, "Nice", r, r)));
		// The echoed quantity is 2, and the recorded path shows these items live under the payment
		// path.
		assertEquals(2, ok(r -> SakashoNormalLotProduct.getNormalLotItems(4, 2, r, r)).getJSONObject("body").getInt("quantity"));
		assertEquals("/v1/payment/normal_lot_products/4/items", SessionTest.last(Host.server().received).path);
	}

	@Test
	public void friendsAndBoards() throws Exception {
		// These APIs take one handler, so the Reply alone covers success and failure.
		assertEquals("GET /v1/friends?page=1&ipp=50", sent(r -> FriendApi.getFriends(1, 50, r)));
		// The flag becomes auto_acception=true in the query.
		assertEquals("POST /v1/friend_requests/9?auto_acception=true", sent(r -> FriendApi.acceptFriendRequestAuto(9, true, r)));
		assertEquals("PUT /v1/friend_requests/9/acception", sent(r -> FriendApi.acceptFriendRequest(9, r)));
		assertEquals("PUT /v1/friend_requests/9/refusal", sent(r -> FriendApi.refuseFriendRequest(9, r)));
		assertEquals("PUT /v1/friend_requests/9/block", sent(r -> FriendApi.blockFriendRequest(9, r)));
		assertEquals("PUT /v1/friend_requests/9/unblock", sent(r -> FriendApi.unblockFriendRequest(9, r)));
		assertEquals("DELETE /v1/friends/9", sent(r -> FriendApi.removeFriend(9, r)));
		assertEquals("DELETE /v1/friend_requests/9", sent(r -> FriendApi.cancelFriendRequest(9, r)));
		// A limit of 30 that is set is read back as 30 by a separate call.
		assertEquals(30, ok(r -> FriendApi.setFriendLimit(30, r)).getJSONObject("body").getInt("friend_limit"));
		assertEquals(30, ok(r -> FriendApi.getFriendLimit(r)).getInt("friend_limit"));
		sent(r -> FriendApi.getReceivedFriendRequests(1, 5, r));
		sent(r -> FriendApi.getSentFriendRequests(1, 5, r));
		sent(r -> FriendApi.getBlockedRequests(1, 5, r));
		assertEquals("PUT /v1/friends/3,4/favorite", sent(r -> FriendApi.setFavoriteFriends(new int[] {3, 4}, 1, r)));
		assertEquals("PUT /v1/friend_requests/3,4/refusal", sent(r -> FriendApi.refuseFriendRequests(new int[] {3, 4}, r)));
		assertTrue(sent(r -> FriendApi.savePlayerFriendLimit(new String[] {"base"}, "{}", true, 20, r))
				.startsWith("PUT /v1/player/base/friends/limit"));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> FriendApi.refuseFriendRequests(new int[0], r));
		// Malformed player data is refused here as INVALID_JSON_DATA, a different code from the
		// message queue save above.
		refused(ApiError.INVALID_JSON_DATA, r -> FriendApi.savePlayerFriendLimit(new String[] {"base"}, "[", true, 20, r));

		// -1 and null leave the optional fields unset. Only the title is given, and it comes back;
		// a null title is refused below.
		assertEquals("Title", ok(r -> BbsApi.createThread("Title", null, null, null, -1, -1, -1, -1, -1, null, null, null, -1, r))
				.getJSONObject("body").getString("title"));
		assertEquals("GET /v1/bbs/threads/42?page=1&ipp=20&sort_order=desc", sent(r -> BbsApi.getComments(42, 0, false, 0, 1, 20, r)));
		// In this query, the space in the group name is encoded as + rather than the %20 used
		// elsewhere in this class.
		assertTrue(sent(r -> BbsApi.getThreads(1, 0, "g 1", true, 3, 1, 1, 10, r)).startsWith(
				"GET /v1/bbs/threads?page=1&ipp=10&filter_op=or&filter_by_thread_group=g+1&exclude_blocked_threads=1&sort_by=thread_score"));
		assertEquals("POST /v1/bbs/threads/42", sent(r -> BbsApi.createComment(42, "Hi", "Me", null, -1, false, r)));
		sent(r -> BbsApi.getComment(42, 7, r));
		sent(r -> BbsApi.updateThread(42, null, "d", null, null, -1, -1, -1, -1, -1, null, null, null, -1, r));
		sent(r -> BbsApi.updateComment(42, 7, null, "Me", null, -1, false, r));
		assertEquals(3, ok(r -> BbsApi.markComment(42, 7, 3, r)).getJSONObject("body").getInt("mark_type"));
		assertEquals(3, ok(r -> BbsApi.unmarkComment(42, 7, 3, r)).getJSONObject("body").getInt("unmark_type"));
		sent(r -> BbsApi.getCommentMarks(42, 7, 3, 1, 5, r));
		assertEquals("DELETE /v1/bbs/threads/42/comments/7", sent(r -> BbsApi.deleteComment(42, 7, r)));
		assertEquals("DELETE /v1/bbs/threads/42", sent(r -> BbsApi.deleteThread(42, r)));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> BbsApi.createThread(null, null, null, null, -1, -1, -1, -1, -1, null, null, null, -1, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> BbsApi.markComment(42, 7, -1, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> BbsApi.getThreads(2, 0, null, false, 0, 0, 1, 10, r));
	}

	@Test
	public void achievementsCampaignsInformationInquiriesInventoriesInvitesAndBonuses() throws Exception {
		sent(r -> AchievementApi.getAchievements(r));
		assertEquals("GET /v1/achievements/a,b", sent(r -> AchievementApi.getAchievementsByKeys(new String[] {"a", "b"}, r)));
		sent(r -> AchievementApi.postAchievements(new String[] {"a"}, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> AchievementApi.postAchievements(new String[0], r));

		assertEquals("GET /v1/campaign?page=1&ipp=5", sent(r -> CampaignApi.getCampaigns(1, 5, r)));
		sent(r -> CampaignApi.getCampaign(3, r));
		sent(r -> CampaignApi.redeemSerialCode(3, "CODE", 1, r));
		assertEquals("GET /v1/campaign/names/x,y", sent(r -> CampaignApi.getCampaignNames(new String[] {"x", "y"}, r)));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> CampaignApi.getCampaignNames(null, r));

		sent(r -> InformationApi.listInformation(1, 5, r));
		sent(r -> InformationApi.getInformation(2, r));
		// Flags 0 and 1 are stored as given, and clearing yields 2. Setting 2 directly is refused
		// below.
		assertEquals(1, ok(r -> InquiryApi.setInquiryFlag(5, 1, r)).getJSONObject("body").getInt("flag"));
		assertEquals(0, ok(r -> InquiryApi.setInquiryFlag(5, 0, r)).getJSONObject("body").getInt("flag"));
		assertEquals(2, ok(r -> InquiryApi.clearInquiryFlag(5, r)).getJSONObject("body").getInt("flag"));
		sent(r -> InquiryApi.postInquiry("S", "B", null, r));
		sent(r -> InquiryApi.getInquiries(1, 5, r));
		sent(r -> InquiryApi.getInquiry(5, r));
		assertEquals("GET /v1/inquiry/num_replies?search_query=a%20b", sent(r -> InquiryApi.getInquiryReplyCount("a b", r)));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> InquiryApi.setInquiryFlag(5, 2, r));

		// When the type array is given, it is joined as 3,5 and the single type 0 is not sent.
		// Without the array, type 4 is used, and false adds only_unreceived=false.
		assertEquals("GET /v1/inventories?page=1&ipp=5&type=3,5", sent(r -> InventoryApi.listInventories(1, 5, true, 0, new int[] {3, 5}, r)));
		assertEquals("GET /v1/inventories?page=1&ipp=5&type=4&only_unreceived=false",
				sent(r -> InventoryApi.listInventories(1, 5, false, 4, null, r)));
		assertEquals("GET /v1/inventories/1,2", sent(r -> InventoryApi.fetchInventories(new int[] {1, 2}, r)));
		// The standalone variant sends PUT to the path that fetch reads with GET.
		assertEquals("PUT /v1/inventories/1,2", sent(r -> InventoryApi.fetchInventoriesIfStandalone(new int[] {1, 2}, r)));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> InventoryApi.fetchInventories(new int[0], r));

		sent(r -> InviteCodeApi.fetchInviteCode(r));
		assertEquals("C0DE", ok(r -> InviteCodeApi.submitInviteCode("C0DE", r)).getJSONObject("body").getString("invite_code"));

		sent(r -> LoginBonusApi.listLoginBonuses(1, 5, r));
		// The flag true adds start=head.
		assertEquals("GET /v1/login_bonuses/3?page=1&ipp=5&start=head", sent(r -> LoginBonusApi.getLoginBonus(3, true, 1, 5, r)));
		sent(r -> LoginBonusApi.fetchLoginBonuses(r));
		assertEquals("GET /v1/login_bonuses/1,2/status", sent(r -> LoginBonusApi.fetchLoginBonusStatuses(new int[] {1, 2}, r)));
		sent(r -> LoginBonusApi.receiveLoginBonuses(new int[] {1, 2}, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> LoginBonusApi.receiveLoginBonuses(null, r));
	}

	@Test
	public void assetsAndTheirDiff() throws Exception {
		// publish makes the server answer with this JSON for the asset path; the space in the pack
		// name is encoded as %20.
		Host.server().publish("/v1/assets/pack%201", new JSONObject("{\"files\":[{\"file\":\"a\",\"hash_value\":\"1\"},"
				+ "{\"file\":\"b\",\"hash_value\":\"2\"},{\"file\":\"c\",\"hash_value\":\"3\"}]}"));
		assertEquals(3, ok(r -> AssetApi.fetchAsset("pack 1", r)).getJSONArray("files").length());
		// The server lists a:1, b:2 and c:3, and the local list a:1, b:0 and d:4. The diff lists
		// b, whose hash differs, and c, which is missing locally, as files, and d, unknown to the
		// server, as removed.
		JSONObject diff = ok(r -> AssetApi.fetchAssetDiff("pack 1", "{\"files\":[{\"file\":\"a\",\"hash_value\":\"1\"},"
				+ "{\"file\":\"b\",\"hash_value\":\"0\"},{\"file\":\"d\",\"hash_value\":\"4\"}]}", r));
		JSONArray files = diff.getJSONArray("files");
		assertEquals(2, files.length());
		assertEquals("[{\"file\":\"d\"}]", diff.getJSONArray("removed_files").toString());
		refused(ApiError.ILLEGAL_ARGUMENT, r -> AssetApi.fetchAsset("", r));
	}

	@Test
	public void theAssetDiffComparesHashesAndNeedsFileLists() throws Exception {
		// The lists are equal, yet a, which has no hash_value, is still listed to fetch, while b
		// with equal hashes is left out.
		JSONObject diff = new JSONObject(AssetApi.computeDiffJson("{\"files\":[{\"file\":\"a\"},{\"file\":\"b\",\"hash_value\":\"1\"}]}",
				"{\"files\":[{\"file\":\"a\"},{\"file\":\"b\",\"hash_value\":\"1\"}]}"));
		assertEquals("{\"files\":[{\"file\":\"a\"}],\"removed_files\":[]}", diff.toString());
		try {
			// An input with no files array throws IllegalArgumentException, even when the other
			// input has one.
			AssetApi.computeDiffJson("{}", "{\"files\":[]}");
			throw new AssertionError("no file list");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static LabeledLogEntry log(String label, String json) {
		LabeledLogEntry entry = new LabeledLogEntry();
		entry.label = label;
		entry.jsonData = json;
		return entry;
	}

	@Test
	public void logsAreCheckedAndFilteredByTheSettingsVerbosity() throws Exception {
		// Eleven entries exceed the limit whatever they hold. A label starting with an underscore
		// is an invalid event id, and a JSON array is refused as log data.
		refused(ApiError.EXCEEDED_MAX_LOGS, r -> LogApi.sendLogs(new LogEntry[11], r));
		refused(ApiError.INVALID_EVENT_ID, r -> LogApi.sendLogs(new LogEntry[] {SessionTest.log("_x", "{}")}, r));
		refused(ApiError.INVALID_JSON_DATA, r -> LogApi.sendLogs(new LogEntry[] {SessionTest.log("x", "[]")}, r));

		// The settings fetches are counted so the check below can expect exactly one more.
		int settings = Host.server().receivedOn("/v1/log/settings").size();
		// Of info, debug and event, two come back with event second, so the debug entry was
		// filtered out.
		JSONArray logs = ok(r -> LabeledLogApi.uploadLogs(new LabeledLogEntry[] {log("info", "{\"n\":1}"), log("debug", "{\"n\":2}"),
				log("event", "{\"n\":3}")}, true, r)).getJSONObject("body").getJSONArray("logs");
		assertEquals(2, logs.length());
		assertEquals("event", logs.getJSONObject(1).getString("label"));
		// The last request's json_data is the error entry's data, n 4.
		assertEquals("POST /v1/log", sent(r -> LabeledLogApi.uploadLogs(new LabeledLogEntry[] {log("debug", "{}"), log("error", "{\"n\":4}"),
				log("info", "{}")}, false, r)));
		assertEquals(4, new JSONObject(SessionTest.last(Host.server().received).body).getJSONObject("json_data").getInt("n"));
		// The settings were fetched only once across both uploads.
		assertEquals(settings + 1, Host.server().receivedOn("/v1/log/settings").size());

		int before = Host.server().received.size();
		// When every entry is filtered out, nothing is sent and the answer is {}.
		assertEquals("{}", ok(r -> LabeledLogApi.uploadLogs(new LabeledLogEntry[] {log("debug", "{}")}, true, r)).toString());
		assertEquals(before, Host.server().received.size());
		// A label absent from the settings is refused as LABEL_NOT_FOUND.
		refused(ApiError.LABEL_NOT_FOUND, r -> LabeledLogApi.uploadLogs(new LabeledLogEntry[] {log("other", "{}")}, true, r));
		// The loop stops at 65536 characters (6 + 6553 × 10). With the closing quote and brace,
		// the data is 65538 characters, which is over the size limit.
		StringBuilder big = new StringBuilder("{\"s\":\"");
		while (big.length() < 65536) {
			big.append("0123456789");
		}
		refused(ApiError.EXCEEDED_MAX_JSON_DATA_SIZE, r -> LabeledLogApi.uploadLogs(new LabeledLogEntry[] {log("info", big + "\"}")}, true, r));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> LabeledLogApi.uploadLogs(new LabeledLogEntry[0], true, r));
	}

	@Test
	public void tokenPagesCarryTheTokenAndTheAppParameters() throws Exception {
		// The URL carries the temporary token from the same reply, then the app version, OS, OS
		// version and model name as query parameters.
		JSONObject page = ok(r -> ServerApi.fetchInformation(r));
		assertEquals("https://127.0.0.1:18443/web/information?sss_temporary_token=" + page.getString("sss_temporary_token")
				+ "&_app_version=1.0&_os=android&_os_version=15&_model_name=robolectric", page.getString("url_with_token"));
		assertTrue(ok(r -> ServerApi.fetchVirtualCurrencyBalances(new int[] {1, 2}, r)).getString("url_with_token")
				.contains("/web/payment/virtual_currencies/1,2/balances?"));
		assertTrue(ok(r -> ServerApi.fetchPlayerSavedDataForEdit("a b", r)).getString("url_with_token")
				.contains("/web/player_saved_data/a%20b/edit?"));
		refused(ApiError.ILLEGAL_ARGUMENT, r -> ServerApi.fetchTemplate("", r));
		assertEquals("GET /v1/template/top/rendered", sent(r -> TemplateApi.getRenderedTemplate("top", r)));
		sent(r -> GameServerLinkageApi.fetchPlayerToken(r));

		// After the tokens are backed up and the session is cleared, the template is still
		// fetched. Its URL carries game_temporary_token instead of sss_temporary_token.
		PlayerSessionManager.backupPlayerTokens(SakashoSystem.getGameId());
		PlayerSessionManager.clearSession();
		JSONObject template = ok(r -> ServerApi.fetchTemplate("top", r));
		assertTrue(template.getString("url_with_token").contains("/web/templates/top?game_temporary_token="
				+ template.getString("game_temporary_token")));
	}

	@Test
	public void facebookLinkageIsCachedUntilUnlinked() throws Exception {
		// The second link adds no request, so a linked token is cached. The final count of four
		// means the get and the unlink each reached the server, and after the unlink, linking is
		// sent again.
		int before = Host.server().receivedOn("/v1/facebook_linkage").size();
		assertEquals("t", ok(r -> FacebookLinkageApi.linkFacebook("t", r)).getJSONObject("body").getString("access_token"));
		ok(r -> FacebookLinkageApi.linkFacebook("t", r));
		assertEquals(before + 1, Host.server().receivedOn("/v1/facebook_linkage").size());
		assertEquals("t", ok(r -> FacebookLinkageApi.getFacebookLinkage(r)).getString("access_token"));
		assertEquals("DELETE", ok(r -> FacebookLinkageApi.unlinkFacebook(r)).getString("method"));
		ok(r -> FacebookLinkageApi.linkFacebook("t", r));
		assertEquals(before + 4, Host.server().receivedOn("/v1/facebook_linkage").size());
		refused(ApiError.ILLEGAL_ARGUMENT, r -> FacebookLinkageApi.linkFacebook(null, r));
	}
}
