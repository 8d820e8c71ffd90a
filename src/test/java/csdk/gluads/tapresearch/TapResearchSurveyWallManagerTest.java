/*
 * Robolectric tests for TapResearchSurveyWallManager: a load caches an available wall, a show runs
 * it behind the loading screen, and unmapped, unready or wall-less placements fail. setUp clears
 * the SDK's user id, registers a survey wall "tr-wall", and maps "wall" to it and "empty" to
 * "tr-empty", which has no wall. Events are recorded as strings, and the most recent one is also
 * kept so a test can read its error message. idle() runs the work the manager has posted to the
 * main looper.
 */
package csdk.gluads.tapresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapr.sdk.TapResearch;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TapResearchSurveyWallManagerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the most recent event so a test can check the exact error message.
     */
    private PlacementEvent last;
    private LoadingScreen loadingScreen;
    private TapResearchSurveyWallManager manager;

    @Before
    public void setUp() {
        TapResearch.getInstance().setUniqueUserIdentifier(null);
        // Only tr-wall is registered, so loading "empty" (tr-empty) ends with "No survey wall for
        // tr-empty".
        TapResearch.getInstance().addSurveyWall("tr-wall");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        loadingScreen = new LoadingScreen(() -> activity);
        Map<String, String> mapping = new HashMap<>();
        mapping.put("wall", "tr-wall");
        mapping.put("empty", "tr-empty");
        manager = new TapResearchSurveyWallManager(mapping, null, loadingScreen);
        manager.setAdvertisingListener(e -> {
            last = e;
            events.add(e.placement + " " + e.event + (e.error != null ? " error" : ""));
        });
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadCachesAnAvailableWallAndShowRunsIt() {
        // No user id is set yet, so this load fails at once with "wall loadStarted error".
        manager.load("tapResearch", "wall", null);
        // The encoded gems data is not stored as is: the assertion below shows it re-encoded with
        // only the user field kept.
        manager.setUserIdentifier(GemsDataUtil.base64Encode("{\"user\":\"u\",\"revID\":\"r\",\"sessionID\":\"s\"}"), null);
        assertEquals(GemsDataUtil.base64Encode("{\"user\":\"u\"}"), TapResearch.getInstance().getUniqueUserIdentifier());
        manager.show("tapResearch", "wall", null);
        // With a user id set, this load starts, and its loadFinished arrives only after idle().
        manager.load("tapResearch", "wall", null);
        idle();
        assertTrue(manager.isLoaded("tapResearch", "wall", null));
        // Loading a wall that is already cached reports loadFinished again with no new
        // loadStarted, as the expected list shows.
        manager.load("tapResearch", "wall", null);
        manager.show("tapResearch", "wall", null);
        assertTrue(loadingScreen.isShowing());
        idle();
        assertFalse(loadingScreen.isShowing());
        assertEquals(Arrays.asList("wall loadStarted error", "wall showStarted error", "wall loadStarted",
                "wall loadFinished", "wall loadFinished", "wall showStarted", "wall showFinished"), events);
    }

    @Test
    public void unmappedNotReadyAndUnavailablePlacementsFail() {
        manager.load("tapResearch", "unmapped", null);
        // A string that is not encoded gems data reaches the SDK unchanged.
        manager.setUserIdentifier("plain-user", null);
        assertEquals("plain-user", TapResearch.getInstance().getUniqueUserIdentifier());
        manager.load("tapResearch", "empty", null);
        idle();
        assertEquals("No survey wall for tr-empty", last.error.getMessage());

        // Clearing the SDK's user id leaves it not ready, so the next load ends with that error
        // and isLoaded stays false.
        TapResearch.getInstance().setUniqueUserIdentifier(null);
        manager.load("tapResearch", "wall", null);
        idle();
        assertEquals("TapResearch SDK Not Ready", last.error.getMessage());
        assertFalse(manager.isLoaded("tapResearch", "wall", null));
        assertEquals(Arrays.asList("unmapped loadStarted error", "empty loadStarted", "empty loadFinished error",
                "wall loadStarted", "wall loadFinished error"), events);
    }
}
