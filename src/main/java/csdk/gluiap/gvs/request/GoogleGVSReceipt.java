/*
 * Takes the product id, package name and purchase token from a purchase's JSON and writes them,
 * with the subscription flag, as the keys of a receipt object. A null JSON or a missing key leaves
 * that field null.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** A Play purchase receipt as the validation server takes it. */
public class GoogleGVSReceipt implements ISerializableJsonObject {
    public final String productId;
    public final String packageName;
    public final String purchaseToken;
    public final boolean isSubscription;
    public final boolean usePer10Pool;

    public GoogleGVSReceipt(JSONObject purchaseJson, boolean isSubscription, boolean usePer10Pool) {
        this.productId = purchaseJson == null ? null : purchaseJson.optString("productId", null);
        this.packageName = purchaseJson == null ? null : purchaseJson.optString("packageName", null);
        this.purchaseToken = purchaseJson == null ? null : purchaseJson.optString("purchaseToken", null);
        this.isSubscription = isSubscription;
        this.usePer10Pool = usePer10Pool;
    }

    @Override
    public void write(JSONStringer stringer) throws JSONException {
        // optKeyValue skips null fields, so a receipt built from null JSON writes only
        // isSubscription; that flag is boxed and so always written, even when false.
        JsonUtil.optKeyValue(stringer, "packageName", packageName);
        JsonUtil.optKeyValue(stringer, "productId", productId);
        JsonUtil.optKeyValue(stringer, "purchaseToken", purchaseToken);
        JsonUtil.optKeyValue(stringer, "isSubscription", isSubscription);
        // usePer10Pool is written only when true; when false the key is left out rather than
        // written as false.
        if (usePer10Pool) {
            JsonUtil.optKeyValue(stringer, "usePer10Pool", true);
        }
    }
}
