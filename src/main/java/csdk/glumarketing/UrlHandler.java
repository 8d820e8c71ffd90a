/*
 * Turns an incoming URI into a campaign link and can open links in a view intent. handle checks
 * the URI against the allow list when one is given, asks the host for campaign info by the URI's
 * host, then builds the link through GluMarketingUrlRouter.makeUrl. Query parameters from setQuery
 * build up and are reused on every later link. Custom data from setCustomData is added to the next
 * link that handle builds, then cleared.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class UrlHandler {

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  private String mCustomParam;

  private boolean mDebug;

  private List mAllowList;

  /**
   * ConcurrentHashMap rejects null keys and values, so setQuery with a null key or value throws
   * NullPointerException.
   */
  private       ConcurrentHashMap<String, Object>       mQueryParams = new ConcurrentHashMap<String, Object>();
  private final Activity                      mActivity;
  private final GluMarketingCrossPromoHost    mHost;

  public UrlHandler(boolean debug, List allowList, Activity activity, GluMarketingCrossPromoHost host) {

    mDebug = debug;
    mAllowList = allowList;
    mActivity = activity;
    mHost = host;

    mLog.d(
        "URLROUTER.init",
        "sdk", "GLUMARKETING",
        "allowList", allowList
    );
  }

  public void setQuery(String key, String value) {

    mLog.d(
        "URLROUTER.setQuery",
        "sdk", "GLUMARKETING",
        key, value
    );
    // A repeated key overwrites its earlier value rather than adding a second parameter.
    mQueryParams.put(key, value);
  }

  public void setCustomData(String customParams) {
    mLog.d(
        "URLROUTER.setCustomData",
        "sdk", "GLUMARKETING",
        "customParams", (customParams != null ? customParams : "")
    );

    mCustomParam = customParams;
  }

  Uri handle(Uri input) {
    // Does input intersect with allowList?
    if (mAllowList != null) {

      Uri.Builder builder = new Uri.Builder();

      builder.scheme(input.getScheme());
      builder.authority(input.getAuthority());
      builder.path(input.getPath());

      if (mAllowList.contains(builder.toString()) == false) {
        mLog.d(
            "URLROUTER.handleURL",
            "sdk", "GLUMARKETING",
            "ignore url", input.toString()
        );
        return null;
      }
    }

    mLog.d(
        "URLROUTER.handleURL",
        "sdk", "GLUMARKETING",
        "input url", input.toString()
    );

    String host = input.getHost();
    Map<String, Object> info = mHost.campaignInfoFor(host);

    // With no campaign for this host, no click is logged and pending custom data stays for a later
    // call.
    if (info == null) {

      return null;
    }

    Uri url = GluMarketingUrlRouter.makeUrl(info, mQueryParams, mDebug, mCustomParam);

    if (url != null) {

      if (mHost != null) {

        mHost.logClick(host);
      }

      // This is a one-time operation
      mCustomParam = null;

      mLog.d(
          "URLROUTER.handleURL",
          "sdk", "GLUMARKETING",
          "open url", url.toString()
      );
    }

    return url;
  }

  public void openUrl(Uri uri) {

    // A null URI is ignored, so nothing is launched.
    if (uri != null) {

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(uri);
      mActivity.startActivity(intent);
    }
  }

  /**
   * Uses the caller's debug flag and custom data instead of the stored ones, and leaves the
   * pending custom data in place.
   */
  public Uri makeUrl(Map<String, Object> info, boolean debug, String customParams) {

    return GluMarketingUrlRouter.makeUrl(info, mQueryParams, debug, customParams);
  }
}
