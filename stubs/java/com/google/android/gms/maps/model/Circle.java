// Stands in for com.google.android.gms.maps.model.Circle (Google Maps): a circle the stand-in map
// keeps; the radius is in metres and starts at 0.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions mOptions;
    private double mRadius;

    public Circle(CircleOptions options) {
        mOptions = options;
    }

    public LatLng getCenter() {
        return mOptions.mCenter;
    }

    public int getStrokeColor() {
        return mOptions.mStrokeColor;
    }

    public int getFillColor() {
        return mOptions.mFillColor;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
