package csdk.glumarketing.eventbus;

import android.net.Uri;

import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves cross promotion: campaign info per target host from the caller's config, one
 * CrossPromoLogicImpl per placement, and clicks and impressions reported to the caller's listener.
 */
public class GluMarketingCrossPromoHost {
    /** Receives what the placements and the URL router log. */
    public interface Listener {
        /** placement is null for a link that came in through the URL router. */
        void onClick(String placement, String target);

        void onImpression(String placement);
    }

    private final Map<String, Object> mCampaigns;
    private final Listener mListener;
    private final Map<String, ICrossPromoLogic> mPlacements = new HashMap<>();

    /**
     * @param campaigns Campaign info per target host: "prefix", "path", "firebaseLink" and
     *                  "debug", as GluMarketingUrlRouter.makeUrl reads them.
     */
    public GluMarketingCrossPromoHost(Map<String, Object> campaigns, Listener listener) {
        mCampaigns = campaigns;
        mListener = listener;
    }

    public synchronized ICrossPromoLogic crossPromoLogic(String placement) {
        ICrossPromoLogic logic = mPlacements.get(placement);
        if (logic == null) {
            logic = new CrossPromoLogicImpl(placement, this);
            mPlacements.put(placement, logic);
        }
        return logic;
    }

    public Map<String, Object> campaignInfoFor(String host) {
        return ConfigUtil.getMap(mCampaigns, host, null);
    }

    public void logClick(String host) {
        mListener.onClick(null, host);
    }

    void logImpression(String placement) {
        mListener.onImpression(placement);
    }

    /** Logs the click and opens the campaign URL; nothing happens without one. */
    void handleClick(String placement, String to) {
        Uri url = makeUrl(placement, to);
        if (url != null) {
            mListener.onClick(placement, to);
            GluMarketingUrlRouter.openUrl(url);
        }
    }

    /** The campaign URL of the target, or null without campaign info or an initialized router. */
    Uri makeUrl(String placement, String to) {
        Map<String, Object> info = campaignInfoFor(to);
        return info == null ? null : GluMarketingUrlRouter.makeUrl(info, false, null);
    }
}
