// Stand-in for the Play Store's billing service (not rebuilt; it answers unpaid): products come
// from the catalog the caller registers with addProduct; nothing is owned; the buy intent opens
// PlayBuyActivity, which ends as cancelled.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, JSONObject> mCatalog = new ConcurrentHashMap<>();

    public PlayBillingService(Context context) {
        mContext = context;
    }

    /** Registers a product from its details JSON ("productId", "type" and the store's price fields). */
    public void addProduct(String skuDetailsJson) throws JSONException {
        JSONObject details = new JSONObject(skuDetailsJson);
        mCatalog.put(details.getString("productId"), details);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = "inapp".equals(type) || "subs".equals(type);
        return known && apiVersion >= 3 && apiVersion <= 9 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null || ids.size() > 20) {
            return response(5);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            JSONObject product = mCatalog.get(id);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = mCatalog.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(4);
        }
        Intent intent = new Intent(mContext, PlayBuyActivity.class).putExtra("productId", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        // oldSkus is dropped, so this opens a plain purchase of newSku and replaces nothing,
        // unlike the store's upgrade or downgrade flow.
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        // extraParams is ignored; the call acts exactly like getBuyIntent.
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always answers with empty lists and no continuation token, whatever the type, where the
        // store lists the purchases the account owns.
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    /** Nothing is owned, so there is nothing to consume: ITEM_NOT_OWNED. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    protected static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
