/*
 * Loads product details from Google Play Billing, turns them into the app's product model, and
 * builds purchase-flow parameters from the stored details. queryProductCatalog sends one details
 * query per product type, in-app and subscription, for the same ID list. Each successful response
 * fills mAvailableSkus with raw ProductDetails and the caller's mAvailableProducts map with
 * converted products. createBillingFlowParams looks up the raw details by product ID, so a catalog
 * query must have stored that ID first. Conversion prices a product from its one-time offer if
 * there is one, otherwise from the subscription's infinitely recurring phase, and adds intro-offer
 * data taken from a finite recurring phase.
 */
package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductBillingApiController implements BillingApiController {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Coordinates the asynchronous catalog queries with the caller's wait; it is sized once per
     * query call, to the number of product types.
     */
    private final Signal mSignal;
    /**
     * Supplied by the caller and filled here, keyed by product ID; successful responses add or
     * overwrite entries, and entries from earlier queries stay.
     */
    private final Map<String, InAppPurchaseProduct> mAvailableProducts;
    /**
     * Raw details keyed by product ID, written from the asynchronous response listeners and read
     * later when purchase flows and subscription pricing are built.
     */
    private final Map<String, ProductDetails> mAvailableSkus;

    public ProductBillingApiController(Signal signal, Map<String, InAppPurchaseProduct> availableProducts) {
        mSignal = signal;
        mAvailableProducts = availableProducts;
        mAvailableSkus = new ConcurrentHashMap<>();
    }

    @Override
    public List<InAppPurchaseProduct> queryProductCatalog(final BillingClient billingClient, List<String> skuList)
            throws Exception {
        // Filled by the listeners below and returned after the signal wait; it holds only products
        // from OK responses.
        final List<InAppPurchaseProduct> products = new ArrayList<>();

        String[] skuTypes = new String[] {BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS};
        // Two types give two queries, and each listener releases the signal exactly once, so the
        // count matches the number of callbacks.
        mSignal.create(skuTypes.length);

        for (String skuType : skuTypes) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Every requested ID is tagged with the current type, so each query asks for the full
            // list under INAPP or under SUBS.
            for (String skuId: skuList) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(skuType)
                        .build();
                productList.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    // Only an OK response stores details; any other code leaves the maps and the
                    // list unchanged for that type.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        for (final ProductDetails productDetails : productDetailsList) {
                            mLog.d("QUERY.PRODUCT.CATALOG", "productDetails", productDetails);

                            String productId = productDetails.getProductId();
                            // A later response with the same product ID overwrites the stored
                            // details.
                            mAvailableSkus.put(productId, productDetails);

                            InAppPurchaseProduct product = createInAppPurchaseProduct(productDetails);
                            mAvailableProducts.put(productId, product);
                            mLog.d("QUERY.PRODUCT.CATALOG", "product", product);

                            products.add(product);
                        }
                    }

                    Exception ex = null;
                    // BILLING_UNAVAILABLE releases without an error, so that type just adds no
                    // products; every other non-OK code releases with a StoreError built from the
                    // billing result.
                    if (responseCode != BillingClient.BillingResponseCode.OK
                            && responseCode != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        ex = Common.createError("StoreError", BillingUtils.getBillingResult(billingResult));
                    }
                    mSignal.release(ex);
                }
            };

            // The query runs asynchronously, so the loop sends both queries before any waiting
            // starts.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        }

        // Waits on the signal created above, then returns whatever the listeners collected.
        mSignal.await();
        return products;
    }

    @Override
    public BillingFlowParams.Builder createBillingFlowParams(InAppPurchaseProduct product){

        // Details come from the map filled by queryProductCatalog, looked up by the product's ID.
        ProductDetails details = mAvailableSkus.get(product.productId);

        BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details);

        // A subscription purchase needs an offer token; the first listed offer is used, and
        // isSubscription guarantees that it exists.
        if (isSubscription(details)) {
            String offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
            productParamsBuilder.setOfferToken(offerToken);
        }

        return BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParamsBuilder.build()));
    }

    @Override
    public BillingFlowParams.SubscriptionUpdateParams.Builder createSubscriptionUpdateParams(IInAppPurchaseImpl.PurchasedItem item) {
        // The old purchase token is taken from the item's transactionId, so the update replaces
        // that earlier purchase.
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(item.transactionId);
    }
    @Override
    public List<String> getProductIds(Purchase purchase) {
        // A purchase can carry several product IDs; they are returned as the billing library
        // reports them.
        return purchase.getProducts();
    }
    /**
     * True only for SUBS products that list at least one subscription offer;
     * createBillingFlowParams relies on this before reading offer 0.
     */
    private boolean isSubscription(ProductDetails p) {
        return BillingClient.ProductType.SUBS.equals(p.getProductType()) &&
                p.getSubscriptionOfferDetails() != null && !p.getSubscriptionOfferDetails().isEmpty();
    }

    /**
     * A one-time offer takes precedence over subscription pricing. Price is micros scaled to
     * units, e.g. 1990000 micros gives 1.99. If neither branch applies, as for a prepaid plan with
     * no infinitely recurring phase, price, text and currency stay null.
     */
    private InAppPurchaseProduct createInAppPurchaseProduct(ProductDetails p) {
        Double price = null;
        String priceText = null;
        String currencyCode = null;
        if (p.getOneTimePurchaseOfferDetails() != null) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = p.getOneTimePurchaseOfferDetails();
            price = oneTimeOffer.getPriceAmountMicros() * 0.000001;
            priceText = oneTimeOffer.getFormattedPrice();
            currencyCode = oneTimeOffer.getPriceCurrencyCode();
        }
        else if (isSubscription(p) && this.getOrdinaryOffer(p) != null) {
            // Both calls scan the offers in the same order, so this returns the same offer the
            // condition found: the first one with an infinitely recurring phase.
            ProductDetails.SubscriptionOfferDetails ordinaryOffer = this.getOrdinaryOffer(p);
            ProductDetails.PricingPhase ordinaryOfferPricing = this.getOrdinaryOfferPricing(ordinaryOffer);
            price = ordinaryOfferPricing.getPriceAmountMicros() * 0.000001;
            priceText = ordinaryOfferPricing.getFormattedPrice();
            currencyCode = ordinaryOfferPricing.getPriceCurrencyCode();
        }

        return new InAppPurchaseProduct(
                p.getProductId(),
                p.getTitle(),
                p.getDescription(),
                p.getProductType(),
                price,
                priceText,
                currencyCode,
                this.createSubscription(p)
        );
    }

    /**
     * Returns null for anything that is not a subscription. Without an intro phase,
     * freeTrialPeriod stays empty, the intro fields stay null and cycles stay 0; without an
     * infinitely recurring phase, the subscription period stays null.
     */
    private InAppPurchaseProduct.Subscription createSubscription(ProductDetails p) {
        InAppPurchaseProduct.Subscription subscription = null;
        if (isSubscription(p)) {
            ProductDetails.SubscriptionOfferDetails introOffer = this.getIntroOffer(p);
            String freeTrialPeriod = "";
            Double introOfferPrice = null;
            String introOfferPriceText = null;
            String introOfferPeriod = null;
            int introOfferCycles = 0;
            // The intro offer is the first offer that has a finite recurring phase; that phase's
            // first match supplies the price, period and cycle count.
            ProductDetails.PricingPhase introOfferPricing = introOffer != null ? getIntroOfferPricing(introOffer) : null;
            if (introOfferPricing != null) {
                introOfferPrice = introOfferPricing.getPriceAmountMicros() * 0.000001;
                introOfferPriceText = introOfferPricing.getFormattedPrice();
                introOfferPeriod = introOfferPricing.getBillingPeriod();
                introOfferCycles = introOfferPricing.getBillingCycleCount();
                // A zero-priced intro phase counts as a free trial: a phase of 0 micros with
                // period P1W sets freeTrialPeriod to P1W, and introOfferPrice becomes 0.0.
                if (introOfferPricing.getPriceAmountMicros() == 0) {
                    freeTrialPeriod = introOfferPricing.getBillingPeriod();
                }
            }

            // The ordinary offer can differ from the intro offer, since it is the first offer with
            // an infinitely recurring phase; that phase's billing period becomes the subscription
            // period.
            ProductDetails.SubscriptionOfferDetails ordinaryOffer = this.getOrdinaryOffer(p);
            ProductDetails.PricingPhase ordinaryOfferPricing = ordinaryOffer != null ? this.getOrdinaryOfferPricing(ordinaryOffer) : null;

            subscription = new InAppPurchaseProduct.Subscription(
                    ordinaryOfferPricing != null ? ordinaryOfferPricing.getBillingPeriod() : null,
                    freeTrialPeriod,
                    introOfferPrice,
                    introOfferPriceText,
                    introOfferPeriod,
                    introOfferCycles
            );
        }
        return subscription;
    }

    /**
     * Returns the first offer in list order that has a finite recurring phase, or null when the
     * offer list is null or no offer has one.
     */
    private ProductDetails.SubscriptionOfferDetails getIntroOffer(ProductDetails p) {
        if (p.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : p.getSubscriptionOfferDetails()) {
                if (this.getIntroOfferPricing(offer) != null) {
                    return offer;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first offer in list order that has an infinitely recurring phase, or null when
     * the offer list is null or no offer has one.
     */
    private ProductDetails.SubscriptionOfferDetails getOrdinaryOffer(ProductDetails p) {
        if (p.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : p.getSubscriptionOfferDetails()) {
                if (this.getOrdinaryOfferPricing(offer) != null) {
                    return offer;
                }
            }
        }
        return null;
    }
    /**
     * Mode 2 matches the billing library's FINITE_RECURRING value: a phase that repeats for a set
     * number of billing cycles.
     */
    private ProductDetails.PricingPhase getIntroOfferPricing(ProductDetails.SubscriptionOfferDetails offer) {
        return this.getPricingForRecurrenceMode(offer, 2);
    }

    /**
     * Mode 1 matches the billing library's INFINITE_RECURRING value: the regular price that
     * continues until the subscription ends.
     */
    private ProductDetails.PricingPhase getOrdinaryOfferPricing(ProductDetails.SubscriptionOfferDetails offer) {
        return this.getPricingForRecurrenceMode(offer, 1);
    }

    /**
     * Returns the first phase in list order with the given mode, or null if none matches; later
     * matching phases are ignored.
     */
    private ProductDetails.PricingPhase getPricingForRecurrenceMode(ProductDetails.SubscriptionOfferDetails offer, int recurrenceMode) {
        for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
            if (pricingPhase.getRecurrenceMode() == recurrenceMode) {
                return pricingPhase;
            }
        }
        return null;
    }
}
