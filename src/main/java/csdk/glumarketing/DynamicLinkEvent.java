package csdk.glumarketing;

import android.net.Uri;

/** A deep link the app was opened with: the launch link, the resolved dynamic link, or the error. */
public class DynamicLinkEvent {
    public final Uri launchLink;
    public final Uri dynamicUrl;
    public final Exception exception;

    public DynamicLinkEvent(Uri launchLink, Uri dynamicUrl, Exception exception) {
        this.launchLink = launchLink;
        this.dynamicUrl = dynamicUrl;
        this.exception = exception;
    }
}
