// Stand-in for Google Play Billing Library's BillingClient (billing is not rebuilt): product
// details come from the catalog the caller registers with addProduct; answers arrive on another
// thread, as the store's do.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    /**
     * The real BillingResponseCode defines many more codes than these three.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {}
    }

    private final Map<String, ProductDetails> mCatalog = new ConcurrentHashMap<>();
    private final Set<String> mUnavailableTypes = new HashSet<>();
    /**
     * Starts connected, so queries work without the startConnection call that the real
     * BillingClient requires. Only endConnection changes this flag.
     */
    private volatile boolean mConnected = true;

    public void addProduct(ProductDetails details) {
        mCatalog.put(details.getProductId(), details);
    }

    /** Billing for this product type answers BILLING_UNAVAILABLE from now on. */
    public synchronized void setUnavailable(String productType) {
        mUnavailableTypes.add(productType);
    }

    public void endConnection() {
        mConnected = false;
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                int code = mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    synchronized (BillingClient.this) {
                        if (code == BillingResponseCode.OK && mUnavailableTypes.contains(product.getProductType())) {
                            code = BillingResponseCode.BILLING_UNAVAILABLE;
                        }
                    }
                    ProductDetails details = mCatalog.get(product.getProductId());
                    if (details != null && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
                if (code != BillingResponseCode.OK) {
                    found.clear();
                }
                String message = code == BillingResponseCode.OK ? "" : "code " + code;
                listener.onProductDetailsResponse(
                        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build(), found);
            }
        }).start();
    }
}
