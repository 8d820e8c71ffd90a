package csdk.glumarketing.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

/** Caches the last value sent per key, so an unchanged value isn't sent again. */
public class SharedPreferencesUtil {
    /** True when the cached value differs from this one. */
    public static boolean canSetValue(SharedPreferences preferences, String key, String value) {
        return !TextUtils.equals(getCachedValue(preferences, key), value);
    }

    public static void cacheValue(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getCachedValue(SharedPreferences preferences, String key) {
        return preferences.getString(key, null);
    }

    public static void clearCache(SharedPreferences preferences) {
        preferences.edit().clear().apply();
    }

    private SharedPreferencesUtil() {}
}
