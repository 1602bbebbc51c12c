/*
 * Stand-in for the maps library's OnMapReadyCallback (the library is not served here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
