package csdk.glumarketing.impl;

import android.content.Context;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

import csdk.glumarketing.Consts;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Map;

/** Holds the process's Pinpoint manager, made once from the config's Pinpoint app id. */
public class PinpointImpl {
    private static PinpointManager sManager;

    /** Sets Pinpoint up when the config names an app id; returns the manager, or null. */
    public static synchronized PinpointManager init(Context context, Map<String, Object> config) {
        String appId = ConfigUtil.getString(config, Consts.KEY_PINPOINT_APP_ID);
        if (sManager == null && appId != null && !appId.isEmpty()) {
            sManager = new PinpointManager(context.getApplicationContext(), appId);
        }
        return sManager;
    }

    /** Null until init was given a Pinpoint app id. */
    public static synchronized PinpointManager getPinpointManager(Context context) {
        return sManager;
    }

    private PinpointImpl() {}
}
