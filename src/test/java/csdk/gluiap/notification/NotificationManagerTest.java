/*
 * Tests NotificationManager against a local IapServer: listing a user's notifications, consuming
 * them, and the errors for an empty user id, a missing endpoint and a server error without a body.
 * Each test gets a fresh server and a single-threaded scheduled pool, and the config points the
 * subscription endpoint at the server under application id "dashtown". The manager queues work on
 * the pool, so tests submit empty tasks and wait on them to know earlier work has finished.
 */
package csdk.gluiap.notification;

import static org.junit.Assert.assertEquals;

import csdk.gluiap.Notification;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.network.NetworkUtils;

import localserver.IapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private IapServer server;
    /**
     * Single-threaded, so an empty task submitted after queued work runs only once that work is
     * done.
     */
    private ScheduledExecutorService pool;
    private final Map<String, Object> config = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = new IapServer();
        pool = Executors.newSingleThreadScheduledExecutor();
        config.put("csdk.gluIAP.iapValidation.subscriptionEndpoint", server.url());
        config.put("csdk.gluIAP.iapValidation.applicationId", "dashtown");
    }

    @After
    public void tearDown() {
        pool.shutdownNow();
        server.stop();
    }

    /**
     * Passthrough values in the order the event lists them.
     */
    private static List<String> passthroughs(QueryNotificationsEvent event) {
        List<String> ids = new ArrayList<>();
        for (Notification n : event.notifications) {
            ids.add(n.passthrough);
        }
        return ids;
    }

    /**
     * Reads the server's list directly with a 5000 ms timeout, bypassing the manager, so
     * consumption is checked where it ends up.
     */
    private String serverList(String user) {
        return new String(NetworkUtils.sendRequest("GET", url("/v2/notifications/googleplay/dashtown/" + user), null, null, 5000).body);
    }

    private URL url(String path) {
        try {
            return new URL(server.url() + path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void getLeavesOutQueuedOnesAndConsumeReachesTheServer() throws Exception {
        server.addNotification("u1", "gift-1");
        server.addNotification("u1", "gift-2");
        NotificationManager manager = new NotificationManager(RuntimeEnvironment.getApplication(), config, "google", pool);
        pool.submit(() -> { }).get(); // table setup runs on the pool first
        pool.submit(() -> { }).get(); // then the startup consuming pass that setup queued
        assertEquals(List.of("gift-1", "gift-2"), passthroughs(manager.get("u1")));
        manager.consume("u1", "gift-1"); // not the last one: waits 10 s
        // gift-1 is left out of get as soon as it is consumed, before any post reaches the server.
        assertEquals(Collections.singletonList("gift-2"), passthroughs(manager.get("u1")));
        manager.consume("u1", "gift-2"); // the last one: both are posted at once
        // Polls up to 200 times every 20 ms, about four seconds, until the server's list no longer
        // contains a gift.
        for (int i = 0; i < 200 && serverList("u1").contains("gift"); i++) {
            Thread.sleep(20);
        }
        assertEquals("{\"notifications\":[]}", serverList("u1"));
    }

    @Test
    public void missingEndpointOrUserIsAnError() throws Exception {
        NotificationManager manager = new NotificationManager(RuntimeEnvironment.getApplication(), config, "google", pool);
        pool.submit(() -> { }).get();
        // An empty user id gives an event carrying a RequestError.
        assertEquals("RequestError: userID can't be null or empty.", manager.get("").error.getMessage());
        config.remove("csdk.gluIAP.iapValidation.subscriptionEndpoint");
        NotificationManager unconfigured = new NotificationManager(RuntimeEnvironment.getApplication(), config, "google", pool);
        // Without a subscription endpoint, get returns an event whose notifications are null.
        assertEquals(null, unconfigured.get("u1").notifications);
    }

    @Test
    public void aServerErrorWithoutBodyIsAnHttpError() throws Exception {
        NotificationManager manager = new NotificationManager(RuntimeEnvironment.getApplication(), config, "google", pool);
        server.failWith(503);
        // A 503 with no body is reported as an HttpError carrying the status code.
        assertEquals("HttpError: statusCode = 503", manager.get("u1").error.getMessage());
    }
}
