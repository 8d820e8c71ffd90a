/*
 * Tests the per-placement cross-promo logic. host.crossPromoLogic returns one cached object per
 * placement name. Each placement drops impressions inside its own 10 s cool-down. dynamicLink
 * builds a campaign URL from campaigns(), and handleClick reports the click and then opens that
 * URL through the router. This is why the router is inited with the game activity first and
 * released in tearDown.
 */
package csdk.glumarketing.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.GluMarketingUrlRouterTest;
import csdk.glumarketing.ICrossPromoLogic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoLogicImplTest {
    private final List<String> events = new ArrayList<>();
    private final GluMarketingCrossPromoHost host = new GluMarketingCrossPromoHost(GluMarketingUrlRouterTest.campaigns(),
            new GluMarketingCrossPromoHost.Listener() {
                public void onClick(String placement, String target) {
                    events.add("click " + placement + " " + target);
                }

                public void onImpression(String placement) {
                    events.add("impression " + placement);
                }
            });

    @After
    public void tearDown() {
        GluMarketingUrlRouter.release();
    }

    @Test
    public void impressionsWaitForTheCoolDownAndClicksOpenTheCampaign() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The allow list is null here because only the router's openUrl path is used.
        // handleClick's URL is expected to start from this game activity.
        GluMarketingUrlRouter.init(false, null, game, host);
        ICrossPromoLogic menu = host.crossPromoLogic("main_menu");
        assertSame(menu, host.crossPromoLogic("main_menu"));

        menu.logImpression();
        menu.logImpression(); // inside the 10 s cool-down: dropped
        host.crossPromoLogic("shop").logImpression(); // another placement has its own timer
        ((CrossPromoLogicImpl) menu).allowImpression.setTime(System.currentTimeMillis() - 1); // the 10 s have passed
        // The line above moved allowImpression 1 ms into the past, so this impression passes the
        // cool-down without sleeping.
        menu.logImpression();
        assertEquals(List.of("impression main_menu", "impression shop", "impression main_menu"), events);

        String link = menu.dynamicLink("promo.dashtown.test");
        // The nested link is percent-encoded, and the parameters follow the insertion order of the
        // LinkedHashMap in campaigns().
        assertEquals("https://dashtown.page.link/c?link=https%3A%2F%2Fdashtown.test%2Fpromo&apn=com.nordanix.dashtown", link);
        // An authority with no campaign gives an empty string rather than null.
        assertEquals("", menu.dynamicLink("unknown.test"));
        menu.handleClick("promo.dashtown.test");
        // Index 3, because the three accepted impressions were recorded first.
        assertEquals("click main_menu promo.dashtown.test", events.get(3));
        assertEquals(link, shadowOf(game).getNextStartedActivity().getDataString());
    }
}
