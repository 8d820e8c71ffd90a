package csdk.gluiap;

import java.util.List;

/** The notifications a query found (null when it failed before parsing) and its error. */
public class QueryNotificationsEvent {
    public final List<Notification> notifications;
    public final Throwable error;

    public QueryNotificationsEvent(List<Notification> notifications, Throwable error) {
        this.notifications = notifications;
        this.error = error;
    }
}
