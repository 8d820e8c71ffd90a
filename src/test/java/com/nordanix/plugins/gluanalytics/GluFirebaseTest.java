/*
 * Robolectric tests for the Firebase analytics wrapper. They cover one-time default-app setup and
 * push token hand-off, and failed, disabled and absent configs sending nothing. They also cover
 * queuing of calls made before initialize, the extra value types kept, the trackRevenue filter,
 * and under-age handling. The FirebaseAnalytics instance used here keeps events, userProperties
 * and userId as inspectable fields. Each test starts from cleared statics, because Firebase and
 * the wrapper hold state for the whole process.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GluFirebaseTest {
    /**
     * Common prefix of the wrapper's config keys.
     */
    private static final String P = "csdk.gluAnalytics.firebase.";
    private FirebaseAnalytics analytics;
    /**
     * A one-element array lets the anonymous callback store the token in a final field; it stays
     * null when no token arrives.
     */
    private final String[] token = new String[1];
    private final IAnalyticsCallback callback = new IAnalyticsCallback() {
        @Override
        public void setPushToken(String pushToken) {
            token[0] = pushToken;
        }
    };

    /** Robolectric keeps static state between tests: start each from a fresh process' view. */
    @Before
    public void freshProcess() throws Exception {
        // Clearing the default app and the analytics singleton lets each test set up Firebase
        // afresh.
        setStatic(FirebaseApp.class, "sDefault", null);
        setStatic(FirebaseAnalytics.class, "sInstance", null);
        // The wrapper's own "already configured" flag is static too, and a true left over would
        // make later tests skip setup.
        setStatic(GluFirebase.class, "FIRAppHasBeenConfigured", false);
        // The instance is taken after the reset, so it is the same one the wrapper sends to later
        // in the test.
        analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Arguments alternate key and value, and keys must be Strings; an odd count throws.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private GluFirebase initialized(Object... extraConfig) {
        // The minimum working config: skipInit false, an app ID and an API key.
        Map<String, Object> config = map(P + "skipInit", false, P + "googleAppID", "1:1:android:a", P + "APIKey", "key");
        // The extras are copied in after the base, so a repeated key overrides it, as googleAppID
        // does at 697.
        config.putAll(map(extraConfig));
        GluFirebase firebase = new GluFirebase(RuntimeEnvironment.getApplication());
        // Initialize is called on a new wrapper each time, so any state shared between wrappers
        // comes from statics.
        firebase.initialize(config, callback);
        return firebase;
    }

    @Test
    public void initializeMakesTheDefaultAppOnceAndHandsOnThePushToken() {
        initialized();
        assertEquals("1:1:android:a", FirebaseApp.getInstance().getOptions().applicationId);
        // The token handed to the callback must equal the one the messaging instance reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token[0]);

        // A second initialize with another app ID must leave the first default app in place.
        initialized(P + "googleAppID", "1:2:android:b");
        assertEquals("1:1:android:a", FirebaseApp.getInstance().getOptions().applicationId);
        // No log line may say the app "already exists", so the second call must not try to create
        // it again.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GluFirebase")) {
            assertFalse(item.msg, item.msg.contains("already exists"));
        }
    }

    @Test
    public void failedInitSendsNothingAndALaterInitializeRetries() {
        GluFirebase firebase = new GluFirebase(RuntimeEnvironment.getApplication());
        // With no API key the setup is expected to fail.
        firebase.initialize(map(P + "skipInit", false, P + "googleAppID", "1:1:android:a"), callback);
        firebase.logEvent("e", null);
        // After the failed setup, events sent on the same wrapper are dropped, and no token is
        // delivered.
        assertEquals(0, analytics.events.size());
        assertNull(token[0]);

        // A new wrapper with a full config still sets up and sends, so the failure must not mark
        // Firebase as configured.
        initialized().logEvent("e", null);
        // An event with null extras is recorded as "e {}".
        assertEquals(Arrays.asList("e {}"), analytics.events);
    }

    @Test
    public void disabledConfigSendsNothing() {
        initialized();
        token[0] = null;
        GluFirebase firebase = new GluFirebase(RuntimeEnvironment.getApplication());
        // The disabled flag is its own key outside the prefix; it is tried after a working setup,
        // so the default app already exists.
        firebase.initialize(map("csdk.gluAnalytics.disabled.firebase", true), callback);
        firebase.logEvent("e", null);
        // Ad consent, the user ID and the token must all stay unset, not just events.
        firebase.allowPersonalizedAds(true);
        firebase.internal_SetRevID("rev");
        assertEquals(0, analytics.events.size());
        assertEquals(0, analytics.userProperties.size());
        assertNull(analytics.userId);
        assertNull(token[0]);
    }

    @Test
    public void callsBeforeInitializeAreQueuedAndReplayedInOrder() {
        GluFirebase firebase = new GluFirebase(RuntimeEnvironment.getApplication());
        // "stars" is an Integer, which is not a kept type, so it is missing from the replayed
        // event.
        Map<String, Object> extras = map("level", 3L, "stars", 2);
        firebase.logEvent("first", extras);
        // Changing the map after the call must not reach the replay, which shows level=3, so
        // extras are taken at call time.
        extras.put("level", 4L);
        firebase.allowPersonalizedAds(false);
        // Until initialize, nothing reaches analytics.
        firebase.logEvent("second", null);
        assertEquals(0, analytics.events.size());

        firebase.initialize(map(P + "skipInit", false, P + "googleAppID", "1:1:android:a", P + "APIKey", "key"), callback);
        // Queued calls are replayed in call order once setup succeeds.
        assertEquals(Arrays.asList("first {level=3}", "second {}"), analytics.events);
        // Ad consent is recorded as the user property allow_personalized_ads with the text
        // "false".
        assertEquals(Collections.singletonMap("allow_personalized_ads", "false"), analytics.userProperties);
    }

    @Test
    public void eventsAfterInitializeCopyOnlySupportedExtrasAndDropTrackRevenueByDefault() {
        GluFirebase firebase = initialized();
        // Of the values String, Long, Double, Boolean, Integer and Float, only the first four are
        // kept.
        firebase.logEvent("buy", map("s", "x", "l", 1L, "d", 0.5, "b", true, "i", 7, "f", 1f));
        // trackRevenue is dropped under the default config, so only "buy" is recorded.
        firebase.logEvent("trackRevenue", map("usd", 0.99));
        assertEquals(1, analytics.events.size());
        String sent = analytics.events.get(0);
        for (String kept : new String[] {"s=x", "l=1", "d=0.5", "b=true"}) {
            assertTrue(sent, sent.contains(kept));
        }
        // Checking "i=" and "f=" confirms the Integer and Float extras were left out.
        assertTrue(sent, !sent.contains("i=") && !sent.contains("f="));

        // Setting disableTrackRevenueEvent to false lets the event through; it lands at index 1,
        // after "buy", because the analytics instance is shared within the test.
        initialized(P + "disableTrackRevenueEvent", false).logEvent("trackRevenue", map("usd", 0.99));
        assertEquals("trackRevenue {usd=0.99}", analytics.events.get(1));
    }

    @Test
    public void underAgeUserGetsNoEventsAndAnEmptyUserId() {
        GluFirebase firebase = initialized();
        // Under-age status blocks events and sets the user ID to "" instead of the given one.
        firebase.updateUnderAgeUserStatus(true);
        firebase.logEvent("e", null);
        firebase.internal_SetRevID("rev");
        assertEquals(0, analytics.events.size());
        assertEquals("", analytics.userId);

        // Clearing the status lets the next user ID through.
        firebase.updateUnderAgeUserStatus(false);
        firebase.internal_SetRevID("rev");
        assertEquals("rev", analytics.userId);
    }

    @Test
    public void withoutAnyAppInitializeOnlyLogsAndSendsNothing() {
        GluFirebase firebase = new GluFirebase(RuntimeEnvironment.getApplication());
        // With a null config, initialize does not create a default app; getInstance then throws
        // IllegalStateException.
        firebase.initialize(null, callback);
        firebase.logEvent("e", null);
        assertEquals(0, analytics.events.size());
        try {
            FirebaseApp.getInstance();
            fail("no default app expected");
        } catch (IllegalStateException expected) {
        }
    }
}
