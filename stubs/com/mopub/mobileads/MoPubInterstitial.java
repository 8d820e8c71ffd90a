// Stand-in for MoPub's MoPubInterstitial (the ad network is not rebuilt): load() fills the ad units
// registered with addFilledAdUnit, as MoPub's dashboard would, else fails with NO_FILL; show()
// reports the ad shown and emits one impression. The user's click and close are played by
// clickOnScreenAd and closeOnScreenAd.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MoPubInterstitial {
    private static final Set<String> sFilledAdUnits = new CopyOnWriteArraySet<>();
    private static MoPubInterstitial sOnScreen;

    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static void addFilledAdUnit(String adUnitId) {
        sFilledAdUnits.add(adUnitId);
    }

    /**
     * Ignored here; MoPub passes local extras on to the mediation adapters.
     */
    public void setLocalExtras(Map<String, Object> localExtras) {
    }

    /**
     * Ignored here; MoPub sends keywords with the ad request for targeting.
     */
    public void setKeywords(String keywords) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mReady = sFilledAdUnits.contains(mAdUnitId);
        if (mListener == null) {
            return;
        }
        if (mReady) {
            mListener.onInterstitialLoaded(this);
        } else {
            mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        if (!mReady) {
            return;
        }
        mReady = false;
        sOnScreen = this;
        if (mListener != null) {
            mListener.onInterstitialShown(this);
        }
        ImpressionsEmitter.send(mAdUnitId, new ImpressionData(mAdUnitId));
    }

    public static void clickOnScreenAd() {
        if (sOnScreen != null && sOnScreen.mListener != null) {
            sOnScreen.mListener.onInterstitialClicked(sOnScreen);
        }
    }

    public static void closeOnScreenAd() {
        MoPubInterstitial ad = sOnScreen;
        sOnScreen = null;
        if (ad != null && ad.mListener != null) {
            ad.mListener.onInterstitialDismissed(ad);
        }
    }

    public void destroy() {
        mReady = false;
        mListener = null;
    }
}
