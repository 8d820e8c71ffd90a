/*
 * Wraps Firebase Analytics so the game can log events and set ad consent before Firebase is ready.
 * Until initialize runs, logEvent and allowPersonalizedAds put IAction closures into mQueue, and
 * initialize replays them in arrival order. initialize reads the csdk.gluAnalytics config to
 * decide whether Firebase is enabled, whether to reuse an existing FirebaseApp or build one,
 * whether trackRevenue is dropped and whether the rev ID is sent, then requests the FCM token for
 * the callback. The under-age flag is read at the moment each internal call runs.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

// GluFirebase wraps the Firebase AnalyticsEvent lib.
public class GluFirebase {
    private final YLogger mLog = YLogger.create(this.getClass());
    private Context mContext;
    private boolean mFirebaseEnabled;
    /**
     * volatile because logEvent and allowPersonalizedAds read it outside the lock; it turns true
     * only in initialize.
     */
    private volatile boolean mFirebaseInitialized;
    private boolean mDisableTrackRevenue;
    private boolean mUnderAgeUser;

    /**
     * Guarded by this object's monitor.
     */
    private final Queue<IAction> mQueue;
    private boolean mSendRevID;

    /**
     * Static, so building the FirebaseApp from config happens at most once per process across all
     * instances; it is set only after initializeApp succeeds, so a later initialize can retry a
     * failed attempt.
     */
    private static boolean FIRAppHasBeenConfigured;
    private FirebaseAnalytics mFirebaseAnalytics;
    private IAnalyticsCallback mAnalyticsCallback;

    private static final String FIREBASE_PATH_PREFIX = "csdk.gluAnalytics.firebase.";

    public GluFirebase(Context context) {
        mContext = context;
        mFirebaseInitialized = false;
        mFirebaseEnabled = false;
        mDisableTrackRevenue = false;
        mUnderAgeUser = false;
        mQueue = new ArrayDeque<>();
    }

    public void initialize(Map<String, Object> config, IAnalyticsCallback analyticsCallback) {
        mAnalyticsCallback = analyticsCallback;

        // initialize FirebaseApp with configured values
        // default(false) means it's enabled, true means disabled
        mFirebaseEnabled =
                !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.firebase", false);
        mLog.i("FirebaseApp", "Enabled", mFirebaseEnabled);
        // With an empty config, skipInit is true (reuse an app set up elsewhere), trackRevenue
        // events are suppressed and the rev ID is sent.
        boolean firebaseSkipInit =
                ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "skipInit", true);
        mDisableTrackRevenue =
                ConfigUtil.getBoolean(
                        config, FIREBASE_PATH_PREFIX + "disableTrackRevenueEvent", true);
        mSendRevID = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "sendRevID", true);
        // When init is skipped, Firebase is expected to be initialized outside this SDK.
        if (mFirebaseEnabled && firebaseSkipInit) {
            try {
                // Only logs; FirebaseApp.getInstance throws when no default app exists, which is
                // caught here.
                mLog.i(
                        "FirebaseApp",
                        "initializeApp",
                        FirebaseApp.getInstance().getName(),
                        "m",
                        "Firebase initialized outside GluAnalytics SDK");
            } catch (Throwable throwable) {
                mLog.i("FirebaseApp", "Throwable", throwable.getMessage());
            }
        }
        if (mFirebaseEnabled && !FIRAppHasBeenConfigured && !firebaseSkipInit) {
            try {
                // init with a list of configured values
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                // Missing keys pass null to the builder; anything thrown by build or initializeApp
                // is caught below and leaves FIRAppHasBeenConfigured false.
                builder.setApplicationId(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "googleAppID", null));
                builder.setApiKey(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "APIKey", null));
                builder.setDatabaseUrl(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "databaseURL", null));
                builder.setStorageBucket(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "storageBucket", null));
                builder.setGcmSenderId(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "GCMSenderID", null));
                builder.setProjectId(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "projectID", null));
                FirebaseApp.initializeApp(mContext, builder.build());
                FIRAppHasBeenConfigured = true;
                mLog.i("FirebaseApp", "initializeApp", FirebaseApp.getInstance().getName());
            } catch (Throwable throwable) {
                mLog.i("FirebaseApp", "Throwable", throwable.getMessage());
            }
        }
        try {
            // Runs even when Firebase is disabled; if either lookup throws, mFirebaseAnalytics
            // keeps its old value and the internal_ methods return early while it is null.
            mFirebaseAnalytics = FirebaseApp.getInstance() != null ? FirebaseAnalytics.getInstance(mContext) : null;
        } catch (Throwable throwable) {
            mLog.i("FirebaseApp", "Throwable", throwable.getMessage());
        }
        // Set before the flush, so new callers pass the fast check and run directly, while one
        // already inside the lock queues only if the queue is still non-empty.
        mFirebaseInitialized = true;
        flushCachedQueue();
        if (mFirebaseEnabled) {
            fetchDeviceToken();
        }
    }

    /**
     * Peeks, applies the action outside the lock, then polls it on the next pass, so the queue
     * stays non-empty until the last action finishes and a caller taking the lock meanwhile queues
     * behind it. An action that throws stays at the head and ends the flush.
     */
    private void flushCachedQueue() {
        boolean first = true;
        while (true) {
            IAction action;
            synchronized (this) {
                if (!first) {
                    mQueue.poll();
                }
                if (mQueue.isEmpty()) {
                    break;
                }
                action = mQueue.peek();
            }
            action.apply();
            first = false;
        }
    }

    // skipKey means the "key" of the extras, it is a String
    private Bundle getEventExtrasSkipKey(Map<String, Object> extras, String skipKey) {
        // Copies String, Long, Double and Boolean values and skips the key equal to skipKey; other
        // types are logged and dropped. Example: event "buy" with {buy:"x", price:1.99, qty:2L,
        // n:3} gives price and qty, since 3 is an Integer.
        Bundle bundle = new Bundle();

        if (extras != null) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                String key = entry.getKey();
                if (skipKey.equals(key)) {
                    continue;
                }
                Object value = entry.getValue();
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (boolean) value);
                } else {
                    mLog.e("getEventExtrasSkipKey", "Unknonwn value type.");
                }
            }
        }
        return bundle;
    }

    /** Post an event with parameters */
    public void logEvent(final String eventName, Map<String, Object> extras) {
        if (mFirebaseInitialized) {
            internal_logEvent(eventName, extras);
        } else {
            synchronized (this) {
                // initialize may have drained the queue since the check above: then run it now.
                if (mFirebaseInitialized && mQueue.isEmpty()) {
                    internal_logEvent(eventName, extras);
                    return;
                }
                // The queued action holds the shallowClone result; the direct paths pass the
                // caller's map as is.
                final Map<String, Object> extrasCopy = CollectionUtil.shallowClone(extras);
                mQueue.add(
                        new IAction() {
                            @Override
                            public void apply() {
                                internal_logEvent(eventName, extrasCopy);
                            }
                        });
            }
        }
    }

    /** update under-age-user yes or no state is stored to do stricter check */
    public void updateUnderAgeUserStatus(boolean isUnderAge) {
        // Not queued and takes effect at once, even for queued events replayed later, since
        // internal_logEvent reads it when it runs.
        mUnderAgeUser = isUnderAge;
    }

    /** Allow personalized ads or not */
    public void allowPersonalizedAds(final boolean state) {
        if (mFirebaseInitialized) {
            internal_allowPersonalizedAds(state);
        } else {
            synchronized (this) {
                // Same ordering check as in logEvent; the under-age flag does not block this call.
                if (mFirebaseInitialized && mQueue.isEmpty()) {
                    internal_allowPersonalizedAds(state);
                    return;
                }
                mQueue.add(
                        new IAction() {
                            @Override
                            public void apply() {
                                internal_allowPersonalizedAds(state);
                            }
                        });
            }
        }
    }

    public void internal_logEvent(String eventname, Map<String, Object> extras) {
        if (!mFirebaseEnabled || mFirebaseAnalytics == null || mUnderAgeUser) {
            return;
        }
        // With the default config, every trackRevenue event is dropped here.
        if (mDisableTrackRevenue && eventname.equals("trackRevenue")) {
            return;
        }

        // The event name doubles as the skip key, so an extra sharing the event's name is not sent
        // as a parameter.
        Bundle params = getEventExtrasSkipKey(extras, eventname);

        mFirebaseAnalytics.logEvent(eventname, params);
    }

    public void internal_allowPersonalizedAds(boolean state) {
        if (!mFirebaseEnabled || mFirebaseAnalytics == null) {
            return;
        }
        String stateStr = state ? "true" : "false";
        mFirebaseAnalytics.setUserProperty("allow_personalized_ads", stateStr);
        mLog.i("allowPersonalizedAds", "state", stateStr);
    }

    public void internal_SetRevID(final String revid) {
        // Not queued; before initialize, mFirebaseEnabled is false and mFirebaseAnalytics is null,
        // so early calls are ignored.
        if (!mFirebaseEnabled || !mSendRevID || mFirebaseAnalytics == null) {
            return;
        }
        if (!mUnderAgeUser) {
            mFirebaseAnalytics.setUserId(revid);
            mLog.i("internalsetrevid", "revid", revid);
        } else {
            // Under-age users get an empty user ID in place of revid.
            mFirebaseAnalytics.setUserId("");
        }
    }

    // request to retrieve the FCM token
    private void fetchDeviceToken() {
        try {
            if (FirebaseApp.getInstance() != null) {
                // The token arrives later on the Task listener and goes to the callback given to
                // initialize.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                        public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            mLog.i(
                                    "FirebaseApp",
                                    "Fetching FCM registration token failed",
                                    task.getException().getMessage());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        mAnalyticsCallback.setPushToken(token);
                    }
                });
            }
        } catch (Exception e) {
            mLog.i("FirebaseApp", "Throwable", e.getMessage());
        }
    }
}
