/*
 * Turns the activity's launch intent into DynamicLinkEvent callbacks for the current
 * IMarketingListener. A query starts when a non-null listener is set, or when the activity resumes
 * with a different Intent object. query() skips an intent that is the same object as the one last
 * queried by any instance. query(Intent) then tries the host/scheme whitelist filled by
 * whitelistDeepLinks, and otherwise asks Firebase Dynamic Links to resolve the intent. Every
 * result and error reaches the listener through onDynamicLink, and most of the other interface
 * methods have empty bodies here.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicLinkImpl implements IMarketing, IMarketingInternal {

    /**
     * Static, so the last queried intent is shared by every instance in the process. It is held
     * weakly, so this field alone does not keep the Intent alive, and query() compares it by
     * identity.
     */
    private static WeakReference<Intent> mLastIntent;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Starts as NullMarketingListener and is never set to null, so onDynamicLink can call it
     * without a check.
     */
    private IMarketingListener mListener = NullMarketingListener.INSTANCE;
    private final Activity mActivity;
    /**
     * The intent that the next query() examines. It is taken from the activity at construction and
     * replaced in onActivityResume when the activity reports a different Intent object.
     */
    private Intent mIntent;
    /**
     * The lookup backend. Null is treated like "firebase", and any other value produces a
     * ConfigError event in query(Intent).
     */
    private final String mType;
    /**
     * Maps a URI part to the values accepted for it; only the keys "host" and "scheme" are
     * consulted.
     */
    private Map<String, Set<String>> mWhitelistedDeepLinks;

    /**
     * Captures the activity's current intent but starts no query. A query runs only after
     * setMarketingListener with a non-null listener or after a resume with a new intent.
     */
    public DynamicLinkImpl(Activity activity, String type) {
        mActivity = activity;
        mIntent = activity.getIntent();
        mType = type;
        mWhitelistedDeepLinks = new HashMap<>();
    }

    private boolean handleWhitelistedDeepLink(Intent intent) {
        if (intent != null) {
            Uri appLinkData = null;
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                appLinkData = intent.getData();
            }

            if (appLinkData != null) {
                // containsKey guards get(), so an absent key counts as not whitelisted instead of
                // throwing.
                boolean isHostWhitelisted = mWhitelistedDeepLinks.containsKey("host") && mWhitelistedDeepLinks.get("host").contains(appLinkData.getHost());
                boolean isSchemeWhitelisted = mWhitelistedDeepLinks.containsKey("scheme") && mWhitelistedDeepLinks.get("scheme").contains(appLinkData.getScheme());

                if (isHostWhitelisted || isSchemeWhitelisted) {
                    mLog.d("DynamicLink", "whitelisted", appLinkData + "");

                    // No Firebase lookup follows, so the event carries no resolved dynamic URL and
                    // no error.
                    onDynamicLink(appLinkData, null, null);
                    return true;
                }
            }
        }

        return false;
    }

    private void onDynamicLink(Uri launchLink, Uri dynamicUrl, Exception exception) {
        final DynamicLinkEvent event = new DynamicLinkEvent(launchLink, dynamicUrl, exception);

        mListener.onDynamicLinkEvent(event);
    }

    private void querySingular(Uri launchLink) {

    }

    /**
     * Starts an asynchronous Firebase lookup from the intent, or from launchLink when the intent
     * is null; query(Intent) always passes a non-null intent and a null launchLink. On success an
     * event is sent only if the launch URI or the resolved link exists. A failure, whether
     * asynchronous or thrown while starting, is always reported with its exception.
     */
    private void queryFirebase(Intent intent, Uri launchLink) {
        try {
            Task<PendingDynamicLinkData> task = null;

            if (intent != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    // For VIEW intents the launch link becomes the intent's own data URI; for
                    // other actions it stays as passed in.
                    launchLink = intent.getData();
                }
                task = FirebaseDynamicLinks.getInstance().getDynamicLink(intent);
            } else if (launchLink != null) {
                task = FirebaseDynamicLinks.getInstance().getDynamicLink(launchLink);
            }

            if (task != null) {
                // Copied into a final local because launchLink is reassigned above, and the
                // anonymous listeners can capture only effectively final variables.
                final Uri finalLaunchLink = launchLink;
                task
                        .addOnSuccessListener(mActivity, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData data) {
                                Uri dynamicUrl = null;

                                if (data != null) {
                                    dynamicUrl = data.getLink();
                                }

                                // Data is null when the intent carried no dynamic link; if there
                                // is no launch URI either, nothing is reported.
                                if (finalLaunchLink != null || dynamicUrl != null) {
                                    onDynamicLink(finalLaunchLink, dynamicUrl, null);
                                }
                            }
                        })
                        .addOnFailureListener(mActivity, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                onDynamicLink(finalLaunchLink, null, e);
                            }
                        });
            }
        } catch (Exception e) {
            // An exception thrown while getting the instance or starting the task is reported like
            // a failed lookup.
            onDynamicLink(launchLink, null, e);
        }
    }

    @Override
    public void flushData() {
    }

    @Override
    public long getContentCardUnviewedCount() {
        return 0;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> eventData) {
    }

    @Override
    public void logInAppPurchaseInUsd(String productID, Double value, Map<String, Object> additionalData) {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityResume() {
        // Compared by identity: only a different Intent object starts a new query, so resuming
        // with the same intent does nothing.
        Intent newIntent = mActivity.getIntent();
        if (newIntent == mIntent) {
            return;
        }
        mIntent = newIntent;
        query();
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

    /**
     * Queries mIntent unless it is the same object as the last intent queried by any instance. The
     * shared reference is updated before the query runs. For example, setting a listener twice
     * with an unchanged intent queries only the first time.
     */
    public void query() {
        final WeakReference<Intent> lastIntentRef = DynamicLinkImpl.mLastIntent;
        final Intent prevIntent = null == lastIntentRef ? null : lastIntentRef.get();
        if (mIntent != prevIntent) {
            mLastIntent = new WeakReference<>(mIntent);
            query(mIntent);
        } else {
            mLog.d("DynamicLink", "m", "intent is the same as previous one");
        }
    }

    /**
     * Logs the intent, then either handles it from the whitelist or hands it to Firebase. A null
     * intent produces no event.
     */
    public void query(Intent intent) {
        mLog.d("DynamicLink", "intent", intent + "");

        // First check if the deep link is whitelisted. If so, skip the rest of the process.
        if (handleWhitelistedDeepLink(intent)) {
            return;
        }

        if (intent != null) {
            if (mType == null || "firebase".equals(mType)) {
                queryFirebase(intent, null);
            } else {
                // Reported through the listener instead of thrown, with neither URI set.
                onDynamicLink(null, null, new Exception("ConfigError: Unsupported type"));
            }
        }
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

    @Override
    public void setMarketingListener(IMarketingListener listener) {
        // A null listener is replaced by NullMarketingListener and starts no query. A non-null one
        // triggers query(), so a waiting launch link is delivered to it.
        mListener = listener != null ? listener : NullMarketingListener.INSTANCE;
        if (listener != null) {
            query();
        }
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

    @Override
    public void setUserID(String userID) {
    }

    @Override
    public void setUserSocialData(Map<String, Object> data, String namespace) {
    }

    @Override
    public void showContentCards(String title) {
    }

    /**
     * Replaces, per key, any values stored earlier for that key. Keys absent from the argument
     * keep their old sets, duplicate values collapse in the set, and a null map is ignored.
     */
    public void whitelistDeepLinks(Map<String, List<String>> legitDeepLinks) {
        if (null != legitDeepLinks) {
            for (String key : legitDeepLinks.keySet()) {
                mWhitelistedDeepLinks.put(key, new HashSet<String>());
                for (String value : legitDeepLinks.get(key)) {
                    mWhitelistedDeepLinks.get(key).add(value);
                }
            }
        }
    }
}
