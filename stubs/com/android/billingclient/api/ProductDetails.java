// Stand-in for Google Play Billing Library's ProductDetails, read from the product's JSON:
// "productId", "type", "title", "description", "oneTimePurchaseOfferDetails" or
// "subscriptionOfferDetails" (each with "offerIdToken" and "pricingPhases").
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject mJson;
    private final OneTimePurchaseOfferDetails mOneTimeOffer;
    private final List<SubscriptionOfferDetails> mSubscriptionOffers;

    /**
     * Accepts any JSON object, while the library's constructor throws IllegalArgumentException
     * when "productId" or "type" is empty.
     */
    public ProductDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
        JSONObject oneTime = mJson.optJSONObject("oneTimePurchaseOfferDetails");
        mOneTimeOffer = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = mJson.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            mSubscriptionOffers = null;
        } else {
            mSubscriptionOffers = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                mSubscriptionOffers.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getProductType() {
        return mJson.optString("type");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + mJson + "}";
    }

    public static class OneTimePurchaseOfferDetails {
        private final JSONObject mJson;

        OneTimePurchaseOfferDetails(JSONObject json) {
            mJson = json;
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return mJson.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("priceCurrencyCode");
        }
    }

    public static class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            mOfferToken = json.optString("offerIdToken");
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray array = json.getJSONArray("pricingPhases");
            for (int i = 0; i < array.length(); i++) {
                phases.add(new PricingPhase(array.getJSONObject(i)));
            }
            mPricingPhases = new PricingPhases(phases);
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> mList;

        PricingPhases(List<PricingPhase> list) {
            mList = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mList;
        }
    }

    public static class PricingPhase {
        private final JSONObject mJson;

        PricingPhase(JSONObject json) {
            mJson = json;
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return mJson.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("priceCurrencyCode");
        }

        public String getBillingPeriod() {
            return mJson.optString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return mJson.optInt("billingCycleCount");
        }

        /** 1: infinite recurring, 2: finite recurring, 3: non-recurring. */
        public int getRecurrenceMode() {
            return mJson.optInt("recurrenceMode");
        }
    }
}
