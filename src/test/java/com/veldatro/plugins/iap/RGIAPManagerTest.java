/*
 * Tests RGIAPManager's product queries, purchases, owned items, history, consumption and purchase
 * verification against the store held by BillingClient. Each test starts from a cleared manager
 * and a store with two one-time products and one subscription. record appends every callback's
 * result and code in order, so an assertion can check a whole sequence.
 */
package com.veldatro.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.plugins.Host;
import com.veldatro.plugins.iap.verification.IAPVerification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RGIAPManagerTest {
    private final List<Object> results = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private final RGPurchaseCompleteListener purchaseListener = (purchases, code) -> record(purchases, code);
    private Activity activity;
    private Purchase gems;

    @Before
    public void setUp() throws Exception {
        // RGIAPManager keeps its state in static fields that would otherwise carry over between
        // tests; the cached product set is emptied in place rather than reset to null.
        Host.reset(RGIAPManager.class, "billingClient", "purchaseCompleteListener", "productIdPurchaseInProgress");
        Field skus = RGIAPManager.class.getDeclaredField("globalSkuHashSet");
        skus.setAccessible(true);
        ((Set<?>) skus.get(null)).clear();
        BillingClient.clearStore();
        BillingClient.addSkuDetails(product("gems", "inapp", "100 gems", "$0.99", 990000));
        BillingClient.addSkuDetails(product("coins", "inapp", "500 coins", "$1.99", 1990000));
        BillingClient.addSkuDetails(product("vip", "subs", "VIP month", "$4.99", 4990000));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A purchase of the gems product owned by this app; tests add it to the store with
        // setPurchase when a buy should succeed.
        gems = new Purchase("gems", "order-1", activity.getPackageName(), "token-1");
    }

    private static SkuDetails product(String sku, String type, String description, String price, long micros) throws Exception {
        return new SkuDetails(new JSONObject().put("sku", sku).put("type", type).put("title", sku)
                .put("description", description).put("price", price).put("priceAmountMicros", micros)
                .put("priceCurrencyCode", "USD").toString());
    }

    private void record(Object result, int code) {
        results.add(result);
        codes.add(code);
    }

    private void connect() {
        // Named for its effect: this first query leaves the manager connected, which the tests
        // need before buying succeeds.
        RGIAPManager.querySKUDetails(activity, Arrays.asList("gems", "coins"), "inapp", this::record, purchaseListener);
    }

    private void buy(String productId, String type) {
        RGIAPManager.purchaseItem(activity, productId, type, purchaseListener);
        Host.idle();
    }

    @Test
    public void firstQueryConnectsThenAnswersAndLaterQueriesAnswerAtOnce() throws Exception {
        connect();
        // One callback, code 0 (OK), with both in-app products found.
        assertEquals(Collections.singletonList(0), codes);
        assertEquals(2, ((List<?>) results.get(0)).size());
        RGIAPManager.querySKUDetails(activity, Arrays.asList("vip", "gems"), "subs", this::record, purchaseListener);
        // Asked for vip and gems as subs, only vip comes back, since gems is an in-app product.
        assertEquals(1, ((List<?>) results.get(1)).size());

        JSONObject json = new JSONObject(new RGSkuDetails(RGIAPManager.getSku("gems")).toJsonString());
        assertEquals("gems", json.getString("productId"));
        // price drops the currency symbol that priceWithLocalCurrencySymbol keeps; both come from
        // the store entry's $0.99.
        assertEquals("0.99", json.getString("price"));
        assertEquals("$0.99", json.getString("priceWithLocalCurrencySymbol"));
        assertEquals("subs", RGIAPManager.getSkuType("vip"));
        assertTrue(RGIAPManager.isSkuExistInGlobalList("coins"));
        // The text holds coins' price $1.99 and its description 500 coins; the sword text below
        // matches no product and gives null.
        assertEquals("coins", RGIAPManager.getSkuByPriceAndDescription("Buy 500 coins for $1.99").getSku());

        assertEquals("UNKNOWN", RGIAPManager.getSkuType("never"));
        assertNull(RGIAPManager.getSku("never"));
        assertFalse(RGIAPManager.isSkuExistInGlobalList("never"));
        assertNull(RGIAPManager.getSkuByPriceAndDescription("Buy 1 sword for $9.99"));
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheTestSetsItThenItIsOwned() {
        buy("gems", "inapp");
        // Buying before any query has connected produces no callback at all.
        assertTrue(results.isEmpty());
        connect();
        results.clear();
        codes.clear();

        buy("gems", "inapp");
        BillingClient.setPurchase(gems);
        buy("gems", "inapp");
        buy("gems", "inapp");
        buy("never", "inapp");
        // The buys trace as follows. The first gives 1 (USER_CANCELED) with null, since no gems
        // purchase is set. Once setPurchase has run, the second gives 0 with the purchase. The
        // third gives 7 (ITEM_ALREADY_OWNED) with that same purchase. An unsold product gives 4
        // (ITEM_UNAVAILABLE) with null.
        assertEquals(Arrays.asList(1, 0, 7, 4), codes);
        assertNull(results.get(0));
        assertEquals(Collections.singletonList(gems), results.get(1));
        assertEquals(Collections.singletonList(gems), results.get(2));
        assertNull(results.get(3));
    }

    @Test
    public void ownedItemsHistoryAndConsume() {
        RGIAPManager.queryAlreadyOwnedItems(activity, "inapp", purchaseListener);
        RGIAPManager.getPurchaseHistory("inapp", this::record);
        RGIAPManager.consumeItem("gems", "token-1", (id, token, code) -> record(id, code));
        // Unconnected, every call answers with RESPONSE_BILLING_NOT_INITIALIZE, and the owned-item
        // list is still null.
        assertEquals(Collections.nCopies(3, RGIAPManager.RESPONSE_BILLING_NOT_INITIALIZE), codes);
        assertNull(RGIAPManager.getAlreadyOwnedItem("inapp"));

        connect();
        Purchase vip = new Purchase("vip", "order-2", activity.getPackageName(), "token-2");
        BillingClient.setPurchase(gems);
        BillingClient.setPurchase(vip);
        buy("gems", "inapp");
        buy("vip", "subs");
        results.clear();
        codes.clear();

        // Adding 100 marks this callback's entry apart from record's others; 100 means the query
        // returned 0.
        RGIAPManager.queryAlreadyOwnedItems(activity, "subs", (purchases, code) -> record(purchases, code + 100));
        assertEquals(Collections.singletonList(vip), results.get(0));
        assertEquals(100, (int) codes.get(0));
        // Only subs was queried here, yet the in-app list holds gems, known from the earlier buy.
        assertEquals(Collections.singletonList(gems), RGIAPManager.getAlreadyOwnedItem("inapp"));
        assertSame(gems, RGIAPManager.isItemAlreadyOwned("gems", "inapp"));

        RGIAPManager.consumeItem("gems", "token-1", (id, token, code) -> record(id, code));
        assertEquals("gems", results.get(1));
        assertEquals(0, (int) codes.get(1));
        // A successful consume also drops gems from the owned items; consuming the same token
        // again gives 8 (ITEM_NOT_OWNED).
        assertNull(RGIAPManager.isItemAlreadyOwned("gems", "inapp"));
        RGIAPManager.consumeItem("gems", "token-1", (id, token, code) -> record(id, code));
        assertEquals(8, (int) codes.get(2));

        RGIAPManager.getPurchaseHistory("inapp", this::record);
        assertEquals(Collections.singletonList(gems), results.get(3));
    }

    @Test
    public void verificationWithoutAccessTokenMarksEachPurchaseValid() throws Exception {
        Purchase vip = new Purchase("vip", "order-2", activity.getPackageName(), "token-2");
        // With no access token set, both purchases come back marked valid with their package name
        // kept; an empty list gives an empty answer.
        IAPVerification.validatePurchase(activity, Arrays.asList(new RGPurchaseDetails(gems), new RGPurchaseDetails(vip)), list -> record(list, 0));
        List<?> verified = (List<?>) results.get(0);
        assertEquals(2, verified.size());
        for (Object purchase : verified) {
            JSONObject json = new JSONObject(purchase.toString());
            assertTrue(json.getBoolean("isValidPurchase"));
            assertEquals(activity.getPackageName(), json.getString("packageName"));
        }

        IAPVerification.validatePurchase(activity, new ArrayList<>(), list -> record(list, 0));
        assertEquals(0, ((List<?>) results.get(1)).size());
    }
}
