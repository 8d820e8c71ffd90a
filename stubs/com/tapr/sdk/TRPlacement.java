// Stand-in for TapResearch's TRPlacement (the network is not rebuilt): the wall shows nothing, so
// it opens and is dismissed on the main thread right after.
package com.tapr.sdk;

import android.os.Handler;
import android.os.Looper;

public class TRPlacement {
    private final String mIdentifier;
    private final int mCode;
    private final boolean mAvailable;
    private final String mErrorMessage;

    TRPlacement(String identifier, int code, boolean available, String errorMessage) {
        mIdentifier = identifier;
        mCode = code;
        mAvailable = available;
        mErrorMessage = errorMessage;
    }

    public String getPlacementIdentifier() {
        return mIdentifier;
    }

    public int getPlacementCode() {
        return mCode;
    }

    public boolean isSurveyWallAvailable() {
        return mAvailable;
    }

    public String getPlacementErrorMessage() {
        return mErrorMessage;
    }

    public void showSurveyWall(final SurveyListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSurveyWallOpened();
                listener.onSurveyWallDismissed();
            }
        });
    }
}
