package com.nordanix.plugins.gluanalytics.util;

import java.util.HashMap;
import java.util.Map;

public class CollectionUtil {
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /** A new map with the same entries; null stays null. */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        return map == null ? null : new HashMap<>(map);
    }

    private CollectionUtil() {}
}
