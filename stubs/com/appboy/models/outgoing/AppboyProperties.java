// Stand-in for Braze's (Appboy's) AppboyProperties: an event's typed properties.
package com.appboy.models.outgoing;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class AppboyProperties {
    private final Map<String, Object> mProperties = new TreeMap<>();

    public AppboyProperties addProperty(String key, String value) {
        return put(key, value);
    }

    public AppboyProperties addProperty(String key, long value) {
        return put(key, value);
    }

    public AppboyProperties addProperty(String key, double value) {
        return put(key, value);
    }

    public AppboyProperties addProperty(String key, boolean value) {
        return put(key, value);
    }

    public AppboyProperties addProperty(String key, Date value) {
        return put(key, value);
    }

    /**
     * Keys and values go in unchecked, while Braze drops invalid keys such as empty ones or ones
     * starting with "$".
     */
    private AppboyProperties put(String key, Object value) {
        mProperties.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mProperties.toString();
    }
}
