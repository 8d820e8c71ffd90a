package csdk.glumarketing.util;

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

    public static boolean getBoolean(Map<String, ?> config, String key, boolean defaultValue) {
        Object value = get(config, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** Whole numbers of any width as an Integer; null when missing. */
    public static Integer getInteger(Map<String, ?> config, String key) {
        Object value = get(config, key);
        return value instanceof Integer || value instanceof Long ? ((Number) value).intValue() : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, ?> config, String key, Map<String, Object> defaultValue) {
        Object value = get(config, key);
        return value instanceof Map ? (Map<String, Object>) value : defaultValue;
    }

    private static Object get(Map<String, ?> config, String key) {
        return config == null ? null : config.get(key);
    }

    private ConfigUtil() {}
}
