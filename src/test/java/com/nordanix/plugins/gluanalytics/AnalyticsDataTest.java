/*
 * Robolectric tests for the device and SDK data gathered for analytics. They cover the default
 * field map, the Android ID read from secure settings, and the advertising ID, which needs to be
 * read off the main thread. They also check the boot time worked out from the wall clock and
 * elapsed time.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDataTest {
    /**
     * The Robolectric application serves as context for the settings and package lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildDefaultCollectsDeviceAndSdkFieldsWithoutNulls() {
        Map<String, Object> data = AnalyticsData.buildDefault(context);
        // The SDK version strings are fixed values, so changing them means changing this
        // expectation too.
        assertEquals("7.3.0", data.get(AnalyticsData.S_SDK_VERSION));
        assertEquals("7.3.0-b9f217a", data.get(AnalyticsData.S_LONG_SDK_VERSION));
        assertEquals(Build.MODEL, data.get(AnalyticsData.S_DEVICE_MODEL));
        assertNotNull(data.get(AnalyticsData.S_APPLICATION_VERSION_CODE));
        // No key may map to null, so a missing device value has to be left out or replaced, not
        // stored as null.
        assertFalse(data.containsValue(null));
    }

    @Test
    public void androidIdComesFromSecureSettings() {
        // Writing the secure setting first makes the expected ID known.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", AnalyticsData.getAndroidId(context));
    }

    @Test
    public void advertisingIdIsNullOnTheMainThreadAndFoundOffIt() throws Exception {
        // The test thread is the main thread, where the lookup is expected to return null rather
        // than block.
        assertNull(AnalyticsData.getAdvertisingIdInfo(context));
        final AtomicReference<AnalyticsData.AdvertisingIdInfo> info = new AtomicReference<>();
        // A plain worker thread is off the main looper; join() makes its result visible before the
        // assertion.
        Thread worker = new Thread(() -> info.set(AnalyticsData.getAdvertisingIdInfo(context)));
        worker.start();
        worker.join();
        assertNotNull(info.get().advertisingId);
    }

    @Test
    public void bootTimeIsNowLessUptimeInSeconds() {
        // Putting the wall clock 5,000,000 ms (5,000 s) past uptime makes "now minus time since
        // boot" a clearly positive number.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 5000_000L);
        Long[] times = new Long[2];
        // The array is an out-parameter: slot 0 gets now and slot 1 gets elapsed realtime, both in
        // whole seconds.
        long boot = AnalyticsData.getDeviceBootTimeSec(times);
        assertEquals(System.currentTimeMillis() / 1000, (long) times[0]);
        assertEquals(SystemClock.elapsedRealtime() / 1000, (long) times[1]);
        // Division by 1000 truncates, so with now at 5,123,456 ms and elapsed at 123,999 ms the
        // slots hold 5123 and 123 and boot is 5000.
        assertEquals(times[0] - times[1], boot);
    }
}
