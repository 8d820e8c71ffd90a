/*
 * Connects to the Play Store in-app billing service through a bound interface and uses it to look
 * up products, start purchases, restore owned items and consume purchases, reporting outcomes to
 * the Listener given at init. init must run before connect, because connect binds through the
 * application context that init stores. The bound service is kept in mService, and each method
 * that calls the store first checks it for null. Product details are cached in mAvailableProducts
 * as they are queried, and purchase tokens seen as acknowledged while listing owned items are
 * remembered; both later shape getProduct, consumePurchase and hasBeenConsumed. Purchases start a
 * helper activity that launches the store's buy intent and routes the result back to
 * onActivityResult, which verifies the receipt and builds a PurchasedItem.
 */
package csdk.gluiap.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.OnActivityResultHelperActivity;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the billing implementation and the ServiceConnection passed to bindService, so
 * binding callbacks arrive on this same object and update its service reference.
 */
public class GoogleIAPImpl implements IInAppPurchaseImpl, ServiceConnection {

    /**
     * Base billing API level used for support checks, detail queries, plain buy intents,
     * owned-item listing and consumption; levels 5 and 6 are only probed when building a buy
     * intent.
     */
    private static final int GOOGLE_IAB_API_VERSION = 3;
    private static final int GOOGLE_IAB_SUBSCRIPTION_UPGRADE_API_VERSION = 5;
    private static final int GOOGLE_IAB_EXTRA_PARAMS_API_VERSION = 6;
    /**
     * Batch size used by queryProducts: 45 ids become requests for indexes 0–20, 20–40 and 40–45.
     */
    private static final int MAX_SKUS_PER_GET_SKU_DETAILS = 20;
    /**
     * Request code sent with the buy intent; onActivityResult ignores results carrying any other
     * code.
     */
    public static final int REQUEST_CODE_PURCHASE = 1001;

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private Activity mActivity;
    private Context mApplicationContext;
    private String mPackageName;
    private final String mPublicKey;
    private Listener mListener;
    private IInAppBillingService mService;
    /**
     * Product details keyed by productId, filled only by queryStoreItemsImpl; a later query for
     * the same id replaces the entry.
     */
    private Map<String, InAppPurchaseProduct> mAvailableProducts;
    /**
     * Ids in this set are treated as non-consumable; any id not in it counts as consumable.
     */
    private final Set<String> mNonConsumableProducts;
    /**
     * Purchase tokens that getPurchasedItems saw marked acknowledged; consumePurchase and
     * hasBeenConsumed read it, and it is filled only when owned items are listed.
     */
    private Set<String> mAcknowledgedPurchases;
    /**
     * When false, verifyPurchase accepts every receipt without checking its signature.
     */
    private boolean mVerifyReceiptSignatureEnabled;
    /**
     * Holds the Common.md5 result of the id given to setUserID; it is sent as accountId only on
     * the extra-params purchase path.
     */
    private String mObfuscatedUserID;

    /**
     * Stores configuration only; nothing can reach the store until init supplies the activity and
     * listener and connect binds the service.
     */
    public GoogleIAPImpl(String publicKey, Set<String> nonConsumableProducts, boolean verifyReceiptSignatureEnabled) {
        mPublicKey = publicKey;
        mNonConsumableProducts = nonConsumableProducts;
        mVerifyReceiptSignatureEnabled = verifyReceiptSignatureEnabled;
    }

    /**
     * Must be called before connect and any store call: it sets the context connect binds with and
     * the listener every result goes to, and creates both caches, so calling it again empties
     * them.
     */
    @Override
    public void init(Activity activity, Listener listener) {
        mActivity = activity;
        mApplicationContext = mActivity.getApplicationContext();
        mPackageName = mActivity.getPackageName();
        mListener = listener;
        mAvailableProducts = new ConcurrentHashMap<>();
        mAcknowledgedPurchases = new HashSet<>();
    }

