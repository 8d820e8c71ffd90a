package csdk.gluiap;

/** A server notification for the user; passthrough identifies it when it is consumed. */
public class Notification {
    public final String passthrough;
    public final boolean consumed;

    public Notification(String passthrough, boolean consumed) {
        this.passthrough = passthrough;
        this.consumed = consumed;
    }
}
