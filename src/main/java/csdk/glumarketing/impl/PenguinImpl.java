/*
 * Forwards typed user attributes to the IMarketingInternalCallback given to init, turning each
 * value into a string tagged "bool", "float", "int" or "string". init must come first, because
 * each forwarding call uses the stored callback without a null check. Apart from
 * getContentCardUnviewedCount returning 0, only init and four setUserAttribute overloads do any
 * work; the String[] overload is empty.
 */
package csdk.glumarketing.impl;

import android.text.TextUtils;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.Map;

public class PenguinImpl implements IMarketing, IMarketingInternal {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private IMarketingInternalCallback mCallback;

    @Override
    public void flushData() {}

    @Override
    public long getContentCardUnviewedCount() {
        return 0;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
        mCallback = callback;
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> eventData) {}

    @Override
    public void logInAppPurchaseInUsd(String productID, Double value, Map<String, Object> additionalData) {}

    @Override
    public void onActivityPause() {}

    @Override
    public void onActivityResume() {}

    @Override
    public void onApplicationPause() {}

    @Override
    public void onApplicationResume() {}

    @Override
    public void onDestroy() {

    }

    @Override
    public void requestContentCardsRefresh() {}

    @Override
    public void setAlias(String key, String value) {}

    @Override
    public void setEmail(String email) {}

    @Override
    public void setMarketingListener(IMarketingListener listener) {}

    @Override
    public void setSubscriptionStatus(String channel, String status) {}

    @Override
    public void setUserAttribute(String key, Boolean value) {
        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);

        // The "hasConsent" key is logged but not forwarded. TextUtils.equals also accepts a null
        // key, which is forwarded.
        if (TextUtils.equals(key, "hasConsent")) {
            return;
        }
        // String.valueOf gives "true" or "false", or "null" for a null Boolean.
        mCallback.onSetUserAttribute(key, String.valueOf(value), "bool");
    }

    @Override
    public void setUserAttribute(String key, Double value) {
        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);
        // For example, 1.5 is sent as "1.5" with the tag "float".
        mCallback.onSetUserAttribute(key, String.valueOf(value), "float");
    }

    @Override
    public void setUserAttribute(String key, Long value) {
        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);
        // For example, 42L is sent as "42" with the tag "int".
        mCallback.onSetUserAttribute(key, String.valueOf(value), "int");
    }

    @Override
    public void setUserAttribute(String key, String value) {
        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);
        // The value is passed unchanged, so a null stays null.
        mCallback.onSetUserAttribute(key, value, "string");
    }

    @Override
    public void setUserAttribute(String key, String[] values) {}

    @Override
    public void setUserID(String userID) {}

    @Override
    public void setUserSocialData(Map<String, Object> data, String namespace) {}

    @Override
    public void showContentCards(String title) {}
}
