package com.nordanix.plugins.gluanalytics;

/** Implemented by the game; receives what GluFirebase learns asynchronously. */
public interface IAnalyticsCallback {
    /** The Firebase Cloud Messaging registration token of this device. */
    void setPushToken(String token);
}
