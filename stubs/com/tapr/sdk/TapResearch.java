// Stand-in for TapResearch's SDK entry point (the network is not rebuilt): a placement answers
// with code -1 until a user id is set, then has a wall when its id was registered with
// addSurveyWall (as on TapResearch's dashboard), else an error message.
package com.tapr.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TapResearch {
    private static final TapResearch sInstance = new TapResearch();
    private final Set<String> mSurveyWalls = new CopyOnWriteArraySet<>();
    private volatile String mUserId;

    public static TapResearch getInstance() {
        return sInstance;
    }

    public void addSurveyWall(String placementIdentifier) {
        mSurveyWalls.add(placementIdentifier);
    }

    public void setUniqueUserIdentifier(String userId) {
        mUserId = userId;
    }

    public String getUniqueUserIdentifier() {
        return mUserId;
    }

    public void initPlacement(final String placementIdentifier, final PlacementListener listener) {
        final TRPlacement placement;
        if (mUserId == null) {
            placement = new TRPlacement(placementIdentifier, -1, false, "SDK not ready");
        } else if (mSurveyWalls.contains(placementIdentifier)) {
            placement = new TRPlacement(placementIdentifier, 1, true, null);
        } else {
            placement = new TRPlacement(placementIdentifier, 0, false, "No survey wall for " + placementIdentifier);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPlacementReady(placement);
            }
        });
    }
}
