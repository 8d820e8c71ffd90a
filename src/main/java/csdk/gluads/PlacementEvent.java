package csdk.gluads;

import java.util.Map;

/** What happened to a placement: type ("interstitial", ...), event ("loadStarted", ...), error or null. */
public class PlacementEvent {
    public final String type;
    public final String placement;
    public final String event;
    public final Throwable error;
    public final Map<String, Object> extra;

    public PlacementEvent(String type, String placement, String event, Throwable error, Map<String, Object> extra) {
        this.type = type;
        this.placement = placement;
        this.event = event;
        this.error = error;
        this.extra = extra;
    }
}
