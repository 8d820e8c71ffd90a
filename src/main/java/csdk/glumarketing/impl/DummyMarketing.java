/*
 * Gives callers a working IMarketing and IMarketingInternal object with no SDK behind it: each
 * method accepts its arguments and does nothing, and getContentCardUnviewedCount reports zero.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;

import java.util.Map;

public class DummyMarketing implements IMarketing, IMarketingInternal {

    @Override
    public void flushData() {

    }

    @Override
    public long getContentCardUnviewedCount() {
        // Zero means callers always see no unviewed content cards.
        return 0;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {

    }

    @Override
    public void logEvent(String eventName, Map<String, Object> eventData) {

    }

    @Override
    public void logInAppPurchaseInUsd(String productID, Double priceInUSD, Map<String, Object> extra) {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onApplicationPause() {

    }

    @Override
    public void onApplicationResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void requestContentCardsRefresh() {

    }

    @Override
    public void setAlias(String key, String value) {

    }

    @Override
    public void setEmail(String email) {

    }

    /**
     * The listener is discarded, so no in-app message callback is ever delivered.
     */
    @Override
    public void setMarketingListener(IMarketingListener listener) {

    }

    @Override
    public void setSubscriptionStatus(String channel, String status) {

    }

    @Override
    public void setUserAttribute(String key, Boolean value) {

    }

    @Override
    public void setUserAttribute(String key, Double value) {

    }

    @Override
    public void setUserAttribute(String key, Long value) {

    }

    @Override
    public void setUserAttribute(String key, String value) {

    }

    @Override
    public void setUserAttribute(String key, String[] values) {

    }

    /**
     * Changing the user has no effect, since this class keeps no cache or session state that would
     * need resetting.
     */
    @Override
    public void setUserID(String userID) {

    }

    @Override
    public void setUserSocialData(Map<String, Object> data, String socialNetwork) {

    }

    @Override
    public void showContentCards(String title) {

    }
}
