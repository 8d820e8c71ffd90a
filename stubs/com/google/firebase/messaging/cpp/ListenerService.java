// Stand-in for the Firebase C++/Unity SDK's ListenerService: the base listener logs each message
// it is handed (the Unity side is not rebuilt).
package com.google.firebase.messaging.cpp;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("ListenerService", "message from " + remoteMessage.getFrom() + ": " + remoteMessage.getData());
    }
}
