/*
 * Stand-in for the maps library's Marker (the library is not served here). Keeps the id the map
 * gave it ("m0", "m1", ...) and the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;

    public Marker(String id, MarkerOptions options) {
        mId = id;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mIcon = options.icon;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** Null for the default marker. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
