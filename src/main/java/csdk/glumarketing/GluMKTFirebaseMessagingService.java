/*
 * Receives Firebase Cloud Messaging pushes and hands them to the Pinpoint notification client for
 * display. onMessageReceived calls the static handleMessage, which can also be called from
 * elsewhere with any Context. handleMessage needs a Pinpoint manager from PinpointImpl and a
 * registered notification channel before it builds NotificationDetails from the message sender and
 * data. A false result, logged as a warning, means there was no manager, channel setup failed, or
 * Pinpoint reported the push as NOT_HANDLED.
 */
package csdk.glumarketing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.Map;

public class GluMKTFirebaseMessagingService extends FirebaseMessagingService {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * API level 26 is where Android introduced notification channels; below it no channel has to
     * be registered.
     */
    private static final int ANDROID_OREO = 26;
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "GluMKT.NOTIFICATION";
    private static final CharSequence DEFAULT_NOTIFICATION_CHANNEL_NAME = "Notifications";

    @Override
    public void onMessageReceived(RemoteMessage message){
        super.onMessageReceived(message);
        boolean processed = handleMessage(this, message);

        if (!processed) {
            mLog.w("PushNote","sdk", "GLUMARKETING", "e", "Push notification not handled.");
        }
    }

    /**
     * Returns true when no channel is needed or one already exists; otherwise it creates one with
     * high importance and confirms it by reading it back. Any exception is logged and gives false.
     */
    private static boolean registerDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < ANDROID_OREO) {
            return true;
        }
        try {
            Context applicationContext = context.getApplicationContext();


            NotificationManager notificationManager = (NotificationManager) applicationContext.
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // If the channel already exists, creation is skipped, so repeated pushes reuse the
            // same channel.
            if (notificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID) != null) {
                return true;
            }

            NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID,
                    DEFAULT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            return notificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID) != null;

        } catch (Exception ex) {
            Log.e("Notification", "registerDefaultNotificationChannel: Failed to register default notification channel", ex);
        }
        return false;
    }

    public static boolean handleMessage(Context context, RemoteMessage message) {

        // Without a manager the push cannot be passed on, so it counts as unhandled.
        PinpointManager manager = PinpointImpl.getPinpointManager(context);
        if (manager == null) {
            return false;
        }

        // The notification client posts to this channel ID, so a failed registration stops
        // handling before the push is passed on.
        if (!registerDefaultNotificationChannel(context)) {
            return false;
        }

        String from = message.getFrom();
        Map<String, String> data = message.getData();

        // The intent action and the channel registered above are passed along with the sender and
        // data, so the posted notification uses that channel.
        NotificationDetails details = NotificationDetails.builder()
                .from(from)
                .mapData(data)
                .intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN")
                .notificationChannelId(DEFAULT_NOTIFICATION_CHANNEL_ID)
                .build();

        NotificationClient client = manager.getNotificationClient();
        NotificationClient.PushResult result = client.handleNotificationReceived(details);
        // Any result other than NOT_HANDLED counts as processed.
        return result != NotificationClient.PushResult.NOT_HANDLED;
    }
}
