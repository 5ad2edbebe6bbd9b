// Stands in for com.google.android.gms.maps.model.Marker (Google Maps): a marker the stand-in map
// keeps, made from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.mIcon;
    }

    public float getZIndex() {
        return mOptions.mZIndex;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
