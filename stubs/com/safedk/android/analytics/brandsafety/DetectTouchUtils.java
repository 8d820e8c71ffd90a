// Stand-in for SafeDK's touch detection: logs each touch it is given.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String packageName, MotionEvent event) {
        Log.i("DetectTouchUtils", packageName + " touch " + event);
    }
}
