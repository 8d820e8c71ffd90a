/*
 * Robolectric tests for the Unity player activity. They check that a link from the launch or new
 * intent is handed out once through getAndConsumeLaunchUriString and then reads as "". They also
 * check that a permission result is sent to Unity as JSON. Static state is cleared before each
 * test, so results don't leak between tests.
 */
package com.nordanix.dashtown;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Robolectric supplies the Android framework on the JVM, so the activity can be built without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class DashTownUnityPlayerActivityTest {
    /** A fresh process: no link read yet. */
    @Before
    public void resetPendingLink() throws Exception {
        // The pending link is a static field, so it outlives one activity; reflection clears it,
        // because a link left by an earlier test would break the "" expectations.
        Field resumedUri = DashTownUnityPlayerActivity.class.getDeclaredField("resumedUri");
        resumedUri.setAccessible(true);
        resumedUri.set(null, null);
    }

    /**
     * setup() runs the activity through create, start and resume, with a VIEW intent carrying the
     * given link as its data.
     */
    private ActivityController<DashTownUnityPlayerActivity> launch(String link) {
        return Robolectric.buildActivity(DashTownUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    @Test
    public void launchLinkIsReturnedOnceThenEmpty() {
        launch("dashtown://start/level1");
        assertEquals("dashtown://start/level1", DashTownUnityPlayerActivity.getAndConsumeLaunchUriString());
        // The second read returns "" and not null, so a read consumes the link.
        assertEquals("", DashTownUnityPlayerActivity.getAndConsumeLaunchUriString());
    }

    @Test
    public void newIntentLinkIsReturnedAndIntentWithoutDataGivesEmpty() {
        ActivityController<DashTownUnityPlayerActivity> controller = launch("dashtown://start");
        // A new intent's link replaces the one from launch, and only the newer link is expected.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dashtown://resume")));
        assertEquals("dashtown://resume", DashTownUnityPlayerActivity.getAndConsumeLaunchUriString());
        // An intent with no data clears the pending link rather than keeping the earlier one.
        controller.newIntent(new Intent());
        assertEquals("", DashTownUnityPlayerActivity.getAndConsumeLaunchUriString());
    }

    @Test
    public void permissionResultMapsEachGrantCodeAtItsIndex() throws Exception {
        // sentMessages is static and builds up across tests, so it is emptied before index 0 is
        // read.
        UnityPlayer.sentMessages.clear();
        launch("dashtown://start").get().onRequestPermissionsResult(3,
                new String[] {"a.DENIED", "b.GRANTED"},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Each sent message is an array of object name, an element not checked here, and a JSON
        // payload.
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("GluAdsManager", sent[0]);
        JSONObject json = new JSONObject(sent[2]);
        assertEquals(3, json.getInt("requestCode"));
        assertEquals("b.GRANTED", json.getJSONArray("permissions").getString(1));
        // Grant codes become booleans at the same index: PERMISSION_DENIED at index 0 becomes
        // false and PERMISSION_GRANTED at index 1 becomes true.
        assertEquals(false, json.getJSONArray("grantResults").getBoolean(0));
        assertEquals(true, json.getJSONArray("grantResults").getBoolean(1));
    }
}
