package csdk.glumarketing.impl;

import csdk.glumarketing.DynamicLinkEvent;
import csdk.glumarketing.IMarketingListener;

import java.util.Map;

/** A listener that ignores everything, used until the game sets its own. */
public class NullMarketingListener implements IMarketingListener {
    public static final NullMarketingListener INSTANCE = new NullMarketingListener();

    @Override
    public void onInAppMessageShow(Map<String, Object> data) {}

    @Override
    public void onDynamicLinkEvent(DynamicLinkEvent event) {}
}
