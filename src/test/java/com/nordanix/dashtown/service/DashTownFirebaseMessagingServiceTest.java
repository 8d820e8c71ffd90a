/*
 * Robolectric test for the push message service. It checks from log output which handler takes a
 * message, by its data keys. The test expects the handler logging under "Appboy" to be checked
 * before the one logging under "HelpshiftUnity", and the base listener to log every time.
 */
package com.nordanix.dashtown.service;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashTownFirebaseMessagingServiceTest {
    /**
     * Pairs are key, value, key, value; an odd count throws on the missing value.
     */
    private void deliver(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // Each call builds and creates a new service instance, so no state carries between
        // deliveries apart from the log.
        Robolectric.buildService(DashTownFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data));
    }

    @Test
    public void brazeIsTriedFirstThenHelpshiftAndTheBaseListenerAlways() {
        // "_ab" wins even though origin says helpshift: the "Appboy" handler logs once and
        // "HelpshiftUnity" stays silent.
        deliver("origin", "helpshift", "_ab", "true");
        assertEquals(1, ShadowLog.getLogsForTag("Appboy").size());
        assertEquals(0, ShadowLog.getLogsForTag("HelpshiftUnity").size());
        assertEquals(1, ShadowLog.getLogsForTag("ListenerService").size());

        // Logs are cleared between cases so each count covers one delivery only.
        ShadowLog.clear();
        deliver("origin", "helpshift");
        assertEquals(0, ShadowLog.getLogsForTag("Appboy").size());
        assertEquals(1, ShadowLog.getLogsForTag("HelpshiftUnity").size());
        assertEquals(1, ShadowLog.getLogsForTag("ListenerService").size());

        ShadowLog.clear();
        // With an unknown origin and no "_ab", only the base listener is expected to log.
        deliver("origin", "other");
        assertEquals(0, ShadowLog.getLogsForTag("HelpshiftUnity").size());
        assertEquals(1, ShadowLog.getLogsForTag("ListenerService").size());
    }
}
