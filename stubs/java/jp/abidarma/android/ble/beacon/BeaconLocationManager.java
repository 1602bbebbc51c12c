/*
 * Stand-in for the BLE beacon SDK's manager (the SDK and its device are not available here).
 * No radio is used: the beacons in range are read from the system property "cozycozy.beacons",
 * a comma-separated list of uuid:major:minor. Starting to monitor a region posts, on the main
 * thread, notifyStartedMonitoringForRegion and then, when a beacon in range has the region's
 * uuid, major and minor, notifyDeterminedStateForRegion(this, Inside, region). Ranging only
 * records the region.
 */
package jp.abidarma.android.ble.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BeaconLocationManager {

    public static final String PROPERTY_BEACONS = "cozycozy.beacons";

    /** An SDK error; this stand-in raises none. */
    public static class Error {
        private final int mErrorCode;

        public Error(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<BeaconRegion> mMonitoredRegions = new HashSet<>();
    private final Set<BeaconRegion> mRangedRegions = new HashSet<>();
    private BeaconLocationListener mListener;

    public BeaconLocationManager(Context context) {
    }

    public void setListener(BeaconLocationListener listener) {
        mListener = listener;
    }

    public void startMonitoringForRegion(final BeaconRegion region) {
        mMonitoredRegions.add(region);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BeaconLocationListener listener = mListener;
                if (listener == null || !mMonitoredRegions.contains(region)) {
                    return;
                }
                listener.notifyStartedMonitoringForRegion(BeaconLocationManager.this, region);
                if (isInRange(region)) {
                    listener.notifyDeterminedStateForRegion(BeaconLocationManager.this,
                            BeaconRegion.RegionState.Inside, region);
                }
            }
        });
    }

    public void stopMonitoringForRegion(BeaconRegion region) {
        mMonitoredRegions.remove(region);
    }

    public void startRangingBeaconsInRegion(BeaconRegion region) {
        mRangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(BeaconRegion region) {
        mRangedRegions.remove(region);
    }

    /** A copy, so callers may stop regions while they walk it. */
    public Set<BeaconRegion> getMonitoredRegions() {
        return new HashSet<>(mMonitoredRegions);
    }

    /** A copy, so callers may stop regions while they walk it. */
    public Set<BeaconRegion> getRangedRegions() {
        return new HashSet<>(mRangedRegions);
    }

    private static boolean isInRange(BeaconRegion region) {
        String beacons = System.getProperty(PROPERTY_BEACONS, "");
        for (String beacon : beacons.split(",")) {
            String[] parts = beacon.trim().split(":");
            if (parts.length != 3) {
                continue;
            }
            try {
                if (UUID.fromString(parts[0].trim()).equals(region.getUuid())
                        && Integer.parseInt(parts[1].trim()) == region.getMajor()
                        && Integer.parseInt(parts[2].trim()) == region.getMinor()) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // a malformed entry is no beacon
            }
        }
        return false;
    }
}
