/*
 * Implements the advertising listener with an empty handler, so every placement event is dropped;
 * INSTANCE is one shared copy with no state.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;

/** Drops every event. */
public class NullAdvertisingListener implements IAdvertisingListener {
    public static final NullAdvertisingListener INSTANCE = new NullAdvertisingListener();

    @Override
    public void onPlacementEvent(PlacementEvent event) {
    }
}
