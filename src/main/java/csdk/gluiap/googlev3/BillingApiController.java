/*
 * Declares the steps that depend on the billing version: fetching the product catalog for a list
 * of ids, building purchase-flow parameters for a product, building subscription-update parameters
 * from an existing purchase, and reading a purchase's product ids.
 */
package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;

import java.util.List;

/** The calls a billing-client integration makes to one version of the billing API. */
public interface BillingApiController {
    List<InAppPurchaseProduct> queryProductCatalog(BillingClient billingClient, List<String> skuList) throws Exception;

    BillingFlowParams.Builder createBillingFlowParams(InAppPurchaseProduct product);

    BillingFlowParams.SubscriptionUpdateParams.Builder createSubscriptionUpdateParams(IInAppPurchaseImpl.PurchasedItem item);

    List<String> getProductIds(Purchase purchase);
}
