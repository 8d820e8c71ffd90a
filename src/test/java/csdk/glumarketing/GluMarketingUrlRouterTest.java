/*
 * Tests the activity that receives VIEW deep links and forwards allowed ones to a cross-promo
 * campaign URL. setUp builds a host from campaigns(), whose listener records each click as
 * "placement target". It then inits the router with a two-link allow list and the game activity,
 * and enables internal routing. route() launches the router with a link and returns whatever
 * activity it started, or null. The router's state is static, so tearDown releases it and disables
 * both paths before the next test.
 */
package csdk.glumarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GluMarketingUrlRouterTest {
    /**
     * This link is on the allow list and its authority matches the key in campaigns(). The other
     * allowed link, "nowhere.test", has no campaign entry.
     */
    private static final String ON_LIST = "dashtown://promo.dashtown.test/open";
    private final List<String> clicks = new ArrayList<>();
    private Activity game;

    /**
     * Shared with CrossPromoLogicImplTest. It maps a campaign authority to a link prefix, a path
     * and query parameters. LinkedHashMap keeps "link" ahead of "apn", which is the parameter
     * order the exact-string assert in that test depends on.
     */
    public static Map<String, Object> campaigns() {
        Map<String, Object> firebaseLink = new LinkedHashMap<>();
        firebaseLink.put("link", "https://dashtown.test/promo");
        firebaseLink.put("apn", "com.nordanix.dashtown");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("prefix", "dashtown.page.link");
        info.put("path", "/c");
        info.put("firebaseLink", firebaseLink);
        return Collections.singletonMap("promo.dashtown.test", info);
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GluMarketingCrossPromoHost host = new GluMarketingCrossPromoHost(campaigns(), new GluMarketingCrossPromoHost.Listener() {
            public void onClick(String placement, String target) {
                clicks.add(placement + " " + target);
            }

            public void onImpression(String placement) {}
        });
        GluMarketingUrlRouter.init(true, List.of(ON_LIST, "dashtown://nowhere.test/open"), game, host);
        GluMarketingUrlRouter.setInternalDisabled(false);
    }

    @After
    public void tearDown() {
        GluMarketingUrlRouter.release();
        GluMarketingUrlRouter.setInternalDisabled(true);
        GluMarketingUrlRouter.setExternalDisabled(true);
    }

    private Intent route(String link) {
        GluMarketingUrlRouter router = Robolectric.buildActivity(GluMarketingUrlRouter.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        // The router is expected to finish after create whether or not it forwards anything, so
        // ignored links also leave no activity behind.
        assertTrue(router.isFinishing());
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void routesAnAllowedLinkToItsCampaignUrl() {
        GluMarketingUrlRouter.setQuery("utm_source", "game");
        GluMarketingUrlRouter.setCustomData("a=b");
        Intent started = route(ON_LIST + "?from=mail");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        Uri url = started.getData();
        // clearQuery drops the parameters, so only scheme, authority and path are compared here:
        // prefix "dashtown.page.link" plus path "/c".
        assertEquals("https://dashtown.page.link/c", url.buildUpon().clearQuery().toString());
        assertEquals("com.nordanix.dashtown", url.getQueryParameter("apn"));
        assertEquals("1", url.getQueryParameter("d"));
        Uri link = Uri.parse(url.getQueryParameter("link"));
        assertEquals("game", link.getQueryParameter("utm_source"));
        // The custom data "a=b" is expected to be percent-encoded before it goes into the nested
        // link, so decoding the outer URL once still leaves %3D.
        assertEquals("a%3Db", link.getQueryParameter("customDataCrossPromo"));
        // The click is recorded with placement null, which concatenates as "null", and with the
        // campaign authority as target.
        assertEquals(List.of("null promo.dashtown.test"), clicks);

        // openUrl is expected to start the VIEW intent from the game activity that was given to
        // init.
        GluMarketingUrlRouter.openUrl(url);
        assertEquals(url, shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void ignoredLinksAndDisabledPaths() {
        assertNull(route("dashtown://elsewhere.test/open")); // off the allow list
        assertNull(route("dashtown://nowhere.test/open")); // allowed, but no campaign info
        // External creation returns null here because setUp enables only the internal path and
        // tearDown leaves the external one disabled.
        assertNull(GluMarketingUrlRouter.handleCreateExternal(Uri.parse(ON_LIST)));
        GluMarketingUrlRouter.setInternalDisabled(true);
        assertNull(route(ON_LIST));
        assertEquals(Collections.emptyList(), clicks);

        GluMarketingUrlRouter.setExternalDisabled(false);
        assertEquals("dashtown.page.link", GluMarketingUrlRouter.handleCreateExternal(Uri.parse(ON_LIST)).getAuthority());
        // After release no host is left, so both external creation and openUrl are expected to do
        // nothing, even with the external path enabled.
        GluMarketingUrlRouter.release();
        assertNull(GluMarketingUrlRouter.handleCreateExternal(Uri.parse(ON_LIST)));
        GluMarketingUrlRouter.openUrl(Uri.parse("https://dashtown.test"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
