package csdk.gluads;

import android.app.Activity;
import android.app.ProgressDialog;

import csdk.gluads.util.Common;

import java.util.concurrent.Callable;

/** A progress dialog over the caller's activity while a network fetches its content. */
public class LoadingScreen {
    private final Callable<Activity> mActivityGetter;
    private volatile ProgressDialog mDialog;

    public LoadingScreen(Callable<Activity> activityGetter) {
        mActivityGetter = activityGetter;
    }

    /** Call on the UI thread. */
    @SuppressWarnings("deprecation")
    public void show() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(Common.call(mActivityGetter));
            mDialog.setIndeterminate(true);
            mDialog.setMessage("Loading...");
        }
        mDialog.show();
    }

    public void dismiss() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /** True once the dialog was made by a first show. */
    public boolean isInitialized() {
        return mDialog != null;
    }
}
