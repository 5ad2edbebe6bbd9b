/*
 * Stands in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps). Fitting bounds uses
 * the Web Mercator world of 256 * 2^zoom pixels: the largest zoom (up to 21) at which the bounds
 * fit in width x height less the padding on each side, centred on the bounds.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(current -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(current -> {
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = Math.min(zoomToFit(width - 2 * padding, lngFraction), zoomToFit(height - 2 * padding, latFraction));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
        });
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double zoomToFit(int pixels, double worldFraction) {
        return worldFraction <= 0 ? MAX_ZOOM : Math.log(Math.max(1, pixels) / (256 * worldFraction)) / Math.log(2);
    }
}
