/*
 * Tests RevenueManager: reported purchases are validated against a local IapServer and passed to
 * the event handler's trackRevenue along with extra fields. The IInAppPurchaseImpl is a proxy
 * whose getProduct reads the `known` map, so tests decide which products exist. Setup and reports
 * run on a single-thread pool, and drain() waits for everything queued before it. A report that
 * cannot be tracked stays pending until onQueryProducts retries it.
 */
package csdk.gluiap.revenue;

import static org.junit.Assert.assertEquals;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;

import localserver.IapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class RevenueManagerTest {
    private final Map<String, InAppPurchaseProduct> known = new HashMap<>();
    private final List<String> tracked = new ArrayList<>();
    private final IInAppPurchaseImpl iap = (IInAppPurchaseImpl) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IInAppPurchaseImpl.class}, (proxy, method, args) ->
                    method.getName().equals("getProduct") ? known.get((String) args[0]) : null);
    private final GluIAPEventHandler handler = new GluIAPEventHandler() {
        public void publishProductPrice(String productId, String price) {}

        public void trackRevenue(String productId, double revenue, Map<String, Object> extra) {
            // The extras go into a TreeMap so keys print sorted and the strings compare reliably.
            tracked.add(productId + " " + revenue + " " + new java.util.TreeMap<>(extra));
        }
    };
    private IapServer server;
    private ScheduledExecutorService pool;
    private RevenueManager manager;

    @Before
    public void setUp() throws Exception {
        server = new IapServer();
        pool = Executors.newSingleThreadScheduledExecutor();
        Map<String, Object> config = new HashMap<>();
        config.put("csdk.gluIAP.iapValidation.endpoint", server.url());
        config.put("csdk.gluIAP.iapValidation.subscriptionEndpoint", server.url());
        config.put("csdk.gluIAP.iapValidation.applicationId", "dashtown");
        manager = new RevenueManager(RuntimeEnvironment.getApplication(), config, iap, "google", pool);
        manager.setEventHandler(handler);
        drain(); // table setup runs on the pool first
        known.put("gems", new InAppPurchaseProduct("gems", "", "", "inapp", 0.99, "$0.99", "USD", null));
        known.put("vip", new InAppPurchaseProduct("vip", "", "", "subs", 4.99, "$4.99", "USD",
                new InAppPurchaseProduct.Subscription("P1M", "", 0.99, "$0.99", "P1M", 2)));
    }

    @After
    public void tearDown() {
        // Restores the default locale, since the last test switches it to GERMANY.
        Locale.setDefault(Locale.US);
        pool.shutdownNow();
        server.stop();
    }

    private void drain() throws Exception {
        // An empty task on the single-thread pool completes only after everything queued before
        // it.
        pool.submit(() -> { }).get();
    }

    @Test
    public void reportsWithTheServersReceiptAndRenewalOnce() throws Exception {
        server.addTransaction("t1", "{\"success\":true,\"iapReceipts\":[{\"productId\":\"gems\",\"isTestPurchase\":true}]}");
        server.addTransaction("s1", "{\"renewal\":{\"productId\":\"vip\",\"isInIntroPeriod\":true}}");
        server.addTransaction("s2", "{\"renewal\":{\"productId\":\"vip\",\"isFreeTrial\":true}}");
        manager.report("t1", "gems", 0.99, null, false, false, "u1");
        // The repeated t1 report is tracked once, as the expected list shows.
        manager.report("t1", "gems", 0.99, null, false, false, "u1");
        // An intro-period renewal tracks the 0.99 paid as amt, with catalog_amt 4.99 from the
        // known product.
        manager.report("s1", "vip", 0.99, null, true, false, "u1");
        // A free-trial renewal tracks revenue 0.0 with ft=1 and no amt.
        manager.report("s2", "vip", 0.0, null, true, true, "u1");
        drain();
        // testPurchase=1 comes from the server receipt's isTestPurchase.
        assertEquals(List.of("gems 0.99 {amt=0.99, catalog_amt=0.99, testPurchase=1}",
                "vip 0.99 {amt=0.99, catalog_amt=4.99}", "vip 0.0 {catalog_amt=4.99, ft=1}"), tracked);
    }

    @Test
    public void serverErrorAndUnknownProductLeaveTheRowPendingUntilRetried() throws Exception {
        // The server answers with an error code, so t2 is not tracked.
        server.addTransaction("t2", "{\"errorCode\":\"E42\",\"errorDescription\":\"later\"}");
        // new_pack is not in `known` yet, so t3 cannot be tracked and stays pending.
        server.addTransaction("t3", "{\"success\":true,\"iapReceipts\":[{\"productId\":\"new_pack\"}]}");
        manager.report("t2", "gems", 0.99, null, false, false, "u1");
        manager.report("t3", "new_pack", 1.99, null, false, false, "u1");
        manager.report("t4", "gems", 0.99, null, false, false, "u1"); // not on the server: 404
        drain();
        assertEquals(Collections.emptyList(), tracked);

        known.put("new_pack", new InAppPurchaseProduct("new_pack", "", "", "inapp", 1.99, "$1.99", "USD", null));
        // With new_pack now known, the retry tracks t3 only; t2 and t4 remain untracked.
        manager.onQueryProducts();
        drain();
        assertEquals(List.of("new_pack 1.99 {amt=1.99, catalog_amt=1.99}"), tracked);
    }

    @Test
    public void aReportRightAfterConstructionIsKept() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        ScheduledExecutorService busy = Executors.newSingleThreadScheduledExecutor();
        // The latch keeps the pool's single thread busy, so the setup task that construction
        // queues cannot run until hold is released.
        busy.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Map<String, Object> config = new HashMap<>();
        config.put("csdk.gluIAP.iapValidation.endpoint", server.url());
        RevenueManager early = new RevenueManager(RuntimeEnvironment.getApplication(), config, iap, "google", busy);
        early.setEventHandler(handler);
        server.addTransaction("t5", "{\"success\":true,\"iapReceipts\":[{\"productId\":\"gems\"}]}");
        early.report("t5", "gems", 0.99, null, false, false, "u1"); // the pool has not run the setup yet
        hold.countDown();
        // Waits until the setup and the queued report have both run.
        busy.submit(() -> { }).get();
        busy.shutdown();
        assertEquals(List.of("gems 0.99 {amt=0.99, catalog_amt=0.99}"), tracked);
    }

    @Test
    public void localInfoWithCurrencyConversionAndARejectingPool() throws Exception {
        known.put("euro_pack", new InAppPurchaseProduct("euro_pack", "", "", "inapp", 2.0, "2,00 €", "EUR", null));
        // A rate of 1.08333 turns the 2.0 EUR price into 2.0 × 1.08333 = 2.16666, tracked as 2.17.
        server.addRate("EUR", 1.08333);
        Map<String, Object> config = new HashMap<>();
        // The server's revenue query is disabled, so the product info is used, while currency
        // conversion stays on and points at the server.
        config.put("csdk.gluIAP.disabled.queryRevenue", true);
        config.put("csdk.gluIAP.disabled.currencyConversion", false);
        config.put("csdk.gluIAP.endpoint.currencyConversion", server.url());
        ScheduledExecutorService stopped = Executors.newSingleThreadScheduledExecutor();
        stopped.shutdown();
        // A shut-down pool rejects the setup task, so the tables are made inline and report() can
        // store the row, which waits there for a working manager.
        RevenueManager rejecting = new RevenueManager(RuntimeEnvironment.getApplication(), config, iap, "google", stopped);
        rejecting.setEventHandler(handler);
        rejecting.report("l1", "euro_pack", 2.0, Collections.singletonMap("isUserEligibleForIntroductoryPrice", false),
                false, false, "u1");
        assertEquals(Collections.emptyList(), tracked);

        // `local` receives no report; the entry it tracks is the l1 row the rejecting manager
        // stored.
        RevenueManager local = new RevenueManager(RuntimeEnvironment.getApplication(), config, iap, "google", pool);
        local.setEventHandler(handler);
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the server's amount
        local.onQueryProducts();
        drain();
        // Only the revenue is converted to 2.17; amt and catalog_amt stay at 2.0, and the extra
        // map passed to report shows up in the extras.
        assertEquals(List.of("euro_pack 2.17 {amt=2.0, catalog_amt=2.0, isUserEligibleForIntroductoryPrice=false}"),
                tracked);
    }
}
