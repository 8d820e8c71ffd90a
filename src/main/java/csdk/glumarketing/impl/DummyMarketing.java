package csdk.glumarketing.impl;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;

import java.util.Map;

/**
 * No-op marketing implementation. Every call does nothing, and the unviewed content card count is
 * always 0. It can stand in wherever an IMarketing is required but Braze should not be used.
 */
public class DummyMarketing implements IMarketing, IMarketingInternal {

    @Override
    public void flushData() {

    }

    @Override
    public long getContentCardUnviewedCount() {
        // Always zero, because no content cards are ever loaded here.
        return 0;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {

    }

    @Override
    public void logEvent(String s, Map<String, Object> map) {

    }

    @Override
    public void logInAppPurchaseInUsd(String s, Double aDouble, Map<String, Object> map) {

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
    public void setAlias(String s, String s1) {

    }

    @Override
    public void setEmail(String email) {

    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {

    }

    @Override
    public void setSubscriptionStatus(String s, String s1) {

    }

    @Override
    public void setUserAttribute(String s, Boolean aBoolean) {

    }

    @Override
    public void setUserAttribute(String s, Double aDouble) {

    }

    @Override
    public void setUserAttribute(String s, Long aLong) {

    }

    @Override
    public void setUserAttribute(String s, String s1) {

    }

    @Override
    public void setUserAttribute(String s, String[] strings) {

    }

    @Override
    public void setUserID(String s) {

    }

    @Override
    public void setUserSocialData(Map<String, Object> map, String s) {

    }

    @Override
    public void showContentCards(String s) {

    }
}
