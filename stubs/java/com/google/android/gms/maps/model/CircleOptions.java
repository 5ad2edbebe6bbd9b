// Stands in for com.google.android.gms.maps.model.CircleOptions (Google Maps): centre and colours
// of a new circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng mCenter;
    int mStrokeColor = 0xff000000;
    int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
