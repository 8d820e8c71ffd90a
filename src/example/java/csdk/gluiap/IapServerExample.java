/*
 * Exercises the purchase server side of csdk.gluiap against a local IapServer in one test.
 * RevenueManager reports one transaction twice, NotificationManager fetches a user's notifications
 * and an empty user id, and GoogleGVSRequestBody builds validate and consume bodies. Every manager
 * shares one single-thread scheduler. Submitting an empty task and waiting on it therefore acts as
 * a barrier: each task queued before it has finished.
 */
package csdk.gluiap;

import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.gvs.request.GoogleGVSRequestBody;
import csdk.gluiap.notification.NotificationManager;
import csdk.gluiap.revenue.RevenueManager;
import csdk.gluiap.util.log.YLoggerFactory;

import localserver.IapServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Revenue reports, server notifications and GVS request bodies against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IapServerExample {
    @Test
    public void run() throws Exception {
        IapServer server = new IapServer();
        // One thread, so tasks run one at a time in submission order, which the empty-task waits
        // below depend on.
        ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
        Map<String, Object> config = new HashMap<>();
        // Validation, subscription validation and currency conversion all point at the local
        // server's URL.
        config.put("csdk.gluIAP.iapValidation.endpoint", server.url());
        config.put("csdk.gluIAP.iapValidation.subscriptionEndpoint", server.url());
        config.put("csdk.gluIAP.iapValidation.applicationId", "dashtown");
        config.put("csdk.gluIAP.disabled.currencyConversion", false);
        config.put("csdk.gluIAP.endpoint.currencyConversion", server.url());

        // gems_100 costs 0.99 in EUR, with the display string "0,99 €".
        InAppPurchaseProduct gems = new InAppPurchaseProduct("gems_100", "", "", "inapp", 0.99, "0,99 €", "EUR", null);
        // A dynamic proxy for IInAppPurchaseImpl: getProduct("gems_100") returns gems, and every
        // other call returns null.
        IInAppPurchaseImpl iap = (IInAppPurchaseImpl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInAppPurchaseImpl.class}, (proxy, method, args) ->
                        method.getName().equals("getProduct") && gems.productId.equals(args[0]) ? gems : null);
        GluIAPEventHandler handler = new GluIAPEventHandler() {
            public void publishProductPrice(String productId, String price) {}

            public void trackRevenue(String productId, double revenue, Map<String, Object> extra) {
                System.out.println("1. trackRevenue " + productId + " " + revenue + " " + extra);
            }
        };
        // A rate of 1.1 for EUR, used when a EUR price is converted.
        server.addRate("EUR", 1.1);
        // The server's answer for transaction GPA.1: success, with one gems_100 receipt marked as
        // a test purchase.
        server.addTransaction("GPA.1", "{\"success\":true,\"iapReceipts\":[{\"productId\":\"gems_100\",\"isTestPurchase\":true}]}");
        RevenueManager revenue = new RevenueManager(RuntimeEnvironment.getApplication(), config, iap, "google", pool);
        revenue.setEventHandler(handler);
        // Waits until the tasks RevenueManager queued on the pool while starting have run.
        pool.submit(() -> { }).get();
        revenue.report("GPA.1", "gems_100", 0.99, null, false, false, "player-1");
        revenue.report("GPA.1", "gems_100", 0.99, null, false, false, "player-1"); // published once only
        // Waits for both reports' queued work, so any trackRevenue prints come before the
        // notification section.
        pool.submit(() -> { }).get();

        server.addNotification("player-1", "gift-7");
        NotificationManager notifications = new NotificationManager(RuntimeEnvironment.getApplication(), config, "google", pool);
        // Waits for NotificationManager's queued start-up work before reading notifications.
        pool.submit(() -> { }).get();
        for (Notification n : notifications.get("player-1").notifications) {
            System.out.println("2. notification " + n.passthrough + " consumed=" + n.consumed);
        }
        // An empty user id returns a result whose error is set, and its message is printed.
        System.out.println("2. empty user id -> " + notifications.get("").error.getMessage());

        JSONObject receipt = new JSONObject("{\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}");
        // Builds the validation request body from the receipt JSON, the product, the user and app
        // ids and the three remaining id strings.
        System.out.println("3. validate " + GoogleGVSRequestBody.buildValidateBody(receipt,
                YLoggerFactory.getLogger(getClass()), "gems_100", gems, false, "player-1", "dashtown", "prod", "dev", "rev", "sess"));
        System.out.println("3. consume " + GoogleGVSRequestBody.buildConsumeBody(YLoggerFactory.getLogger(getClass()),
                gems, "player-1", "dashtown", "prod", "dev", "rev", "sess"));
        // shutdownNow stops the pool's thread before the server is stopped.
        pool.shutdownNow();
        server.stop();
    }
}
