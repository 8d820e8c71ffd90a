/*
 * Robolectric tests that drive a TapjoySurveyWallManager through load, show, user-id and lifecycle
 * calls, recording each placement event it reports as a "placement event" string with " error"
 * appended on failure. Each test builds a fresh activity, loading screen and manager that maps the
 * placement "wall" to "tj-wall". Work the manager posts, such as content arriving or the loading
 * screen closing, runs only when a test idles the main looper, so every assertion sits at a known
 * point. User-id changes apply asynchronously, and awaitTapjoyUser polls for them.
 */
package csdk.gluads.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapjoy.Tapjoy;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.LoadingScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapjoySurveyWallManagerTest {
    private final List<String> events = new ArrayList<>();
    private LoadingScreen loadingScreen;
    private TapjoySurveyWallManager manager;

    @Before
    public void setUp() {
        // Tapjoy's user id is static SDK state, so it is cleared first to stop an id left by
        // another test from satisfying a later wait.
        Tapjoy.setUserID(null);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        loadingScreen = new LoadingScreen(() -> activity);
        manager = new TapjoySurveyWallManager(Collections.singletonMap("wall", "tj-wall"), null, loadingScreen);
        // Error events get the " error" suffix so whole runs can be compared as plain string
        // lists, e.g. "wall showStarted error".
        manager.setAdvertisingListener(e -> events.add(e.placement + " " + e.event + (e.error != null ? " error" : "")));
    }

    /** Lets the connect wait and Tapjoy's answers run until Tapjoy has the expected user id. */
    private void awaitTapjoyUser(String expected) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each round
        // so posted callbacks can apply the id; the assertion after the loop fails with the last
        // value seen if the id never arrives.
        for (int i = 0; i < 500 && !expected.equals(Tapjoy.getUserID()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, Tapjoy.getUserID());
    }

    @Test
    public void loadThenShowWithContentAndSessions() throws Exception {
        manager.load("tapjoy", "wall", null);
        // "unmapped" has no entry in the placement mapping, so show reports an error at once.
        manager.show("tapjoy", "unmapped", null);
        // No user id has been set yet, so this show also fails, giving "wall showStarted error".
        manager.show("tapjoy", "wall", null);
        manager.setUserIdentifier("user-1", null);
        awaitTapjoyUser("user-1");
        manager.show("tapjoy", "wall", null);
        // The loading screen stays up until the idle below lets the content arrive and the wall
        // finish.
        assertTrue(loadingScreen.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loadingScreen.isShowing());
        assertEquals(Arrays.asList("wall loadStarted", "wall loadFinished", "unmapped showStarted error",
                "wall showStarted error", "wall showStarted", "wall showFinished"), events);

        // The gems data becomes Tapjoy's user id only after GemsDataUtil Base64-encodes it, which
        // is the value the wait below expects.
        manager.internal_setGemsData("{\"user\":\"u\"}", null);
        awaitTapjoyUser(GemsDataUtil.base64Encode("{\"user\":\"u\"}"));

        Tapjoy.connect(null, "key");
        manager.onResume();
        assertTrue(Tapjoy.isInSession());
        manager.onPause();
        assertFalse(Tapjoy.isInSession());
    }

    @Test
    public void userIdWaitsForTheConnectAndContentIsMissingMeanwhile() throws Exception {
        // While the connect state is true the user id is held back: after 100 ms and an idle
        // Tapjoy still has none, and show fails without raising the loading screen.
        manager.onConnectStateChange(true);
        manager.setUserIdentifier("user-2", null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Tapjoy.getUserID());
        manager.show("tapjoy", "wall", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loadingScreen.isShowing());
        assertEquals(Arrays.asList("wall showStarted error"), events);

        // Clearing the connect state releases the held user-2.
        manager.onConnectStateChange(false);
        awaitTapjoyUser("user-2");

        manager.onConnectStateChange(true);
        manager.setUserIdentifier("user-3", null);
        // Even though the connect state is still true, user-3 reaches Tapjoy after destroy, as the
        // wait below checks.
        manager.destroy();
        awaitTapjoyUser("user-3");
    }

    @Test
    public void contentArrivingAfterTheLoadingScreenClosedCountsAsDismissed() throws Exception {
        manager.setUserIdentifier("user-4", null);
        awaitTapjoyUser("user-4");
        manager.show("tapjoy", "wall", null);
        // The loading screen is closed before the idle lets content arrive, so the run reports
        // only showFinished, with no showStarted.
        loadingScreen.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("wall showFinished"), events);

        // An empty user id makes the next show fail; index 1 is the event that follows the earlier
        // showFinished.
        manager.setUserIdentifier("", null);
        manager.show("tapjoy", "wall", null);
        assertEquals("wall showStarted error", events.get(1));
    }
}
