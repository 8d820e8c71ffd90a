package csdk.gluiap;

/** Handed in by the game through IInAppPurchase.setInAppPurchaseListener. */
public interface IInAppPurchaseListener {
}
