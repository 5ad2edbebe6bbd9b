/*
 * Stands in for com.google.android.gms.location.FusedLocationProviderClient without the Play
 * services host: hands on to Android's LocationManager (whose fixes a Robolectric test can set).
 * The request's priority picks the provider: high accuracy -> GPS, balanced/low power -> network,
 * no power -> passive. Results come back as real Tasks.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix over all providers; null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
            return Tasks.forResult(best);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        try {
            removeListener(callback);
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            mLocationManager.requestLocationUpdates(provider(request), request.getInterval(), 0, listener, looper);
            mListeners.put(callback, listener);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        try {
            mLocationManager.requestLocationUpdates(provider(request), request.getInterval(), 0, intent);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        mLocationManager.removeUpdates(intent);
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) mLocationManager.removeUpdates(listener);
    }

    private static String provider(LocationRequest request) {
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }
}
