/*
 * Adapts MoPub interstitial ads to the IAdvertising interface by mapping placement names to ad
 * unit ids and reporting each ad's lifecycle as PlacementEvents to a replaceable listener. load
 * builds and caches one MoPubInterstitial per placement on the UI thread, with a listener that
 * reports load results. show swaps in a second listener that reports display, click and dismissal,
 * and records which placement is on screen. showStarted comes either from onInterstitialShown or,
 * when impression data sending is on, from a global impression listener registered in the
 * constructor, so the two paths share the showing flags. destroy unregisters that listener and
 * destroys every cached interstitial, and most other interface methods do nothing.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MoPubInterstitialManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Invoked through Common.call each time a new interstitial is built, so the Activity is
     * fetched fresh per load.
     */
    private final Callable<Activity> mActivityGetter;
    /**
     * Own copy of the caller's map; a placement missing from it falls back to mDefaultAdId in
     * load.
     */
    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdId;
    /**
     * One interstitial per placement; written inside UI-thread runnables but also read by isLoaded
     * from the caller's thread, hence the concurrent map.
     */
    private final Map<String, MoPubInterstitial> mInterstitials;
    /**
     * Passed to every interstitial via setLocalExtras, carrying the kill switch, debug and custom
     * settings under fixed keys.
     */
    private final Map<String, Object> mLocalExtras;
    /**
     * Never holds null, because setAdvertisingListener and destroy substitute
     * NullAdvertisingListener, so get() results are used unchecked.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    /**
     * Base extras attached to every event; onShowStarted copies it instead of changing it.
     */
    private final Map<String, Object> mExtra;
    /**
     * When true, onInterstitialShown stays silent and showStarted waits for the impression
     * callback so impression data can be attached.
     */
    private boolean mShouldSendImpressionData;
    /**
     * Set by show and cleared by show failure, click and dismissal; the impression listener only
     * reports while this is true.
     */
    private AtomicBoolean mShowingAd;
    /**
     * Starts out null and is reset to "" rather than null; onShowStarted ignores both.
     */
    private AtomicReference<String> mShowingPlacement;
    private ImpressionListener mImpressionListener;

    public MoPubInterstitialManager(Callable<Activity> activity, final Map<String, String> placementToId, final String defaultId, KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings, boolean sendImpressionData) {
        this.mActivityGetter = activity;
        this.mPlacementToAdUnitId = Common.createMap();
        this.mPlacementToAdUnitId.putAll(placementToId);
        this.mDefaultAdId = defaultId;
        this.mInterstitials = new ConcurrentHashMap<>();
        this.mLocalExtras = Common.createMap();
        this.mLocalExtras.put("kill-switch", killSwitch);
        this.mLocalExtras.put("debug-settings", debugSettings);
        this.mLocalExtras.put("custom-settings", customSettings);
        this.mExtra = Common.createMap();
        this.mExtra.put("mediationNetwork", "moPub");
        this.mShouldSendImpressionData = sendImpressionData;
        this.mShowingAd = new AtomicBoolean(false);
        this.mShowingPlacement = new AtomicReference<>();
        this.mImpressionListener = new MoPubImpressionListener();
        // The emitter is global, so this listener receives impressions for any ad unit until
        // destroy removes it.
        ImpressionsEmitter.addListener(this.mImpressionListener);
    }

    @Override
    public void load(@NonNull final String type, @NonNull final String placement, @Nullable final Map<String, Object> data) {
        // Example: a placement absent from the map resolves to mDefaultAdId; if that is also null
        // or empty, the load fails at once below.
        final String adId = Common.get(this.mPlacementToAdUnitId, placement, this.mDefaultAdId);
        if (TextUtils.isEmpty(adId)) {
            final IllegalArgumentException e = new IllegalArgumentException("No mapping for " + placement + ".");
            mLog.e("INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub", "e", e);
            // The failure is reported as loadStarted with an exception, synchronously on the
            // caller's thread, and no interstitial is created.
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadStarted", e, mExtra));
        }
        else {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    MoPubInterstitial interstitial = mInterstitials.get(placement);
                    if (interstitial != null) {
                        // A cached ad that is already ready is reused, reporting loadFinished
                        // without a new request.
                        if (interstitial.isReady()) {
                            mLog.d("INTERSTITIAL.LOAD.OK", "n", placement, "l", "moPub");
                            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadFinished", null, mExtra));
                            return;
                        }
                        // A cached but not-ready interstitial is destroyed and replaced, so a
                        // repeated load restarts the request.
                        interstitial.destroy();
                    }
                    interstitial = new MoPubInterstitial(Common.call(mActivityGetter), adId);
                    interstitial.setLocalExtras(mLocalExtras);
                    String keywords = Common.get(data, "keywords");
                    if (!TextUtils.isEmpty(keywords)) {
                        interstitial.setKeywords(keywords);
                    }

                    // Listener is attached and the instance cached before load() is called, so
                    // isLoaded and show see the new object and loadStarted is emitted before the
                    // request starts.
                    interstitial.setInterstitialAdListener(new LoadInterstitialAdListener(placement));
                    mInterstitials.put(placement, interstitial);
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadStarted", null, mExtra));
                    interstitial.load();
                }
            });
        }
    }

    @Override
    public void show(@NonNull final String type, @NonNull final String placement, @Nullable Map<String, Object> data) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                MoPubInterstitial interstitial = mInterstitials.get(placement);
                // Missing or not-ready ads report showStarted with an exception and leave the
                // showing flags untouched.
                if (interstitial == null || !interstitial.isReady()) {
                    IllegalStateException e = new IllegalStateException("Not ready");
                    mLog.e("INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "e", e);
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "showStarted", e, mExtra));
                    return;
                }
                // Flags are set before show() so an impression arriving during display can be
                // attributed to this placement.
                mShowingAd.set(true);
                mShowingPlacement.set(placement);
                // Replaces the load listener, so later failures are reported as showFinished
                // instead of loadFinished.
                interstitial.setInterstitialAdListener(new ShowInterstitialAdListener(placement));
                interstitial.show();
            }
        });
    }

    @Override
    public void discard(@NonNull String type, @NonNull String placement, @Nullable Map<String, Object> data) {
        // ignore
    }

    @Override
    public boolean isLoaded(@NonNull String type, @NonNull String placement, @Nullable Map<String, Object> data) {
        // Null placement yields false even though the parameter is marked non-null.
        boolean loaded = false;
        if (placement != null) {
            MoPubInterstitial interstitial = mInterstitials.get(placement);
            if (interstitial != null && interstitial.isReady()) {
                loaded = true;
            }
            return loaded;
        }
        return loaded;
    }

    @Override
    public void onPause() {
        // ignore
    }

    @Override
    public void onResume() {
        // ignore
    }

    @Override
    public void setUserIdentifier(@Nullable String userId, @Nullable Map<String, Object> userData) {
        // ignore
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> info) {
        // ignore
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void destroy() {
        // Listener is reset first so callbacks arriving during teardown reach the null listener.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        ImpressionsEmitter.removeListener(this.mImpressionListener);
        this.mImpressionListener = null;
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Destruction runs on the UI thread like creation; the map is cleared afterwards
                // so later loads start from scratch.
                Iterator<MoPubInterstitial> it = mInterstitials.values().iterator();
                while (it.hasNext()) {
                    MoPubInterstitial interstitial = it.next();
                    interstitial.destroy();
                }
                mInterstitials.clear();
            }
        });
    }

    @Override
    public Reward getReward(@NonNull String type, @NonNull String placement) {
        // Ignore
        return null;
    }

    @Override
    public void onAdvertisementClick(@NonNull String type, @NonNull String placement, @Nullable Map<String, Object> data) {
        // Ignore
    }

    @Override
    public void onAdvertisementImpression(@NonNull String type,@NonNull String placement, @Nullable Map<String, Object> data) {
        // Ignore
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        // Ignore
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
        // Ignore
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        // Ignore
    }

    private void onShowStarted(String placement, Map<String, Object> impressionData) {
        // Covers the null initial value and the "" written when a show ends; nothing is reported
        // then.
        if (TextUtils.isEmpty(placement)) {
            return;
        }
        // Fresh map so impression fields never leak into mExtra; impression keys are merged last
        // and so override base keys of the same name.
        Map<String, Object> extras = Common.createMap();
        extras.putAll(mExtra);
        if (impressionData != null) {
            mLog.d("INTERSTITIAL.IMPRESSION.DATA", "n", placement, "d", impressionData);
            extras.putAll(impressionData);
        }
        mLog.d("INTERSTITIAL.SHOW.START", "n", placement, "l", "moPub");
        mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "showStarted", null, extras));
    }

    /**
     * Does not compare adUnitId with the showing ad's id, so any impression while mShowingAd is
     * true is reported for mShowingPlacement.
     */
    private class MoPubImpressionListener implements ImpressionListener {

        @Override
        public void onImpression(@NonNull String adUnitId, @Nullable ImpressionData impressionData) {
            if (mShowingAd.get() && mShouldSendImpressionData) {
                if (impressionData == null) {
                    onShowStarted(mShowingPlacement.get(), null);
                    return;
                }
                // The impression's JSON form is converted to a map and merged into the showStarted
                // extras.
                onShowStarted(mShowingPlacement.get(), JsonUtil.toMap(impressionData.getJsonRepresentation()));
            }
        }
    }

    /**
     * Installed by show; handles display-time callbacks for one placement and clears the shared
     * showing state when a display ends.
     */
    private class ShowInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {

        private final String mPlacement;

        public ShowInterstitialAdListener(String mPlacement) {
            this.mPlacement = mPlacement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            // Show failure ends the display state and reports showFinished carrying the error code
            // as an exception.
            mShowingAd.set(false);
            mShowingPlacement.set("");
            Exception e = new Exception("Failed to show ad: " + moPubErrorCode.toString());
            mLog.d("INTERSTITIAL.SHOW.START", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showFinished", e, mExtra));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
            // With impression data enabled, showStarted is reported by the impression listener instead
            if (mShouldSendImpressionData) {
                return;
            }
            // Without impression data, showStarted is reported here with only the base extras.
            onShowStarted(mPlacement, null);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
            // Clicking also clears the showing flags, so an impression arriving afterwards is not
            // reported.
            mShowingAd.set(false);
            mShowingPlacement.set("");
            mLog.d("INTERSTITIAL.CLICK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "clicked", null, mExtra));
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
            // Dismissal is the normal end of a show, reported as showFinished with no error.
            mShowingAd.set(false);
            mShowingPlacement.set("");
            mLog.d("INTERSTITIAL.DISMISS", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showFinished", null, mExtra));
        }
    }

    /**
     * Installed by load; only loaded and failed matter here, since show replaces this listener
     * before display.
     */
    private class LoadInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {
        public final String mPlacement;

        public LoadInterstitialAdListener(String mPlacement) {
            this.mPlacement = mPlacement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            mLog.d("INTERSTITIAL.LOAD.OK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "loadFinished", null, mExtra));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {

        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            // The failed interstitial stays cached but not ready, so the next load destroys and
            // replaces it.
            Exception e = new Exception("Failed to load ad: " + moPubErrorCode.toString());
            mLog.e("INTERSTITIAL.LOAD.ERROR", "n", mPlacement, "l", "moPub", "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "loadFinished", e, mExtra));
        }
    }
}
