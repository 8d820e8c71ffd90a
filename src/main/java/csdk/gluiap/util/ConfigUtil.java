/*
 * Reads values out of a loosely typed map by checking each value's runtime type. A null map, a
 * missing key or a wrong type all yield the default instead of a ClassCastException.
 */
package csdk.gluiap.util;

import java.util.List;
import java.util.Map;

/** Typed reads from a config map: the value when it has that type, else the default. */
public class ConfigUtil {
    public static String getString(Map<String, ?> config, String key) {
        return getString(config, key, null);
    }

    public static String getString(Map<String, ?> config, String key, String defaultValue) {
        Object value = get(config, key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static boolean getBoolean(Map<String, ?> config, String key) {
        return getBoolean(config, key, false);
    }

    public static boolean getBoolean(Map<String, ?> config, String key, boolean defaultValue) {
        Object value = get(config, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * Only Long and Integer are accepted: 5 or 5L gives 5, but a Double 5.0 or a String "5" gives
     * the default.
     */
    public static long getLong(Map<String, ?> config, String key, long defaultValue) {
        Object value = get(config, key);
        return value instanceof Long || value instanceof Integer ? ((Number) value).longValue() : defaultValue;
    }

    /**
     * Unlike getLong, this takes any Number, so an Integer 2 gives 2.0; anything else gives 0.0,
     * and there is no default to choose.
     */
    public static double getDouble(Map<String, ?> config, String key) {
        Object value = get(config, key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /**
     * The map's entry types are not checked, so a wrong element type fails only where an entry is
     * read.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, ?> config, String key) {
        Object value = get(config, key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Map<String, ?> config, String key) {
        Object value = get(config, key);
        return value instanceof List ? (List<Object>) value : null;
    }

    private static Object get(Map<String, ?> config, String key) {
        return config == null ? null : config.get(key);
    }

    private ConfigUtil() {}
}
