/*
 * Runs the game's launch path under Robolectric in a single test and prints what each step yields.
 * When the push property is set, only that push is parsed and handed to the messaging service.
 * Otherwise the Unity player activity is launched with a deep link, and the launch link is read,
 * read again and read after a new intent. A permission result and a touch are then fed in, and the
 * activity is paused and stopped. Last, every message recorded on UnityPlayer.sentMessages is
 * printed.
 */
package com.nordanix.dashtown;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.firebase.messaging.RemoteMessage;
import com.nordanix.dashtown.service.DashTownFirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric, Android's host here, and plays Unity's part.
 * -Dlink=URI gives the launch deep link; -Dpush=key=value,... delivers one push instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // The push property wins over the link property; an empty default means no push was asked
        // for.
        String push = System.getProperty("push", "");
        if (!push.isEmpty()) {
            // When a push is delivered the activity is never launched, so nothing below runs.
            deliverPush(push);
            return;
        }
        String link = System.getProperty("link", "");
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link.isEmpty() ? "dashtown://start" : link));
        ActivityController<DashTownUnityPlayerActivity> controller =
                Robolectric.buildActivity(DashTownUnityPlayerActivity.class, launch).setup();
        DashTownUnityPlayerActivity activity = controller.get();
        System.out.println("launch link: '" + DashTownUnityPlayerActivity.getAndConsumeLaunchUriString() + "'");
        // A second read straight after the first shows what the static accessor returns once the
        // launch link has been taken.
        System.out.println("second poll: '" + DashTownUnityPlayerActivity.getAndConsumeLaunchUriString() + "'");
        // newIntent reaches the already running activity, so this link arrives through onNewIntent
        // rather than at launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dashtown://resume/shop")));
        System.out.println("after new intent: '" + DashTownUnityPlayerActivity.getAndConsumeLaunchUriString() + "'");
        // The arrays are parallel: CAMERA is granted and RECORD_AUDIO is denied, under request
        // code 7.
        activity.onRequestPermissionsResult(7,
                new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 20) with no meta state, with down time and event time both
        // at the current uptime.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        System.out.println("touch dispatched: " + activity.dispatchTouchEvent(touch));
        controller.pause().stop();
        System.out.println("stopped");
        // Each entry is printed as object, method and message from indexes 0, 1 and 2.
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("UnitySendMessage " + message[0] + "." + message[1] + ": " + message[2]);
        }
    }

    /**
     * Parses key=value pairs split on commas: "a=1,b=c=d,flag" gives a→1, b→"c=d" and flag→"". The
     * split limit of 2 keeps later '=' signs in the value, a later duplicate key overwrites an
     * earlier one, and a pair with no '=' maps to an empty string.
     */
    private void deliverPush(String push) {
        Map<String, String> data = new HashMap<>();
        for (String pair : push.split(",")) {
            String[] keyValue = pair.split("=", 2);
            data.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        DashTownFirebaseMessagingService service =
                Robolectric.buildService(DashTownFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender-1", data));
    }
}
