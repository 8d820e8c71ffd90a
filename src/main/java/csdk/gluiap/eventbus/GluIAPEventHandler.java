package csdk.gluiap.eventbus;

import java.util.Map;

/** Handed in by the game: receives product prices and revenue to publish. */
public interface GluIAPEventHandler {
    void publishProductPrice(String productId, String price);

    void trackRevenue(String productId, double revenue, Map<String, Object> extra);
}
