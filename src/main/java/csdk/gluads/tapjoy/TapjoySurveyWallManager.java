/*
 * Connects Tapjoy survey-wall placements to the IAdvertising interface. load reports loadStarted
 * and loadFinished at once and isLoaded always returns true, so the real work happens in show.
 * show maps the app placement to a Tapjoy placement id, falling back to a default, and requires a
 * user id. It then shows the loading screen on the UI thread and requests content, and
 * TapjoyListener turns the Tapjoy callbacks into showStarted, showFinished and clicked events.
 * User ids reach Tapjoy through tasks on a single-thread executor, which block on mLock while the
 * connecting flag set by onConnectStateChange is true.
 */
package csdk.gluads.tapjoy;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class TapjoySurveyWallManager implements IAdvertising, TapjoyConnectState.Listener {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Object mLock = new Object();
    /**
     * Never holds null: setAdvertisingListener swaps in NullAdvertisingListener for null, so every
     * call site can use get().onPlacementEvent without a check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    /**
     * Filled once from the constructor argument; lookups that miss fall back to
     * mDefaultPlacementId.
     */
    private final Map<String, String> mPlacementToPlacementId = Common.createMap();
    private final String mDefaultPlacementId;
    private final LoadingScreen mLoadingScreen;
    /**
     * One shared map that tags events with mediationNetwork=tapjoy; the clicked event and the
     * empty-user-id error pass null instead.
     */
    private final Map<String, Object> mExtra;
    /**
     * Holds the latest non-empty id or null; show refuses to request content while it is null or
     * empty.
     */
    private final AtomicReference<String> mUserIdentifier;
    /**
     * A single thread, so user-id tasks run one at a time in submission order and the last id
     * submitted is the last one handed to Tapjoy.
     */
    private final Executor mUserIdExecutor = Executors.newSingleThreadExecutor();

    /**
     * Read and written only inside synchronized(mLock). It starts false, so a task submitted
     * before any connect-state change does not wait.
     */
    private boolean mTapjoyIsConnecting;

    /**
     * A new instance is made per show call and carries the app placement name, so events report
     * the app's name rather than the Tapjoy one.
     */
    private class TapjoyListener implements TJPlacementListener {

        private final String mPlacement;

        public TapjoyListener(String placement) {
            mPlacement = placement;
        }

        @Override
        public void onRequestSuccess(final TJPlacement placement) {
            // No content is handled as a request failure with code 0, so the caller gets
            // showStarted carrying an exception.
            if (placement.isContentAvailable()) {
                // loading screen was already closed before the content arrived: treat as dismissed
                if(mLoadingScreen.isInitialized() && !mLoadingScreen.isShowing()) {
                    onContentDismiss(placement);
                } else {
                    placement.showContent();
                }
            } else {
                onRequestFailure(placement, new TJError(0, "Content is not available for " + placement.getName()));
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError tjError) {
            // The loading screen is closed before reporting so it does not stay up; failures are
            // reported as a showStarted event that carries the exception.
            mLoadingScreen.dismiss();
            Exception e = new Exception(tjError.message);
            mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement.getName(), "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mPlacement, "showStarted", e, mExtra));
        }

        @Override
        public void onContentReady(TJPlacement placement) {
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            // The content is on screen, so the loading screen is closed and success is reported as
            // showStarted with no error.
            mLoadingScreen.dismiss();
            mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mPlacement, "showStarted", null, mExtra));
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mPlacement, "showFinished", null, mExtra));
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String itemId, int quantity) {
        }

        @Override
        public void onClick(TJPlacement placement) {
            // Unlike the other events, this one sends null extra, so it carries no
            // mediationNetwork tag.
            mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", mPlacement, "clicked", null, null));
        }
    }

    public TapjoySurveyWallManager(Map<String, String> placementToPlacementId, String defaultPlacementId, LoadingScreen loadingScreen) {
        mPlacementToPlacementId.putAll(placementToPlacementId);
        mDefaultPlacementId = defaultPlacementId;
        mLoadingScreen = loadingScreen;
        mExtra = Common.createMap();
        mExtra.put("mediationNetwork", "tapjoy");
        // Starts null, so show fails until setUserIdentifier or internal_setGemsData supplies an
        // id.
        mUserIdentifier = new AtomicReference<>(null);
    }

    // Waits in the background until Tapjoy has finished connecting, then sets the user id.
    private class ConnectStateAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... idValue) {
            // The loop re-checks the flag after each wake, so a wake while connecting is still
            // true keeps the task waiting. wait releases mLock, so onConnectStateChange can enter
            // and clear the flag.
            synchronized(mLock) {
                while (mTapjoyIsConnecting) {
                    try {
                        mLog.d("SURVEY_WALL", "l", "tapjoy", "m", "Wait for Tapjoy to connect");
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the loop goes on, so the task still
                        // waits until the flag clears.
                        mLog.d("SURVEY_WALL", "l", "tapjoy", "InterruptedException", e.getMessage());
                    }
                }
            }
            return idValue[0];
        }

        @Override
        protected void onPostExecute(String userId) {
            mLog.d("SURVEY_WALL", "l", "tapjoy", "m", "Tapjoy setUserID");
            // onPostExecute runs on the main thread, so setUserID is called there, only after the
            // background wait has ended.
            Tapjoy.setUserID(userId);
        }
    }

    @Override
    public void load(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mLog.d("SURVEY_WALL.LOAD", "l", "tapjoy", "placement", placement);
        // Tapjoy is not contacted here; content is fetched only in show, so both events fire back
        // to back.
        mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "loadStarted", null, mExtra));
        mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "loadFinished", null, mExtra));
    }

    @Override
    public boolean isLoaded(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return true;
    }

    @Override
    public void show(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mLog.d("SURVEY_WALL.SHOW", "l", "tapjoy", "placement", placement);
        // For example, with mapping {"wall":"abc"}, show("wall") uses "abc", while an unmapped
        // name uses mDefaultPlacementId; if that is also empty, the call fails below.
        String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);
        if (TextUtils.isEmpty(placementId)) {
            mLoadingScreen.dismiss();
            Exception e = new IllegalArgumentException("No mapping for " + placement);
            mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement, "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "showStarted", e, mExtra));
            return;
        }

        String userIdentifier = mUserIdentifier.get();
        // This branch sends the error event with null extra and leaves the loading screen
        // untouched; no content request is made.
        if (TextUtils.isEmpty(userIdentifier)) {
            Exception e = new IllegalArgumentException("UserId is empty.");
            mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement, "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placement, "showStarted", e, null));
            return;
        }

        // Posted to the UI thread without waiting, so the content request below may start before
        // the screen appears; the listener callbacks close it.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.show();
            }
        });
        TJPlacement targeted = Tapjoy.getPlacement(placementId, new TapjoyListener(placement));
        targeted.requestContent();
    }

    @Override
    public void discard(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void onPause() {
        // Sessions are touched only while connected, so a pause before the connect finishes does
        // nothing.
        if(Tapjoy.isConnected()) {
            Tapjoy.endSession();
        }
    }

    @Override
    public void onResume() {
        if(Tapjoy.isConnected()) {
            Tapjoy.startSession();
        }
    }

    @Override
    public void destroy() {
        // Clearing the connecting flag wakes any blocked user-id tasks, so they finish and pass
        // their ids to Tapjoy.
        onPause();
        setAdvertisingListener(null);
        onConnectStateChange(false);
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        mLog.d("SURVEY_WALL.UPDATE.USER_ID", "l", "tapjoy", "userId", userIdentifier);
        if (TextUtils.isEmpty(userIdentifier)) {
            mUserIdentifier.set(null);
            return;
        }
        // Stored before the task is queued, so show accepts the id at once even though Tapjoy
        // receives it only after the connect wait.
        mUserIdentifier.set(userIdentifier);
        // Every non-empty id starts a new task. Each one waits for the connect and then calls
        // Tapjoy.setUserID. They run in order on their own thread, so the wait stalls no other
        // AsyncTask of the app.
        new ConnectStateAsyncTask().executeOnExecutor(mUserIdExecutor, userIdentifier);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> customProperties) {
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> gemsDataExtra) {
        mLog.d("SURVEY_WALL.UPDATE.GEMSDATA", "l", "tapjoy", "gemsData", gemsData);
        // Gems data is base64-encoded and then follows the user-id path; an empty result clears
        // the stored id.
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
    public void onConnectStateChange(boolean isConnecting) {
        mLog.d("SURVEY_WALL", "l", "tapjoy", "Tapjoy is connecting", isConnecting);
        // notifyAll runs only when connecting ends; setting the flag to true just makes later
        // tasks wait.
        synchronized(mLock) {
            mTapjoyIsConnecting = isConnecting;
            if (!mTapjoyIsConnecting) {
                mLock.notifyAll();
            }
        }
    }

    @Override
    public void onAdvertisementImpression(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String providerName, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }
}
