/*
 * Lets code without an activity of its own get an onActivityResult. register stores a starter and
 * a callback under an id. The activity runs the starter against itself, forwards the result or the
 * start error to the callback and then finishes. Each entry is removed as it is used, so a
 * registration serves one launch.
 */
package csdk.gluiap.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts a registered activity for a result and hands the result, or the error thrown while
 * starting, to the registered callback; then finishes. The intent's "id" extra names the entry.
 */
public class OnActivityResultHelperActivity extends Activity {

    public interface ActivityForResultStarter {
        void start(Activity activity);
    }

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onError(Throwable e);
    }

    private static final Map<String, ActivityForResultStarter> sStarters = new ConcurrentHashMap<>();
    private static final Map<String, Callback> sCallbacks = new ConcurrentHashMap<>();

    private String mId;

    /**
     * A second register with the same id replaces both the starter and the callback.
     */
    public static void register(String id, ActivityForResultStarter starter, Callback callback) {
        sStarters.put(id, starter);
        sCallbacks.put(id, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mId = getIntent().getStringExtra("id");
        // The starter is removed here, so an activity created again from the same intent finds
        // none and just finishes.
        ActivityForResultStarter starter = mId == null ? null : sStarters.remove(mId);
        if (starter == null) {
            finish();
            return;
        }
        try {
            starter.start(this);
        } catch (Throwable e) {
            Callback callback = sCallbacks.remove(mId);
            if (callback != null) {
                callback.onError(e);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the callback was already removed, or no id was given, nothing is delivered; the
        // activity finishes either way.
        Callback callback = mId == null ? null : sCallbacks.remove(mId);
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }
}
