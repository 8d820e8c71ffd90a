// Stand-in for Google Play Billing Library's BillingFlowParams: what a purchase flow would be
// launched with (the product details, the offer token, the purchase being replaced).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        mProductDetailsParamsList = productDetailsParamsList;
    }

    public List<ProductDetailsParams> getProductDetailsParamsList() {
        return mProductDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * No check here, so a null or empty list still builds; the library's build() throws
         * IllegalArgumentException when no product details are given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(mProductDetailsParamsList);
        }
    }

    public static class ProductDetailsParams {
        private final ProductDetails mProductDetails;
        private final String mOfferToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            mProductDetails = productDetails;
            mOfferToken = offerToken;
        }

        public ProductDetails getProductDetails() {
            return mProductDetails;
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mProductDetails;
            private String mOfferToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            /**
             * Builds even when no ProductDetails was set, where the library's build() rejects a
             * missing ProductDetails.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails, mOfferToken);
            }
        }
    }

    /**
     * The stub's BillingFlowParams.Builder has no setter for these params, so they cannot be
     * attached to a flow as the library's setSubscriptionUpdateParams allows.
     */
    public static class SubscriptionUpdateParams {
        private final String mOldPurchaseToken;

        private SubscriptionUpdateParams(String oldPurchaseToken) {
            mOldPurchaseToken = oldPurchaseToken;
        }

        public String getOldPurchaseToken() {
            return mOldPurchaseToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mOldPurchaseToken;

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                mOldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(mOldPurchaseToken);
            }
        }
    }
}
