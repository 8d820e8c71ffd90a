/*
 * Runs the game's Play billing flow in one Robolectric test. A PlayBillingService with two
 * products is bound in place of the Play Store's billing intent. GoogleIAPImpl then connects,
 * queries products (one unknown) and buys gems_100. The purchase goes through a helper activity,
 * an IntentSender and a buy activity whose result is fed back by hand. Next it restores, consumes
 * and checks one correctly signed and one altered receipt against a fresh RSA key. Last,
 * ProductBillingApiController reads a BillingClient catalog, including a subscription with a free
 * trial phase, and builds billing params.
 */
package csdk.gluiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PlayBuyActivity;

import csdk.gluiap.googlev3.GoogleIAPImpl;
import csdk.gluiap.googlev3.ProductBillingApiController;
import csdk.gluiap.util.OnActivityResultHelperActivity;
import csdk.gluiap.util.Signal;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The game's side of Play billing: GoogleIAPImpl on the billing service stand-in, then the billing client's catalog. */
@RunWith(RobolectricTestRunner.class)
public class IapExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayBillingService store = new PlayBillingService(app);
        // price_amount_micros 990000 is 0.99 in USD, and 4990000 below is 4.99.
        store.addProduct("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        store.addProduct("{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the billing intent to the Play Store package now connects to store, so
        // GoogleIAPImpl's bindService reaches these products.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The public key is the Base64 of its X.509 encoding; the private half signs the receipt
        // further down.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        GoogleIAPImpl iap = new GoogleIAPImpl(publicKey, Collections.<String>emptySet(), true);
        iap.init(activity, new IInAppPurchaseImpl.Listener() {
            public void onConnected() { System.out.println("onConnected"); }
            public void onQueryProducts(List<InAppPurchaseProduct> products, Exception error) { System.out.println("onQueryProducts " + products + " " + error); }
            public void onRequestPurchase(String productId, IInAppPurchaseImpl.PurchasedItem item, Exception error) { System.out.println("onRequestPurchase " + productId + " " + item + " " + error); }
            public void onRestorePurchases(IInAppPurchaseImpl.PurchasedItems items, Exception error) { System.out.println("onRestorePurchases " + items.items.size() + " items " + items.error); }
        });
        iap.connect();
        // The connection result is posted to the main looper, so idling here lets onConnected run
        // before products are queried.
        shadowOf(Looper.getMainLooper()).idle();
        iap.queryProducts(Arrays.asList("gems_100", "vip_month", "gems_9000")); // a mistake: gems_9000 isn't sold
        System.out.println("getProduct " + iap.getProduct("vip_month"));
        iap.setUserID("player-7");

        // requestPurchase starts OnActivityResultHelperActivity from the game activity; the lines
        // below play the Play Store's part by hand.
        iap.requestPurchase(iap.getProduct("gems_100"), false, null);
        Intent helperIntent = shadowOf(activity).getNextStartedActivity();
        Activity helper = Robolectric.buildActivity(OnActivityResultHelperActivity.class, helperIntent).create().get();
        // The helper asked for an IntentSender to be started for a result; its request code is
        // reused when the result comes back.
        ShadowActivity.IntentSenderRequest request = shadowOf(helper).getLastIntentSenderRequest();
        // Sending the IntentSender starts the buy activity on the application, so its intent is
        // taken from the application shadow.
        request.intentSender.sendIntent(app, 0, null, null, null);
        Intent buyIntent = shadowOf(app).getNextStartedActivity();
        Activity buy = Robolectric.buildActivity(PlayBuyActivity.class, buyIntent).create().get();
        // Hands the buy activity's result code and intent to the helper under the original request
        // code, which completes the purchase into onRequestPurchase.
        shadowOf(helper).callOnActivityResult(request.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());

        iap.restorePurchases();
        iap.consumePurchase("gems_100", "token-1", () -> System.out.println("consumed"));
        String receipt = "{\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}";
        // SHA1withRSA over the UTF-8 bytes of the exact receipt string passed to verifyPurchase.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(receipt.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        System.out.println("verifyPurchase good " + iap.verifyPurchase(publicKey, receipt, signature));
        // The signature was made over the receipt naming gems_100; here it is checked against the
        // same receipt naming gems_900.
        System.out.println("verifyPurchase altered " + iap.verifyPurchase(publicKey, receipt.replace("gems_100", "gems_900"), signature));
        iap.destroy();

        BillingClient client = new BillingClient();
        client.addProduct(new ProductDetails("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"formattedPrice\":\"$0.99\",\"priceCurrencyCode\":\"USD\"}}"));
        // vip_month has one offer, offer-trial, with two pricing phases: 0 micros for P1W with a
        // billing cycle count of 1, then 4990000 micros per P1M.
        client.addProduct(new ProductDetails("{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-trial\",\"pricingPhases\":["
                + "{\"priceAmountMicros\":0,\"formattedPrice\":\"Free\",\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\",\"billingCycleCount\":1,\"recurrenceMode\":2},"
                + "{\"priceAmountMicros\":4990000,\"formattedPrice\":\"$4.99\",\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}"));
        HashMap<String, InAppPurchaseProduct> available = new HashMap<>();
        // The available map is passed in empty and is read back after the catalog query to build
        // billing params for vip_month.
        ProductBillingApiController controller = new ProductBillingApiController(new Signal(), available);
        System.out.println("queryProductCatalog " + controller.queryProductCatalog(client, Arrays.asList("gems_100", "vip_month")));
        // Prints the offer token of the first product details entry in the params built for
        // vip_month.
        System.out.println("offer token " + controller.createBillingFlowParams(available.get("vip_month")).build()
                .getProductDetailsParamsList().get(0).getOfferToken());
    }
}
