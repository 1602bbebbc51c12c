/*
 * Stand-in for the BLE beacon SDK's region class (the SDK and its device are not available here).
 * Written from the app's calls; holds the values it is given.
 */
package jp.abidarma.android.ble.beacon;

import java.util.Objects;
import java.util.UUID;

public class BeaconRegion {

    /** Only the state this stand-in reports. */
    public enum RegionState {
        Inside
    }

    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private final String mIdentifier;
    private boolean mNotifyEntryStateOnDisplay;

    public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mIdentifier = identifier;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setNotifyEntryStateOnDisplay(boolean notify) {
        mNotifyEntryStateOnDisplay = notify;
    }

    public boolean getNotifyEntryStateOnDisplay() {
        return mNotifyEntryStateOnDisplay;
    }

    /** Equal when uuid, major, minor and identifier are, so a region rebuilt from extras stops the one started. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconRegion)) {
            return false;
        }
        BeaconRegion r = (BeaconRegion) o;
        return Objects.equals(mUuid, r.mUuid) && mMajor == r.mMajor && mMinor == r.mMinor
                && Objects.equals(mIdentifier, r.mIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUuid, mMajor, mMinor, mIdentifier);
    }

    @Override
    public String toString() {
        return "BeaconRegion[" + mIdentifier + " " + mUuid + " " + mMajor + " " + mMinor + "]";
    }
}
