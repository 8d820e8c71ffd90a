/*
 * Drives GluFirebase as the game would, inside one Robolectric test. Two events are logged before
 * initialize and one after, with a Long param, an Integer param and a null param map in the mix.
 * The test then sets ad personalization and a rev ID, and prints what the FirebaseAnalytics
 * instance recorded, the push token handed to the callback and AnalyticsData.buildDefault.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The game's side of GluFirebase, run once on a Robolectric context. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        GluFirebase firebase = new GluFirebase(context);
        Map<String, Object> level = new HashMap<>();
        // A Long value, unlike the Integer below.
        level.put("level", 3L);
        level.put("stars", 2); // an Integer: dropped
        firebase.logEvent("level_up", level);
        // An event with a null param map.
        firebase.logEvent("tutorial_done", null);

        Map<String, Object> config = new HashMap<>();
        // skipInit false with an app ID, API key and project ID, so initialize has the values it
        // reads to set up Firebase.
        config.put("csdk.gluAnalytics.firebase.skipInit", false);
        config.put("csdk.gluAnalytics.firebase.googleAppID", "1:100:android:example");
        config.put("csdk.gluAnalytics.firebase.APIKey", "example-key");
        config.put("csdk.gluAnalytics.firebase.projectID", "dashtown-example");
        // A one-element array lets the anonymous callback store the token, because a captured
        // local must be effectively final.
        final String[] token = new String[1];
        firebase.initialize(config, new IAnalyticsCallback() {
            @Override
            public void setPushToken(String pushToken) {
                token[0] = pushToken;
            }
        });
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("item", "gems_100");
        purchase.put("price", 0.99);
        // Logged after initialize, unlike the two events above; the price is a Double.
        firebase.logEvent("purchase", purchase);
        firebase.allowPersonalizedAds(false);
        firebase.internal_SetRevID("rev-42");

        // Reads back the recorded events, user properties and user id from the instance
        // getInstance returns for this context.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        for (String event : analytics.events) {
            System.out.println("event " + event);
        }
        System.out.println("user properties " + analytics.userProperties);
        System.out.println("user id " + analytics.userId);
        // Prints null if setPushToken has not been called by this point.
        System.out.println("push token " + token[0]);
        System.out.println("buildDefault " + AnalyticsData.buildDefault(context));
    }
}
