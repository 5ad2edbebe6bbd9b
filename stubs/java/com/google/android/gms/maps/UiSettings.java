// Stands in for com.google.android.gms.maps.UiSettings (Google Maps): the map controls the app
// asks for; the stand-in map only records them.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mCompass, mZoomControls, mMyLocationButton, mGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompass;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButton;
    }

    public boolean isAllGesturesEnabled() {
        return mGestures;
    }
}
