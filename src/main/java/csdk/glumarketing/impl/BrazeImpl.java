/*
 * Adapts the marketing interfaces to the Braze (Appboy) Android SDK: user attributes, aliases,
 * email, subscriptions, events and purchases are checked, logged and forwarded to the SDK instance
 * or its current user. init must run first, because it configures the SDK, installs this object as
 * the in-app message listener and opens the first session. Later lifecycle calls open and close
 * sessions and register the in-app message manager against the stored activity. Several setters
 * skip repeat writes by checking and caching values in the shared preferences, and setUserID
 * clears that cache when the user changes, carrying over only the consent flag.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.IAppboyNavigator;
import com.appboy.configuration.AppboyConfig;
import com.appboy.enums.Gender;
import com.appboy.enums.Month;
import com.appboy.enums.NotificationSubscriptionType;
import com.appboy.models.IInAppMessage;
import com.appboy.models.outgoing.AppboyProperties;
import com.appboy.models.outgoing.FacebookUser;
import com.appboy.models.outgoing.TwitterUser;
import com.appboy.support.AppboyLogger;
import com.appboy.ui.AppboyNavigator;
import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;
import com.appboy.ui.activities.AppboyContentCardsActivity;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.AppboyDefaultInAppMessageManagerListener;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.SharedPreferencesUtil;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrazeImpl extends AppboyDefaultInAppMessageManagerListener implements IMarketing, IMarketingInternal {

    /**
     * Cache key for the digest of the last email sent, which lets setEmail skip an unchanged
     * address without writing the raw email to preferences.
     */
    private static final String HASH_KEY = "##HASH##";

    /**
     * Only stores the configuration, and nothing touches the SDK until init; the listener starts
     * as NullMarketingListener.INSTANCE so callbacks never need a null check.
     */
    public BrazeImpl(Activity activity, String apiKey, String apiEndpoint, String senderID, SharedPreferences preferences, boolean isDebug) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mApiKey = apiKey;
        mApiEndpoint = apiEndpoint;
        mFcmSenderID = senderID;
        mSharedPreferences = preferences;
        mIsDebug = isDebug;
        mDynamicLink = null;
        mListener = NullMarketingListener.INSTANCE;
    }

    // ============================================================================
    // region - Internal Methods
    // ============================================================================
    private Gender convertGenderToBrazeType(String type) {
        // Matching ignores case, so "Male" and "FEMALE" are recognised; empty, null or any other
        // text yields Gender.UNKNOWN.
        final Gender result;

        if (TextUtils.isEmpty(type)) {
            result = Gender.UNKNOWN;
        } else if (type.equalsIgnoreCase("male")) {
            result = Gender.MALE;
        } else if (type.equalsIgnoreCase("female")) {
            result = Gender.FEMALE;
        } else {
            result = Gender.UNKNOWN;
        }

        return result;
    }

    /**
     * Matching is case-sensitive, and "optedOut" and "unsubscribed" both map to UNSUBSCRIBED; the
     * null returned for empty or unknown input makes setSubscriptionStatus log an error and change
     * nothing.
     */
    private static NotificationSubscriptionType convertSubscriptionStatusToBrazeType(final String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        if (TextUtils.equals(type, "optedIn")) {
            return NotificationSubscriptionType.OPTED_IN;
        } else if (TextUtils.equals(type, "subscribed")) {
            return NotificationSubscriptionType.SUBSCRIBED;
        } else if (TextUtils.equals(type, "optedOut") || TextUtils.equals(type, "unsubscribed")) {
            return NotificationSubscriptionType.UNSUBSCRIBED;
        }

        return null;
    }

    /**
     * Callers must first check that the current user exists and that value is non-null, because
     * both are dereferenced here.
     */
    private void doSetBooleanUserAttribute(String key, Boolean value) {
        getBrazeUser().setCustomUserAttribute(key, value.booleanValue());
    }

    /**
     * Copies only String, Long, Double, Boolean and Date values and drops other types without
     * notice, so {"level": 5} with an Integer is lost while 5L is kept; a null map gives empty
     * properties.
     */
    private AppboyProperties getBrazeEventExtras(Map<String, Object> extras) {
        final AppboyProperties result = new AppboyProperties();

        if (extras != null) {
            final Iterator<Map.Entry<String, Object>> iter = extras.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<String, Object> e = iter.next();

                final String key = e.getKey();
                final Object value = e.getValue();

                if (value instanceof String) {
                    result.addProperty(key, (String)value);
                } else if (value instanceof Long) {
                    result.addProperty(key, (Long)value);
                } else if (value instanceof Double) {
                    result.addProperty(key, (Double)value);
                } else if (value instanceof Boolean) {
                    result.addProperty(key, (Boolean)value);
                } else if (value instanceof Date) {
                    result.addProperty(key, (Date)value);
                }
            }
        }

        return result;
    }

    /**
     * The SDK and its current user are fetched afresh on every call rather than held, so later
     * calls follow any changeUser made in setUserID.
     */
    private Appboy getBrazeSdk() {
        return Appboy.getInstance(mContext);
    }

    private AppboyUser getBrazeUser() {
        return getBrazeSdk().getCurrentUser();
    }

    /**
     * Expects day/month/year text; a parse failure is logged and leaves the date of birth
     * unchanged.
     */
    private void setBirthDate(String date) {
        final AppboyUser user = getBrazeUser();
        if (user != null) {
            final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

            try {
                final Date d = df.parse(date);
                final Calendar c = new GregorianCalendar();
                c.setTime(d);

                final int y = c.get(Calendar.YEAR);
                // For "25/12/1990" this gives year 1990, Calendar month 11 (zero-based) and day
                // 25, and 11 is the index that Month.getMonth receives.
                final int m = c.get(Calendar.MONTH);
                final int day = c.get(Calendar.DAY_OF_MONTH);

                user.setDateOfBirth(y,Month.getMonth(m),day);
            } catch (Exception ex) {
                mLog.d(TAG,
                        SET, "BirthDate",
                        "error", ex);
            }
        }
    }


    /**
     * Sends the language only when SharedPreferencesUtil.canSetValue allows it for the cached
     * "language" entry, then records the value so the check can apply to the next call.
     */
    private void setLanguage(String lang) {
        if (SharedPreferencesUtil.canSetValue(mSharedPreferences, "language", lang)) {
            if (getBrazeUser() != null) {
                getBrazeUser().setLanguage(lang);

                // caching
                SharedPreferencesUtil.cacheValue(mSharedPreferences, "language", lang);
            }
        }
    }

    // endregion

    // ============================================================================
    // region - AppboyDefaultInAppMessageManagerListener
    // ============================================================================
    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
        // Passes the message text, plus its extras when present, to the listener before display;
        // returning the superclass result leaves the display decision to the default behaviour.
        final Map<String, Object> data = Common.createMap();
        data.put("message", inAppMessage.getMessage());
        if (inAppMessage.getExtras() != null) {
            data.put("extra", inAppMessage.getExtras());
        }
        mListener.onInAppMessageShow(data);
        return super.beforeInAppMessageDisplayed(inAppMessage);
    }

    // endregion

    // ============================================================================
    // region - Public Methods
    // ============================================================================
    @Override
    public void flushData() {
        // Asks the SDK to send its queued data now; setSubscriptionStatus calls this after each
        // subscription change.
        getBrazeSdk().requestImmediateDataFlush();
    }

    @Override
    public long getContentCardUnviewedCount() {
        return getBrazeSdk().getContentCardUnviewedCount();
    }

    @Override
    public void init(IMarketingInternalCallback callback) {
        // The navigator simply delegates news feed and URI actions to the SDK's default handlers.
        AppboyNavigator.setAppboyNavigator(new IAppboyNavigator() {
            @Override
            public void gotoNewsFeed(Context context, NewsfeedAction action) {
                AppboyNavigator.executeNewsFeedAction(context, action);
            }

            @Override
            public void gotoUri(Context context, UriAction action) {
                AppboyNavigator.executeUriAction(context, action);
            }
        });

        final AppboyConfig.Builder builder = new AppboyConfig.Builder();
        builder.setApiKey(mApiKey);
        // An empty or null endpoint falls back to a fixed default host.
        builder.setCustomEndpoint(TextUtils.isEmpty(mApiEndpoint) ?
                "sdk.iad-03.braze.com" :
                mApiEndpoint);

        // Push registration and automatic push deep link handling are turned on only when a sender
        // ID was supplied.
        if (!TextUtils.isEmpty(mFcmSenderID)) {
            builder.setIsFirebaseCloudMessagingRegistrationEnabled(true);
            builder.setFirebaseCloudMessagingSenderIdKey(mFcmSenderID);
            builder.setHandlePushDeepLinksAutomatically(true);
        }

        final AppboyConfig config = builder.build();
        // Verbose SDK logging is enabled only when the object was built with isDebug.
        if(mIsDebug) {
            AppboyLogger.setLogLevel(Log.VERBOSE);
        }

        Appboy.configure(mContext, config);

        // Subscribes the in-app message manager to SDK events and installs this object as its
        // listener, which routes each message about to be shown through
        // beforeInAppMessageDisplayed.
        AppboyInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(mContext);
        AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(this);

        // Opens the first session and registers the in-app manager against mActivity, the same
        // steps that a later resume performs.
        onApplicationResume();
        mLog.d(TAG, USER_ID, null, "id", getBrazeUser()!=null?getBrazeUser().getUserId():"");

        // Announces completed setup to receivers inside the app through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.nordanix.intent.action.BRAZE_INIT"));

        // advertising id lookup must not run on the main thread
        new Thread(){
            @Override
            public void run() {
                // A null result, from missing Play Services or a failed lookup, leaves the
                // advertising ID unset.
                BrazeUtil.AdvertisingIdInfo info=BrazeUtil.getAdvertisingIdInfo(mContext);
                if(info!=null){
                    getBrazeSdk().setGoogleAdvertisingId(info.advertisingId,info.adTrackingLimited);
                }
            }
        }.start();
    }

    @Override
    public void logEvent(String name, Map<String, Object> extra) {
        mLog.d(TAG, "CUSTOM", "EVENT", "eventName", name, "extra", extra);

        // The call is logged even when the name is empty, but an empty or null name is not sent.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        getBrazeSdk().logCustomEvent(name, getBrazeEventExtras(extra));
    }

    @Override
    public void logInAppPurchaseInUsd(String productID, Double priceInUSD, Map<String, Object> extra) {
        mLog.d(TAG, "PURCHASE", "EVENT", "productId", productID, "price", priceInUSD, "extra", extra);

        if (TextUtils.isEmpty(productID) || priceInUSD == null) {
            return;
        }

        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.99 becomes exactly 0.99
        // rather than its long binary expansion; the flush that follows sends the purchase at
        // once.
        getBrazeSdk().logPurchase(productID, "USD", BigDecimal.valueOf(priceInUSD), getBrazeEventExtras(extra));
        getBrazeSdk().requestImmediateDataFlush();
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onApplicationPause() {
        // Reverses onApplicationResume: it closes the session for mActivity, then unregisters the
        // in-app manager on the UI thread through Common.runOnUIThread.
        getBrazeSdk().closeSession(mActivity);
        Common.runOnUIThread(new Runnable() {
            public void run() {
                AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(mActivity);
            }
        });
    }

    @Override
    public void onApplicationResume() {
        // Opens a session for mActivity and registers the in-app manager on the UI thread through
        // Common.runOnUIThread; onApplicationPause undoes both.
        getBrazeSdk().openSession(mActivity);
        Common.runOnUIThread(new Runnable() {
            public void run() {
                AppboyInAppMessageManager.getInstance().registerInAppMessageManager(mActivity);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Destroy performs the same teardown as a pause: the session is closed and the in-app
        // manager is unregistered.
        onApplicationPause();
    }

    @Override
    public void requestContentCardsRefresh() {
        getBrazeSdk().requestContentCardsRefresh(false);
    }

    @Override
    public void setAlias(String key, String value) {
        // Both parts must be non-empty, and the alias is sent only when
        // SharedPreferencesUtil.canSetValue allows it for this key's cached entry.
        mLog.d(TAG, "SET", "ALIAS", "name", key, "value", value);

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, "USER", null, "e", "Braze user is not created.");
            return;
        }

        // update alias
        if (SharedPreferencesUtil.canSetValue(mSharedPreferences, key, value)) {
            // caching
            SharedPreferencesUtil.cacheValue(mSharedPreferences, key, value);

            // The cache entry is written before the SDK call; addAlias takes the value as the
            // alias name and the key as its label, so key "RevID" with value "abc" adds alias
            // "abc" under label "RevID".
            getBrazeUser().addAlias(value, key);

            // These two alias keys are also mirrored onto the user as string custom attributes.
            if(TextUtils.equals(key, "GluAnalyticsID")||TextUtils.equals(key, "RevID")){
                getBrazeUser().setCustomUserAttribute(key,value);
            }
        }
    }

    /**
     * Stores the handler and whitelists three deep link hosts on it; impl must be non-null,
     * because it is used immediately.
     */
    public void setDynamicLinkImpl(DynamicLinkImpl impl) {
        // whitelist deep link hosts
        mDynamicLink=impl;
        // An anonymous HashMap subclass is filled in its initializer, with the key "host" mapped
        // to the allowed host names.
        mDynamicLink.whitelistDeepLinks(new HashMap<String, List<String>>() {
            {
                put("host", Arrays.asList("purchaseIAP","showConsent","showOfferwall"));
            }
        });
    }

    @Override
    public void setEmail(String email) {
        mLog.d(TAG, SET, EMAIL, "email", email);

        if (TextUtils.isEmpty(email)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        // Only the Common.sha2 digest is cached under HASH_KEY, and the address is sent only when
        // canSetValue accepts that digest.
        final String hash = Common.sha2(email);
        // update email
        if (SharedPreferencesUtil.canSetValue(mSharedPreferences, HASH_KEY, hash)) {
            // caching
            SharedPreferencesUtil.cacheValue(mSharedPreferences, HASH_KEY, hash);
            getBrazeUser().setEmail(email);
        }
    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {
        // A null listener restores the no-op listener, so mListener stays non-null for
        // beforeInAppMessageDisplayed.
        mListener = listener != null ? listener : NullMarketingListener.INSTANCE;
    }

    @Override
    public void setSubscriptionStatus(String type, String status) {
        mLog.d(TAG, UPDATE, SUBSCRIPTION, "channel", type, "status", status);

        // The status is converted before the user check, so an unsupported status is logged even
        // when no user exists.
        final NotificationSubscriptionType subscriptionStatus = convertSubscriptionStatusToBrazeType(status);
        if (subscriptionStatus != null) {
            if (getBrazeUser() == null) {
                mLog.e(TAG, USER, null, "e", "Braze user is not created.");
                return;
            }
            // The channel must be exactly "email" or "pushNotification"; any other channel is
            // ignored without a log, and each match is flushed at once.
            if (TextUtils.equals(type, "email")) {
                getBrazeUser().setEmailNotificationSubscriptionType(subscriptionStatus);
                flushData();
            }
            if (TextUtils.equals(type, "pushNotification")) {
                getBrazeUser().setPushNotificationSubscriptionType(subscriptionStatus);
                flushData();
            }
        } else {
            mLog.e(TAG, UPDATE, SUBSCRIPTION, "v", "failed", "m", "unsupported status message");
        }
    }

    /**
     * The consent keys "hasConsent" and "ccpaOptOut" are cached as the text "true" or "false" and
     * sent only when canSetValue allows it; every other Boolean key is sent on each call.
     */
    @Override
    public void setUserAttribute(String key, Boolean value) {
        mLog.d(TAG, SET, ATTRIBUTE, "key", key, "value", value);

        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        // consent
        if (TextUtils.equals(key,"hasConsent")||TextUtils.equals(key,"ccpaOptOut")){
            final String cache=String.valueOf(value);
            if (SharedPreferencesUtil.canSetValue(mSharedPreferences, key, cache)) {
                // caching
                SharedPreferencesUtil.cacheValue(mSharedPreferences, key, cache);
                doSetBooleanUserAttribute(key, value);
            }
            return;
        }

        doSetBooleanUserAttribute(key,value);
    }

    /**
     * Null and empty checks match the Boolean overload, but no cache is consulted, so each valid
     * call reaches the SDK; the Long overload works the same way.
     */
    @Override
    public void setUserAttribute(String key, Double value) {
        mLog.d(TAG, SET, ATTRIBUTE, "key", key, "value", value);

        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomUserAttribute(key, value.doubleValue());
    }

    @Override
    public void setUserAttribute(String key, Long value) {
        mLog.d(TAG, SET, ATTRIBUTE, "key", key, "value", value);

        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomUserAttribute(key, value.longValue());
    }

    @Override
    public void setUserAttribute(String key, String value) {
        mLog.d(TAG, SET, ATTRIBUTE, "key", key, "value", value);

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        // "language" and "dateOfBirth" go to their own setters instead of becoming custom
        // attributes, and dateOfBirth text must follow dd/MM/yyyy.
        if (TextUtils.equals(key, "language")) {
            setLanguage(value);
        } else if (TextUtils.equals(key, "dateOfBirth")) {
            setBirthDate(value);
        } else {
            getBrazeUser().setCustomUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(String key, String[] value) {
        mLog.d(TAG, SET, ATTRIBUTE, "key", key, "value", value);

        // Only the user's existence is checked here; the key and the array go to the SDK as given.
        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomAttributeArray(key, value);
    }

    @Override
    public void setUserID(String userID) {
        mLog.d(TAG, SET, USER_ID, "id", userID);

        // Returns early when the current user already has this ID, so a repeated call neither
        // flushes nor clears the cache.
        if (getBrazeUser() != null && TextUtils.equals(getBrazeUser().getUserId(), userID)) {
            // no need to reset the same value as user ID
            return;
        }

        // 1. Flush (Send) the data in SDK queue
        getBrazeSdk().requestImmediateDataFlush();

        // 2. Change current user to new user
        getBrazeSdk().changeUser(userID);

        // 3. reset, per-user attributes
        final String consent = SharedPreferencesUtil.getCachedValue(mSharedPreferences,"hasConsent");
        // Clearing after changeUser leaves no cached attribute for the new user; only hasConsent
        // is read back beforehand so that it carries over.
        SharedPreferencesUtil.clearCache(mSharedPreferences);
        if(!TextUtils.isEmpty(consent)){
            // Boolean.valueOf is true only for "true", ignoring case, so the cached text comes
            // back as written; setUserAttribute then sends it to the new user and caches it again
            // if canSetValue allows.
            setUserAttribute("hasConsent",Boolean.valueOf(consent)); // it should setCustomUserAttribute of new User
        }
    }

    @Override
    public void setUserSocialData(Map<String, Object> data, String socialNetwork) {
        mLog.d(TAG, SET, SOCIAL_DATA, "network", socialNetwork, "data", data);

        if (TextUtils.isEmpty(socialNetwork)) {
            mLog.e(TAG, SET, SOCIAL_DATA, "e", "social network is null or empty.");
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e(TAG, USER, null, "e", "Braze user is not created.");
            return;
        }

        // The network name matches without regard to case; Facebook data fills the id, names,
        // email, gender and birthday and leaves the other fields null, with gender text passed
        // through convertGenderToBrazeType.
        if (socialNetwork.equalsIgnoreCase("facebook")) {

            getBrazeUser().setFacebookData(
                    new FacebookUser(
                            ConfigUtil.getString(data, "id"),
                            ConfigUtil.getString(data, "first_name"),
                            ConfigUtil.getString(data, "last_name"),
                            ConfigUtil.getString(data, "email"),
                            null,
                            null,
                            convertGenderToBrazeType(ConfigUtil.getString(data, "gender")),
                            null,
                            null,
                            ConfigUtil.getString(data, "birthday")
                    )
            );
        } else if (socialNetwork.equalsIgnoreCase("twitter")) {
            // The Twitter id and counts are read with ConfigUtil.getInteger, and the remaining
            // fields are read as strings.
            getBrazeUser().setTwitterData(
                    new TwitterUser(
                            ConfigUtil.getInteger(data, "id"),
                            ConfigUtil.getString(data, "screen_name"),
                            ConfigUtil.getString(data, "name"),
                            ConfigUtil.getString(data, "description"),
                            ConfigUtil.getInteger(data, "followers_count"),
                            ConfigUtil.getInteger(data, "friends_count"),
                            ConfigUtil.getInteger(data, "statuses_count"),
                            ConfigUtil.getString(data, "profile_image_url")
                    )
            );
        } else {
            mLog.e(TAG, SET, SOCIAL_DATA, "e", "Unsupported social network.");
        }
    }

    @Override
    public void showContentCards(final String title) {
        // Starts the SDK's content cards screen from mActivity on the UI thread.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, AppboyContentCardsActivity.class);
                mActivity.startActivity(intent);
            }
        });
    }
    // endregion


    private static final String TAG = "BRAZE";
    private static final String SUBSCRIPTION = "SUBSCRIPTION";
    private static final String UPDATE = "UPDATE";
    private static final String USER = "USER";
    private static final String USER_ID = "USER_ID";
    private static final String SOCIAL_DATA = "SOCIAL.DATA";
    private static final String SET = "SET";
    private static final String ATTRIBUTE = "ATTRIBUTE";
    private static final String EMAIL = "EMAIL";
    /**
     * Logger for the debug trace of inputs and the error messages in this class.
     */
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Used to open and close sessions, to register the in-app manager and to launch content cards.
     */
    private final Activity mActivity;
    /**
     * Application context taken from the activity, used to obtain the SDK instance and the
     * broadcast manager.
     */
    private final Context mContext;
    private final String mApiKey;
    private final String mFcmSenderID;
    private final String mApiEndpoint;
    /**
     * Backing store for the value cache used by setAlias, setEmail, setLanguage and the consent
     * attributes; setUserID clears it.
     */
    private final SharedPreferences mSharedPreferences;
    private final boolean mIsDebug;

    /**
     * Null until setDynamicLinkImpl is called.
     */
    private DynamicLinkImpl mDynamicLink;
    private IMarketingListener mListener;
}
