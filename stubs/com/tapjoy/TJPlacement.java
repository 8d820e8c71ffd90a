// Stand-in for Tapjoy's TJPlacement (the network is not rebuilt): the request is answered on the
// main thread, with content once Tapjoy.setUserID was called; the content shows nothing, so it is
// dismissed as soon as it is shown.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mContentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mContentAvailable = Tapjoy.getUserID() != null;
                mListener.onRequestSuccess(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return mContentAvailable;
    }

    public void showContent() {
        if (mContentAvailable) {
            mListener.onContentShow(this);
            mListener.onContentDismiss(this);
        }
    }
}
