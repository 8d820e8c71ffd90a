/*
 * Holds a store product's details in final public fields, with an optional nested Subscription.
 * isSubscription decides by the type string alone, and both toString methods build one-line
 * summaries.
 */
package csdk.gluiap;

/** A product as the store lists it; subscription is null for one-time products. */
public class InAppPurchaseProduct {

    /**
     * Subscription terms, all set once in the constructor; introductoryPrice is a boxed Double and
     * so can be null, unlike the int cycle count.
     */
    public static class Subscription {
        public final String subscriptionPeriod;
        public final String freeTrialPeriod;
        public final Double introductoryPrice;
        public final String introductoryPriceString;
        public final String introductoryPricePeriod;
        public final int introductoryPriceCycles;

        public Subscription(String subscriptionPeriod, String freeTrialPeriod, Double introductoryPrice,
                String introductoryPriceString, String introductoryPricePeriod, int introductoryPriceCycles) {
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
            this.introductoryPrice = introductoryPrice;
            this.introductoryPriceString = introductoryPriceString;
            this.introductoryPricePeriod = introductoryPricePeriod;
            this.introductoryPriceCycles = introductoryPriceCycles;
        }

        @Override
        public String toString() {
            // Example: period P1M, freeTrial P1W, intro string $0.99 and 3 cycles of P1M give
            // "Subscription{period=P1M, freeTrial=P1W, intro=$0.99 x3 P1M}".
            return "Subscription{period=" + subscriptionPeriod + ", freeTrial=" + freeTrialPeriod
                    + ", intro=" + introductoryPriceString + " x" + introductoryPriceCycles + " " + introductoryPricePeriod + "}";
        }
    }

    public final String productId;
    public final String title;
    public final String description;
    public final String type;
    /**
     * price is a boxed Double and may be null; priceString is kept apart from it and is what
     * toString prints.
     */
    public final Double price;
    public final String priceString;
    public final String currencyCode;
    public final Subscription subscription;

    public InAppPurchaseProduct(String productId, String title, String description, String type, Double price,
            String priceString, String currencyCode, Subscription subscription) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.type = type;
        this.price = price;
        this.priceString = priceString;
        this.currencyCode = currencyCode;
        this.subscription = subscription;
    }

    /**
     * "subs" is the only type counted as a subscription. The check looks at type, not at whether
     * subscription is set, and a null type gives false.
     */
    public boolean isSubscription() {
        return "subs".equals(type);
    }

    @Override
    public String toString() {
        // The subscription part is added only when it is set: for id gems, type inapp, $1.99, USD
        // and no subscription the result is "InAppPurchaseProduct{gems, inapp, $1.99 USD}".
        return "InAppPurchaseProduct{" + productId + ", " + type + ", " + priceString + " " + currencyCode
                + (subscription == null ? "" : ", " + subscription) + "}";
    }
}
