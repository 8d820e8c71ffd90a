package csdk.glumarketing.util;

import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Common {
    /** A map that takes null values. */
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /** A copy of the map, or null for null. */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        return map == null ? null : new HashMap<>(map);
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes; null stays null. */
    public static String sha2(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Common() {}
}
