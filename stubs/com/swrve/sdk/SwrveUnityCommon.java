// Stand-in for Swrve's Unity bridge: logs the activity it is given.
package com.swrve.sdk;

import android.app.Activity;
import android.util.Log;

public class SwrveUnityCommon {
    public static void onCreate(Activity activity) {
        Log.i("SwrveUnityCommon", "onCreate " + activity.getClass().getName());
    }
}
