// Stand-in for Braze's (Appboy's) AppboyFirebaseMessagingService: claims a push only when its data
// carries the Braze marker "_ab" = "true", and logs what it claimed.
package com.appboy;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppboyFirebaseMessagingService extends FirebaseMessagingService {
    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        if (!"true".equals(remoteMessage.getData().get("_ab"))) {
            return false;
        }
        Log.i("Appboy", "Braze push handled: " + remoteMessage.getData());
        return true;
    }
}
