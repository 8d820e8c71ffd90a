/*
 * Lists the calls a game makes on a marketing implementation: lifecycle hooks, event and purchase
 * logging, user identity and attributes, subscription status, content cards and a listener for
 * messages and links. How each call behaves is left to the implementation.
 */
package csdk.glumarketing;

import java.util.Map;

/** What a game calls on a marketing implementation. */
public interface IMarketing {
    void flushData();

    long getContentCardUnviewedCount();

    void logEvent(String eventName, Map<String, Object> eventData);

    void logInAppPurchaseInUsd(String productID, Double priceInUSD, Map<String, Object> extra);

    /**
     * Activity-level and application-level pause and resume are separate calls, so an
     * implementation can react to each.
     */
    void onActivityPause();

    void onActivityResume();

    void onApplicationPause();

    void onApplicationResume();

    void onDestroy();

    void requestContentCardsRefresh();

    void setAlias(String key, String value);

    void setEmail(String email);

    void setMarketingListener(IMarketingListener listener);

    void setSubscriptionStatus(String channel, String status);

    /**
     * Each attribute type gets its own overload, so a null argument needs a cast to choose one.
     */
    void setUserAttribute(String key, Boolean value);

    void setUserAttribute(String key, Double value);

    void setUserAttribute(String key, Long value);

    void setUserAttribute(String key, String value);

    void setUserAttribute(String key, String[] values);

    void setUserID(String userID);

    void setUserSocialData(Map<String, Object> data, String socialNetwork);

    void showContentCards(String title);
}
