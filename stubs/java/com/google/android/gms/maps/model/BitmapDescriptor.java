/*
 * Stand-in for the maps library's BitmapDescriptor (the library is not served here). Holds the
 * marker hue it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }
}
