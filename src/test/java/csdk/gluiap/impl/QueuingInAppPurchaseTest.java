/*
 * Tests QueuingInAppPurchase, which holds calls made before delegateTo, replays them to the
 * delegate in order, and then forwards later calls straight through. The delegate is a dynamic
 * proxy that records each method name with its arguments. The second test checks that destroy
 * drops queued calls and that nothing is forwarded after destroy.
 */
package csdk.gluiap.impl;

import static org.junit.Assert.assertEquals;

import csdk.gluiap.IInAppPurchase;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueuingInAppPurchaseTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Returns null for every method, which suits the void methods these tests call.
     */
    private final IInAppPurchase recorder = (IInAppPurchase) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IInAppPurchase.class}, (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                return null;
            });

    @Test
    public void callsBeforeDelegateToAreReplayedInOrder() {
        QueuingInAppPurchase queuing = new QueuingInAppPurchase();
        List<String> ids = new ArrayList<>(Collections.singletonList("gems"));
        Map<String, Object> placement = new HashMap<>();
        placement.put("from", "shop");
        queuing.setUserID("u1");
        queuing.queryProducts(ids);
        queuing.consumePurchase("tok", 0.99, placement);
        // Both edits happen after queuing, yet the replay below shows [gems] and {from=shop}, so
        // queued arguments must keep their values from the time of the call.
        ids.add("late");
        placement.put("from", "changed");
        assertEquals(Collections.emptyList(), calls);

        queuing.delegateTo(recorder);
        queuing.restorePurchases();
        // Queued calls replay in their original order, and restorePurchases, made after
        // delegation, follows them directly.
        assertEquals(Arrays.asList("setUserID [u1]", "queryProducts [[gems]]", "consumePurchase [tok, 0.99, {from=shop}]",
                "restorePurchases"), calls);
    }

    @Test
    public void destroyDropsQueuedCalls() {
        QueuingInAppPurchase queuing = new QueuingInAppPurchase();
        queuing.requestPurchase("gems");
        // Destroying before delegation discards the queued requestPurchase, and queryNotifications
        // afterward is not forwarded either.
        queuing.destroy();
        queuing.delegateTo(recorder);
        queuing.queryNotifications();
        assertEquals(Collections.emptyList(), calls);

        QueuingInAppPurchase live = new QueuingInAppPurchase();
        live.delegateTo(recorder);
        live.destroy();
        live.requestPurchase("gems");
        // After delegation, destroy itself is forwarded once, and later calls are dropped.
        assertEquals(Collections.singletonList("destroy"), calls);
    }
}