    @Override
    public void connect() {
        // The connection result arrives later through onServiceConnected, so store calls made
        // before then find no service and take their no-service branches.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mApplicationContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void destroy() {
        // Only unbinds; mService is not cleared here.
        mApplicationContext.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mLog.d("SERVICE.CONNECTED", "Name", name, "Service", service);
        // The service is stored before the support checks, so a failing check still leaves it
        // usable.
        final IInAppBillingService inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        setService(inAppBillingService);
        try {
            for (String type : new String[]{"inapp", "subs"}) {
                // Level 3 support is checked for both one-time items and subscriptions.
                int response = inAppBillingService.isBillingSupported(GOOGLE_IAB_API_VERSION, mPackageName, type);
                if (response != IABUtils.BILLING_RESPONSE_RESULT_OK) {
                    mLog.w("BILLING.NOT.SUPPORTED", type, IABUtils.getResponseDesc(response));
                }
            }
        } catch (Exception e) {
            mLog.d("SERVICE.CONNECTED", "Exception", Log.getStackTraceString(e));
        }
        // Like an unsupported type, a failed check only logs: the service is bound and set.
        mListener.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mLog.d("SERVICE.DISCONNECTED", "Name", name);
        // Clearing the service sends calls made while disconnected down their no-service branches;
        // connect then binds again at once.
        setService(null);
        connect();
    }

    private void setService(IInAppBillingService inAppBillingService) {
        mService = inAppBillingService;
    }

    private IInAppBillingService getService() {
        return mService;
    }

    @Override
    public InAppPurchaseProduct getProduct(String productId) {
        if (productId == null) {
            return null;
        }
        // Served from the cache first; on a miss the store is asked for this single id, which also
        // caches it. A failed store lookup reports its error through onQueryProducts and yields
        // null here.
        InAppPurchaseProduct product = mAvailableProducts.get(productId);
        if (product == null) {
            List<InAppPurchaseProduct> products = queryStoreItemsImpl(Collections.singletonList(productId));
            if (products != null && !products.isEmpty()) {
                product = products.get(0);
            }
        }
        return product;
    }

    @Override
    public boolean isConsumable(String productId) {
        // An id absent from the non-consumable set, including one never configured, is consumable.
        return !this.mNonConsumableProducts.contains(productId);
    }

    @Override
    public void consumePurchase(String productId, String transactionId, Runnable callback) {
        // Decides whether the game-side callback runs: consumable one-time items are consumed at
        // the store and follow its result; subscriptions and non-consumables pass only if their
        // token was seen acknowledged; an unknown product, any other case or an exception leaves
        // the callback unrun.
        boolean doConsumeWithGame = false;
        try {
            InAppPurchaseProduct product = getProduct(productId);
            if (product == null) {
                mLog.d("CONSUME.STORE", productId, "is not available");
            } else if (isConsumable(productId) && !product.isSubscription()) {
                doConsumeWithGame = doConsumeWithStore(transactionId);
            } else if (mAcknowledgedPurchases.contains(transactionId)) {
                mLog.d("CONSUME.STORE", "Skip", transactionId);
                doConsumeWithGame = true;
            } else {
                mLog.d("CONSUME.STORE", "Ignore", transactionId);
            }
        } catch (Exception e) {
            mLog.e("CONSUME.STORE.FAILED", "Exception", e.getMessage(), "TransactionId", transactionId);
        }
        if (doConsumeWithGame) {
            callback.run();
        }
    }

