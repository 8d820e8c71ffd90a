package csdk.gluiap.util;

import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class Common {
    /** An error whose message reads "type: message". */
    public static Exception createError(String type, String message) {
        return new Exception(type + ": " + message);
    }

    /** A map that takes null values. */
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /** A copy of the map, or null for null. */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        return map == null ? null : new HashMap<>(map);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Bundle bundle, String key, List<T> defaultValue) {
        Object value = bundle == null ? null : bundle.get(key);
        return value instanceof List ? (List<T>) value : defaultValue;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; null stays null. */
    public static String md5(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw propagate(e);
        }
    }

    /** Rethrows unchecked errors as they are and wraps checked ones. */
    public static RuntimeException propagate(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new RuntimeException(e);
    }

    /** Runs the task here if no thread has started it yet, else waits for it to end; its failure is rethrown. */
    public static void runOrAwait(FutureTask<?> task) {
        task.run();
        try {
            task.get();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    private Common() {}
}
