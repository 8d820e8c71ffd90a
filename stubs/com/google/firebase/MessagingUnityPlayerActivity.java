// Stand-in for the Firebase Unity SDK's MessagingUnityPlayerActivity: the Unity activity that
// makes itself UnityPlayer.currentActivity.
package com.google.firebase;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
