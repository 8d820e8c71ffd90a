// Stand-in for Tapjoy's SDK entry point (the network is not rebuilt): keeps the user id, the
// connected flag set by connect, and whether a session is running.
package com.tapjoy;

import android.content.Context;

public class Tapjoy {
    private static volatile String sUserId;
    private static volatile boolean sConnected;
    private static volatile boolean sInSession;

    public static void connect(Context context, String sdkKey) {
        sConnected = true;
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setUserID(String userId) {
        sUserId = userId;
    }

    public static String getUserID() {
        return sUserId;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void startSession() {
        sInSession = true;
    }

    public static void endSession() {
        sInSession = false;
    }

    public static boolean isInSession() {
        return sInSession;
    }
}