    @Override
    public void queryProducts(List<String> storeProductIds) {
        final List<InAppPurchaseProduct> products = new ArrayList<>();
        boolean hasError = false;
        final int numberOfProducts = storeProductIds.size();
        // The store accepts a limited number of SKUs per details request, so query in batches
        for (int i = 0; i < numberOfProducts; i = i + MAX_SKUS_PER_GET_SKU_DETAILS) {
            int end = Math.min(i + MAX_SKUS_PER_GET_SKU_DETAILS, numberOfProducts);
            List<String> subProductIds = storeProductIds.subList(i, end);
            List<InAppPurchaseProduct> temp = queryStoreItemsImpl(subProductIds);
            // queryStoreItemsImpl has already reported the error to the listener, so the loop
            // stops without a second report and no partial list is sent.
            if (temp == null) {
                hasError = true;
                break;
            }
            products.addAll(temp);
        }
        if (!hasError) {
            // With no service each batch comes back empty, so the listener receives an empty list
            // and no error.
            mListener.onQueryProducts(products, null);
        }
    }

    private List<InAppPurchaseProduct> queryStoreItemsImpl(List<String> storeProductIds) {
        IInAppBillingService service = getService();
        // An empty list, not null, so callers treat a missing service as no products rather than
        // as an already-reported error.
        if (service == null) {
            return new ArrayList<>();
        }
        final Bundle query = new Bundle();
        // The same query bundle is sent for both item types, and results from both are merged into
        // one list.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(storeProductIds));
        try {
            final List<InAppPurchaseProduct> products = new ArrayList<>();
            for (String store : new String[]{"inapp", "subs"}) {
                Bundle skuDetails = service.getSkuDetails(GOOGLE_IAB_API_VERSION, mPackageName, store, query);
                final long response = IABUtils.getResponseCodeFromBundle(skuDetails);
                // Billing unavailable for this item type: skip it
                if (response == IABUtils.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    continue;
                }
                // Any other non-OK code, or an OK reply without DETAILS_LIST, is reported to the
                // listener here and null is returned, which callers take as already reported.
                if (response != IABUtils.BILLING_RESPONSE_RESULT_OK || !skuDetails.containsKey("DETAILS_LIST")) {
                    Exception exception = Common.createError("StoreError", IABUtils.getResponseDesc(response));
                    mListener.onQueryProducts(null, exception);
                    return null;
                }
                // Each entry is one product's JSON; every parsed product is cached and, if an
                // event handler is set, its formatted price is published.
                final List<String> skuDetailsJsonList = Common.getList(skuDetails, "DETAILS_LIST", Collections.<String>emptyList());
                for (String json : skuDetailsJsonList) {
                    InAppPurchaseProduct product = inAppProductFromJSON(json);
                    products.add(product);
                    mAvailableProducts.put(product.productId, product);
                    if (mEventHandler != null) {
                        mEventHandler.publishProductPrice(product.productId, product.priceString);
                    }
                }
            }
            return products;
        } catch (Throwable th) {
            Exception exception = Common.createError("UnknownError", "" + th);
            mListener.onQueryProducts(null, exception);
            return null;
        }
    }

    private InAppPurchaseProduct inAppProductFromJSON(String json) throws JSONException {
        final JSONObject productDetails = new JSONObject(json);
        // Prices arrive in micros: 990000 becomes 0.99. A missing or null field leaves the price
        // null rather than zero.
        final Double price = productDetails.isNull("price_amount_micros") ?
                null : productDetails.getLong("price_amount_micros") * 1e-06;
        final String type = productDetails.optString("type");
        InAppPurchaseProduct.Subscription subscription = null;
        // Subscription details are built only for type subs; for other items subscription stays
        // null. Missing text fields become empty strings and a missing cycle count becomes 0.
        if ("subs".equals(type)) {
            final Double introductoryPriceAmount = productDetails.isNull("introductoryPriceAmountMicros") ?
                    null : productDetails.getLong("introductoryPriceAmountMicros") * 1e-06;
            subscription = new InAppPurchaseProduct.Subscription(
                    productDetails.optString("subscriptionPeriod"),
                    productDetails.optString("freeTrialPeriod"),
                    introductoryPriceAmount,
                    productDetails.optString("introductoryPrice"),
                    productDetails.optString("introductoryPricePeriod"),
                    productDetails.optInt("introductoryPriceCycles"));
        }
        return new InAppPurchaseProduct(
                productDetails.optString("productId"),
                productDetails.optString("title"),
                productDetails.optString("description"),
                type,
                price,
                productDetails.optString("price"),
                productDetails.optString("price_currency_code"),
                subscription
        );
    }

