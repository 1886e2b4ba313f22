/*
 * Drives SakashoPayment under Robolectric against a game server and StoreBillingService, checking
 * the requests it sends, the errors it refuses with and the store purchase flow. start binds
 * StoreBillingService as the com.android.vending billing service. The helpers started,
 * purchasingScreen and checkout then play the host's part: find the purchasing activity's intent,
 * build it, send its IntentSender to open the store checkout, and return the checkout's result
 * through onActivityResult. The paid flag, PurchaseFlow state and Mobage sign-in are static, so
 * the @After hook resets them. ContentTest and SessionTest helpers read replies and server
 * records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StoreCheckoutActivity;
import com.mobage.android.Mobage;
import com.obtarel.a12020574.Host;
import com.obtarel.a12020574.Host.Reply;

import gameserver.GameServer;

import jp.obtarel.sakasho.api.SakashoPayment;
import jp.obtarel.sakasho.api.SakashoProductCriteria;
import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Payment through SakashoPayment with the game-server and store stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/** Starts the app with a player, on a device whose store is the stand-in. */
	private void start() throws Exception {
		Host.startWithPlayer();
		// Binding to this component name now yields StoreBillingService's binder, so the billing
		// client talks to it and not to a real store.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", StoreBillingService.class.getName()),
				Robolectric.setupService(StoreBillingService.class).onBind(null));
	}

	@After
	public void unpaid() {
		// Resetting these after each test stops a paid flag, a pending purchase or a Mobage login
		// from leaking into the next test.
		StoreBillingService.paid = false;
		PurchaseFlow.clearState();
		Host.signOutOfMobage();
	}

	/** The next activity started of a class, once it is started. */
	private static Intent started(Class<?> activity) {
		// A one-slot array holds the result because the lambda given to Host.until can only write
		// to an effectively final variable.
		Intent[] found = new Intent[1];
		Host.until(() -> {
			// Drains the queue of started activities until one of the wanted class appears;
			// intents of other classes taken off the queue are dropped.
			for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				found[0] = activity.getName().equals(next.getComponent().getClassName()) ? next : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Starts the purchasing screen PurchaseFlow asked for, and the store's buy screen it opens. */
	private static SakashoIabPurchasingActivity purchasingScreen() {
		// The activity is built from the started intent, so it gets the extras PurchaseFlow put in
		// it.
		SakashoIabPurchasingActivity purchasing = Robolectric
				.buildActivity(SakashoIabPurchasingActivity.class, started(SakashoIabPurchasingActivity.class)).setup().get();
		// Sending the IntentSender the purchasing screen asked for is what starts
		// StoreCheckoutActivity.
		shadowOf(purchasing).getLastIntentSenderRequest().send();
		return purchasing;
	}

	/** Does the host's part of a store purchase: the purchasing screen, the store's buy screen and its answer. */
	private SakashoIabPurchasingActivity checkout() {
		SakashoIabPurchasingActivity purchasing = purchasingScreen();
		// The request is read before the store screen is built, so its requestCode is the one the
		// purchasing screen gave.
		ShadowActivity.IntentSenderRequest buy = shadowOf(purchasing).getLastIntentSenderRequest();
		Activity store = Robolectric.buildActivity(StoreCheckoutActivity.class, started(StoreCheckoutActivity.class)).setup().get();
		// Returns the store screen's result code and intent to the purchasing screen as if the
		// store had closed.
		shadowOf(purchasing).callOnActivityResult(buy.requestCode, shadowOf(store).getResultCode(),
				shadowOf(store).getResultIntent());
		return purchasing;
	}

	@Test
	public void productListsAreRoutedByCurrency() throws Exception {
		start();
		// Prices are in micros: 120000000 is 120 JPY.
		StoreBillingService.addProduct("sku_2", 120000000L, "JPY", "Gems");
		// Currency 0 is an illegal argument, the short form without a currency is unsupported, and
		// currency 3 has no lot products.
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPayment.getProducts(0, null, 1, 3, r, r));
		ContentTest.refused(ApiError.UNSUPPORTED_API_CALLED, r -> SakashoPayment.getProducts(1, 3, r, r));
		ContentTest.refused(ApiError.CURRENCY_ID_NOT_FOUND, r -> SakashoPayment.getLotProducts(3, null, 1, 3, r, r));

		// Currency 2 goes to /v2/payment/products as currency_id=3, type=0; the reply has three
		// products and only the second gets the store's price and title for sku_2.
		JSONArray store = ContentTest.ok(r -> SakashoPayment.getProducts(2, null, 1, 3, r, r)).getJSONArray("products");
		assertEquals("/v2/payment/products?page=1&ipp=3&currency_id=3&type=0",
				Host.server().receivedOn("/v2/payment/products").get(0).path);
		assertEquals(3, store.length());
		assertEquals(120000000L, store.getJSONObject(1).getLong("platform_price_amount_micros"));
		assertEquals("Gems", store.getJSONObject(1).getString("platform_title"));
		assertFalse(store.getJSONObject(0).has("platform_title"));

		// Lot products add the label and type=1, with page and items-per-page taken from the third
		// and fourth arguments.
		assertEquals("GET /v2/payment/products?page=2&ipp=5&currency_id=100&label=7&type=1",
				ContentTest.sent(r -> SakashoPayment.getLotProducts(100, 7, 2, 5, r, r)));
		SakashoProductCriteria rights = new SakashoProductCriteria(100);
		rights.setProductType(SakashoPayment.ProductType.MASTER_GROUP_RIGHT);
		// A MASTER_GROUP_RIGHT criteria with no group name is refused; once set, the name is sent
		// URL-encoded with type=3.
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPayment.getProducts(rights, 1, 5, r, r));
		rights.setMasterGroupName("group 1");
		assertEquals("GET /v2/payment/products?page=1&ipp=5&currency_id=100&type=3&master_group_name=group%201",
				ContentTest.sent(r -> SakashoPayment.getProducts(rights, 1, 5, r, r)));
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPayment.getProducts(null, 1, 5, r, r));
	}

	@Test
	public void lotBoxesBalancesAndCounts() throws Exception {
		start();
		assertEquals("GET /v1/payment/lot_products/12/box_master?round=2", ContentTest.sent(r -> SakashoPayment.getLotBoxMaster(12, 2, r, r)));
		assertEquals("GET /v1/payment/lot_products/12/player_box", ContentTest.sent(r -> SakashoPayment.getLotBoxForPlayer(12, r, r)));
		assertEquals("PUT /v1/payment/lot_products/12/player_box/upgrade",
				ContentTest.sent(r -> SakashoPayment.upgradeLotBoxForPlayer(12, r, r)));
		assertEquals("GET /v2/virtual_currency/balances/100,101",
				ContentTest.sent(r -> SakashoPayment.getRemainingForCurrencyIds(new int[] {100, 101}, r, r)));
		assertEquals("GET /v2/payment/products_bought_quantity_by_group/5,7",
				ContentTest.sent(r -> SakashoPayment.getGroupedProductBoughtCount(new int[] {5, 7}, r, r)));
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPayment.getRemainingForCurrencyIds(new int[0], r, r));
	}

	@Test
	public void virtualCurrencyPurchases() throws Exception {
		start();
		// A currency 100 purchase echoes the currency and quantity in its body; currency 50 is not
		// found.
		JSONObject bought = ContentTest.ok(r -> SakashoPayment.purchase(5, 2, 100, r, r)).getJSONObject("body");
		assertEquals(100, bought.getInt("client_virtual_currency_id"));
		assertEquals(2, bought.getInt("quantity"));
		ContentTest.refused(ApiError.CURRENCY_ID_NOT_FOUND, r -> SakashoPayment.purchase(5, 1, 50, r, r));

		// purchaseAndSave sends POST by default and PATCH when the extra flag is false; a JSON
		// array is refused as invalid data and currency 99 as an illegal argument.
		assertEquals("POST /v2/virtual_currency/base?dont_delete=true", ContentTest.sent(
				r -> SakashoPayment.purchaseAndSave(5, 1, 100, new String[] {"base"}, "{\"gold\":1}", r, r)));
		assertEquals("PATCH /v2/virtual_currency/base?dont_delete=true", ContentTest.sent(
				r -> SakashoPayment.purchaseAndSave(5, 1, 100, new String[] {"base"}, "{\"gold\":2}", false, r, r)));
		ContentTest.refused(ApiError.INVALID_JSON_DATA,
				r -> SakashoPayment.purchaseAndSave(5, 1, 100, new String[] {"base"}, "[1]", r, r));
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT,
				r -> SakashoPayment.purchaseAndSave(5, 1, 99, new String[] {"base"}, "{}", r, r));
	}

	@Test
	public void anUnpaidStorePurchaseIsCancelledAtTheServer() throws Exception {
		start();
		StoreBillingService.addProduct("sku_7", 240000000L, "JPY", "Chest");
		Reply reply = new Reply();
		// Currency 2 routes the purchase through the store; a second purchase while this one runs
		// is refused.
		SakashoPayment.purchase(7, 1, 2, reply, reply);
		Reply another = new Reply();
		SakashoPayment.purchase(8, 1, 2, another, another);
		another.await();
		assertEquals(ApiError.ANOTHER_PROCESS_IN_PROGRESS.getMessage(), another.error);

		// paid is false, so the checkout result is unpaid and the purchase ends as
		// PURCHASING_CANCELLED.
		SakashoIabPurchasingActivity purchasing = checkout();
		reply.await();
		assertEquals(ApiError.PURCHASING_CANCELLED.getStatusCode(), reply.status);
		JSONObject created = new JSONObject(SessionTest.last(Host.server().receivedOn("/v2/payment/transaction")).body);
		// The transaction is created with price 240, from 240000000 micros divided by 1000000.
		assertEquals(240, created.getInt("price"));
		GameServer.Received cancelled = SessionTest.last(Host.server().received);
		// The last request sent marks the transaction state 0, and no local transaction record is
		// left behind.
		assertEquals(0, new JSONObject(cancelled.body).getInt("state"));
		assertTrue(BillingHelper.loadTransactions().isEmpty());
		assertTrue(purchasing.isFinishing());
		// A store purchase with quantity 2 is refused as an illegal argument.
		ContentTest.refused(ApiError.ILLEGAL_ARGUMENT, r -> SakashoPayment.purchase(7, 2, 2, r, r));
	}

	@Test
	public void aPaidStorePurchaseIsClosedWithItsReceiptAndConsumed() throws Exception {
		start();
		StoreBillingService.addProduct("sku_9", 120000000L, "JPY", "Pack");
		StoreBillingService.paid = true;
		Reply reply = new Reply();
		SakashoPayment.purchase(9, 1, 2, reply, reply);
		checkout();
		JSONObject closed = new JSONObject(reply.await());
		assertEquals(9, closed.getInt("product_id"));
		assertEquals(1, closed.getJSONArray("inventory_ids").length());
		// The close request carries the store receipt under iab; its signature verifies, and one
		// added space in the receipt makes it fail.
		JSONObject iab = new JSONObject(SessionTest.last(Host.server().receivedOn(
				"/v2/payment/transaction/" + closed.getString("transaction_id") + "/close")).body).getJSONObject("iab");
		assertTrue(BillingManager.verifySignature(iab.toString()));
		assertFalse(BillingManager.verifySignature(iab.put("receipt", iab.getString("receipt") + " ").toString()));
		assertTrue(BillingHelper.loadTransactions().isEmpty());

		// Buying the same product again succeeds, so the first purchase was consumed at the store.
		Reply again = new Reply();
		SakashoPayment.purchase(9, 1, 2, again, again);
		checkout();
		assertTrue(new JSONObject(again.await()).has("inventory_ids"));
	}

	@Test
	public void aPurchaseScreenThatNeverComesEndsTheFlow() throws Exception {
		start();
		StoreBillingService.addProduct("sku_11", 120000000L, "JPY", "Box");
		Reply reply = new Reply();
		SakashoPayment.purchase(11, 1, 2, reply, reply);
		// The purchasing intent is taken but its activity is never built, so the flow has to give
		// up by itself.
		started(SakashoIabPurchasingActivity.class);
		long started = System.currentTimeMillis();
		Host.until(() -> reply.done);
		// The flow waits at least 4000 ms by wall clock before giving up with
		// PURCHASE_NOT_STARTED.
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertEquals(ApiError.PURCHASE_NOT_STARTED.getMessage(), reply.error);
	}

	@Test
	public void recoveryMatchesLocalRecordsWithTheStoresPurchases() throws Exception {
		start();
		StoreBillingService.addProduct("sku_13", 120000000L, "JPY", "Paid");
		StoreBillingService.addProduct("sku_14", 120000000L, "JPY", "Unpaid");
		StoreBillingService.paid = true;
		Reply paid = new Reply();
		SakashoPayment.purchase(13, 1, 2, paid, paid);
		purchasingScreen();
		// The store checkout runs and pays, but its result never returns to the purchasing screen,
		// leaving product 13 paid but unclosed.
		Robolectric.buildActivity(StoreCheckoutActivity.class, started(StoreCheckoutActivity.class)).setup();
		// Starting again gives a fresh host and binding, while the local transaction records stay
		// on the device.
		start();
		Reply unpaid = new Reply();
		SakashoPayment.purchase(14, 1, 2, unpaid, unpaid);
		unpaid.await();
		assertEquals(2, BillingHelper.loadTransactions().size());

		Reply status = new Reply();
		SakashoPayment.getPurchasingStatus(status, status);
		JSONObject aborted = new JSONObject(status.await());
		// Only product 13 is recoverable, since only it is paid at the store; asking for the
		// status leaves both local records in place.
		assertTrue(aborted.getBoolean("aborted_transaction_exists"));
		assertEquals("[{\"product_id\":13}]", aborted.getJSONArray("recoverable_products").toString());
		assertEquals(2, BillingHelper.loadTransactions().size());

		Reply recovery = new Reply();
		// Recovery closes 13 with recovery set, reports 14 as PURCHASING_CANCELLED, and then
		// removes both local records.
		SakashoPayment.runRecoveryProcess(recovery, recovery);
		JSONObject report = new JSONObject(recovery.await());
		JSONObject success = report.getJSONArray("success").getJSONObject(0);
		assertEquals(13, success.getInt("product_id"));
		assertTrue(success.getJSONObject("response").getBoolean("recovery"));
		assertEquals("[{\"product_id\":14,\"recovery_error_code\":\"PURCHASING_CANCELLED\"}]",
				report.getJSONArray("error").toString());
		assertTrue(BillingHelper.loadTransactions().isEmpty());
	}

	@Test
	public void mobacoinIsOnlyForMobageAndGivesInventoryIds() throws Exception {
		start();
		// Currency 1 is only accepted when the app depends on Mobage.
		ContentTest.refused(ApiError.UNSUPPORTED_API_CALLED, r -> SakashoPayment.purchase(3, 1, 1, r, r));

		Host.setting("jp.obtarel.sakasho.DEPENDS_ON_MOBAGE", true);
		Host.start();
		final int[][] ids = new int[1][];
		Reply error = new Reply();
		SakashoPayment.purchase(3, 2, inventoryIds -> ids[0] = inventoryIds, () -> {
			throw new AssertionError("cancelled");
		}, error);
		error.await();
		// Before any Mobage login the currency 1 purchase fails with INTERNAL_SERVER_ERROR.
		assertEquals(ApiError.INTERNAL_SERVER_ERROR.getMessage(), error.error);
		Reply login = new Reply();
		SakashoLogin.login(login);
		login.await();
		error = new Reply();
		SakashoPayment.purchase(3, 2, inventoryIds -> ids[0] = inventoryIds, () -> {
			throw new AssertionError("cancelled");
		}, error);
		Host.until(() -> ids[0] != null);
		// After login, a quantity 2 purchase hands back two inventory ids.
		assertEquals(2, ids[0].length);
		final boolean[] cancelled = new boolean[1];
		Mobage.userCancels = true;
		int sent = Host.server().receivedOn("/v1/payment/purchase").size();
		SakashoPayment.purchase(3, 1, inventoryIds -> ids[0] = null, () -> cancelled[0] = true, error);
		Host.until(() -> cancelled[0]);
		Mobage.userCancels = false;
		// A purchase cancelled in the Mobage dialog calls the cancel callback and sends no
		// purchase request to the server.
		assertEquals(sent, Host.server().receivedOn("/v1/payment/purchase").size());
		SakashoPayment.purchase(3, 0, inventoryIds -> ids[0] = null, () -> {
			throw new AssertionError("cancelled");
		}, error);
		error.await();
		// Quantity 0 fails with QUANTITY_INVALID.
		assertEquals(ApiError.QUANTITY_INVALID.getStatusCode(), error.status);
		// Under Mobage, currency 100 purchases and currency 2 product lists are unsupported, and
		// lot products use /v1 with lot=true.
		ContentTest.refused(ApiError.UNSUPPORTED_API_CALLED, r -> SakashoPayment.purchase(3, 1, 100, r, r));
		assertEquals("GET /v1/payment/products?page=1&ipp=5&lot=true", ContentTest.sent(r -> SakashoPayment.getLotProducts(1, 5, r, r)));
		ContentTest.refused(ApiError.UNSUPPORTED_API_CALLED, r -> SakashoPayment.getProducts(2, null, 1, 5, r, r));
		// Under Mobage, verifySignature accepts an empty JSON object.
		assertTrue(BillingManager.verifySignature("{}"));
	}
}
