/*
 * Tests how ProductBillingApiController turns BillingClient product details into
 * InAppPurchaseProduct entries, fills the shared `available` map, and builds purchase-flow and
 * subscription-update parameters. setUp adds one one-time product and three subscriptions whose
 * offers are built from pricing-phase JSON: a monthly plan with a cheaper intro offer, a free week
 * before a yearly plan, and a prepaid plan. The second test covers how an unavailable product type
 * and a closed connection are reported.
 */
package csdk.gluiap.googlev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.Signal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductBillingApiControllerTest {
    /**
     * Passed to the controller, which fills it by product id during each catalog query.
     */
    private final Map<String, InAppPurchaseProduct> available = new HashMap<>();
    private final ProductBillingApiController controller = new ProductBillingApiController(new Signal(), available);
    private final BillingClient client = new BillingClient();

    /**
     * Builds one pricing phase; formattedPrice simply repeats the micros. mode is the Play Billing
     * recurrence mode, 1 infinite, 2 finite and 3 non-recurring.
     */
    private static String phase(long micros, String period, int cycles, int mode) {
        return "{\"priceAmountMicros\":" + micros + ",\"formattedPrice\":\"" + micros + "\",\"priceCurrencyCode\":\"EUR\","
                + "\"billingPeriod\":\"" + period + "\",\"billingCycleCount\":" + cycles + ",\"recurrenceMode\":" + mode + "}";
    }

    private static ProductDetails sub(String id, String... offers) throws Exception {
        return new ProductDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"subscriptionOfferDetails\":[" + String.join(",", offers) + "]}");
    }

    @Before
    public void setUp() throws Exception {
        client.addProduct(new ProductDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":1990000,\"formattedPrice\":\"1,99\",\"priceCurrencyCode\":\"EUR\"}}"));
        // "intro" has two offers: "base" with one infinite phase at 4.99, and "promo" with 0.99
        // for 3 cycles followed by 4.99.
        client.addProduct(sub("intro", "{\"offerIdToken\":\"base\",\"pricingPhases\":[" + phase(4990000, "P1M", 0, 1) + "]}",
                "{\"offerIdToken\":\"promo\",\"pricingPhases\":[" + phase(990000, "P1M", 3, 2) + "," + phase(4990000, "P1M", 0, 1) + "]}"));
        // "trial" is one offer: a free week for one cycle, then 2.99 yearly.
        client.addProduct(sub("trial", "{\"offerIdToken\":\"t\",\"pricingPhases\":[" + phase(0, "P1W", 1, 2) + "," + phase(2990000, "P1Y", 0, 1) + "]}"));
        client.addProduct(sub("prepaid", "{\"offerIdToken\":\"p\",\"pricingPhases\":[" + phase(9990000, "P1M", 1, 3) + "]}"));
    }

    @Test(timeout = 10000)
    public void queriesOneTimeAndSubscriptionProductsAndBuildsFlowParams() throws Exception {
        List<InAppPurchaseProduct> products = controller.queryProductCatalog(client, Arrays.asList("coins", "intro", "trial", "prepaid"));
        assertEquals(4, products.size());
        // 1990000 micros becomes 1.99; a one-time product has no subscription part.
        assertEquals(1.99, available.get("coins").price, 1e-9);
        assertNull(available.get("coins").subscription);
        InAppPurchaseProduct.Subscription intro = available.get("intro").subscription;
        assertEquals(4.99, available.get("intro").price, 1e-9);
        // The 0.99 intro price and its 3 cycles come from the promo offer's finite phase, while
        // the price stays at the infinite phase's 4.99; no phase is free, so freeTrialPeriod is
        // empty.
        assertEquals(0.99, intro.introductoryPrice, 1e-9);
        assertEquals(3, intro.introductoryPriceCycles);
        assertEquals("", intro.freeTrialPeriod);
        // The zero-priced finite phase gives freeTrialPeriod P1W, and the infinite phase gives the
        // P1Y subscription period.
        assertEquals("P1W", available.get("trial").subscription.freeTrialPeriod);
        assertEquals("P1Y", available.get("trial").subscription.subscriptionPeriod);
        // A prepaid plan has no infinitely recurring phase: no price, but still listed.
        assertNull(available.get("prepaid").price);
        assertNull(available.get("prepaid").subscription.subscriptionPeriod);

        // For intro the flow uses the "base" offer token, not "promo"; a one-time product carries
        // no offer token.
        assertEquals("base", controller.createBillingFlowParams(available.get("intro")).build()
                .getProductDetailsParamsList().get(0).getOfferToken());
        assertNull(controller.createBillingFlowParams(available.get("coins")).build()
                .getProductDetailsParamsList().get(0).getOfferToken());
        IInAppPurchaseImpl.PurchasedItem old = new IInAppPurchaseImpl.PurchasedItem();
        old.transactionId = "old-token";
        // The old item's transactionId becomes the old purchase token of the update.
        assertEquals("old-token", controller.createSubscriptionUpdateParams(old).build().getOldPurchaseToken());
        // Product ids come from the receipt's productIds array, in order.
        assertEquals(Arrays.asList("intro", "trial"), controller.getProductIds(new Purchase("{\"productIds\":[\"intro\",\"trial\"]}", "sig")));
    }

    @Test
    public void billingUnavailableIsNoErrorButAnotherCodeIs() throws Exception {
        // Subscriptions are unavailable, so they are left out without an error and only coins
        // comes back.
        client.setUnavailable(BillingClient.ProductType.SUBS);
        List<InAppPurchaseProduct> products = controller.queryProductCatalog(client, Arrays.asList("coins", "intro"));
        assertEquals("coins", products.get(0).productId);
        assertEquals(1, products.size());

        // After endConnection the client answers with code -1, which queryProductCatalog throws
        // with its response code and debug message.
        client.endConnection();
        try {
            controller.queryProductCatalog(client, Collections.singletonList("coins"));
            fail();
        } catch (Exception e) {
            assertEquals("StoreError: responseCode: -1, debugMessage: code -1", e.getMessage());
        }
    }
}