    @Override
    public void setUserID(String obfuscatedUserID) {
        // The given id is passed through Common.md5 before being kept; getPurchaseIntent sends the
        // stored value only when it is non-empty.
        mObfuscatedUserID = Common.md5(obfuscatedUserID);
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean managedContent, PurchasedItem oldPurchase) {
        requestPurchaseImpl(product, managedContent, oldPurchase);
    }

    private void requestPurchaseImpl(final InAppPurchaseProduct product, boolean managedContent, PurchasedItem oldPurchase) {
        final IInAppBillingService service = getService();
        // Without a service the failure goes straight to the listener with the service-unavailable
        // description and no intent is built.
        if (service == null) {
            mListener.onRequestPurchase(product.productId, null, Common.createError("StoreError",
                    IABUtils.getResponseDesc(IABUtils.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE)));
            return;
        }
        try {
            final String storeProductId = product.productId;
            // Only the old purchase's productId is used, as the single SKU to replace.
            Bundle buyIntentBundle = getPurchaseIntent(service, product, managedContent, oldPurchase == null ? null : oldPurchase.productId);
            if (buyIntentBundle == null) {
                return;
            }
            final long response = IABUtils.getResponseCodeFromBundle(buyIntentBundle);
            // A non-OK buy-intent response is reported as a StoreError and no activity is started.
            if (response != IABUtils.BILLING_RESPONSE_RESULT_OK) {
                Exception purchaseError = Common.createError("StoreError", IABUtils.getResponseDesc(response));
                mListener.onRequestPurchase(storeProductId, null, purchaseError);
            } else {
                final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The starter runs inside the helper activity, so the store's result returns to
                // that activity and reaches this object through the callback registered below.
                OnActivityResultHelperActivity.ActivityForResultStarter target = new OnActivityResultHelperActivity.ActivityForResultStarter() {

                    @Override
                    public void start(Activity activity) {
                        try {
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            // The checked send failure is rethrown through Common.propagate, since
                            // start declares no checked exceptions.
                            throw Common.propagate(e);
                        }
                    }
                };
                // The key depends only on this instance's hash, so every purchase from this object
                // registers under the same id; the helper intent carries it so the helper can find
                // the registration.
                String callbackId = "GoogleIAP-" + this.hashCode();
                OnActivityResultHelperActivity.register(callbackId, target, new OnActivityResultHelperActivity.Callback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // storeProductId is captured so the result handler knows which product the
                        // result belongs to.
                        GoogleIAPImpl.this.onActivityResult(requestCode, resultCode, data, storeProductId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors raised while starting the buy flow arrive here and are reported
                        // as a StoreError for the same product.
                        Exception purchaseError = Common.createError("StoreError", e.getMessage());
                        mListener.onRequestPurchase(storeProductId, null, purchaseError);
                    }
                });
                Intent helperIntent = new Intent(mApplicationContext, OnActivityResultHelperActivity.class);
                helperIntent.putExtra("id", callbackId);
                // The helper is started from the stored activity; the application context only
                // names its class.
                mActivity.startActivity(helperIntent);
            }
        } catch (Throwable th) {
            Exception purchaseError = Common.createError("UnknownError", "" + th);
            mListener.onRequestPurchase(product.productId, null, purchaseError);
        }
    }

    private Bundle getPurchaseIntent(IInAppBillingService service,
            InAppPurchaseProduct product, boolean managedContent, String skuToReplace) throws Exception {
        final String storeProductId = product.productId;
        final String storeProductType = product.type;
        // With managedContent true the payload stays an empty JSON object; otherwise it records
        // whether the product is non-consumable, e.g. {"managedContent":true} for an id in the
        // non-consumable set.
        final JSONObject devPayloadJson = new JSONObject();
        if (!managedContent) {
            boolean isConsumable = isConsumable(storeProductId);
            devPayloadJson.put("managedContent", !isConsumable);
        }
        final String devPayload = devPayloadJson.toString();
        ArrayList<String> skusToReplace = null;
        if (skuToReplace != null) {
            skusToReplace = new ArrayList<>();
            skusToReplace.add(skuToReplace);
        }
        // Both levels are probed for the product's own type and the richest supported call wins:
        // level 6 with an extras bundle, then level 5 with the replace list, then the level 3
        // call, which carries neither the account id nor the replace list.
        boolean buyIntentExtraParamsSupported = service.isBillingSupported(GOOGLE_IAB_EXTRA_PARAMS_API_VERSION,
                mPackageName, storeProductType) == IABUtils.BILLING_RESPONSE_RESULT_OK;
        boolean buyIntentToReplaceSkusSupported = service.isBillingSupported(GOOGLE_IAB_SUBSCRIPTION_UPGRADE_API_VERSION,
                mPackageName, storeProductType) == IABUtils.BILLING_RESPONSE_RESULT_OK;

        Bundle buyIntentBundle;
        if (buyIntentExtraParamsSupported) {
            Bundle extraBundle = new Bundle();
            if (!Common.isNullOrEmpty(mObfuscatedUserID)) {
                extraBundle.putString("accountId", mObfuscatedUserID);
            }
            if (skusToReplace != null) {
                extraBundle.putStringArrayList("skusToReplace", skusToReplace);
            }
            mLog.d("GET.PURCHASE.INTENT", "getBuyIntentExtraParams", storeProductId, "extra", extraBundle);
            buyIntentBundle = service.getBuyIntentExtraParams(GOOGLE_IAB_EXTRA_PARAMS_API_VERSION, mPackageName,
                    storeProductId, storeProductType, devPayload, extraBundle);
        } else if (buyIntentToReplaceSkusSupported) {
            mLog.d("GET.PURCHASE.INTENT", "getBuyIntentToReplaceSkus", storeProductId, "replaceSkus", skusToReplace);
            // skusToReplace is null here when no old purchase was given.
            buyIntentBundle = service.getBuyIntentToReplaceSkus(GOOGLE_IAB_SUBSCRIPTION_UPGRADE_API_VERSION,
                    mPackageName, skusToReplace, storeProductId, storeProductType, devPayload);
        } else {
            mLog.d("GET.PURCHASE.INTENT", "getBuyIntent", storeProductId);
            buyIntentBundle = service.getBuyIntent(GOOGLE_IAB_API_VERSION, mPackageName, storeProductId,
                    storeProductType, devPayload);
        }
        // A null bundle becomes an exception, which requestPurchaseImpl catches and reports as an
        // UnknownError.
        if (buyIntentBundle == null) {
            throw new Exception("failed to get buy intent");
        }
        return buyIntentBundle;
    }

    private void onActivityResult(int requestCode, int resultCode, Intent data,
            String storeProductId) {
        // Results for other request codes are dropped without notifying the listener.
        if (requestCode == REQUEST_CODE_PURCHASE) {
            if (data == null) {
                Exception purchaseError = Common.createError("StoreError", "Activity result is null");
                mListener.onRequestPurchase(storeProductId, null, purchaseError);
                return;
            }
            final int response = IABUtils.getResponseCodeFromIntent(data);
            final String jsonPurchaseInfo = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Success needs all four: RESULT_OK, a store response of 0, and both the purchase JSON
            // and its signature present.
            if (resultCode == Activity.RESULT_OK && response == 0 && jsonPurchaseInfo != null && signature != null) {
                try {
                    if (this.verifyPurchase(mPublicKey, jsonPurchaseInfo, signature)) {
                        JSONObject jsonPurchase = new JSONObject(jsonPurchaseInfo);
                        // The purchase token serves as the transaction id; it is null if the JSON
                        // has no purchaseToken.
                        String transactionId = jsonPurchase.optString("purchaseToken", null);
                        // The product is looked up again, possibly through a store query, only to
                        // confirm it is known; the purchased item itself is built from the
                        // receipt.
                        InAppPurchaseProduct product = this.getProduct(storeProductId);
                        if (product == null) {
                            Exception purchaseError = Common.createError("StoreError", storeProductId + " is not available");
                            mListener.onRequestPurchase(storeProductId, null, purchaseError);
                            return;
                        }
                        PurchasedItem purchasedItem = new PurchasedItem();
                        purchasedItem.data = jsonPurchaseInfo;
                        purchasedItem.signature = signature;
                        purchasedItem.jsonData = jsonPurchase;
                        purchasedItem.productId = storeProductId;
                        purchasedItem.transactionId = transactionId;
                        mListener.onRequestPurchase(storeProductId, purchasedItem, null);
                    } else {
                        Exception purchaseError = Common.createError("StoreError", "Invalid receipt");
                        this.mListener.onRequestPurchase(storeProductId, null, purchaseError);
                    }
                } catch (JSONException e) {
                    Exception purchaseError = Common.createError("ResponseError", e.getMessage());
                    this.mListener.onRequestPurchase(storeProductId, null, purchaseError);
                }
            } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                String message = IABUtils.getResponseDesc(response);
                mLog.d("PURCHASE.ERROR", "m", "Response: " + message);
                Exception purchaseError = Common.createError("StoreError", message);
                this.mListener.onRequestPurchase(storeProductId, null, purchaseError);
            } else {
                String message = IABUtils.getResponseDesc(response);
                mLog.d("PURCHASE.FAILED", "m", "ResultCode: " + resultCode + " Response: " + message);
                Exception purchaseError = Common.createError("StoreError", message);
                this.mListener.onRequestPurchase(storeProductId, null, purchaseError);
            }
        }
    }

    @Override
    public void restorePurchases() {
        restorePurchasesImpl();
    }

    private void restorePurchasesImpl() {
        IInAppBillingService service = getService();
        if (service == null) {
            mListener.onRestorePurchases(null, Common.createError("StoreError",
                    IABUtils.getResponseDesc(IABUtils.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE)));
            return;
        }
        // Both item types are listed; any store error travels inside the returned PurchasedItems,
        // so the separate error argument is null here.
        String[] storeProductTypes = new String[]{"inapp", "subs"};
        mListener.onRestorePurchases(getPurchasedItems(storeProductTypes), null);
    }

    @Override
    public PurchasedItems getPurchasedItems(String[] storeProductTypes) {
        final IInAppBillingService service = getService();
        // Returns null without a service, unlike store failures, which return an object with its
        // error set.
        if (service == null) {
            return null;
        }
        final PurchasedItems purchasedItems = new PurchasedItems();
        purchasedItems.items = new ArrayList<>();
        try {
            for (String productType : storeProductTypes) {
                // Each type is paged: the token from one reply is sent with the next request until
                // the store returns none or an empty one.
                String continuationToken = null;
                do {
                    Bundle ownedItems = service.getPurchases(GOOGLE_IAB_API_VERSION, mPackageName, productType, continuationToken);
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    final long response = IABUtils.getResponseCodeFromBundle(ownedItems);
                    // A non-zero response or any missing list returns the items gathered so far
                    // with the error set, and types not yet listed are skipped.
                    if (response != 0L ||
                            !ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                            !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                            !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                        Exception exception = Common.createError("StoreError", IABUtils.getResponseDesc(response));
                        purchasedItems.error = exception;
                        return purchasedItems;
                    }
                    final List<String> ownedProductDatas = Common.getList(ownedItems, "INAPP_PURCHASE_DATA_LIST", Collections.<String>emptyList());
                    // The data and signature lists are read index by index, so they must be the
                    // same length and in the same order.
                    final List<String> ownedProductSignatures = Common.getList(ownedItems, "INAPP_DATA_SIGNATURE_LIST", Collections.<String>emptyList());
                    for (int i = 0; i < ownedProductDatas.size(); i++) {
                        PurchasedItem item = new PurchasedItem();
                        item.data = ownedProductDatas.get(i);
                        item.signature = ownedProductSignatures.get(i);
                        // Receipts that fail verification are logged and left out of the result.
                        if (!verifyPurchase(mPublicKey, item.data, item.signature)) {
                            mLog.w("GET.PURCHASED.ITEMS", "Invalid receipt", "Data", item.data);
                            continue;
                        }
                        try {
                            item.jsonData = new JSONObject(item.data);
                            item.productId = item.jsonData.optString("productId");
                            item.transactionId = item.jsonData.optString("purchaseToken", null);
                            boolean acknowledged = item.jsonData.optBoolean("acknowledged");
                            if (acknowledged) {
                                // Acknowledged tokens are remembered for consumePurchase and
                                // hasBeenConsumed; this is the only place the set is filled.
                                mAcknowledgedPurchases.add(item.transactionId);
                            }
                        } catch (JSONException e) {
                            // A receipt whose JSON fails to parse is still added, with jsonData,
                            // productId and transactionId not assigned by this code.
                            mLog.d("GET.PURCHASED.ITEMS", "JSONException", e.getMessage(), "Data", item.data);
                        }
                        purchasedItems.items.add(item);
                    }
                } while (!TextUtils.isEmpty(continuationToken));
            }
        } catch (RemoteException e) {
            // A remote failure keeps the items collected before it and reports the exception
            // through the error field.
            purchasedItems.error = e;
        }
        mLog.d("GET.PURCHASED.ITEMS", "Count", purchasedItems.items.size());
        return purchasedItems;
    }

    private boolean doConsumeWithStore(String transactionId) {
        IInAppBillingService service = getService();
        if (service == null) {
            return false;
        }
        int response;
        try {
            response = service.consumePurchase(GOOGLE_IAB_API_VERSION, mPackageName, transactionId);
        } catch (RemoteException e) {
            String reason = String.format("Unable to consume %s. Remote exception %s", transactionId, e.getMessage());
            mLog.e("CONSUME.STORE.FAILED", "m", reason);
            return false;
        }
        String message = IABUtils.getResponseDesc(response);
        mLog.d("CONSUME.STORE.RESPONSE", "m", message, "TransactionId", transactionId);
        // Besides OK, developer-error and item-not-owned responses also count as success, so the
        // game-side callback still runs for them; any other code, a remote failure or a missing
        // service returns false.
        return response == IABUtils.BILLING_RESPONSE_RESULT_OK
                || response == IABUtils.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
                || response == IABUtils.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public boolean hasBeenConsumed(String transactionId) {
        // True only for tokens getPurchasedItems saw as acknowledged; consuming at the store adds
        // nothing to this set.
        return mAcknowledgedPurchases.contains(transactionId);
    }

    @Override
    public void onGameSetListener() {

    }

    /**
     * Optional; when null, queryStoreItemsImpl skips publishing product prices.
     */
    private GluIAPEventHandler mEventHandler;

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public boolean verifyPurchase(String base64PublicKey, String jsonReceipt, String signature) {
        if (mVerifyReceiptSignatureEnabled) {
            // Callers in this class pass mPublicKey as the key, together with the receipt JSON and
            // its signature.
            return Security.verifyPurchase(base64PublicKey, jsonReceipt, signature);
        }
        return true;
    }

}
