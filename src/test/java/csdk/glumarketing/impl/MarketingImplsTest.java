/*
 * Covers three marketing implementations. PenguinImpl forwards user attributes to a callback with
 * a type tag, but skips hasConsent. DynamicLinkImpl reports the link of each launch intent once to
 * its listener, resolving dynamic links or reporting why it could not. QueuingMarketing records
 * calls until delegateTo, replays them in order, then forwards directly until onDestroy.
 */
package csdk.glumarketing.impl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MarketingImplsTest {
    private final List<String> heard = new ArrayList<>();
    private final IMarketingListener listener = new IMarketingListener() {
        public void onInAppMessageShow(Map<String, Object> data) {}

        public void onDynamicLinkEvent(DynamicLinkEvent e) {
            // Each event is flattened to "launchLink dynamicUrl exceptionMessage", with the text
            // null for any part that is missing.
            heard.add(e.launchLink + " " + e.dynamicUrl + " " + (e.exception == null ? null : e.exception.getMessage()));
        }
    };

    @Test
    public void penguinForwardsTypedAttributesButNotConsent() {
        PenguinImpl penguin = new PenguinImpl();
        // The callback receives key, value and a type tag, recorded as "key=value:type".
        penguin.init((key, value, type) -> heard.add(key + "=" + value + ":" + type));
        penguin.setUserAttribute("hasConsent", true);
        penguin.setUserAttribute("vip", false);
        penguin.setUserAttribute("score", 2.5);
        penguin.setUserAttribute("coins", 42L);
        penguin.setUserAttribute("city", "Oslo");
        // The expected tags are Boolean as bool, Double as float, Long as int and String as
        // string. The hasConsent call produces no entry.
        assertEquals(List.of("vip=false:bool", "score=2.5:float", "coins=42:int", "city=Oslo:string"), heard);
    }

    /**
     * Each call builds a fresh activity carrying the link as a VIEW intent and a fresh
     * DynamicLinkImpl, then registers the listener twice.
     */
    private void launch(String link, String type, Map<String, List<String>> whitelist) {
        Activity game = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        DynamicLinkImpl links = new DynamicLinkImpl(game, type);
        links.whitelistDeepLinks(whitelist);
        links.setMarketingListener(listener);
        links.setMarketingListener(listener); // the same intent is not reported twice
    }

    @Test
    public void dynamicLinksAreReportedOnceEach() {
        // Registers x1 in FirebaseDynamicLinks as a dynamic link that resolves to the gift URL. x2
        // and "none" are not registered.
        FirebaseDynamicLinks.getInstance().addLink(Uri.parse("https://dashtown.page.link/x1"), Uri.parse("https://dashtown.test/gift?id=7"));
        // The host "purchaseIAP" is on the whitelist, so this link is expected with no dynamic URL
        // and no exception.
        launch("dashtown://purchaseIAP/gems", "firebase", Map.of("host", List.of("purchaseIAP")));
        // With type null and an empty whitelist, x1 is still expected to resolve to the gift URL.
        launch("https://dashtown.page.link/x1", null, new HashMap<>());
        // An unregistered link is expected to be reported with its "Not a dynamic link" exception.
        launch("https://dashtown.page.link/none", "firebase", null);
        // The type "singular" is expected to give only a ConfigError, with both links null.
        launch("https://dashtown.page.link/x1", "singular", null);

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        DynamicLinkImpl cleared = new DynamicLinkImpl(game, "singular");
        cleared.setMarketingListener(null);
        game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashtown.page.link/x2")));
        cleared.onActivityResume(); // a link that arrives now is heard by no one
        // Four entries, one per launch call, although each launch registered the listener twice.
        // The x2 link adds nothing.
        assertEquals(List.of("dashtown://purchaseIAP/gems null null",
                "https://dashtown.page.link/x1 https://dashtown.test/gift?id=7 null",
                "https://dashtown.page.link/none null Not a dynamic link: https://dashtown.page.link/none",
                "null null ConfigError: Unsupported type"), heard);
    }

    @Test
    public void queuingMarketingReplaysCallsInOrderThenGoesDirect() {
        // The proxy records each call as its method name plus its arguments. It returns 3L for
        // methods that return long, such as the content card count, and null for all others.
        IMarketing target = (IMarketing) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMarketing.class},
                (proxy, method, args) -> {
                    heard.add(method.getName() + Arrays.deepToString(args));
                    return method.getReturnType() == long.class ? 3L : null;
                });
        QueuingMarketing queue = new QueuingMarketing();
        Map<String, Object> data = new HashMap<>(Map.of("level", 3L));
        queue.logEvent("level_up", data);
        queue.setUserID("player-1");
        data.put("level", 4L); // the queued call keeps its own copy
        // Before delegation, the count is expected to be 0 and nothing reaches the target.
        assertEquals(0, queue.getContentCardUnviewedCount());
        assertEquals(List.of(), heard);

        // delegateTo is expected to replay logEvent and setUserID in call order, with level 3 as
        // it was when queued.
        queue.delegateTo(target);
        queue.setEmail("a@dashtown.test");
        assertEquals(3, queue.getContentCardUnviewedCount());
        queue.onDestroy();
        // After onDestroy, calls are expected to be dropped, so "after-destroy" is absent from the
        // list.
        queue.setUserID("after-destroy");
        assertEquals(List.of("logEvent[level_up, {level=3}]", "setUserID[player-1]", "setEmail[a@dashtown.test]",
                "getContentCardUnviewedCountnull", "onDestroynull"), heard);
    }
}
