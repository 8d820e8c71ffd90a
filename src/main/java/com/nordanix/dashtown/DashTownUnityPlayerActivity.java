/*
 * Hosts the Unity player as the main activity on top of the Firebase messaging Unity activity,
 * adding hooks for deep links, permission results, stopping and touches. Deep links reach the game
 * by polling: onNewIntent stores the new intent's URI in the static resumedUri, and
 * getAndConsumeLaunchUriString hands it out once, falling back to the launch intent only while
 * nothing has been stored yet. Permission results are turned into JSON and pushed to Unity, and
 * each touch event is reported to DetectTouchUtils before normal dispatch.
 */
package com.nordanix.dashtown;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.android.support.Main;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.swrve.sdk.SwrveUnityCommon;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashTownUnityPlayerActivity extends MessagingUnityPlayerActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Main.Start gets the activity before super.onCreate sets up the Unity player; Swrve gets
        // it only afterwards.
        Main.Start(this);
        super.onCreate(savedInstanceState);
        SwrveUnityCommon.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        Uri resumedDeepLinkUri = intent.getData();
        // An intent without data stores "" rather than null, which also stops the next poll from
        // falling back to the launch intent.
        resumedUri = resumedDeepLinkUri == null ? "" : resumedDeepLinkUri.toString();
    }

    /**
     * Null until the first poll or the first new intent; after that, "" means no pending link.
     */
    private static String resumedUri;

    @SuppressWarnings("UnusedDeclaration")
    public static String getAndConsumeLaunchUriString() {
        Log.d("DashTownUnityPlayerActivity", "Checking for deep links");
        String uriString = resumedUri;
        Uri launchUri;
        // Example: launched with link A, the first call returns A and stores "", and a second call
        // returns ""; a later onNewIntent with B makes the next call return B.
        if (uriString == null) {
            launchUri = UnityPlayer.currentActivity.getIntent().getData();
            uriString = launchUri == null ? "" : launchUri.toString();
        }
        resumedUri = "";
        if (!uriString.isEmpty()) {
            Log.d("DashTownUnityPlayerActivity", "Found deep link: " + uriString);
        }
        return uriString;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("DashTownUnityPlayerActivity", "Request Code: " + requestCode);
        Log.d("DashTownUnityPlayerActivity", "Total Permissions: " + permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            Log.d("DashTownUnityPlayerActivity", "Permission: " + permissions[i]);
        }
        JSONObject data = new JSONObject();
        try {
            data.put("requestCode", requestCode);

            JSONArray permissionArray = new JSONArray();
            for (String permission : permissions) {
                permissionArray.put(permission);
            }

            JSONArray grantResultsArray = new JSONArray();
            for (int grantResult : grantResults) {
                // Grant codes become booleans in the same order as permissions, so code 5 with
                // CAMERA granted (PERMISSION_GRANTED is 0) sends
                // {"requestCode":5,"permissions":["android.permission.CAMERA"],"grantResults":[true]}.
                grantResultsArray.put(grantResult == PackageManager.PERMISSION_GRANTED);
            }

            data.put("permissions", permissionArray);
            data.put("grantResults", grantResultsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even after a JSONException, carrying whatever fields were added before it.
        UnityPlayer.UnitySendMessage("GluAdsManager", "onRequestPermissionsResult", data.toString());
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        }
        catch (Exception e) {
            Log.w("DashTownUnityPlayerActivity", "onStop()", e);
            // If the second call also throws, the exception leaves onStop.
            super.onStop();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", event);
        return super.dispatchTouchEvent(event);
    }
}
