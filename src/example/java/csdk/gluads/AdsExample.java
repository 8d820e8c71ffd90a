/*
 * Drives three ad adapters in sequence against one Robolectric activity: a MoPub interstitial, a
 * Tapjoy survey wall and a TapResearch survey wall. Each adapter's placement events go to print.
 * Between steps, idle sleeps and then drains the main looper, so work an adapter posts has run
 * before the next call. Each block registers its network content first, then loads, shows and
 * destroys its manager.
 */
package csdk.gluads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mopub.mobileads.MoPubInterstitial;
import com.tapjoy.Tapjoy;
import com.tapr.sdk.TapResearch;

import csdk.gluads.mopub.MoPubInterstitialManager;
import csdk.gluads.tapjoy.TapjoySurveyWallManager;
import csdk.gluads.tapresearch.TapResearchSurveyWallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The game's side of the three ad adapters, run once on a Robolectric activity. */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    /**
     * Prints type, placement and event, then the error message and the extra map only when they
     * are non-null.
     */
    private static void print(PlacementEvent e) {
        System.out.println(e.type + " " + e.placement + " " + e.event
                + (e.error != null ? " error=" + e.error.getMessage() : "") + (e.extra != null ? " " + e.extra : ""));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(200); // Tapjoy's user id is set after a background wait
        // Runs every task queued on the main looper, such as callbacks the adapters post to the UI
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The loading screen gets the activity through a Callable that always returns the same
        // test activity.
        LoadingScreen loadingScreen = new LoadingScreen(() -> activity);
        // Base64 of the JSON user, revID and sessionID, used below as the TapResearch user
        // identifier.
        String gemsData = GemsDataUtil.base64Encode("{\"user\":\"player-7\",\"revID\":\"rev-1\",\"sessionID\":\"s-9\"}");

        System.out.println("-- MoPub interstitial");
        // Registers unit-level-end with MoPubInterstitial before the manager loads that unit.
        MoPubInterstitial.addFilledAdUnit("unit-level-end");
        // Maps placement level_end to ad unit unit-level-end; shop_exit has no entry, which the
        // second load below relies on.
        MoPubInterstitialManager moPub = new MoPubInterstitialManager(() -> activity,
                Collections.singletonMap("level_end", "unit-level-end"), null, KillSwitch.DEFAULT,
                new DebugSettings(), new CustomSettings(), true);
        moPub.setAdvertisingListener(AdsExample::print);
        moPub.load("interstitial", "level_end", null);
        moPub.load("interstitial", "shop_exit", null); // a mistake: no mapping for this placement
        moPub.show("interstitial", "level_end", null);
        // Clicks and then closes the ad on screen after show, so the click and dismissal events
        // follow the show.
        MoPubInterstitial.clickOnScreenAd();
        MoPubInterstitial.closeOnScreenAd();
        moPub.destroy();

        System.out.println("-- Tapjoy survey wall");
        // Tapjoy is connected before its manager is built and resumed.
        Tapjoy.connect(activity, "example-sdk-key");
        TapjoySurveyWallManager tapjoy = new TapjoySurveyWallManager(
                Collections.singletonMap("surveys", "tj-surveys"), null, loadingScreen);
        tapjoy.setAdvertisingListener(AdsExample::print);
        tapjoy.onResume();
        tapjoy.load("surveyWall", "surveys", null);
        // Tapjoy receives the gems data as plain JSON, while TapResearch below receives the Base64
        // form as its user identifier.
        tapjoy.internal_setGemsData("{\"user\":\"player-7\"}", null);
        idle();
        tapjoy.show("surveyWall", "surveys", null);
        idle();
        tapjoy.onPause();
        // Shows the user id and session state after the gems data, the background wait and
        // onPause.
        System.out.println("Tapjoy user " + Tapjoy.getUserID() + ", in session " + Tapjoy.isInSession());
        tapjoy.destroy();

        System.out.println("-- TapResearch survey wall");
        // Registers the tr-surveys wall with TapResearch before the manager loads it.
        TapResearch.getInstance().addSurveyWall("tr-surveys");
        TapResearchSurveyWallManager tapResearch = new TapResearchSurveyWallManager(
                Collections.singletonMap("surveys", "tr-surveys"), null, loadingScreen);
        tapResearch.setAdvertisingListener(AdsExample::print);
        tapResearch.setUserIdentifier(gemsData, null);
        tapResearch.load("surveyWall", "surveys", null);
        idle();
        tapResearch.show("surveyWall", "surveys", null);
        idle();
        System.out.println("TapResearch user " + TapResearch.getInstance().getUniqueUserIdentifier());
        tapResearch.destroy();
    }
}
