/*
 * Tests the JSON bodies GoogleGVSRequestBody builds for validating a receipt and for a consume.
 * One receipt is validated once against a subscription product and once against a one-time
 * product, checking where the token, analytics amounts, receipt environment and identifiers end
 * up. A receipt whose productId differs from the requested id yields null instead of a body.
 */
package csdk.gluiap.gvs.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.log.YLoggerFactory;
import csdk.gluiap.util.log.YLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleGVSRequestBodyTest {
    private final YLogger log = YLoggerFactory.getLogger(getClass());
    /**
     * A subscription priced 4.99 whose Subscription holds a 0.99 price over 2 cycles; the
     * subscription body reports 0.99, not 4.99, as localCurrencyAmount.
     */
    private final InAppPurchaseProduct vip = new InAppPurchaseProduct("vip", "", "", "subs", 4.99, "$4.99", "USD",
            new InAppPurchaseProduct.Subscription("P1M", "", 0.99, "$0.99", "P1M", 2));

    @Test
    public void buildsSubscriptionIapAndConsumeBodies() throws Exception {
        // The stored receipt environment is copied into analyticsData.receiptEnvironment.
        StringStore.put(StringStore.Key.RECEIPT_ENVIRONMENT, "sandbox");
        JSONObject receipt = new JSONObject("{\"productId\":\"vip\",\"purchaseToken\":\"tok\"}");
        JSONObject sub = new JSONObject(GoogleGVSRequestBody.buildValidateBody(receipt, log, "vip", vip, true,
                "u1", "game", "prod", "dev", "rev", "sess"));
        assertEquals("tok", sub.getJSONObject("receiptJson").getString("purchaseToken"));
        // This call does not add usePer10Pool to the receipt JSON.
        assertFalse(sub.getJSONObject("receiptJson").has("usePer10Pool"));
        assertEquals(0.99, sub.getJSONObject("analyticsData").getDouble("localCurrencyAmount"), 1e-9);
        assertEquals("sandbox", sub.getJSONObject("analyticsData").getString("receiptEnvironment"));
        assertEquals("u1", sub.getJSONObject("identifier").getJSONObject("userAttribute").getString("value"));

        // The same receipt checked as a one-time purchase puts productId at the top level and the
        // rev argument into revIdAttribute.
        InAppPurchaseProduct gems = new InAppPurchaseProduct("vip", "", "", "inapp", 0.99, "$0.99", "USD", null);
        JSONObject iap = new JSONObject(GoogleGVSRequestBody.buildValidateBody(receipt, log, "vip", gems, true,
                "u1", "game", "prod", "dev", "rev", "sess"));
        assertEquals("vip", iap.getString("productId"));
        assertEquals("rev", iap.getJSONObject("identifier").getJSONObject("revIdAttribute").getString("value"));

        // A consume body carries analytics and identifiers but no receipt.
        JSONObject consume = new JSONObject(GoogleGVSRequestBody.buildConsumeBody(log, gems, "u1", "game", "prod", "dev", "rev", "sess"));
        assertEquals("USD", consume.getJSONObject("analyticsData").getString("localCurrencyCode"));
        assertFalse(consume.has("receiptJson"));
    }

    @Test
    public void productIdMismatchGivesNull() throws Exception {
        JSONObject receipt = new JSONObject("{\"productId\":\"other\"}");
        // The receipt names "other" while "vip" was requested, so no body is built.
        assertNull(GoogleGVSRequestBody.buildValidateBody(receipt, log, "vip", vip, false, "u1", "g", "e", "d", "r", "s"));
    }
}
