// Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager: broadcasts inside the
// process to the receivers registered here whose filter matches, delivered on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;
    private final Context mContext;
    private final Map<BroadcastReceiver, IntentFilter> mReceivers = new LinkedHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager(Context context) {
        mContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // In this stub, registering the same receiver again replaces its filter. The real
        // LocalBroadcastManager keeps every filter registered for that receiver.
        mReceivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    /** True when some receiver matched. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : mReceivers.entrySet()) {
            if (entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched.add(entry.getKey());
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            mHandler.post(() -> receiver.onReceive(mContext, intent));
        }
        return !matched.isEmpty();
    }
}
