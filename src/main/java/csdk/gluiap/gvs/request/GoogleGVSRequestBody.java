package csdk.gluiap.gvs.request;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A set of OO classes that are to be serialized into JSON and sent along to the GVS
 * validation server.
 */
public class GoogleGVSRequestBody {

    /**
     * Build a JSON body for subscription consumption
     *
     * @param logger                    log source
     * @param itemProduct               pricing and other info about the item being consumed
     * @param userId                    user id
     * @param analyticsGameId     game ID to be associated with the purchase
     * @param analyticsEnvironment     analytics environment
     * @param deviceId                  the device id used for the game account
     * @param revId                     revision id
     * @param sessionId                 session id
     * @return json representation of build body, to be sent to validation endpoint
     */
    public static String buildConsumeBody(
            YLogger logger,
            InAppPurchaseProduct itemProduct,
            String userId,
            String analyticsGameId, String analyticsEnvironment,
            String deviceId, String revId, String sessionId) {

        // A consume body carries no receipt, only analytics data and the identifier.
        AnalyticsData analyticsData = AnalyticsData.build(logger, itemProduct, analyticsGameId, analyticsEnvironment);

        GVSIdentifier identifier = GVSIdentifier.build(logger, userId, deviceId, revId, sessionId);

        SubscriptionConsumeBody body = new SubscriptionConsumeBody(analyticsData, identifier);
        return JsonUtil.toJson(body);
    }

    /**
     * Build a JSON body for for IAP/Subscription validation check
     *
     * @param logger                    log source
     * @param receiptJson               A JSON receipt structure (not serialized as a string)
     * @param expectedProductId         the product ID the receipt must carry; otherwise no body is built
     * @param itemProduct               pricing and other info about the item being validated
     * @param usePer10Pool              use Per10 pool
     * @param userId                    user id
     * @param deviceId                  the device id used for the game account
     * @param analyticsGameId     game ID to be associated with the purchase
     * @param analyticsEnvironment     analytics environment
     * @param revId                     revision id
     * @param sessionId                 session id
     * @return json representation of build body, to be sent to validation endpoint
     */
    public static String buildValidateBody(
            JSONObject receiptJson,
            YLogger logger,
            String expectedProductId,
            InAppPurchaseProduct itemProduct,
            boolean usePer10Pool,
            String userId,
            String analyticsGameId, String analyticsEnvironment,
            String deviceId, String revId, String sessionId) {

        AnalyticsData analyticsData = AnalyticsData.build(logger, itemProduct, analyticsGameId, analyticsEnvironment);

        GVSIdentifier identifier = GVSIdentifier.build(logger, userId, deviceId, revId, sessionId);

        String productId;
        Object body;

        // Only a product whose type is exactly "subs" gets the subscription shape. A null product
        // or any other type is sent as a one-time purchase.
        if (itemProduct != null && itemProduct.type.equals("subs")) {
            SubscriptionValidateBody subscriptionValidateBody = new SubscriptionValidateBody(
                    receiptJson, analyticsData, identifier);
            // The product ID comes from the parsed receipt, not from itemProduct. This is what
            // lets the check below catch a receipt for a different item.
            productId = subscriptionValidateBody.receiptJson.productId;
            body = subscriptionValidateBody;
        } else {
            IAPValidateBody iapValidateBody = new IAPValidateBody(
                    receiptJson, usePer10Pool, analyticsData, identifier);
            productId = iapValidateBody.productId;
            body = iapValidateBody;
        }

        // The match is exact and case-sensitive, and a null expectedProductId never matches. On
        // mismatch no body is built and null is returned, so callers must handle null.
        if (productId == null || !productId.equals(expectedProductId)) {
            logger.w("VALIDATION.REQUEST.BODY.ERROR", "m", "product ID mismatch.");
            return null;
        }

        return JsonUtil.toJson(body);
    }

    /**
     * The top level body must be this {@link ISerializableJsonObject} type.
     */
    private static class SubscriptionValidateBody implements ISerializableJsonObject {
        public final GoogleGVSReceipt receiptJson;

        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public SubscriptionValidateBody(
                JSONObject androidPurchaseJson,
                AnalyticsData analyticsOptionalData,
                GVSIdentifier identifier) {

            // Subscriptions always go without the Per10 pool, whatever usePer10Pool the caller
            // passed.
            this.receiptJson = new GoogleGVSReceipt(androidPurchaseJson,
                    true/*this is a subscription*/,
                    false/* no Per10 pool */);
            this.analyticsData = analyticsOptionalData;
            this.identifier = identifier;
        }

        @Override
        public void write(JSONStringer stringer) throws JSONException {
            JsonUtil.optKeyValue(stringer, "receiptJson", this.receiptJson);
            JsonUtil.optKeyValue(stringer, "analyticsData", this.analyticsData);
            JsonUtil.optKeyValue(stringer, "identifier", this.identifier);
        }
    }

    private static class SubscriptionConsumeBody implements ISerializableJsonObject {

        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public SubscriptionConsumeBody(
                AnalyticsData analyticsOptionalData,
                GVSIdentifier identifier) {
            this.analyticsData = analyticsOptionalData;
            this.identifier = identifier;
        }

        @Override
        public void write(JSONStringer stringer) throws JSONException {
            JsonUtil.optKeyValue(stringer, "analyticsData", this.analyticsData);
            JsonUtil.optKeyValue(stringer, "identifier", this.identifier);
        }
    }
    /**
     * The top level body must be this {@link ISerializableJsonObject} type.
     */
    private static class IAPValidateBody extends GoogleGVSReceipt {

        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public IAPValidateBody(
                JSONObject androidPurchaseJson,
                boolean usePer10Pool,
                AnalyticsData analyticsOptionalData,
                GVSIdentifier identifier) {

            super(androidPurchaseJson,
                    false,/*this is an IAP not a subscription */
                    usePer10Pool);
            this.analyticsData = analyticsOptionalData;
            this.identifier = identifier;
        }

        @Override
        public void write(JSONStringer stringer) throws JSONException {
            // Receipt fields are written first, then analyticsData and identifier, all into the
            // same object.
            super.write(stringer);
            JsonUtil.optKeyValue(stringer, "analyticsData", this.analyticsData);
            JsonUtil.optKeyValue(stringer, "identifier", this.identifier);
        }
    }

}
