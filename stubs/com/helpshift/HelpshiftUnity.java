// Stand-in for Helpshift's Unity bridge: logs the push data it is given.
package com.helpshift;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class HelpshiftUnity {
    public static void handlePush(Context context, Map data) {
        Log.i("HelpshiftUnity", "push handled: " + data);
    }
}
