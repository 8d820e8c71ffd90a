/*
 * Builds one log line from an event name plus alternating keys and values, and writes it to
 * android.util.Log at debug, warning or error level under the tag given at construction.
 */
package csdk.glumarketing.util.log;

import android.util.Log;

/** Structured log lines: an event name followed by key/value pairs, written to android.util.Log. */
public class YLogger {
    private final String mTag;

    YLogger(String tag) {
        mTag = tag;
    }

    public void d(String event, Object... keyValues) {
        Log.d(mTag, format(event, keyValues));
    }

    public void w(String event, Object... keyValues) {
        Log.w(mTag, format(event, keyValues));
    }

    public void e(String event, Object... keyValues) {
        Log.e(mTag, format(event, keyValues));
    }

    /**
     * A trailing key without a value is written bare: format("open", "url", "x", "retry") gives
     * "open url=x retry".
     */
    private static String format(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder(event);
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]);
            if (i + 1 < keyValues.length) {
                sb.append('=').append(keyValues[i + 1]);
            }
        }
        return sb.toString();
    }
}
