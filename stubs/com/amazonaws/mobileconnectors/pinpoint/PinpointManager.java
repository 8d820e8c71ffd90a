// Stand-in for AWS Pinpoint's PinpointManager (Android mobile connectors): one app's manager with
// its notification client.
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;

public class PinpointManager {
    private final NotificationClient mNotificationClient;

    public PinpointManager(Context context, String appId) {
        mNotificationClient = new NotificationClient(context, appId);
    }

    public NotificationClient getNotificationClient() {
        return mNotificationClient;
    }
}
