/*
 * Routes each incoming FCM message. Braze gets the first chance to handle it, and only when Braze
 * declines and the data field origin is "helpshift" is the data passed to Helpshift. The message
 * then always goes to the ListenerService superclass, whether or not either SDK handled it.
 */
package com.nordanix.dashtown.service;

import android.util.Log;

import com.appboy.AppboyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.helpshift.HelpshiftUnity;

import java.util.Map;

public class DashTownFirebaseMessagingService extends ListenerService {
    /**
     * Tag for every log line in this service, not only the Helpshift ones.
     */
    private final static String TAG = "Helpshift Native";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "DashTownFirebaseMessagingService.onMessageReceived, from: " + from + ", data: " + data);

        String origin = data.get("origin");
        if (origin != null) {
            Log.d(TAG, "DashTownFirebaseMessagingService.onMessageReceived, origin: " + origin);
        }

        if (!AppboyFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
            if (origin != null && origin.equals("helpshift")) {
                Log.d(TAG, "DashTownFirebaseMessagingService: Helpshift Notification received");
                HelpshiftUnity.handlePush(this, data);
            }
        }

        super.onMessageReceived(remoteMessage);
    }
}
