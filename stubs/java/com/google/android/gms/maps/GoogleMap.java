/*
 * Stand-in for the maps library's GoogleMap (the library is not served here). Draws nothing: it
 * keeps the markers it is given, the last camera move and the info-window click listener, so
 * that they can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    /** Not reset by clear(), so ids stay unique on this map. */
    private int mNextMarkerId;
    private CameraUpdate mCamera;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** The last camera move; null before the first. */
    public CameraUpdate getCamera() {
        return mCamera;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mInfoWindowClickListener;
    }
}
