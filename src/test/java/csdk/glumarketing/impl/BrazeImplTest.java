/*
 * Drives the Braze wrapper against the Appboy SDK classes from init to in-app messages. The
 * listener and the BRAZE_INIT receiver are registered before init, and the main looper is idled,
 * so that the session and broadcast can be checked. The test then sets users, events, purchases,
 * attributes, aliases, subscriptions and social data, and reads them back from the current Appboy
 * user. It checks that repeated values are cached and not resent, and that a new user gets only
 * the consent flag back. Last, an in-app message must reach the listener, and the advertising id
 * must arrive from a background thread.
 */
package csdk.glumarketing.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.enums.NotificationSubscriptionType;
import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.IMarketingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrazeImplTest {
    private final List<Object> heard = new ArrayList<>();

    @Test
    public void initSessionUserDataAndInAppMessages() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = game.getSharedPreferences("glu-braze", Context.MODE_PRIVATE);
        // The receiver is registered before init so that it can hear BRAZE_INIT. The
        // LocalBroadcastManager stub posts delivery to the main looper, so nothing arrives until
        // that looper is idled.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("com.nordanix.intent.action.BRAZE_INIT"));
        BrazeImpl braze = new BrazeImpl(game, "api-key", "", "sender-1", prefs, true);
        braze.setMarketingListener(new IMarketingListener() {
            public void onInAppMessageShow(Map<String, Object> data) {
                heard.add(data);
            }

            public void onDynamicLinkEvent(DynamicLinkEvent event) {}
        });
        braze.init(null);
        // Runs the tasks posted to the main looper, including the BRAZE_INIT delivery, before the
        // asserts below.
        shadowOf(Looper.getMainLooper()).idle();
        Appboy sdk = Appboy.getInstance(game);
        assertEquals("sdk.iad-03.braze.com", Appboy.getConfig().customEndpoint);
        assertEquals("sender-1", Appboy.getConfig().firebaseSenderId);
        assertTrue(sdk.isSessionOpen());
        assertEquals(List.of("com.nordanix.intent.action.BRAZE_INIT"), heard);

        braze.setUserID("player-1");
        AppboyUser user = sdk.getCurrentUser();
        Map<String, Object> extra = new HashMap<>();
        extra.put("level", 3L);
        extra.put("dropped", 5); // an Integer is not sent
        braze.logEvent("level_up", extra);
        braze.logInAppPurchaseInUsd("gems", 0.99, null);
        // Only the Long "level" survives from the extra map. A purchase with null properties is
        // expected to be logged with an empty map, {}.
        assertEquals(List.of("event level_up {level=3}", "purchase gems 0.99 USD {}"), user.getEvents());

        braze.setEmail("a@dashtown.test");
        braze.setUserAttribute("hasConsent", true);
        // These two writes go straight to the SDK user and bypass the wrapper's cache. So
        // repeating the earlier values through braze sends nothing, and the asserts below still
        // see "changed elsewhere" and false.
        user.setEmail("changed elsewhere");
        user.setCustomUserAttribute("hasConsent", false);
        braze.setEmail("a@dashtown.test"); // cached: not sent again
        braze.setUserAttribute("hasConsent", true);
        braze.setUserAttribute("vip", true);
        braze.setUserAttribute("score", 2.5);
        braze.setUserAttribute("coins", 40L);
        braze.setUserAttribute("city", "Oslo");
        braze.setUserAttribute("badges", new String[]{"a", "b"});
        braze.setUserAttribute("language", "nb");
        // The date is given as day/month/year and is expected to be stored as 1990-12-25.
        braze.setUserAttribute("dateOfBirth", "25/12/1990");
        // The alias value is expected under both "alias:RevID" and plain "RevID".
        braze.setAlias("RevID", "rev-9");
        // "optedOut" is expected to map to UNSUBSCRIBED, and "optedIn" to OPTED_IN.
        braze.setSubscriptionStatus("email", "optedOut");
        braze.setSubscriptionStatus("pushNotification", "optedIn");
        Map<String, Object> facebook = new HashMap<>();
        facebook.put("id", "fb-1");
        facebook.put("gender", "Female");
        // The gender "Female" is expected to become FEMALE. The missing first and last names show
        // as "null null", and the missing email as null.
        braze.setUserSocialData(facebook, "Facebook");
        Map<String, Object> attributes = user.getAttributes();
        assertEquals("changed elsewhere", attributes.get("email"));
        assertEquals(false, attributes.get("hasConsent"));
        assertEquals(List.of(true, 2.5, 40L, "Oslo", List.of("a", "b"), "nb", "1990-12-25", "rev-9", "rev-9"),
                List.of(attributes.get("vip"), attributes.get("score"), attributes.get("coins"), attributes.get("city"),
                        attributes.get("badges"), attributes.get("language"), attributes.get("dateOfBirth"),
                        attributes.get("alias:RevID"), attributes.get("RevID")));
        assertEquals(NotificationSubscriptionType.UNSUBSCRIBED, attributes.get("emailSubscription"));
        assertEquals(NotificationSubscriptionType.OPTED_IN, attributes.get("pushSubscription"));
        assertTrue(attributes.get("facebook").toString().contains("id=fb-1, name=null null, email=null, gender=FEMALE"));

        braze.setUserID("player-2"); // a new user gets the consent again, nothing else
        // Map.of equality proves that hasConsent is the only attribute the new user gets.
        assertEquals(Map.of("hasConsent", true), sdk.getCurrentUser().getAttributes());

        AppboyInAppMessageManager.getInstance().addInAppMessage(new IInAppMessage() {
            public String getMessage() {
                return "Double gems today";
            }

            public Map<String, String> getExtras() {
                return Map.of("offer", "gems2x");
            }
        });
        // Index 1, because index 0 holds the BRAZE_INIT action.
        assertEquals(Map.of("message", "Double gems today", "extra", Map.of("offer", "gems2x")), heard.get(1));
        // The advertising id arrives on another thread, so the test polls up to 100 times at 20
        // ms, about 2 s, before asserting.
        for (int i = 0; i < 100 && sdk.getGoogleAdvertisingId() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(sdk.getGoogleAdvertisingId());
    }
}
