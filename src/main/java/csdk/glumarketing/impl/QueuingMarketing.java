/*
 * Stands in for an IMarketing until delegateTo supplies the real one. Until then each call is
 * recorded as an IAction1 in a FIFO queue, and the queue is replayed in order once the target is
 * known. While the queue is non-empty, new calls keep queuing even after a target exists, so calls
 * made during the replay land behind the pending ones and order is kept. Once the queue drains,
 * calls go straight to the target, which is read under the lock on this and invoked outside it.
 * onDestroy ends both modes by dropping pending calls and switching to a DummyMarketing.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingMarketing implements IMarketing {
	/**
	 * Pending calls, oldest first; guarded by the lock on this.
	 */
	private final Queue<IAction1<IMarketing>> mQueue = new ArrayDeque<>();
	/**
	 * Null until delegateTo. Once non-null it is only ever replaced, by onDestroy.
	 */
	private IMarketing marketing;

	/**
	 * Not thread-safe. Caller MUST hold lock on {@code this}
	 */
	private boolean unsafe_shouldQueue() {
		// Queue when there is no target yet, or when earlier calls are still waiting or being
		// replayed.
		return marketing == null || !mQueue.isEmpty();
	}

	/**
	 * Only the first call sets the target; later calls, including any after onDestroy, return at
	 * once and replay nothing. The replay runs on the calling thread.
	 */
	public void delegateTo(IMarketing marketing) {
		synchronized (this) {
			if (this.marketing != null) {
				// already delegated
				return;
			}
			this.marketing = marketing;
		}

		// The head action stays in the queue while it runs and is removed only at the start of the
		// next pass. This keeps the queue non-empty, so concurrent callers keep queuing behind it;
		// first skips the removal on the opening pass. For example, with queue [A, B], pass 1 runs
		// A, pass 2 removes A and runs B, and pass 3 removes B, finds the queue empty and returns.
		boolean first = true;
		for (;;) {
			IMarketing current;
			IAction1<IMarketing> action;

			synchronized (this) {
				if (!first) {
					mQueue.poll();
				}

				// If onDestroy clears the queue during the replay, the next pass finds it empty
				// and stops.
				if (mQueue.isEmpty()) {
					return;
				}

				first = false;
				current = this.marketing;
				action = mQueue.peek();
			}

			// Runs outside the lock so other threads are not blocked while the target works; any
			// call made meanwhile is queued behind the running action.
			action.apply(current);
		}
	}

	@Override
	public void flushData() {
		IMarketing marketing;
		synchronized (this) {
			// The forwarding methods other than getContentCardUnviewedCount and onDestroy follow
			// this pattern. Under the lock they either enqueue a closure over the arguments and
			// return, or copy the target; then they call the target outside the lock.
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.flushData();
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.flushData();
	}

	@Override
	public long getContentCardUnviewedCount() {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				// Queries are not queued: while calls are pending the answer is 0, not the
				// target's count.
				return 0;
			}

			marketing = this.marketing;
		}

		return marketing.getContentCardUnviewedCount();
	}

	@Override
	public void logEvent(final String eventName, final Map<String, Object> eventData) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				// don't keep reference to the original eventData map
				final Map<String, Object> extras = Common.shallowClone(eventData);

				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.logEvent(eventName, extras);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		// On the direct path the caller's map is passed as is, without a copy.
		marketing.logEvent(eventName, eventData);
	}

	@Override
	public void logInAppPurchaseInUsd(final String productID,
			final Double value,
			final Map<String, Object> additionalData) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				// don't keep reference to the original additionalData map
				final Map<String, Object> extras = Common.shallowClone(additionalData);

				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.logInAppPurchaseInUsd(productID, value, extras);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.logInAppPurchaseInUsd(productID, value, additionalData);
	}

	@Override
	public void onActivityPause() {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.onActivityPause();
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.onActivityPause();
	}

	@Override
	public void onActivityResume() {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.onActivityResume();
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.onActivityResume();
	}

	@Override
	public void onApplicationPause() {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.onApplicationPause();
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.onApplicationPause();
	}

	@Override
	public void onApplicationResume() {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.onApplicationResume();
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.onApplicationResume();
	}

	@Override
	public void onDestroy() {
		IMarketing marketing;
		synchronized (this) {
			marketing = this.marketing;
			// Later calls go to the DummyMarketing, and any later delegateTo returns early because
			// the target is no longer null. Calls still in the queue are dropped without being
			// replayed.
			this.marketing = new DummyMarketing();
			mQueue.clear();
		}

		// Null when destroyed before any delegateTo. The old target's onDestroy runs outside the
		// lock.
		if (marketing != null) {
			marketing.onDestroy();
		}
	}

	@Override
	public void requestContentCardsRefresh() {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.requestContentCardsRefresh();
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.requestContentCardsRefresh();
	}

	@Override
	public void setAlias(final String key, final String value) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setAlias(key, value);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setAlias(key, value);
	}

	@Override
	public void setEmail(final String email) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setEmail(email);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setEmail(email);
	}

	@Override
	public void setMarketingListener(final IMarketingListener listener) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setMarketingListener(listener);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setMarketingListener(listener);
	}

	@Override
	public void setSubscriptionStatus(final String channelName, final String status) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setSubscriptionStatus(channelName, status);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setSubscriptionStatus(channelName, status);
	}

	@Override
	public void setUserAttribute(final String attributeKey, final Boolean booleanValue) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserAttribute(attributeKey, booleanValue);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserAttribute(attributeKey, booleanValue);
	}

	@Override
	public void setUserAttribute(final String attributeKey, final Double doubleValue) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserAttribute(attributeKey, doubleValue);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserAttribute(attributeKey, doubleValue);
	}

	@Override
	public void setUserAttribute(final String attributeKey, final Long longValue) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserAttribute(attributeKey, longValue);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserAttribute(attributeKey, longValue);
	}

	@Override
	public void setUserAttribute(final String attributeKey, final String stringValue) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserAttribute(attributeKey, stringValue);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserAttribute(attributeKey, stringValue);
	}

	@Override
	public void setUserAttribute(final String attributeKey, final String[] stringSetValue) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserAttribute(attributeKey, stringSetValue);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserAttribute(attributeKey, stringSetValue);
	}

	@Override
	public void setUserID(final String userId) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserID(userId);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserID(userId);
	}

	@Override
	public void setUserSocialData(final Map<String, Object> data, final String namespace) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.setUserSocialData(data, namespace);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.setUserSocialData(data, namespace);
	}

	@Override
	public void showContentCards(final String title) {
		IMarketing marketing;
		synchronized (this) {
			if (unsafe_shouldQueue()) {
				mQueue.add(new IAction1<IMarketing>() {
					@Override
					public void apply(IMarketing target) {
						target.showContentCards(title);
					}
				});
				return;
			}

			marketing = this.marketing;
		}

		marketing.showContentCards(title);
	}
}
