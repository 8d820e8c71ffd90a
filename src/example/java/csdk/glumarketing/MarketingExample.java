/*
 * Drives csdk.glumarketing as the game would, in one Robolectric test, printing numbered results.
 * The URL router is set up with an allow list and a cross promo host. Two links are then opened
 * through it, and the test logs cross promo impressions and dynamic links. Marketing calls go to a
 * QueuingMarketing before Braze is initialized and delegated to. Last come Penguin user
 * attributes, a Firebase dynamic link opened in an activity, and Pinpoint plus unrelated push
 * messages.
 */
package csdk.glumarketing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.appboy.Appboy;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.RemoteMessage;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.impl.BrazeImpl;
import csdk.glumarketing.impl.DynamicLinkImpl;
import csdk.glumarketing.impl.PenguinImpl;
import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.impl.QueuingMarketing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The game's side of csdk.glumarketing: URL router, cross promo, Braze, Penguin, dynamic links and push. */
@RunWith(RobolectricTestRunner.class)
public class MarketingExample {
    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // One campaign, promo.dashtown.test, with a link prefix, path and Firebase link target.
        Map<String, Object> campaigns = Map.of("promo.dashtown.test", Map.of("prefix", "dashtown.page.link", "path", "/c",
                "firebaseLink", Map.of("link", "https://dashtown.test/promo")));
        GluMarketingCrossPromoHost host = new GluMarketingCrossPromoHost(campaigns, new GluMarketingCrossPromoHost.Listener() {
            public void onClick(String placement, String target) {
                System.out.println("   click " + placement + " -> " + target);
            }

            public void onImpression(String placement) {
                System.out.println("   impression " + placement);
            }
        });
        GluMarketingUrlRouter.init(false, List.of("dashtown://promo.dashtown.test/open"), game, host);
        GluMarketingUrlRouter.setInternalDisabled(false);
        // Sets the query parameter utm_source=mail on the router.
        GluMarketingUrlRouter.setQuery("utm_source", "mail");
        for (String link : List.of("dashtown://promo.dashtown.test/open", "dashtown://other.test/open")) { // the second is off the allow list
            // Each link builds a fresh router activity; a null next started activity means the
            // router opened nothing for that link.
            GluMarketingUrlRouter router = Robolectric.buildActivity(GluMarketingUrlRouter.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
            Intent opened = shadowOf(router).getNextStartedActivity();
            System.out.println("1. " + link + " -> " + (opened == null ? "ignored" : opened.getDataString()));
        }

        ICrossPromoLogic menu = host.crossPromoLogic("main_menu");
        menu.logImpression();
        // Two impressions for main_menu, so the listener shows what a repeated impression does.
        menu.logImpression();
        // The second call asks for a target missing from the campaigns map, and its result is
        // printed between quotes.
        System.out.println("2. dynamicLink " + menu.dynamicLink("promo.dashtown.test") + ", unknown target '" + menu.dynamicLink("x") + "'");

        // Braze gets its own private SharedPreferences file, glu-braze.
        BrazeImpl braze = new BrazeImpl(game, "api-key", null, "sender-1", game.getSharedPreferences("glu-braze", Context.MODE_PRIVATE), false);
        QueuingMarketing marketing = new QueuingMarketing();
        // These calls go to QueuingMarketing while Braze is not yet initialized.
        marketing.setUserID("player-1");
        marketing.logEvent("level_up", Map.of("level", 3L));
        marketing.setEmail("player@dashtown.test");
        marketing.setUserAttribute("dateOfBirth", "25/12/1990");
        marketing.setAlias("RevID", "rev-9");
        braze.init(null);
        // Braze is initialized first, then delegateTo links the queued marketing calls to it.
        marketing.delegateTo(braze);
        // Idling the main looper runs work posted during init and delegation before the Braze
        // state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("3. " + Appboy.getConfig() + " session=" + Appboy.getInstance(game).isSessionOpen());
        // Prints the events and attributes Braze's current user holds after delegation.
        System.out.println("3. player-1 " + Appboy.getInstance(game).getCurrentUser().getEvents() + " " + Appboy.getInstance(game).getCurrentUser().getAttributes());

        PenguinImpl penguin = new PenguinImpl();
        // Penguin reports each attribute to this callback as key, value and type.
        penguin.init((key, value, type) -> System.out.println("4. penguin " + key + "=" + value + " (" + type + ")"));
        // A Long and a Boolean, so the callback prints the type recorded for each.
        penguin.setUserAttribute("coins", 40L);
        penguin.setUserAttribute("hasConsent", true);
        FirebaseDynamicLinks.getInstance().addLink(Uri.parse("https://dashtown.page.link/g1"), Uri.parse("https://dashtown.test/gift?id=7"));
        // An activity launched with the short link, which DynamicLinkImpl reads below.
        Activity opened = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashtown.page.link/g1"))).setup().get();
        new DynamicLinkImpl(opened, "firebase").setMarketingListener(new IMarketingListener() {
            public void onInAppMessageShow(Map<String, Object> data) {}

            public void onDynamicLinkEvent(DynamicLinkEvent event) {
                System.out.println("4. dynamic link " + event.launchLink + " -> " + event.dynamicUrl);
            }
        });

        // Pinpoint is initialized with app id app-1 before the push arrives.
        PinpointImpl.init(game, Map.of(Consts.KEY_PINPOINT_APP_ID, "app-1"));
        GluMKTFirebaseMessagingService push = Robolectric.setupService(GluMKTFirebaseMessagingService.class);
        // The data uses the pinpoint.notification title and body keys.
        push.onMessageReceived(new RemoteMessage("sender-1", Map.of("pinpoint.notification.title", "Dash Town",
                "pinpoint.notification.body", "Your gift is waiting")));
        // Prints how many notifications the NotificationManager holds, and what handleMessage
        // returns for data with no Pinpoint keys.
        System.out.println("5. Pinpoint push posted: " + shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).size()
                + ", other push handled: " + GluMKTFirebaseMessagingService.handleMessage(push, new RemoteMessage("sender-1", Map.of("k", "v"))));
    }
}
