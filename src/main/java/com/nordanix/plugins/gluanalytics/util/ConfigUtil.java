package com.nordanix.plugins.gluanalytics.util;

import java.util.Map;

/** Typed reads from a config map: the value at the key when it has the type, else the default. */
public class ConfigUtil {
    public static boolean getBoolean(Map<String, Object> config, String key, boolean defaultValue) {
        return get(config, key, Boolean.class, defaultValue);
    }

    public static String getString(Map<String, Object> config, String key, String defaultValue) {
        return get(config, key, String.class, defaultValue);
    }

    private static <T> T get(Map<String, Object> config, String key, Class<T> type, T defaultValue) {
        Object value = config != null ? config.get(key) : null;
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    private ConfigUtil() {}
}
