/*
 * The set of calls through which the ads library drives one ad or survey network. It covers
 * loading, showing, discarding and querying placements by type and name, and the lifecycle calls
 * onPause, onResume and destroy. It also covers user, privacy, reward and gems settings, and a
 * listener that receives placement events.
 */
package csdk.gluads;

import java.util.Map;

/** One ad or survey network as the ads library drives it. */
public interface IAdvertising {
    void load(String type, String placement, Map<String, Object> data);

    void show(String type, String placement, Map<String, Object> data);

    void discard(String type, String placement, Map<String, Object> data);

    boolean isLoaded(String type, String placement, Map<String, Object> data);

    void onPause();

    void onResume();

    void setUserIdentifier(String userId, Map<String, Object> userData);

    void setCustomProperties(Map<String, Object> info);

    void setAdvertisingListener(IAdvertisingListener listener);

    void destroy();

    Reward getReward(String type, String placement);

    void onAdvertisementClick(String type, String placement, Map<String, Object> data);

    void onAdvertisementImpression(String type, String placement, Map<String, Object> data);

    void internal_setGemsData(String gemsData, Map<String, Object> extra);

    void internal_updateRewardList(Map<String, Reward> rewards);

    void internal_updatePrivacyStatus(PrivacyStatus status);
}
