/*
 * Collects the analytics part of a GVS request body. `build` takes the currency and amount from
 * the product being bought, the constructor adds the receipt environment and client IP read from
 * StringStore, and `write` emits all seven values under fixed JSON keys. GoogleGVSRequestBody
 * calls `build` for both the validate and consume paths and nests the result under
 * "analyticsData".
 */
package csdk.gluiap.gvs.request;

import android.text.TextUtils;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class AnalyticsData  implements ISerializableJsonObject {
    public final String analyticsEnvironment;
    public final String receiptEnvironment;
    public final String analyticsGameId;
    public final String localCurrencyCode;
    public final Double localCurrencyAmount;
    public final String clientIp;
    public final Map<String, Object> analyticsClientData;

    public AnalyticsData(String analyticsEnvironment,
                          String analyticsGameId,
                          String localCurrencyCode,
                          Double localCurrencyAmount,
                          Map<String, Object> analyticsClientData) {
        this.analyticsEnvironment = analyticsEnvironment;
        // Read from StringStore when the object is constructed, not when it is written, so a value
        // stored later does not reach an instance that is already built.
        this.receiptEnvironment = StringStore.get(StringStore.Key.RECEIPT_ENVIRONMENT);
        this.analyticsGameId = analyticsGameId;
        this.localCurrencyCode = localCurrencyCode;
        this.localCurrencyAmount = localCurrencyAmount;
        this.clientIp = StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS);
        this.analyticsClientData = analyticsClientData;
    }

    /**
     * A missing game ID or environment is only logged, and the object is still built with those
     * values. A null product leaves the currency code null, the amount 0.0 and the client data map
     * empty.
     */
    public static AnalyticsData build(
            YLogger logger,
            InAppPurchaseProduct itemProduct,
            String analyticsGameId, String analyticsEnvironment) {

        if (TextUtils.isEmpty(analyticsGameId) || TextUtils.isEmpty(analyticsEnvironment)) {
            logger.w("GVS.REQUEST.BODY.ERROR", "m", "missing analytics information.");
        }

        String localCurrencyCode = null;
        Double localCurrencyAmount =  0.0;
        Map<String, Object> analyticsClientData = new HashMap<>();

        if (itemProduct != null) {
            localCurrencyCode = itemProduct.currencyCode;
            localCurrencyAmount = itemProduct.price;

            // For a subscription with an introductory offer, the reported amount becomes the
            // introductory price and both prices go into client data. For example, price 4.99 with
            // introductoryPrice 0.99 over at least one cycle gives localCurrencyAmount 0.99,
            // catalog_amt 4.99 and sale_amt 0.99.
            if (itemProduct.subscription != null && itemProduct.subscription.introductoryPriceCycles > 0) {
                localCurrencyAmount = itemProduct.subscription.introductoryPrice;
                analyticsClientData.put("catalog_amt", itemProduct.price);
                analyticsClientData.put("sale_amt", localCurrencyAmount);
            }
        }

        return new AnalyticsData(analyticsEnvironment, analyticsGameId, localCurrencyCode, localCurrencyAmount, analyticsClientData);
    }
    /**
     * The key names are literal strings, so renaming a field leaves the JSON that the server
     * receives unchanged.
     */
    @Override
    public void write(JSONStringer stringer) throws JSONException {
        JsonUtil.optKeyValue(stringer, "analyticsEnvironment", analyticsEnvironment);
        JsonUtil.optKeyValue(stringer, "receiptEnvironment", receiptEnvironment);
        JsonUtil.optKeyValue(stringer, "analyticsGameId", analyticsGameId);
        JsonUtil.optKeyValue(stringer, "localCurrencyCode", localCurrencyCode);
        JsonUtil.optKeyValue(stringer, "localCurrencyAmount", localCurrencyAmount);
        JsonUtil.optKeyValue(stringer, "clientIp", clientIp);
        JsonUtil.optKeyValue(stringer, "analyticsClientData", analyticsClientData);
    }
}
