// Stand-in for Braze's (Appboy's) AppboyLogger: holds the SDK's log level.
package com.appboy.support;

import android.util.Log;

public class AppboyLogger {
    private static int sLogLevel = Log.INFO;

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }
}
