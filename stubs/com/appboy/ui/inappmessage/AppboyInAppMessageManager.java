// Stand-in for Braze's (Appboy's) AppboyInAppMessageManager: messages added while subscribed wait
// for a registered activity, then each is offered to the listener, which shows, delays or drops it.
package com.appboy.ui.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.listeners.AppboyDefaultInAppMessageManagerListener;

import java.util.ArrayDeque;
import java.util.Queue;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();
    private final Queue<IInAppMessage> mPending = new ArrayDeque<>();
    private AppboyDefaultInAppMessageManagerListener mListener = new AppboyDefaultInAppMessageManagerListener();
    private boolean mSubscribed;
    private Activity mActivity;

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void ensureSubscribedToInAppMessageEvents(Context context) {
        mSubscribed = true;
    }

    public synchronized void setCustomInAppMessageManagerListener(AppboyDefaultInAppMessageManagerListener listener) {
        mListener = listener;
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        mActivity = activity;
        displayPending();
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    /** A message from the server; ignored until the manager is subscribed. */
    public synchronized void addInAppMessage(IInAppMessage message) {
        if (mSubscribed) {
            mPending.add(message);
            displayPending();
        }
    }

    private void displayPending() {
        // Drains the whole queue while an activity is registered; Braze shows one message at a
        // time and waits for it to close.
        while (mActivity != null && !mPending.isEmpty()) {
            InAppMessageOperation operation = mListener.beforeInAppMessageDisplayed(mPending.peek());
            if (operation == InAppMessageOperation.DISPLAY_LATER) {
                return;
            }
            IInAppMessage message = mPending.poll();
            if (operation == InAppMessageOperation.DISPLAY_NOW) {
                // Only logged; Braze inflates the message's view in the registered activity.
                Log.i("Appboy", "in-app message shown: " + message.getMessage());
            }
        }
    }
}
