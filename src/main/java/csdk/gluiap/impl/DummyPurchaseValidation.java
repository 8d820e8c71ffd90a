/*
 * Stands in for purchase validation without any network work: each of its four methods ignores its
 * arguments, including the executor, and answers the listener at once on the calling thread.
 */
package csdk.gluiap.impl;

import csdk.gluiap.IPurchaseValidation;
import csdk.gluiap.IPurchaseValidationListener;

import java.util.concurrent.ExecutorService;

public class DummyPurchaseValidation implements IPurchaseValidation {
	@Override
	public void ConsumePurchase(String productId, String transactionId, boolean skuDetails, IPurchaseValidationListener listener, ExecutorService networkExecutor) {
		// Both response arguments are null, so any listener used with this class must accept null
		// for each of them.
		listener.onResponse(null, null);
	}

	@Override
	public void GetSubscriptionAwards(String productId, IPurchaseValidationListener listener, ExecutorService networkExecutor) {
		listener.onResponse(null, null);
	}

	@Override
	public void GetSubscriptions(String revID, IPurchaseValidationListener listener, ExecutorService networkExecutor) {
		listener.onResponse(null, null);
	}

	@Override
	public void ValidatePurchase(String productId, boolean skuDetails, IPurchaseValidationListener listener, ExecutorService networkExecutor) {
		listener.onResponse(null, null);
	}
}
