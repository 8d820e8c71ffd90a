/*
 * Per-placement cross-promo logic that passes impressions, clicks and link requests to the host
 * and limits impressions with a cool-down timer.
 */
package csdk.glumarketing.eventbus;

import android.net.Uri;
import android.util.Log;

import csdk.glumarketing.ICrossPromoLogic;

import java.sql.Timestamp;
import java.util.Date;

class CrossPromoLogicImpl implements ICrossPromoLogic {
    String placement;
    GluMarketingCrossPromoHost mHost;

    static boolean mDebug = false;
    /**
     * Static, so every instance uses the same cool-down, which starts at ten seconds.
     */
    static Long mCoolDownTimeInSeconds = 10L;
    Timestamp allowImpression ;


    public CrossPromoLogicImpl(String placementName, GluMarketingCrossPromoHost host) {
        placement = placementName;
        mHost = host;
    }

    /**
     * Allows the first impression, and later ones only once the current time is strictly after the
     * stored deadline.
     */
    private Boolean allowImpressions () {

        if (allowImpression == null) {
            return true;
        }

        Timestamp now = new Timestamp(new Date().getTime());
        if (now.after(allowImpression)) {
            return true;
        }

        return false;
    }
    @Override
    public void logImpression() {

        if (allowImpressions()) {

            // allowImpression set the next time that we can allow an impression in ms
            mHost.logImpression(placement);
            // For example, an impression at time t ms sets the deadline to t + 10000; a call at t
            // + 5000 is blocked, and one at t + 10001 is logged.
            Long next = new Date().getTime() + mCoolDownTimeInSeconds * 1000L;
            if (allowImpression == null) {
                allowImpression = new Timestamp (next);
            } else {
                allowImpression.setTime(next);
            }

        } else {
            if (mDebug) Log.d("CrossPromoLogicImpl","impression for placement "+placement + " is blocked by cool down timer");
        }
    }

    @Override
    public void handleClick(String to) {
        mHost.handleClick(placement,to);
    }

    @Override
    public String dynamicLink(String to) {
        // Returns an empty string instead of null when the host builds no link.
        String res = "";

        Uri dynamicLink = mHost.makeUrl(placement, to);
        if (dynamicLink != null) {
            res = dynamicLink.toString();
        }

        return res;
    }
}
