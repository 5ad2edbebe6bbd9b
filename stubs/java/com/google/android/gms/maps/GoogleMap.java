/*
 * Stands in for com.google.android.gms.maps.GoogleMap (Google Maps) without the Play services host
 * and map tiles: it keeps the markers and circles it is given and the camera position, and draws
 * nothing. getMarkers/getCircles/performMarkerClick are the stand-in's own, for tests.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener mMarkerClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mMove.apply(mCamera);
    }

    /** No animation without a rendered map: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The stand-in's own: a tap on a marker. When the listener does not consume it, the info window opens. */
    public void performMarkerClick(Marker marker) {
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }
}
