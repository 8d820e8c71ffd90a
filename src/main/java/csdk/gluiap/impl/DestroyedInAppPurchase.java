/*
 * Implements the purchase API with methods that do nothing, and internal_getConsumeRequestBody
 * returns null. A caller still holding this object gets no effect and no exception from any call.
 */
package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;

import java.util.List;
import java.util.Map;

/** Takes the place of the delegate after QueuingInAppPurchase.destroy: every call is ignored. */
class DestroyedInAppPurchase implements IInAppPurchase {
    @Override
    public void consumeNotification(String notificationID) {}

    @Override
    public void consumePurchase(String purchaseToken, double price, Map<String, Object> optionalPlacementData) {}

    /**
     * Calling destroy again has no effect, since this already is the destroyed state.
     */
    @Override
    public void destroy() {}

    /**
     * Callers of this method get null, so they need to handle a null body.
     */
    @Override
    public String internal_getConsumeRequestBody(String first, String second) {
        return null;
    }

    @Override
    public void internal_setAnalyticsData(String analyticsDeviceId, String analyticsApplicationName, String analyticsEnvironment) {}

    @Override
    public void internal_setRevID(String value) {}

    @Override
    public void internal_setSessionID(String value) {}

    @Override
    public void queryNotifications() {}

    @Override
    public void queryProducts(List<String> productIds) {}

    @Override
    public void querySubscriptionAwards() {}

    @Override
    public void querySubscriptions() {}

    @Override
    public void requestPurchase(String productId) {}

    @Override
    public void restorePurchases() {}

    @Override
    public void setInAppPurchaseListener(IInAppPurchaseListener listener) {}

    @Override
    public void setUserID(String userID) {}
}
