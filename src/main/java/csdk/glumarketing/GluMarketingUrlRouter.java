package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.ConfigUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Activity that forwards an incoming link to a campaign URL. It always finishes itself, whether or
 * not anything was opened.
 */
public class GluMarketingUrlRouter extends Activity {

  /**
   * Both flags start true, so no link is routed until the matching setter clears them.
   */
  private static boolean  internalDisabled = true;
  private static boolean  externalDisabled = true;

  /**
   * Static so the Activity instance the system creates can reach the handler set by init. It is
   * null before init and after release, and every caller checks for that.
   */
  private static UrlHandler handler;

  public static void init(boolean debug, List allowList, Activity activity, GluMarketingCrossPromoHost host) {
    handler = new UrlHandler(debug, allowList, activity, host);
  }

  public static void release() {
    handler = null;
  }

  public static void setExternalDisabled(boolean value) {
    externalDisabled = value;
  }

  public static void setInternalDisabled(boolean value) {
    internalDisabled = value;
  }

  public static void setQuery(String key, String value) {
      ///YN: make sure the handler reference is not null
    UrlHandler handler = GluMarketingUrlRouter.handler;
    if (handler != null) {

        ////YN: goto UrlHandler.setQuery(key,value)
        handler.setQuery(key, value);
    }
  }

  public static void setCustomData(String customParams) {

      ///YN: make sure the handler reference is not null
    UrlHandler handler = GluMarketingUrlRouter.handler;
    if (handler != null) {

        ////YN: goto UrlHandler.setCustomData(customParams)
        handler.setCustomData(customParams);
    }
  }

  //
  // Internal
  //

  private static Uri handleCreate(Uri uriInput) {

      ///YN: make sure the handler reference is not null
    UrlHandler handler = GluMarketingUrlRouter.handler;
    if (handler == null || uriInput == null) {

        return null;
    }

    ////YN: goto UrlHandler.handle(uriInput)
    return handler.handle(uriInput);

  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // This flag gates only the Activity path; handleCreateExternal checks externalDisabled
    // instead.
    if (!internalDisabled) {

        Intent intent = getIntent();

        Uri uri = handleCreate(intent != null ? intent.getData() : null);

        if (uri != null) {
          // The result is opened as a fresh VIEW intent rather than by reusing the incoming one.
          intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.setData(uri);
          startActivity(intent);
        }
    }
    // Runs on every path, so this Activity never stays on screen.
    finish();
  }

  public static Uri handleCreateExternal(Uri uriInput) {

      ///YN: nothing is handled while external handling is disabled
    return externalDisabled ? null : handleCreate(uriInput);
  }

  public static void openUrl(Uri uri) {

      ///YN: make sure the handler reference is not null
    UrlHandler handler = GluMarketingUrlRouter.handler;
    if (handler != null) {
        handler.openUrl(uri);
    }
  }

    ///YN: public makeUrl interface to call UrlHandler.makeUrl(), or return null
    ///YN: if the handler is null
  public static Uri makeUrl(Map<String, Object> info, boolean debug, String customParams) {

      UrlHandler handler = GluMarketingUrlRouter.handler;
      if (handler != null) {

          ///YN: goto UrlHandler.makeUrl(info, debug, customParams)
          return handler.makeUrl(info, debug, customParams);
      }
      return null;
  }

    ///YN: make a World Wide Web Uniform Resource Locator
  public static Uri makeUrl(Map<String, Object> info, Map<String, Object> queries, boolean debug, String customParams) {

    String prefix = ConfigUtil.getString(info, "prefix", null);

    if (prefix != null) {

      Uri.Builder builder = new Uri.Builder();

      builder.scheme("https");
      builder.authority(prefix);

      String path = ConfigUtil.getString(info, "path", null);

      if (path != null) {
          builder.path(path);
      }

      // Each "firebaseLink" entry becomes one query parameter, in the map's iteration order.
      // Values go through toString, so a null value throws.
      Map<String, Object> map = ConfigUtil.getMap(info, "firebaseLink", null);

      if (map != null) {

          ///YN: Looping through the map
          for (Map.Entry<String, Object> entry : map.entrySet()) {

              ///YN: Store entry.getValue() toString() in value
              String value = entry.getValue().toString();

              ///YN: Store entry.getKey() in key
              String key = entry.getKey();

              // Merge data from the info link component to firebase link component
              if(queries != null && key.equals("link")) {

                  // Only the "link" entry is rewritten, and only when queries is given. The custom
                  // data and every query are appended to the link's own URL, and that whole URL is
                  // then added as the value of "link", so the outer builder encodes it once more.
                  String newValue = value;

                  ///YN: parses a URI from a given string
                  Uri urlLink = Uri.parse(value);

                  ////YN: rebuilds the uri as as a UrlLink
                  Uri.Builder uriBuilder = urlLink.buildUpon();

                  if (customParams != null && !TextUtils.isEmpty(customParams)) {
                      try {
                          // The custom data is URL-encoded here and again by appendQueryParameter,
                          // so "a=b" lands in the link as customDataCrossPromo=a%253Db.
                          String encodedCustomParams = URLEncoder.encode(customParams, "UTF-8");
                          uriBuilder.appendQueryParameter("customDataCrossPromo", encodedCustomParams);
                      } catch (UnsupportedEncodingException e) {

                          // On failure the link is still built, just without the custom data.
                          Log.d("URLROUTER.makeUrl", "makeUrl: not able to encode custom data");

                      }
                  }

                  ///YN: Looping through queries map
                  for (Map.Entry<String, Object> item : queries.entrySet()) {

                      String qKey = item.getKey();

                      String qValue = item.getValue().toString();

                      ///YN: append the query parameter qKey with the value qValue
                      uriBuilder.appendQueryParameter(qKey, qValue);

                  }

                  ///YN: Adding parameters to a new URI and
                  ///YN: extracting the complete string form of the new URI
                  newValue = uriBuilder.build().toString();

                  builder.appendQueryParameter(key, newValue);
              } else {

                  ///YN: Send Key and its value unchanged
                  builder.appendQueryParameter(key, value);
              }
          }
      }

      // Either the caller's flag or a true "debug" entry in info adds d=1.
      if (debug == true || ConfigUtil.getBoolean(info, "debug", false) == true)
      {
          builder.appendQueryParameter ("d", "1" );
      }

      return builder.build();
    }

    return null;
  }
}
