/*
 * Keeps a local queue of server notifications the app has handled and reports them to the
 * subscription service as consumed. The constructor creates the queue table in a setup task on the
 * executor, and the public methods wait for that task before touching mDB. get fetches a user's
 * notifications, hides those whose passthrough is already queued, and records how many it
 * returned. consume(userID, passthrough) stores a row and triggers a background pass that groups
 * queued rows by user and posts each group to the consume endpoint. A row is deleted only when the
 * server marks its passthrough as consumed, so any failed pass leaves rows for a later pass.
 */
package csdk.gluiap.notification;

import android.content.Context;

import csdk.gluiap.Notification;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.gvs.response.GVSNotificationsResponse;
import csdk.gluiap.network.NetworkResponse;
import csdk.gluiap.network.NetworkUtils;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handles server-side notifications.
 */
public class NotificationManager {

    /**
     * Table and column names of the local queue; createTable declares passthrough before user ID,
     * and every add must pass its values in that same order.
     */
    private static final String TABLE_NAME = "NOTIF";
    private static final String COLUMN_USER_ID = "u";
    private static final String COLUMN_PASSTHROUGH = "p";

    private ScheduledExecutorService mThreadPool;
    private SqlHelper mDB;
    /**
     * Setup task that assigns mDB; get and the public consume call Common.runOrAwait on it first,
     * so they do not read mDB before it is created.
     */
    private final FutureTask<Void> mSetup;

    /**
     * Count of notifications returned by the last get that have not yet been passed to consume;
     * consume counts it down to decide whether a pass runs now or after a delay.
     */
    private int mLastQueryCount;

