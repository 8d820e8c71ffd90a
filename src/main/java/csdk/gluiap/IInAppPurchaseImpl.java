/*
 * Declares what one store's billing integration must provide. init hands it the activity and a
 * Listener, and connect links it to the store. The Listener's methods pair a result with an error
 * and match queryProducts, requestPurchase and restorePurchases.
 */
package csdk.gluiap;

import android.app.Activity;

import csdk.gluiap.eventbus.GluIAPEventHandler;

import java.util.List;

import org.json.JSONObject;

/** One store's billing, driven by the library. */
public interface IInAppPurchaseImpl {

    interface Listener {
        void onConnected();

        void onQueryProducts(List<InAppPurchaseProduct> products, Exception error);

        void onRequestPurchase(String productId, PurchasedItem item, Exception error);

        void onRestorePurchases(PurchasedItems items, Exception error);
    }

    /**
     * One purchase: data and signature as strings, jsonData as an object, and the product and
     * transaction ids.
     */
    class PurchasedItem {
        public String data;
        public String signature;
        public JSONObject jsonData;
        public String productId;
        public String transactionId;
    }

    /**
     * Purchases with an error field, so a failed fetch can still return a result object.
     */
    class PurchasedItems {
        public List<PurchasedItem> items;
        public Exception error;
    }

    void init(Activity activity, Listener listener);

    void connect();

    void destroy();

    InAppPurchaseProduct getProduct(String productId);

    boolean isConsumable(String productId);

    void consumePurchase(String productId, String transactionId, Runnable callback);

    void queryProducts(List<String> storeProductIds);

    void setUserID(String obfuscatedUserID);

    void requestPurchase(InAppPurchaseProduct product, boolean managedContent, PurchasedItem oldPurchase);

    void restorePurchases();

    PurchasedItems getPurchasedItems(String[] storeProductTypes);

    boolean hasBeenConsumed(String transactionId);

    void onGameSetListener();

    void setEventHandler(GluIAPEventHandler eventHandler);

    boolean verifyPurchase(String base64PublicKey, String jsonReceipt, String signature);
}
