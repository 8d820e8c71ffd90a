package csdk.gluads.tapjoy;

/** Tapjoy's connect progress as the ads library reports it. */
public class TapjoyConnectState {
    public interface Listener {
        void onConnectStateChange(boolean isConnecting);
    }
}
