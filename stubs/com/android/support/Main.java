// Stand-in for com.android.support.Main, a start hook the activity calls first: logs the context.
package com.android.support;

import android.content.Context;
import android.util.Log;

public class Main {
    public static void Start(Context context) {
        Log.i("Main", "Start " + context.getClass().getName());
    }
}
