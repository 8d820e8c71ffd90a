// Stand-in for AWS Pinpoint's NotificationClient: a push whose data has "pinpoint." keys is posted
// as a notification on the given channel (title and body from pinpoint.notification.title/body);
// any other push is not handled.
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationClient {
    /**
     * The real PushResult has more values, such as SILENT, OPTED_OUT and APP_IN_FOREGROUND. This
     * stub posts a notification for any Pinpoint push, even while the app is in the foreground.
     */
    public enum PushResult { POSTED_NOTIFICATION, NOT_HANDLED }

    private final Context mContext;
    private final String mAppId;
    private int mNextId;

    public NotificationClient(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public PushResult handleNotificationReceived(NotificationDetails details) {
        boolean pinpoint = false;
        for (String key : details.data.keySet()) {
            pinpoint |= key.startsWith("pinpoint.");
        }
        if (!pinpoint) {
            return PushResult.NOT_HANDLED;
        }
        Intent open = new Intent(details.intentAction).setPackage(mContext.getPackageName())
                .putExtra("pinpoint.appId", mAppId);
        Notification notification = new Notification.Builder(mContext, details.channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(details.data.get("pinpoint.notification.title"))
                .setContentText(details.data.get("pinpoint.notification.body"))
                .setContentIntent(PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(++mNextId, notification);
        return PushResult.POSTED_NOTIFICATION;
    }
}
