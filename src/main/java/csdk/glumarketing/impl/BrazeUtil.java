/*
 * Looks up the Google advertising ID with its limit-ad-tracking flag and reads notification extras
 * from an intent. The lookup returns null instead of throwing, so callers only need a null check.
 */
package csdk.glumarketing.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class BrazeUtil {

    public static class AdvertisingIdInfo{
        public final String advertisingId;
        public final boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId,boolean adTrackingLimited){
            this.advertisingId=advertisingId;
            this.adTrackingLimited=adTrackingLimited;
        }
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context){
        // Returns null when the Play Services ads class is missing or when the lookup throws.
        if(!hasGooglePlayServices())return null;
        try {
            final AdvertisingIdClient.Info info=AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingIdInfo(info.getId(),info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            // ignore error
        }
        return null;
    }

    public static Bundle getNotificationExtras(Intent intent){
        if(intent==null)return null;
        // Removes the image URL entry from the "extra" bundle; a null intent or a missing bundle
        // gives null.
        final Bundle data=intent.getBundleExtra("extra");
        if(data!=null){
            data.remove("appboy_image_url");
        }
        return data;
    }

    private static boolean hasGooglePlayServices() {
        try {
            // Touching the class literal raises NoClassDefFoundError when the Play Services ads
            // library is not on the classpath.
            AdvertisingIdClient.class.getName();
            return true;
        } catch (NoClassDefFoundError error) {
            return false;
        }
    }
}
