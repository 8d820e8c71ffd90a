package csdk.glumarketing;

import java.util.Map;

/** Told about in-app messages about to show and about deep links the app was opened with. */
public interface IMarketingListener {
    void onInAppMessageShow(Map<String, Object> data);

    void onDynamicLinkEvent(DynamicLinkEvent event);
}
