/*
 * Drives Play Billing from the page side and checks the JS commands that come back. Each test
 * builds a fresh guest game and calls JSBridge billing methods. It then compares what calls()
 * collected, as lists holding the function name and its arguments, with the expected lists.
 * Products and purchases are seeded through BillingClient's static addTestProduct and
 * addTestPurchase before the calls that read them. Each calls() returns only the commands sent
 * since the previous call, which is why connected() and the product queries call it once just to
 * discard output.
 */
package com.briberia.mobile;

import static com.briberia.mobile.TestApp.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Billing from the game page (G25-G29): the page calls JSBridge, GameActivity's BillingManager
 * talks to the Play Billing stand-in, and the answers come back as JS commands.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Result JSON for response code 0 with an empty debug message, the answer every successful
     * billing call is expected to carry.
     */
    private static final String OK = res(0, "");
    /**
     * Raw purchase JSON; the purchase queries are expected to echo these exact strings back, not
     * re-serialized objects.
     */
    private static final String P1 = "{\"orderId\":\"o1\",\"productId\":\"gold\",\"purchaseToken\":\"tok1\"}";
    private static final String P2 = "{\"orderId\":\"o2\",\"productId\":\"vip\",\"purchaseToken\":\"tok2\"}";

    private JSBridge page;

    @Before
    public void setUp() {
        resetStandIns();
        page = bridge(guestGame().get());
    }

    /**
     * Builds the exact string the bridge must send, so field order and spacing matter; for example
     * res(8, "Item not owned") gives {"responseCode":8,"debugMessage":"Item not owned"}. The
     * message is inserted unescaped, so it must not contain quotes.
     */
    private static String res(int code, String message) {
        return "{\"responseCode\":" + code + ",\"debugMessage\":\"" + message + "\"}";
    }

    /**
     * Connects and drops the connect notification, so later assertions see only the commands
     * caused by the test body.
     */
    private void connected() {
        page.connectBillingService();
        calls();
    }

    /**
     * Registers a product whose title is the id plus " title", priced "$1.99" with 1990000 micros
     * (1.99 × 1,000,000) in USD; the details test reads that micro amount back.
     */
    private static void storeSells(String id, String type) {
        BillingClient.addTestProduct(new ProductDetails(id, type, id + " title", id, id + " text", "$1.99", 1990000, "USD"));
    }

    // G25
    @Test
    public void pageConnectsAndDisconnectsTheBillingService() {
        // getBillingStatus returns the JSON of the latest connection event: OK after connecting,
        // code -1 after disconnecting.
        assertFalse(page.isBillingReady());
        page.connectBillingService();
        assertEquals(asList(asList("onAndroidBillingServiceConnected", OK)), calls());
        assertTrue(page.isBillingReady());
        assertEquals(OK, page.getBillingStatus());

        page.disconnectBillingService();
        String disconnected = res(-1, "Billing service disconnected");
        assertEquals(asList(asList("onAndroidBillingServiceDisconnected", disconnected)), calls());
        assertFalse(page.isBillingReady());
        assertEquals(disconnected, page.getBillingStatus());
    }

    // G26
    @Test
    public void productDetailsQueryAnswersBothProducts() throws Exception {
        connected();
        storeSells("gold", "inapp");
        storeSells("vip", "subs");
        // One query for both types yields a single answer holding the query id, the result and a
        // JSON array in request order. The inapp entry has oneTimePurchaseOfferDetails, and the
        // subs entry has subscriptionOfferDetails whose token is the id plus ":offer".
        page.queryProductDetailsAsync("q1",
                "[{\"productId\":\"gold\",\"productType\":\"inapp\"},{\"productId\":\"vip\",\"productType\":\"subs\"}]");

        List<List<String>> calls = calls();
        assertEquals(1, calls.size());
        assertEquals(asList("onAndroidProductDetailsAsync", "q1", OK), calls.get(0).subList(0, 3));
        JSONArray details = new JSONArray(calls.get(0).get(3));
        assertEquals(2, details.length());
        JSONObject gold = details.getJSONObject(0);
        assertEquals("gold", gold.getString("productId"));
        assertEquals("inapp", gold.getString("productType"));
        assertEquals("gold title", gold.getString("title"));
        assertEquals(1990000, gold.getJSONObject("oneTimePurchaseOfferDetails").getLong("priceAmountMicros"));
        JSONObject vip = details.getJSONObject(1);
        assertEquals("vip", vip.getString("productId"));
        assertEquals("vip:offer", vip.getJSONArray("subscriptionOfferDetails").getJSONObject(0).getString("offerToken"));
    }

    // G26
    @Test
    public void malformedProductListAnswersErrorAndErrorResult() {
        // No connect here: the truncated list is answered with onAndroidBillingError naming the
        // JSONException, then with a details answer of code 6 and null details, so both callbacks
        // for q2 fire.
        page.queryProductDetailsAsync("q2", "[{\"productId\":\"gold\"");

        List<List<String>> calls = calls();
        assertEquals(2, calls.size());
        assertEquals(asList("onAndroidBillingError", "q2"), calls.get(0).subList(0, 2));
        assertTrue(calls.get(0).get(2), calls.get(0).get(2).contains("JSONException"));
        assertEquals(asList("onAndroidProductDetailsAsync", "q2", res(6, ""), null), calls.get(1));
    }

    // G27
    @Test
    public void launchingAQueriedProductAnswersOkThenUnpaidUpdate() {
        connected();
        storeSells("gold", "inapp");
        page.queryProductDetailsAsync("q1", "[{\"productId\":\"gold\",\"productType\":\"inapp\"}]");
        calls();

        // Launching needs details from an earlier query. The answer comes as two callbacks: the
        // launch result for b1, then a purchases update with code 1 "User canceled" and null
        // purchases.
        page.launchBillingFlowV2("gold", "inapp", null, "acc", "prof", null, "b1", null);
        assertEquals(asList(asList("onAndroidBillingResult", "b1", OK),
                asList("onAndroidPurchasesUpdated", res(1, "User canceled"), null)), calls());
    }

    // G27
    @Test
    public void launchingAnUnknownTypeOrProductAnswersErrorAndReachesNoStore() {
        connected();
        storeSells("gold", "inapp");
        page.queryProductDetailsAsync("q1", "[{\"productId\":\"gold\",\"productType\":\"inapp\"}]");
        calls();

        // gold was queried as inapp, so launching it as subs is refused as "Unknown product type".
        // silver was never queried, so it gets "Unknown product". Both use code 6, and no
        // purchases update follows.
        page.launchBillingFlowV2("gold", "subs", null, null, null, "gold:offer", "b2", null);
        page.launchBillingFlowV2("silver", "inapp", null, null, null, null, "b3", null);
        assertEquals(asList(asList("onAndroidBillingResult", "b2", res(6, "Unknown product type")),
                asList("onAndroidBillingResult", "b3", res(6, "Unknown product"))), calls());
    }

    // G28
    @Test
    public void purchaseQueriesAnswerTheOwnedPurchasesOfTheType() throws Exception {
        connected();
        BillingClient.addTestPurchase("inapp", new Purchase(P1, "sig1"));
        BillingClient.addTestPurchase("subs", new Purchase(P2, "sig2"));
        // The expected arrays hold the purchase JSON as quoted string elements, because
        // JSONArray.put(String) serializes it as a string.
        String inapp = new JSONArray().put(P1).toString();
        String subs = new JSONArray().put(P2).toString();

        // The sync, async and history queries each answer only the purchases of the requested
        // type; inapp history lists the same P1 as the owned query.
        page.queryPurchases("inapp", "p1");
        page.queryPurchasesAsync("subs", "p2");
        page.queryPurchaseHistoryAsync("inapp", "h1");
        assertEquals(asList(asList("onAndroidPurchases", "p1", OK, inapp),
                asList("onAndroidPurchases", "p2", OK, subs),
                asList("onAndroidPurchaseHistoryAsync", "h1", OK, inapp)), calls());
    }

    // G29
    @Test
    public void acknowledgeAndConsumeSendTheTokenAndAnswerTokenAndSender() throws Exception {
        connected();
        BillingClient.addTestPurchase("inapp", new Purchase(P1, "sig1"));

        // The first consume of tok1 succeeds, but the second finds it not owned (code 8), as does
        // tok9, which was never added. Each answer carries the token and the caller's id before
        // the result.
        page.acknowledgePurchase("tok1", "a1");
        page.consumeAsync("tok1", "c1");
        page.consumeAsync("tok1", "c2");
        page.acknowledgePurchase("tok9", "a2");
        String notOwned = res(8, "Item not owned");
        assertEquals(asList(asList("onAndroidAcknowledgePurchase", "tok1", "a1", OK),
                asList("onAndroidConsumeAsync", "tok1", "c1", OK),
                asList("onAndroidConsumeAsync", "tok1", "c2", notOwned),
                asList("onAndroidAcknowledgePurchase", "tok9", "a2", notOwned)), calls());
    }
}
