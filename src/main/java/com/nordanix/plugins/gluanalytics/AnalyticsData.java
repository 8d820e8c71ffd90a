/*
 * Gathers device and app metadata for analytics through static helpers; the private constructor
 * means the class has no instances. buildDefault fills the session-start map under the S_ keys and
 * passes it through cleanEmpty. getAndroidId and getAdvertisingIdInfo are separate lookups that
 * catch their failures and return null, and getDeviceBootTimeSec derives the boot time from the
 * clock and uptime.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsData {
    private static final YLogger sLog = YLogger.create(AnalyticsData.class);

    /**
     * Keys of the data map; some differ from their constant names, e.g. S_UNITY_VERSION is
     * unityVer and S_GPU_RENDERER is gpuDeviceName.
     */
    public static final String S_SDK_VERSION = "sdkVersion";
    public static final String S_LONG_SDK_VERSION = "longSdkVersion";
    public static final String S_APPLICATION_VERSION = "applicationVersion";
    public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";
    public static final String S_LOCALE_COUNTRY_CODE = "localeCountryCode";
    public static final String S_LOCALE_LANGUAGE_CODE = "localeLanguageCode";
    public static final String S_OS_VERSION = "osVersion";
    public static final String S_DEVICE_NAME = "deviceName";
    public static final String S_DEVICE_MODEL = "deviceModel";
    public static final String S_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String S_CARRIER_NAME = "carrierName";
    public static final String S_UNITY_VERSION = "unityVer";
    public static final String S_USER_ID = "userIdentifier";
    public static final String S_PRE_INIT_TIME = "preInitTime";
    public static final String S_DEVICE_TIER = "deviceTier";
    public static final String S_DEVICE_TIER_FALLBACK = "deviceTierFallback";
    public static final String S_CPU_CORE_COUNT = "cpuCoreCount";
    public static final String S_GPU_RENDERER = "gpuDeviceName";
    public static final String S_GPU_VENDOR = "gpuDeviceVendor";
    public static final String S_SUPPORTED_ABIS = "supportedABIs";

    /** build the default start session params */
    public static Map<String, Object> buildDefault(final Context context) {
        Map<String, Object> dataMap = CollectionUtil.createMap();
        try {
            // If this lookup fails, both version keys are left out and the rest of the map is
            // still filled.
            final PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            dataMap.put(S_APPLICATION_VERSION, packageInfo.versionName);
            dataMap.put(S_APPLICATION_VERSION_CODE, Common.packageVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR","m", "no package version", "e", e);
        }
        dataMap.put(S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
        dataMap.put(S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            // Added only when the telephony service exists; an empty operator name is kept, since
            // cleanEmpty drops only nulls.
            dataMap.put(S_CARRIER_NAME, telephonyManager.getNetworkOperatorName());
        }

        dataMap.put(S_OS_VERSION, Build.VERSION.RELEASE);
        dataMap.put(S_DEVICE_MODEL, Build.MODEL);
        dataMap.put(S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        // Build.PRODUCT, not Build.MODEL, goes under deviceName.
        dataMap.put(S_DEVICE_NAME, Build.PRODUCT);

        dataMap.put(S_LONG_SDK_VERSION, "7.3.0-b9f217a");

        // The leading run of digits and dots gives the short version, so "7.3.0-b9f217a" yields
        // "7.3.0".
        Matcher m = Pattern.compile("^[\\d\\.]+").matcher("7.3.0-b9f217a");
        if (m.find()) {
            dataMap.put(S_SDK_VERSION, m.group());
        }

        // API 21 and up read SUPPORTED_ABIS; older devices fall back to the deprecated CPU_ABI
        // pair.
        dataMap.put(S_SUPPORTED_ABIS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? abis21() : abis4());

        return cleanEmpty(dataMap);
    }

    /** the Android ID as found in secure settings, if possible; null otherwise */
    public static String getAndroidId(Context context) {
        try {
            // Any exception yields null, and the settings lookup may itself return null.
            return Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no Android ID", "e", e);
            return null;
        }
    }

    public static class AdvertisingIdInfo {

        public final String advertisingId;
        public final boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {

        if (!AnalyticsData.hasGooglePlayServices()) return null;

        try {
            long startTime = System.nanoTime();
            // This Play Services call blocks and throws when made on the main thread; any
            // exception, including that one, is logged and becomes null.
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            long timeTaken = System.nanoTime() - startTime;
            sLog.i("getAdvertisingIdInfo.timer", "delta", timeTaken);
            return new AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            sLog.i("getAdvertisingIdInfo.exception", "e", e);
            return null;
        }
    }

    // Google Play Services are always assumed to be available.
    private static boolean hasGooglePlayServices() {
        return true;
    }

    /** fills in the current time and the uptime in seconds and returns the boot time in seconds */
    public static long getDeviceBootTimeSec(Long[] lUpTime) {
        // lUpTime needs at least two slots: [0] gets wall-clock seconds and [1] uptime seconds
        // including deep sleep. Example: now 10000 s and uptime 3600 s return 6400; each is
        // truncated separately, so the result can be a second off.
        lUpTime[0] = System.currentTimeMillis() / 1000;
        lUpTime[1] = SystemClock.elapsedRealtime() / 1000;
        return lUpTime[0] - lUpTime[1];
    }

    /**
     * Drops entries whose value is null; empty strings and empty lists stay.
     */
    private static Map<String, Object> cleanEmpty(Map<String, Object> in) {
        Map<String, Object> out = CollectionUtil.createMap();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getValue() != null) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private static List<String> abis21() {
        String[] abis = Build.SUPPORTED_ABIS;
        // Arrays.asList gives a fixed-size view, so callers cannot add to this list.
        return abis == null ? Collections.<String>emptyList() : Arrays.asList(abis);
    }

    @SuppressWarnings("deprecation")
    private static List<String> abis4() {
        List<String> abis = new ArrayList<>();
        // Null slots are skipped, so the list has zero, one or two entries.
        if (Build.CPU_ABI != null) abis.add(Build.CPU_ABI);
        if (Build.CPU_ABI2 != null) abis.add(Build.CPU_ABI2);
        return abis;
    }

    private AnalyticsData() {}
}
