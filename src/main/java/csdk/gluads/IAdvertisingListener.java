/*
 * A callback that receives each PlacementEvent an advertising adapter reports.
 */
package csdk.gluads;

public interface IAdvertisingListener {
    void onPlacementEvent(PlacementEvent event);
}
