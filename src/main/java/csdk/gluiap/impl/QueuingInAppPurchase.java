package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.IAction1;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Forwards calls to one delegate. Until delegateTo sets it, calls are stored in FIFO order and
 * replayed to it in that order.
 */
public class QueuingInAppPurchase implements IInAppPurchase {

	private IInAppPurchase mInAppPurchase;

	/**
	 * The caller must hold the lock on this. A non-empty queue also forces queuing, so a call made
	 * during replay cannot overtake earlier calls.
	 */
	private boolean unsafe_shouldQueue() {
		return mInAppPurchase == null || !mQueue.isEmpty();
	}

	private final Queue<IAction1<IInAppPurchase>> mQueue = new ArrayDeque<>();

	@Override
	public void consumeNotification(final String notificationID) {
		IInAppPurchase copyOfMInAppPurchase = null;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.consumeNotification(notificationID);
					}
				});
				return;
			}

			copyOfMInAppPurchase = mInAppPurchase;
		}
		// The call is made outside the lock, so a slow delegate does not block other callers.
		copyOfMInAppPurchase.consumeNotification(notificationID);
	}

	@Override
	public void consumePurchase(final String purchaseToken, final double price, final Map<String, Object> optionalPlacementData) {
		IInAppPurchase copyOfMInAppPurchase = null;
		synchronized (this) {
			if(unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					// The map is copied when the call is queued, so later changes by the caller do
					// not reach the replayed call. A direct call passes the original map.
					final Map<String, Object> extraCopy = Common.shallowClone(optionalPlacementData);

					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.consumePurchase(purchaseToken, price, extraCopy);
					}
				});
				return;
			}
			copyOfMInAppPurchase = mInAppPurchase;
		}
		copyOfMInAppPurchase.consumePurchase(purchaseToken, price, optionalPlacementData);
	}

	/**
	 * Only the first call with no delegate set takes effect. After destroy the delegate is never
	 * null, so this returns without replaying anything.
	 */
	public void delegateTo(IInAppPurchase theConcreteOne) {
		synchronized (this) {
			if (mInAppPurchase != null) {
				return;
			}
			mInAppPurchase = theConcreteOne;
		}

		boolean firstQuery = true;
		while (true) {
			IInAppPurchase concreteOne;
			IAction1<IInAppPurchase> action;

			synchronized (this) {
				if (!firstQuery) {
					// The action that just ran is removed only now. Until then it stays at the
					// head, which keeps unsafe_shouldQueue true, so concurrent calls are appended
					// behind it instead of running directly.
					mQueue.poll();
				}

				if (mQueue.isEmpty()) {
					// that's the exit condition
					return;
				} else {
					firstQuery = false;
				}

				concreteOne = mInAppPurchase;
				action = mQueue.peek();
			}

			// This runs outside the lock so other threads can keep queuing while the action runs.
			action.apply(concreteOne);
		}
	}

	@Override
	public void destroy() {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			mDelegate = mInAppPurchase;
			// Later calls go to this replacement instead of being queued. Pending calls are
			// dropped, never replayed.
			mInAppPurchase = new DestroyedInAppPurchase();
			mQueue.clear();
		}

		if(mDelegate != null) {
			mDelegate.destroy();
		}
	}

	@Override
	public String internal_getConsumeRequestBody(String first, String second) {
		// This call is not queued, so delegateTo must already have run. Before that,
		// mInAppPurchase is null.
		return mInAppPurchase.internal_getConsumeRequestBody(first, second);
	}

	@Override
	public void internal_setAnalyticsData(final String analyticsDeviceId, final String analyticsApplicationName, final String analyticsEnvironment) {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if(unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.internal_setAnalyticsData(analyticsDeviceId, analyticsApplicationName, analyticsEnvironment);
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.internal_setAnalyticsData(analyticsDeviceId, analyticsApplicationName, analyticsEnvironment);
	}

	@Override
	public void internal_setRevID(String value) {
		// This call is not queued either and has the same precondition: delegateTo must already
		// have run.
		mInAppPurchase.internal_setRevID(value);
	}

	@Override
	public void internal_setSessionID(String value) {
		mInAppPurchase.internal_setSessionID(value);
	}

	@Override
	public void queryNotifications() {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if(unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.queryNotifications();
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.queryNotifications();
	}

	@Override
	public void queryProducts(final List<String> productIds) {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if(unsafe_shouldQueue()) {
				// The list is copied when the call is queued, so the replay sees the IDs as they
				// were at call time.
				final List<String> productIdsCopy = new ArrayList<>(productIds);
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.queryProducts(productIdsCopy);
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.queryProducts(productIds);
	}

	@Override
	public void querySubscriptionAwards() {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if(unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.querySubscriptionAwards();
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.querySubscriptionAwards();
	}

	@Override
	public void querySubscriptions() {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if(unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.querySubscriptions();
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.querySubscriptions();
	}

	@Override
	public void requestPurchase(final String productId) {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.requestPurchase(productId);
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.requestPurchase(productId);
	}

	@Override
	public void restorePurchases() {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.restorePurchases();
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.restorePurchases();
	}

	@Override
	public void setInAppPurchaseListener(final IInAppPurchaseListener listener) {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.setInAppPurchaseListener(listener);
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.setInAppPurchaseListener(listener);
	}

	@Override
	public void setUserID(final String userID) {
		IInAppPurchase mDelegate = null;

		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.setUserID(userID);
					}
				});
				return;
			}

			mDelegate = mInAppPurchase;
		}

		mDelegate.setUserID(userID);
	}
}
