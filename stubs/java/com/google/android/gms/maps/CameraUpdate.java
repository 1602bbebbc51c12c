/*
 * Stand-in for the maps library's CameraUpdate (the library is not served here). Holds the target
 * and zoom it was made with.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    public LatLng getTarget() {
        return mTarget;
    }

    public float getZoom() {
        return mZoom;
    }
}
