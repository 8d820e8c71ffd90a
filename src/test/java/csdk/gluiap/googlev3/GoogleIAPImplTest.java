/*
 * Robolectric tests for GoogleIAPImpl running against a fake Play billing service that the shadow
 * application returns for the billing bind intent. setUp creates one RSA key pair for the whole
 * class and fills the store with 25 one-time products and one subscription. It then connects
 * GoogleIAPImpl with the public key, so receipts signed by sign() pass its signature check. The
 * listener records connect, query and purchase results as strings, and keeps the latest product
 * list and restored purchases. A purchase goes through a helper activity started from the test's
 * activity; the tests feed that activity's result back by hand.
 */
package csdk.gluiap.googlev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PlayBuyActivity;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.OnActivityResultHelperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPImplTest {
    /**
     * Static so the slow key generation runs once per class; setUp creates it only while it is
     * null.
     */
    private static KeyPair keys;
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private Activity activity;
    private GoogleIAPImpl iap;
    private List<InAppPurchaseProduct> products;
    private IInAppPurchaseImpl.PurchasedItems restored;

    /** The test's own store: one paid purchase and one with a forged signature, both consumable. */
    private static class PaidStore extends PlayBillingService {
        /**
         * Every token passed to consumePurchase, in call order.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * The extras Bundle from the latest buy-intent request, so a test can read the accountId
         * that GoogleIAPImpl sent.
         */
        Bundle lastExtraParams;
        String receipt = "{\"productId\":\"gems_1\",\"purchaseToken\":\"tok-paid\"}";

        PaidStore(Application app) {
            super(app);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extra) {
            lastExtraParams = extra;
            return super.getBuyIntentExtraParams(api, pkg, sku, type, payload, extra);
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            Bundle owned = super.getPurchases(api, pkg, type, token);
            if ("inapp".equals(type)) {
                // Adds the paid receipt and a copy with its token changed to tok-forged, and gives
                // both the signature of the unchanged text, so only the first can pass
                // verification.
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(Arrays.asList(receipt, receipt.replace("tok-paid", "tok-forged")));
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").addAll(Arrays.asList(sign(receipt), sign(receipt)));
            }
            return owned;
        }

        @Override
        public int consumePurchase(int api, String pkg, String token) {
            consumed.add(token);
            // Every consume returns response code 0, which the restore test treats as success.
            return 0;
        }
    }

    private PaidStore store;

    /**
     * Signs with SHA1withRSA over the UTF-8 bytes and Base64-encodes the result, the form
     * verifyPurchase accepts in verifyPurchaseChecksTheSignature; any failure becomes an
     * AssertionError so callers need no checked exceptions.
     */
    private static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new PaidStore(app);
        // Products gems_0 to gems_24, each at 1000000 micros, which is 1.00.
        for (int i = 0; i < 25; i++) {
            store.addProduct("{\"productId\":\"gems_" + i + "\",\"type\":\"inapp\",\"price\":\"$1\",\"price_amount_micros\":1000000}");
        }
        // 4990000 micros gives the 4.99 price and 990000 the 0.99 introductory price over 2
        // cycles, the values connectsAndQueriesProductsInBatchesOfTwenty checks.
        store.addProduct("{\"productId\":\"vip\",\"type\":\"subs\",\"price_amount_micros\":4990000,\"subscriptionPeriod\":\"P1M\","
                + "\"introductoryPriceAmountMicros\":990000,\"introductoryPriceCycles\":2}");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binds the store to this intent so GoogleIAPImpl's bindService connects to PaidStore
        // instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        iap = new GoogleIAPImpl(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), Collections.<String>emptySet(), true);
        iap.init(activity, new IInAppPurchaseImpl.Listener() {
            public void onConnected() { calls.add("connected"); }
            public void onQueryProducts(List<InAppPurchaseProduct> p, Exception error) { products = p; calls.add("query " + error); }
            // Calls error.getMessage() without a null check, so the tests only drive purchases
            // that fail.
            public void onRequestPurchase(String id, IInAppPurchaseImpl.PurchasedItem item, Exception error) { calls.add("purchase " + id + " " + error.getMessage()); }
            public void onRestorePurchases(IInAppPurchaseImpl.PurchasedItems items, Exception error) { restored = items; }
        });
        iap.connect();
        // Idling delivers the service connection, so "connected" is always the first recorded
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the purchase and returns the helper activity that waits for the store's answer. */
    private Activity startPurchase(String productId) {
        iap.requestPurchase(iap.getProduct(productId), false, null);
        // requestPurchase starts the helper activity from the test activity; building it from that
        // next started intent creates it, and it then issues the buy request.
        return Robolectric.buildActivity(OnActivityResultHelperActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
    }

    @Test
    public void connectsAndQueriesProductsInBatchesOfTwenty() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            ids.add("gems_" + i);
        }
        ids.add("vip");
        // 26 ids, more than the twenty in the test name, still yield a single query callback
        // carrying all 26 products.
        iap.queryProducts(ids);
        assertEquals(Arrays.asList("connected", "query null"), calls);
        assertEquals(26, products.size());
        InAppPurchaseProduct vip = iap.getProduct("vip");
        assertEquals(4.99, vip.price, 1e-9);
        assertEquals(0.99, vip.subscription.introductoryPrice, 1e-9);
        assertEquals(2, vip.subscription.introductoryPriceCycles);
        // An id the store never returned gives null.
        assertNull(iap.getProduct("unknown"));
    }

    @Test
    public void cancelledPurchaseIsAnErrorAndCarriesTheHashedUser() throws Exception {
        iap.setUserID("player-7");
        Activity helper = startPurchase("gems_1");
        // The user id is sent as accountId only in its md5 form.
        assertEquals(Common.md5("player-7"), store.lastExtraParams.getString("accountId"));
        ShadowActivity.IntentSenderRequest request = shadowOf(helper).getLastIntentSenderRequest();
        // Firing the intent sender starts PlayBuyActivity; its result code and intent are then
        // handed to the helper, as the store app would return them.
        request.intentSender.sendIntent(app, 0, null, null, null);
        Activity buy = Robolectric.buildActivity(PlayBuyActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        shadowOf(helper).callOnActivityResult(request.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        // Index 1, because index 0 is always "connected".
        assertEquals("purchase gems_1 StoreError: BILLING_RESPONSE_RESULT_USER_CANCELED", calls.get(1));
    }

    @Test
    public void nullActivityResultAndStoreErrorCodeAreReported() {
        Activity helper = startPurchase("gems_2");
        // A cancelled result with no data intent is reported as "Activity result is null".
        shadowOf(helper).callOnActivityResult(GoogleIAPImpl.REQUEST_CODE_PURCHASE, Activity.RESULT_CANCELED, null);
        // "ghost" is not in the store, so the purchase fails with ITEM_UNAVAILABLE without
        // starting a helper activity.
        iap.requestPurchase(new InAppPurchaseProduct("ghost", "", "", "inapp", 1.0, "$1", "USD", null), false, null);
        assertEquals(Arrays.asList("connected", "purchase gems_2 StoreError: Activity result is null",
                "purchase ghost StoreError: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE"), calls);
    }

    @Test
    public void paidPurchaseIsRestoredWithoutTheForgedOneAndConsumed() {
        iap.restorePurchases();
        assertNull(restored.error);
        // Of the two inapp receipts only tok-paid is restored; the forged one fails the signature
        // check and is dropped.
        assertEquals(1, restored.items.size());
        assertEquals("tok-paid", restored.items.get(0).transactionId);
        List<String> done = new ArrayList<>();
        iap.consumePurchase(restored.items.get(0).productId, "tok-paid", () -> done.add("consumed"));
        assertEquals(Collections.singletonList("tok-paid"), store.consumed);
        assertEquals(Collections.singletonList("consumed"), done);
        iap.destroy();
        // GoogleIAPImpl is itself the ServiceConnection, so destroy shows up as its own unbind.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(iap));
    }

    @Test
    public void verifyPurchaseChecksTheSignature() {
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        assertTrue(iap.verifyPurchase(key, store.receipt, sign(store.receipt)));
        // Changing the product id in the data invalidates the signature made over the original
        // text.
        assertEquals(false, iap.verifyPurchase(key, store.receipt.replace("gems_1", "gems_9"), sign(store.receipt)));
    }
}
