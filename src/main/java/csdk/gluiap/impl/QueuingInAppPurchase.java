/*
 * Buffers in-app purchase calls until a concrete implementation is supplied, then forwards them to
 * it in their original order. Each call is stored as an action in a FIFO queue guarded by this
 * object's monitor. delegateTo installs the target and replays the queue, and once the queue
 * drains, later calls go straight to it. destroy swaps in a DestroyedInAppPurchase and drops
 * pending calls. Calls into the target happen outside the lock.
 */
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

public class QueuingInAppPurchase implements IInAppPurchase {

	/**
	 * Null until delegateTo or destroy sets it; delegateTo never replaces a non-null value.
	 */
	private IInAppPurchase mInAppPurchase;

	/**
	 * Must be called while holding this object's monitor. A non-empty queue forces queuing even
	 * after a delegate exists, so a new call cannot overtake calls still waiting for replay; e.g.
	 * with two actions pending during replay, a third is appended rather than run directly.
	 */
	private boolean unsafe_shouldQueue() {
		return mInAppPurchase == null || !mQueue.isEmpty();
	}

	/**
	 * Pending actions, oldest first; during replay the action being applied stays at the head
	 * until it has finished.
	 */
	private final Queue<IAction1<IInAppPurchase>> mQueue = new ArrayDeque<>();

	@Override
	public void consumeNotification(final String notificationID) {
		IInAppPurchase delegate = null;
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

			delegate = mInAppPurchase;
		}
		delegate.consumeNotification(notificationID);
	}

	@Override
	public void consumePurchase(final String purchaseToken, final double price, final Map<String, Object> optionalPlacementData) {
		IInAppPurchase delegate = null;
		synchronized (this) {
			if(unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IInAppPurchase>() {
					// Cloned because the queued call runs later and the caller may change the map
					// after returning; the clone is shallow, so nested values are still shared.
					final Map<String, Object> extraCopy = Common.shallowClone(optionalPlacementData);

					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.consumePurchase(purchaseToken, price, extraCopy);
					}
				});
				return;
			}
			delegate = mInAppPurchase;
		}
		delegate.consumePurchase(purchaseToken, price, optionalPlacementData);
	}

	/**
	 * Once a delegate or the destroyed placeholder is set, this returns at once without replaying.
	 * Replay runs on the caller's thread, and it returns only when a check under the lock finds
	 * the queue empty, so actions enqueued during replay are applied too.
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
				// The previous action is removed only after it has run, keeping the queue
				// non-empty during apply so concurrent callers queue behind it; removing it first
				// would let a new call reach the delegate ahead of it.
				if (!firstQuery) {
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

			// Applied outside the lock so the delegate's work does not hold this monitor and other
			// threads can keep enqueuing meanwhile.
			action.apply(concreteOne);
		}
	}

	@Override
	public void destroy() {
		IInAppPurchase delegate = null;

		synchronized (this) {
			delegate = mInAppPurchase;
			// A non-null placeholder makes delegateTo return early afterwards and, with the queue
			// cleared, sends later calls directly to it; pending calls are discarded, not
			// replayed.
			mInAppPurchase = new DestroyedInAppPurchase();
			mQueue.clear();
		}

		// Null when destroy runs before any delegate was set, leaving nothing to tear down.
		if(delegate != null) {
			delegate.destroy();
		}
	}

	@Override
	public String internal_getConsumeRequestBody(String first, String second) {
		return mInAppPurchase.internal_getConsumeRequestBody(first, second);
	}

	@Override
	public void internal_setAnalyticsData(final String analyticsDeviceId, final String analyticsApplicationName, final String analyticsEnvironment) {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.internal_setAnalyticsData(analyticsDeviceId, analyticsApplicationName, analyticsEnvironment);
	}

	@Override
	public void internal_setRevID(String value) {
		mInAppPurchase.internal_setRevID(value);
	}

	@Override
	public void internal_setSessionID(String value) {
		mInAppPurchase.internal_setSessionID(value);
	}

	@Override
	public void queryNotifications() {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.queryNotifications();
	}

	@Override
	public void queryProducts(final List<String> productIds) {
		IInAppPurchase delegate = null;

		synchronized (this) {
			if(unsafe_shouldQueue()) {
				// Copied because the queued action runs later; the direct call below passes the
				// caller's list unchanged.
				final List<String> productIdsCopy = new ArrayList<>(productIds);
				mQueue.add(new IAction1<IInAppPurchase>() {
					@Override
					public void apply(IInAppPurchase inAppPurchase) {
						inAppPurchase.queryProducts(productIdsCopy);
					}
				});
				return;
			}

			delegate = mInAppPurchase;
		}

		delegate.queryProducts(productIds);
	}

	@Override
	public void querySubscriptionAwards() {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.querySubscriptionAwards();
	}

	@Override
	public void querySubscriptions() {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.querySubscriptions();
	}

	@Override
	public void requestPurchase(final String productId) {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.requestPurchase(productId);
	}

	@Override
	public void restorePurchases() {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.restorePurchases();
	}

	@Override
	public void setInAppPurchaseListener(final IInAppPurchaseListener listener) {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.setInAppPurchaseListener(listener);
	}

	@Override
	public void setUserID(final String userID) {
		IInAppPurchase delegate = null;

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

			delegate = mInAppPurchase;
		}

		delegate.setUserID(userID);
	}
}
