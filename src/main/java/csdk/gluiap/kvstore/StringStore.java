/*
 * Keeps one string per Key in a static concurrent map shared by all threads. put with null removes
 * the entry, because ConcurrentHashMap rejects null values.
 */
package csdk.gluiap.kvstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-wide strings that validation requests read; null until put. */
public class StringStore {
    public enum Key {
        RECEIPT_ENVIRONMENT,
        LOCATION_IP_ADDRESS
    }

    private static final Map<Key, String> sValues = new ConcurrentHashMap<>();

    public static String get(Key key) {
        return sValues.get(key);
    }

    public static void put(Key key, String value) {
        if (value == null) {
            sValues.remove(key);
        } else {
            sValues.put(key, value);
        }
    }

    private StringStore() {}
}
