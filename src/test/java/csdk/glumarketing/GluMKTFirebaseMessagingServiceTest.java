/*
 * Checks that the marketing push service posts a notification for a Pinpoint push only after
 * Pinpoint has been set up, and ignores other pushes. The test calls handleMessage before init and
 * expects false. It then inits Pinpoint, delivers the same push through onMessageReceived, and
 * expects both the "GluMKT.NOTIFICATION" channel and a notification whose text is the push body.
 * Finally it sends a push without Pinpoint keys and expects it to be refused.
 */
package csdk.glumarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import csdk.glumarketing.impl.PinpointImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GluMKTFirebaseMessagingServiceTest {
    @Test
    public void pinpointPushIsPostedOtherPushesAreNot() {
        GluMKTFirebaseMessagingService service = Robolectric.setupService(GluMKTFirebaseMessagingService.class);
        RemoteMessage pinpoint = new RemoteMessage("sender-1", Map.of("pinpoint.notification.title", "Dash Town",
                "pinpoint.notification.body", "Your gift is waiting"));
        assertFalse(GluMKTFirebaseMessagingService.handleMessage(service, pinpoint)); // Pinpoint not set up yet

        // Init must come before onMessageReceived, because the same push was refused on the line
        // above while Pinpoint had no app id.
        PinpointImpl.init(service, Map.of("pinpoint.appId", "app-1"));
        service.onMessageReceived(pinpoint);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("GluMKT.NOTIFICATION"));
        // get(0) works because this is the first notification posted in this test's fresh
        // Robolectric environment.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your gift is waiting", posted.extras.getString(Notification.EXTRA_TEXT));

        // "_ab" is the only key and it does not start with "pinpoint.", so the NotificationClient
        // stub answers NOT_HANDLED. The count staying at 1 confirms that no second notification
        // was posted.
        assertFalse(GluMKTFirebaseMessagingService.handleMessage(service, new RemoteMessage("sender-1", Map.of("_ab", "true"))));
        assertEquals(1, shadowOf(notifications).size());
    }
}
