/*
 * Declares the purchase API the game calls: queries for products, notifications and subscriptions,
 * purchase requests and restores, consumption, and setters for the user id, the listener and the
 * internal analytics, revision and session values.
 */
package csdk.gluiap;

import java.util.List;
import java.util.Map;

/** The in-app purchase library as the game calls it. */
public interface IInAppPurchase {
    void consumeNotification(String notificationID);

    void consumePurchase(String purchaseToken, double price, Map<String, Object> optionalPlacementData);

    void destroy();

    /**
     * The only method here that returns a value.
     */
    String internal_getConsumeRequestBody(String first, String second);

    void internal_setAnalyticsData(String analyticsDeviceId, String analyticsApplicationName, String analyticsEnvironment);

    void internal_setRevID(String value);

    void internal_setSessionID(String value);

    void queryNotifications();

    void queryProducts(List<String> productIds);

    void querySubscriptionAwards();

    void querySubscriptions();

    void requestPurchase(String productId);

    void restorePurchases();

    void setInAppPurchaseListener(IInAppPurchaseListener listener);

    void setUserID(String userID);
}
