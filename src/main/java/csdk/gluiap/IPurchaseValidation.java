package csdk.gluiap;

import java.util.concurrent.ExecutorService;

/**
 * Declares the requests to the validation server. Each takes the listener that gets the reply or
 * the error, and an executor for the network work.
 */
public interface IPurchaseValidation {
    void ConsumePurchase(String productId, String transactionId, boolean skuDetails, IPurchaseValidationListener listener, ExecutorService networkExecutor);

    void GetSubscriptionAwards(String productId, IPurchaseValidationListener listener, ExecutorService networkExecutor);

    void GetSubscriptions(String revID, IPurchaseValidationListener listener, ExecutorService networkExecutor);

    void ValidatePurchase(String productId, boolean skuDetails, IPurchaseValidationListener listener, ExecutorService networkExecutor);
}
