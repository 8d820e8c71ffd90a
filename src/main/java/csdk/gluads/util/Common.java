package csdk.gluads.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import csdk.gluads.GemsDataUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Common {
    /** A map that takes null values. */
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    public static <T> T get(Map<String, ?> map, String key) {
        return get(map, key, null);
    }

    /** The value at key, or the default when the map, the key or the value is null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Map<String, ?> map, String key, T defaultValue) {
        Object value = map == null || key == null ? null : map.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * The user id is the Base64 of the gems data. When it decodes to a JSON object, its "revID"
     * and "sessionID" entries are dropped and it is encoded again; any other id is returned as is.
     */
    public static String removeRevIDAndSessionIDFromUserID(String userId) {
        try {
            JSONObject gemsData = new JSONObject(new String(Base64.decode(userId, Base64.DEFAULT), StandardCharsets.UTF_8));
            gemsData.remove("revID");
            gemsData.remove("sessionID");
            return GemsDataUtil.base64Encode(gemsData.toString());
        } catch (IllegalArgumentException | JSONException e) {
            return userId;
        }
    }

    private Common() {}
}
