/*
 * Reads the app's own version code as a long.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class Common {
    /** The app's version code; throws when the package is unknown. */
    @SuppressWarnings("deprecation")
    public static long packageVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package; flags 0 asks for no extra info.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // On API 28 and up, getLongVersionCode is used, which also carries versionCodeMajor in its
        // upper 32 bits; older releases widen the int versionCode, so 42 becomes 42L.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private Common() {}
}
