package csdk.glumarketing.impl;

import csdk.glumarketing.eventbus.IMarketingInternalCallback;

/** Set-up that the library, not the game, calls on an implementation. */
public interface IMarketingInternal {
    void init(IMarketingInternalCallback callback);
}
