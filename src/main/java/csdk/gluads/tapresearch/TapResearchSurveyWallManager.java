/*
 * Connects TapResearch survey walls to IAdvertising. load maps the app placement to a TapResearch
 * placement id, falling back to a default, and requires a user id before asking the SDK to set up
 * the placement. TapResearchPlacementListener caches a ready TRPlacement in mTRPlacementMapping
 * and reports loadFinished, with an exception when it fails. isLoaded and show read that cache, so
 * show succeeds only after a successful load for the same id. TapResearchSurveyListener closes the
 * loading screen and reports showFinished.
 */
package csdk.gluads.tapresearch;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapr.sdk.PlacementListener;
import com.tapr.sdk.SurveyListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TapResearch;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TapResearchSurveyWallManager implements IAdvertising {

	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
	private final AtomicReference<String> mUserIdentifier = new AtomicReference<>(null);
	private final Map<String,String> mPlacementToTRPlacementId = Common.createMap();
	/**
	 * Entries are keyed by the SDK's getPlacementIdentifier, but lookups use the mapped id, so an
	 * entry is found only when the two are equal.
	 */
	private final ConcurrentHashMap<String, TRPlacement> mTRPlacementMapping;
	private final Map<String, Object> mSdkExtra;
	private final String mDefaultPlacementId;
	private final LoadingScreen mLoadingScreen;

	private class TapResearchPlacementListener implements PlacementListener {
		private final String mAppPlacement;

		TapResearchPlacementListener(String appPlacement) {
			mAppPlacement = appPlacement;
		}

		@Override
		public void onPlacementReady(TRPlacement trPlacement) {
			// A placement code of -1 is reported as the SDK not being ready; nothing is cached.
			if(trPlacement.getPlacementCode() == -1) {
                Exception e = new Exception("TapResearch SDK Not Ready");
                mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", mAppPlacement, "e", e);
                mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mAppPlacement, "loadFinished", e, mSdkExtra));
            }
            else if(trPlacement.isSurveyWallAvailable()) {
				// Cached only when a survey wall is available; every failure path leaves no entry,
				// because load removed the old one first.
				mTRPlacementMapping.put(trPlacement.getPlacementIdentifier(), trPlacement);
				mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mAppPlacement, "loadFinished", null, mSdkExtra));
			} else {
				Exception e = new Exception(trPlacement.getPlacementErrorMessage());
				mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", mAppPlacement, "e", e);
				mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mAppPlacement, "loadFinished", e, mSdkExtra));
			}
		}
	}

	private class TapResearchSurveyListener implements SurveyListener {
		private final String mAppPlacement;

		TapResearchSurveyListener(String appPlacement) {
			mAppPlacement = appPlacement;
		}

		@Override
		public void onSurveyWallOpened() {
			// Only the loading screen is closed here, since show has already sent showStarted.
			mLoadingScreen.dismiss();
		}

		@Override
		public void onSurveyWallDismissed() {
			mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mAppPlacement, "showFinished", null, mSdkExtra));
		}
	}

	public TapResearchSurveyWallManager(Map<String, String> placementToTrPlacementId,
			String defaultPlacementId, LoadingScreen loadingScreen) {
		mPlacementToTRPlacementId.putAll(placementToTrPlacementId);
		mTRPlacementMapping = new ConcurrentHashMap<>();
		mSdkExtra = Common.createMap();
		mSdkExtra.put("mediationNetwork", "tapResearch");
		mDefaultPlacementId = defaultPlacementId;
		mLoadingScreen = loadingScreen;
	}

	@Override
	public boolean isLoaded(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
		String trPlacementId = Common.get(mPlacementToTRPlacementId, placement, mDefaultPlacementId);
		TRPlacement trPlacement = Common.get(mTRPlacementMapping, trPlacementId);
		// False when nothing is cached or when the cached placement no longer has a survey wall.
		return null != trPlacement && trPlacement.isSurveyWallAvailable();
	}

	@Override
	public void load(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
		mLog.d("SURVEY_WALL.LOAD", "l", "tapResearch", "placement", placement);
		String trPlacementId = Common.get(mPlacementToTRPlacementId, placement, mDefaultPlacementId);
		if (TextUtils.isEmpty(trPlacementId)) {
			Exception e = new IllegalArgumentException("No mapping for " + placement);
			mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", placement, "e", e);
			// Setup errors are reported as loadStarted carrying the exception, and no loadFinished
			// follows.
			mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "loadStarted", e, mSdkExtra));
			return;
		} else if (TextUtils.isEmpty(mUserIdentifier.get())) {
			Exception e = new IllegalArgumentException("UserId is empty.");
			mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", placement, "e", e);
			mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "loadStarted", e, mSdkExtra));
			return;
		}

		// An available cached placement is reused: loadFinished is sent without a new loadStarted
		// or SDK call.
		if (isLoaded(providerName, placement, extra)) {
			mLog.d("SURVEY_WALL.LOAD.OK", "n", placement, "l",  "tapResearch");
			mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "loadFinished", null, mSdkExtra));
			return;
		}

		// The stale entry is dropped, so isLoaded stays false until the placement callback caches
		// a fresh one.
		mTRPlacementMapping.remove(trPlacementId);
		mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "loadStarted", null, mSdkExtra));
		// The result arrives later through TapResearchPlacementListener, which sends loadFinished.
		TapResearch.getInstance().initPlacement(trPlacementId, new TapResearchPlacementListener(placement));
	}

	@Override
	public void show(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
		mLog.d("SURVEY_WALL.SHOW", "l", "tapResearch", "placement", placement);
		String trPlacementId = Common.get(mPlacementToTRPlacementId, placement, mDefaultPlacementId);
		if (TextUtils.isEmpty(trPlacementId)) {
			mLoadingScreen.dismiss();
			Exception e = new IllegalArgumentException("No mapping for " + placement);
			mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapResearch", "placement", placement, "e", e);
			mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "showStarted", e, mSdkExtra));
			return;
		} else if (!isLoaded(providerName, placement, extra)) {
			mLoadingScreen.dismiss();
			Exception e = new IllegalArgumentException("Not ready");
			mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapResearch", "placement", placement, "e", e);
			mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "showStarted", e, mSdkExtra));
			return;
		}

		Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mLoadingScreen.show();
			}
		});

		// isLoaded has just confirmed an available entry under this id.
		TRPlacement trPlacement = Common.get(mTRPlacementMapping, trPlacementId);
		trPlacement.showSurveyWall(new TapResearchSurveyListener(placement));

		mLog.d("SURVEY_WALL.SHOW.START", "n", placement, "l", "tapResearch");
		// showStarted is sent as soon as the wall is requested, before onSurveyWallOpened fires.
		mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "showStarted", null, mSdkExtra));
	}

	@Override
	public void discard(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
	}

	@Override
	public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
		mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
	}

	@Override
	public void destroy() {
		// Only the listener is reset; cached placements and the user id stay.
		mListener.set(NullAdvertisingListener.INSTANCE);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
		mLog.d("SURVEY_WALL.UPDATE.USER_ID", "l", "tapResearch", "userId", userIdentifier);
		if (TextUtils.isEmpty(userIdentifier)) {
			// The SDK is not told about a cleared id; later loads fail the empty-id check.
			mUserIdentifier.set(null);
			return;
		}
		mUserIdentifier.set(userIdentifier);
		// The full id is kept locally, while TapResearch gets the result of
		// Common.removeRevIDAndSessionIDFromUserID.
		String tapResearchUserId = Common.removeRevIDAndSessionIDFromUserID(userIdentifier);
		TapResearch.getInstance().setUniqueUserIdentifier(tapResearchUserId);
	}


	@Override
	public void setCustomProperties(@Nullable Map<String, Object> customProperties) {
	}

	@Override
	public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> gemsDataExtra) {
		mLog.d("SURVEY_WALL.UPDATE.GEMSDATA", "l", "tapResearch", "gemsData", gemsData);
		// Gems data is base64-encoded and then handled exactly like a user id, including clearing
		// when empty.
		String gemsDataBase64 = GemsDataUtil.base64Encode(gemsData);
		setUserIdentifier(gemsDataBase64, null);
	}

	@Override
	public void internal_updatePrivacyStatus(PrivacyStatus status) {
	}

	@Override
	public void internal_updateRewardList(@NonNull Map<String, Reward> rewardMapping) {
	}

	@Override
	public Reward getReward(@NonNull String providerName, @NonNull String placement) {
		return null;
	}

	@Override
	public void onAdvertisementImpression(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
	}

	@Override
	public void onAdvertisementClick(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
	}

}
