/*
 * Stand-in for the BLE beacon SDK's listener interface (the SDK and its device are not available
 * here). Written from the app's implementation of it.
 */
package jp.abidarma.android.ble.beacon;

import java.util.ArrayList;

public interface BeaconLocationListener {

    void notifyStartedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region);

    void notifyEnterRegion(BeaconLocationManager mgr, BeaconRegion region);

    void notifyExitRegion(BeaconLocationManager mgr, BeaconRegion region);

    void failedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region,
            BeaconLocationManager.Error error);

    void notifyDeterminedStateForRegion(BeaconLocationManager mgr, BeaconRegion.RegionState state,
            BeaconRegion region);

    void notifyRangeBeaconsInRegion(BeaconLocationManager mgr, ArrayList<Beacon> beacons,
            BeaconRegion region);

    void failedRangingBeaconsInRegion(BeaconLocationManager mgr, BeaconRegion region,
            BeaconLocationManager.Error error);
}
