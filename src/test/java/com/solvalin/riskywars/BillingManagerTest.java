/*
 * Checks what the billing manager reports to native, with the PlayStore class's static catalogue
 * and owned lists supplying the store's items and purchases: queries, the purchase flow,
 * consumption, and a device without the Play Store.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Before
    public void setUp() throws Exception {
        // The lists are static, so they are cleared before each test to keep purchases from
        // leaking between tests.
        PlayStore.catalogue.clear();
        PlayStore.owned.clear();
        // Two items; prices use a comma decimal and price_amount_micros holds the price times one
        // million, 1,99 € as 1990000.
        PlayStore.catalogue.add(new SkuDetails("{\"productId\":\"gold\",\"price\":\"1,99 €\",\"price_amount_micros\":1990000,"
                + "\"price_currency_code\":\"EUR\",\"title\":\"Gold Pack (Risky Wars)\",\"description\":\"100 gold\"}"));
        PlayStore.catalogue.add(new SkuDetails("{\"productId\":\"gems\",\"price\":\"0,99 €\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"EUR\",\"title\":\"Gems\",\"description\":\"10 gems\"}"));
    }

    @After
    public void tearDown() {
        Game.stop();
    }

    /**
     * Builds a purchase from JSON with the signature sig- plus the token; the tests show state 0
     * reported and state 2 filtered out.
     */
    private static Purchase purchase(String sku, String token, int state) throws Exception {
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", token).put("purchaseState", state).toString(), "sig-" + token);
    }

    /** consumeAsync's nested form: each level a JSON string to parse again. */
    private static String consumeData(String token) throws Exception {
        // For token t1 the inner object holds only purchaseToken, is stored as a string under
        // order, and that object again as a string under Order.
        final String order = new JSONObject().put("purchaseToken", token).toString();
        return new JSONObject().put("Order", new JSONObject().put("order", order).toString()).toString();
    }

    /**
     * Returns the text between the parentheses of the last matching call, or null; for
     * nativeBillingOnConsumed(0, gold, true, false) it yields 0, gold, true, false.
     */
    private static String lastArgument(String method) {
        String found = null;
        for (String call : Game.nativeCalls()) {
            if (call.startsWith(method + "(")) {
                found = call.substring(method.length() + 1, call.length() - 1);
            }
        }
        return found;
    }

    @Test
    public void itemDetailsThenOwnedPurchasesReachNative() throws Exception {
        PlayStore.owned.add(purchase("gold", "t1", 0));
        final BillingManager billing = Game.start().mBillingManager;

        // unknown is absent from the catalogue, so only two details return; the details result
        // must already be there once the purchases result is.
        billing.querySkuDetailsAsync(Arrays.asList("gold", "gems", "unknown"));
        Game.await(() -> lastArgument("nativeBillingOnQueryPurchasesSuccess") != null);

        final JSONArray details = new JSONArray(lastArgument("nativeBillingOnQueryDetailsSuccess"));
        assertEquals(2, details.length());
        final JSONObject gold = details.getJSONObject(0);
        // Details use the lowercase key productid, while owned purchases below keep productId.
        assertEquals("gold", gold.getString("productid"));
        assertEquals("1,99 €", gold.getString("price"));
        assertEquals(1990000, gold.getLong("price_amount_micros"));
        assertEquals("EUR", gold.getString("price_currency_code"));
        // The parenthesised suffix of the store title is gone in what native receives.
        assertEquals("Gold Pack", gold.getString("title"));
        assertEquals("100 gold", gold.getString("description"));
        assertEquals("Gems", details.getJSONObject(1).getString("title"));
        final JSONObject owned = new JSONArray(lastArgument("nativeBillingOnQueryPurchasesSuccess")).getJSONObject(0);
        assertEquals("gold", owned.getString("productId"));
        assertEquals("sig-t1", owned.getString("signature"));
        // Each owned purchase reaches native with its signature, the type playstore and the
        // purchase JSON as a string under order.
        assertEquals("playstore", owned.getString("type"));
        assertEquals("t1", new JSONObject(owned.getString("order")).getString("purchaseToken"));

        // A subscription query matching no catalogue item still succeeds, with an empty array.
        billing.querySkuDetailsAsync(BillingClient.SkuType.SUBS, Arrays.asList("gold"));
        Game.awaitNative("nativeBillingOnQueryDetailsSuccess([])");
        assertTrue(billing.isBillingAvailable());
        assertTrue(billing.isStoreAvailable(Game.controller.get()));
        assertEquals("market://details?id=com.solvalin.riskywars", billing.getShopLink());

        Game.controller.pause().stop().destroy();
        // Destroy is logged to native at level 4, the info level in the Crashlytics log test.
        assertTrue(Game.nativeCalls().contains("nativeLog(4, BillingManager.destroy)"));
    }

    @Test
    public void purchaseFlowEndsInCancelErrorOrPurchasedItemsOnly() throws Exception {
        final BillingManager billing = Game.start().mBillingManager;

        billing.initiatePurchaseFlow("gold");
        // A flow for a known item ends in a cancel here; an unknown item gives code 0 with an
        // empty message after the space.
        Game.awaitNative("nativeBillingOnPurchaseCancel()");
        billing.initiatePurchaseFlow("unknown");
        Game.awaitNative("nativeBillingOnPurchaseError(0 )");

        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(purchase("gold", "t1", 0), purchase("gems", "t2", 2)));
        Game.await(() -> lastArgument("nativeBillingOnPurchaseSuccess") != null);
        final JSONArray bought = new JSONArray(lastArgument("nativeBillingOnPurchaseSuccess"));
        assertEquals(1, bought.length());
        assertEquals("gold", bought.getJSONObject(0).getString("productId"));

        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("boom").build(), null);
        // Errors carry the response code and debug message, 6 and boom here.
        Game.awaitNative("nativeBillingOnPurchaseError(6 boom)");
    }

    @Test
    public void returningWithAFlowOpenPostsOneCancel() {
        final BillingManager billing = Game.start().mBillingManager;

        billing.initiatePurchaseFlow("gold");
        Game.idle();
        // Two returns to the app while one flow is open give a single cancel, so the open flow is
        // cleared after the first.
        Game.controller.pause().resume();
        Game.controller.pause().resume();
        Game.idle();

        assertEquals(1, Game.count("nativeBillingOnPurchaseCancel()"));
    }

    @Test
    public void consumeRemovesAnOwnedTokenOnce() throws Exception {
        PlayStore.owned.add(purchase("gold", "t1", 0));
        final BillingManager billing = Game.start().mBillingManager;

        // Consuming an owned token reports 0 and removes it; consuming t1 again never reports 0,
        // an unknown token gives 8, and data that is not JSON gives 99.
        billing.consumeAsync(consumeData("t1"), "gold", true, false);
        Game.awaitNative("nativeBillingOnConsumed(0, gold, true, false)");
        assertTrue(PlayStore.owned.isEmpty());

        billing.consumeAsync(consumeData("t1"), "gold", false, false);
        billing.consumeAsync(consumeData("t9"), "gems", false, true);
        billing.consumeAsync("not json", "gems", false, false);
        Game.awaitNative("nativeBillingOnConsumed(8, gems, false, true)");
        Game.awaitNative("nativeBillingOnConsumed(99, gems, false, false)");
        assertEquals(0, Game.count("nativeBillingOnConsumed(0, gold, false, false)"));
    }

    @Test
    public void withoutThePlayStoreEveryRequestIsDisconnected() throws Exception {
        // A device with Play Services but no Play Store: every request reports 99 and
        // initialisation never reports success.
        Game.device(Game.PLAY_SERVICES);
        final BillingManager billing = Game.start(Game.launcherIntent()).mBillingManager;

        billing.querySkuDetailsAsync(Arrays.asList("gold"));
        billing.initiatePurchaseFlow("gold");
        billing.queryPurchases();
        billing.consumeAsync(consumeData("t1"), "gold", true, false);
        Game.awaitNative("nativeBillingOnConsumed(99, gold, true, false)");

        assertTrue(Game.nativeCalls().contains("nativeBillingOnQueryDetailsError(99)"));
        assertTrue(Game.nativeCalls().contains("nativeBillingOnPurchaseError(99)"));
        assertTrue(Game.nativeCalls().contains("nativeBillingOnQueryPurchasesError(99)"));
        assertFalse(Game.nativeCalls().contains("nativeBillingOnInit(true)"));
        assertFalse(billing.isBillingAvailable());
    }

    @Test
    public void storeAvailabilityFollowsPlayServices() {
        // With the Play Store but without Play Services, the store counts as unavailable.
        Game.device(Game.PLAY_STORE);
        final VAActivity activity = Game.start(Game.launcherIntent());

        assertFalse(activity.mBillingManager.isStoreAvailable(activity));
    }
}
