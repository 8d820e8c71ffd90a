// Stand-in for the Braze (Appboy) SDK: keeps the config it was given, the session state and, per
// user, the events and purchases it was sent, so a caller can see what would have reached Braze.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class Appboy {
    private static Appboy sInstance;
    private static AppboyConfig sConfig;
    private final Map<String, AppboyUser> mUsers = new LinkedHashMap<>();
    private AppboyUser mCurrentUser = new AppboyUser(null);
    private Activity mSessionActivity;
    private int mFlushes;
    private String mAdvertisingId;

    public static synchronized boolean configure(Context context, AppboyConfig config) {
        sConfig = config;
        return true;
    }

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public static synchronized AppboyConfig getConfig() {
        return sConfig;
    }

    public synchronized AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    /** The user with this id, as changeUser made it; null when never used. */
    public synchronized AppboyUser getUser(String userId) {
        return mUsers.get(userId);
    }

    public synchronized void changeUser(String userId) {
        mCurrentUser = mUsers.computeIfAbsent(userId, AppboyUser::new);
    }

    public synchronized void logCustomEvent(String name, AppboyProperties properties) {
        mCurrentUser.record("event " + name + " " + properties);
    }

    public synchronized void logPurchase(String productId, String currency, BigDecimal price, AppboyProperties properties) {
        mCurrentUser.record("purchase " + productId + " " + price + " " + currency + " " + properties);
    }

    public synchronized void requestImmediateDataFlush() {
        mFlushes++;
    }

    public synchronized int getFlushCount() {
        return mFlushes;
    }

    /** No content cards are delivered to this stand-in. */
    public int getContentCardUnviewedCount() {
        return 0;
    }

    public void requestContentCardsRefresh(boolean fromCache) {
    }

    public synchronized void openSession(Activity activity) {
        mSessionActivity = activity;
    }

    public synchronized void closeSession(Activity activity) {
        if (mSessionActivity == activity) {
            mSessionActivity = null;
        }
    }

    public synchronized boolean isSessionOpen() {
        return mSessionActivity != null;
    }

    public synchronized void setGoogleAdvertisingId(String advertisingId, boolean adTrackingLimited) {
        mAdvertisingId = adTrackingLimited ? null : advertisingId;
    }

    public synchronized String getGoogleAdvertisingId() {
        return mAdvertisingId;
    }
}