    private String mGssEndpoint;
    private String mAppID;
    private String mStore;
    private int mTimeout;

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    /**
     * Constructor.
     *
     * @param context    The context.
     * @param configs    Configurations.
     * @param store      Store name.
     * @param threadPool The executor used for background work.
     */
    public NotificationManager(final Context context, final Map<String, Object> configs, final String store,
                               final ScheduledExecutorService threadPool) {
        mThreadPool = threadPool;
        mAppID = ConfigUtil.getString(configs, "csdk.gluIAP.iapValidation.applicationId", context.getPackageName());
        mGssEndpoint = ConfigUtil.getString(configs, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        // The configured timeout is in seconds, capped at 60 and turned into milliseconds: 10
        // gives 10000, and 90 is capped to 60 and gives 60000.
        mTimeout = (int) Math.min(60L, ConfigUtil.getLong(configs, "csdk.gluIAP.iapValidation.timeout", 10L)) * 1000;
        // An empty, null or "google" store name is mapped to "googleplay", the only store that
        // checkAvailable accepts.
        mStore
                = (Common.isNullOrEmpty(store) || store.equals("google")) ? "googleplay" : store;

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                mDB = new SqlHelper(context);
                mDB.createTable(TABLE_NAME, new String[]{COLUMN_PASSTHROUGH, COLUMN_USER_ID}, new String[]{"TEXT", "TEXT"});

                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> pendingNotifications = mDB.query(TABLE_NAME, null);
                    for (int i = 0; i < pendingNotifications.size(); ++i) {
                        mLog.d("UNCONSUMED", "PASSTHROUGH", pendingNotifications.get(i).get(COLUMN_PASSTHROUGH));
                    }
                }
                // Runs a pass immediately so that rows left in the table by earlier runs are
                // retried without waiting for a new consume call.
                doConsuming(true);
            }
        };

        mSetup = new FutureTask<>(task, null);
        try {
            mThreadPool.execute(mSetup);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            // If the executor refuses the task, setup runs on the calling thread so that mDB is
            // still created before the constructor returns.
            mSetup.run();
        }
    }

    /**
     * Returns null when a request may be sent, or an error naming the first failed condition:
     * missing endpoint or app ID, then empty user ID, then an unsupported store.
     */
    private Throwable checkAvailable(final String userID) {
        if (Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID)) {
            return Common.createError("RequestError", "iapValidation.subscriptionEndpoint and iapValidation.applicationId can't be nil.");
        }

        if (Common.isNullOrEmpty(userID)) {
            return Common.createError("RequestError", "userID can't be null or empty.");
        }

        if (mStore == null || !mStore.equals("googleplay")) {
            return Common.createError("RequestError", "store is not supported");
        }

        return null;
    }

    /**
     * Consuming notifications.
     *
     * @param userID       The user ID.
     * @param passthroughs The notification passthroughs.
     */
    private void consume(final String userID, final List<String> passthroughs) {
        mLog.d("CONSUME", "userID", userID, "passthroughs", passthroughs);

        final Throwable error = checkAvailable(userID);
        if (error != null) {
            mLog.d("CONSUME", "Exception", error.getMessage());
            return;
        }

        try {
            final Map<String, String> header = Common.createMap();
            header.put("Content-Type", "application/json");
            // The JSON form of the passthrough list is placed as the value of the "passthroughs"
            // key in the request body.
            final String body = String.format("{\"passthroughs\":%s}", JsonUtil.toJson(passthroughs));
            final String url = String.format("%s/v2/notifications/consume/%s/%s/%s",
                    mGssEndpoint, mStore, mAppID, userID);

            final NetworkResponse response = NetworkUtils.sendRequest("POST", new URL(url), header, body, mTimeout);
            if (response.throwable != null) {
                mLog.d("CONSUME", "Exception", response.throwable.getMessage());
                return;
            }

            // Any status other than 200 ends the call after logging; no rows are deleted, so the
            // whole group is sent again on the next pass.
            if (response.code != 200) {
                mLog.d("CONSUME", "statusCode", response.code, "body", new String(response.body));
                return;
            }

            final GVSNotificationsResponse res = GVSNotificationsResponse.build(new String(response.body));
            final Throwable e = res.getError();
            if (e != null) {
                mLog.d("CONSUME", "Exception", e.getMessage());
                return;
            }

            // Only entries the server flags as consumed are removed from the table; any other
            // passthrough in the group stays queued.
            if (res.notifs != null) {
                for (int i = 0; i < res.notifs.length; ++i) {
                    if (res.notifs[i] != null && res.notifs[i].consumed) {
                        mDB.delete(TABLE_NAME, res.notifs[i].passthrough);
                        mLog.d("CONSUME", "Success", res.notifs[i].passthrough);
                    }
                }
            }
        } catch (Exception e) {
            // Failures such as a malformed URL or an unparsable body are only logged, and the
            // queued rows are left untouched.
            mLog.d("CONSUME", "Exception", e.getMessage());
        }
    }

    /**
     * Do consuming notifications in all local pending queue.
     */
    private void doConsuming(final boolean doNow) {
        try {
            final Runnable consumingTask = new Runnable() {
                @Override
                public void run() {
                    // Gather all passthroughs which are pending for consuming group by userID.
                    final Map<String, List<String>> c = new HashMap<>();
                    // A null result is tolerated by the loop condition and leads to no requests.
                    final List<Map<String, Object>> pendingNotifications = mDB.queryIfHasNew(TABLE_NAME, null);
                    for (int i = 0; pendingNotifications != null && i < pendingNotifications.size(); ++i) {
                        final Map<String, Object> notification = pendingNotifications.get(i);
                        final String p = ConfigUtil.getString(notification, COLUMN_PASSTHROUGH);
                        final String u = ConfigUtil.getString(notification, COLUMN_USER_ID);
                        // Rows missing a user ID or passthrough are skipped here and are never
                        // deleted, so they remain in the table.
                        if (Common.isNullOrEmpty(u) || Common.isNullOrEmpty(p)) {
                            continue;
                        }
                        if (!c.containsKey(u)) {
                            c.put(u, new ArrayList<String>());
                        }
                        c.get(u).add(p);
                    }

                    // Consuming.
                    for (final Map.Entry<String, List<String>> entry : c.entrySet()) {
                        // Checked before each user's request, so a shutdown stops the pass between
                        // users and leaves the remaining rows queued.
                        if (mThreadPool.isShutdown()) {
                            return;
                        }
                        consume(entry.getKey(), entry.getValue());
                    }
                }
            };

            // doNow runs the pass at once; otherwise it is scheduled 10 seconds later, which lets
            // several consume calls add their rows before one pass sends them.
            if (doNow) {
                mThreadPool.execute(consumingTask);
            } else {
                mThreadPool.schedule(consumingTask, 10, TimeUnit.SECONDS);
            }
        } catch (RejectedExecutionException e) {
            // A rejected pass is dropped without retry; its rows stay in the table until a later
            // pass runs.
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Stop the manager.
     */
    public void destroy() {
    }

    /**
     * Get server-side notifications.
     *
     * @param userID The user ID.
     * @return The query result event.
     */
    public QueryNotificationsEvent get(final String userID) {
        // Flow: validate, wait for setup, GET the user's notifications, then keep only those not
        // yet queued locally; any failure becomes the event's error.
        Throwable error = checkAvailable(userID);
        List<Notification> notifications = null;
        if (error == null) {
            try {
                // The setup task that sets mDB runs here if the pool has not started it yet.
                Common.runOrAwait(mSetup);
                final String url = String.format("%s/v2/notifications/%s/%s/%s", mGssEndpoint, mStore, mAppID, userID);

                final NetworkResponse response = NetworkUtils.sendRequest("GET", new URL(url), null, null, mTimeout);
                if (response.throwable != null) {
                    error = response.throwable;
                } else if (response.code != 200) {
                    error = new Throwable("HttpError: statusCode = " + response.code);
                } else {
                    final GVSNotificationsResponse notificationsResponse = GVSNotificationsResponse.build(new String(response.body));
                    notifications = new ArrayList<>();
                    if (notificationsResponse.notifs != null) {
                        for (int i = 0; i < notificationsResponse.notifs.length; ++i) {
                            // A notification whose passthrough is already in the table was handed
                            // to consume earlier but not yet confirmed by the server, so it is
                            // left out of the result.
                            if (notificationsResponse.notifs[i] != null && !mDB.has(TABLE_NAME, notificationsResponse.notifs[i].passthrough)) {
                                notifications.add(notificationsResponse.notifs[i]);
                            }
                        }
                    }

                    // The response's own error is set after the list is built, so the event can
                    // carry both notifications and an error.
                    error = notificationsResponse.getError();
                }
            } catch (Exception e) {
                error = e;
            }
        }

        // On any error raised before the list is built, notifications is null and the count resets
        // to 0.
        mLastQueryCount = notifications != null ? notifications.size() : 0;
        return new QueryNotificationsEvent(notifications, error);
    }

    /**
     * Queues a notification passthrough for consuming.
     *
     * @param userID The user ID.
     * @param passthrough The notification passthrough.
     */
    public void consume(final String userID, final String passthrough) {
        mLog.d("ADD", "passthrough", passthrough);
        // The row is stored before the pass is triggered so that pass can pick it up.
        // The setup task that sets mDB runs here if the pool has not started it yet.
        Common.runOrAwait(mSetup);
        mDB.add(TABLE_NAME, new Object[]{passthrough, userID});

        // Example: get returns 3; the first two consume calls see 3 and 2 and schedule delayed
        // passes, while the third sees 1 and starts a pass at once, leaving the count at 0.
        if (mLastQueryCount == 1) {
            doConsuming(true);
        } else {
            doConsuming(false);
        }

        if (mLastQueryCount > 0) {
            --mLastQueryCount;
        }
    }
}
