/*
 * Robolectric tests for the interstitial ad manager. They drive load, show, click, dismiss and
 * destroy through MoPubInterstitial's static helpers and record each placement event as "placement
 * event" plus " error" when it carries an error. They check how placements map to ad units, with a
 * fallback default unit. They also check that impression data is attached to the show event and
 * that an impression arriving after dismissal is dropped.
 */
package csdk.gluads.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoPubInterstitialManagerTest {
    /**
     * Events are kept in arrival order, so the list shows the exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The most recent event, kept so its extras can be checked.
     */
    private PlacementEvent last;

    private MoPubInterstitialManager manager(String defaultId, boolean sendImpressionData) {
        // Only "unit-a" is set to fill, so any other ad unit fails to load.
        MoPubInterstitial.addFilledAdUnit("unit-a");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The placement "level_end" maps to "unit-a"; defaultId is used for unmapped placements,
        // and the last flag turns on impression data.
        MoPubInterstitialManager manager = new MoPubInterstitialManager(() -> activity,
                Collections.singletonMap("level_end", "unit-a"), defaultId, KillSwitch.DEFAULT,
                new DebugSettings(), new CustomSettings(), sendImpressionData);
        manager.setAdvertisingListener(e -> {
            last = e;
            events.add(e.placement + " " + e.event + (e.error != null ? " error" : ""));
        });
        return manager;
    }

    @Test
    public void loadShowClickDismissAndDestroy() {
        MoPubInterstitialManager manager = manager("unit-default", false);
        // Showing before any load gives showStarted with an error and no further events.
        manager.show("interstitial", "level_end", null);
        manager.load("interstitial", "level_end", null);
        assertTrue(manager.isLoaded("interstitial", "level_end", null));
        // Loading again while loaded gives only another loadFinished, with no loadStarted.
        manager.load("interstitial", "level_end", null);
        manager.show("interstitial", "level_end", null);
        MoPubInterstitial.clickOnScreenAd();
        MoPubInterstitial.closeOnScreenAd();
        // After the ad is closed, the placement no longer counts as loaded.
        assertFalse(manager.isLoaded("interstitial", "level_end", null));
        // "unmapped" falls back to "unit-default", which does not fill, so the load starts and
        // then finishes with an error.
        manager.load("interstitial", "unmapped", null);
        assertEquals(Arrays.asList("level_end showStarted error", "level_end loadStarted", "level_end loadFinished",
                "level_end loadFinished", "level_end showStarted", "level_end clicked", "level_end showFinished",
                "unmapped loadStarted", "unmapped loadFinished error"), events);

        // This load adds loadStarted and loadFinished, taking the count from 9 to 11.
        manager.load("interstitial", "level_end", null);
        manager.destroy();
        assertFalse(manager.isLoaded("interstitial", "level_end", null));
        // After destroy, a load sends no event, so the count stays 11.
        manager.load("interstitial", "level_end", null);
        assertEquals(11, events.size());
    }

    @Test
    public void noMappingAndNoDefaultFailsTheLoad() {
        // Without a mapping or a default unit the load fails at once: loadStarted carries the
        // error and no loadFinished follows.
        manager(null, false).load("interstitial", "unmapped", null);
        assertEquals(Arrays.asList("unmapped loadStarted error"), events);
    }

    @Test
    public void impressionStartsTheShowAndALateOneIsDropped() {
        // No default unit is given, and impression data is turned on.
        MoPubInterstitialManager manager = manager(null, true);
        manager.load("interstitial", "level_end", null);
        manager.show("interstitial", "level_end", null);
        // With impression data on, the showStarted event carries the ad unit and the network name
        // in its extras.
        assertEquals("unit-a", last.extra.get("adunit_id"));
        assertEquals("moPub", last.extra.get("mediationNetwork"));
        MoPubInterstitial.closeOnScreenAd();
        // An impression sent after the ad closed must add no event.
        ImpressionsEmitter.send("unit-a", new ImpressionData("unit-a"));
        assertEquals(Arrays.asList("level_end loadStarted", "level_end loadFinished", "level_end showStarted",
                "level_end showFinished"), events);
        // Destroy releases the manager, so it leaves nothing behind for the next test.
        manager.destroy();
    }
}
