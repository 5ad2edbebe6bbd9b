/*
 * Shows a Google Map of the entities known to the shared ServiceClient that are zones, people or
 * device trackers, and opens a dialog instead when none of them has coordinates. onCreate sets up
 * the toolbar and the two icon generators, then asks the map fragment for the map asynchronously.
 * Work starts in onMapReady, which reads each entity's position through getLocation. Zones get a
 * circle and an icon marker, people and trackers get a marker from createMarker, and every plotted
 * position widens one bounds box that the camera is animated to fit. Marker icons load through
 * image callbacks, so markers may appear after the camera has moved.
 */
package com.zenmedor.ariela;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.ason.Ason;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.common.IconGenerator;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Map;

public class MapViewerActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Log tag shared by every message written from this activity.
     */
    private static final String TAG = Utils.makeTAG(MapViewerActivity.class);

    /**
     * Attribute keys read from the entity attributes for a position.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    /**
     * Assigned only in onMapReady, so code that adds circles or markers must run after that
     * callback.
     */
    private GoogleMap mMap;
    private ServiceClient mService;
    /**
     * The empty-map dialog, kept so onPause can close it.
     */
    private AlertDialog mDialog;

    /**
     * Icon generators for zone markers and for person and tracker markers; both are set up the
     * same way in setupIconGenerator.
     */
    private IconGenerator mifZoneIcon;
    private IconGenerator mifMarkerText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_map_viewer);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.map_text);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran on the line before.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The icon generators have to exist before onMapReady, whose image callbacks draw with
        // them.
        setupIconGenerator();
        mService = ServiceClient.getInstance(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Without the map fragment getMapAsync is never called, so onMapReady never runs and the
        // screen stays empty.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button, and returning true marks the
        // navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        // Closes the dialog before the activity leaves the foreground and drops the reference, so
        // a later pause does not dismiss it again.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onPause();
    }

    private void setupIconGenerator() {
        mifZoneIcon = new IconGenerator(this);
        mifZoneIcon.setRotation(0);
        mifZoneIcon.setStyle(7);

        mifMarkerText = new IconGenerator(this);
        mifMarkerText.setRotation(0);
        mifMarkerText.setStyle(7);
    }

    /**
     * Returns null for a null entity, for null attributes, for any type other than tracker, zone
     * or person, when either coordinate is missing, or when reading a coordinate throws.
     */
    public LatLng getLocation(Entity entity) {
        if (entity == null) {
            Log.e(TAG, "getLocation: null entity");
            return null;
        }

        LatLng location = null;
        Ason attributes = entity.attributes;
        if (attributes == null) {
            Log.e(TAG, "getLocation: null entity attributes for " + entity.id);
            return null;
        }

        try {
            if (entity.isDeviceTracker() || entity.isZone() || entity.isPerson()) {
                if (attributes.get(LATITUDE) != null && attributes.get(LONGITUDE) != null) {
                    double lat, lng;

                    try {
                        // Reads each coordinate first as a char array of text parsed as a float,
                        // so a value stored as characters such as "48.2" becomes 48.2. If the
                        // value is not a char array, the cast throws and the catch below reads it
                        // as a Double instead.
                        String val = String.valueOf((char[]) attributes.get(LATITUDE));
                        lat = Float.valueOf(val);
                        val = String.valueOf((char[]) attributes.get(LONGITUDE));
                        lng = Float.valueOf(val);
                    } catch (Exception e) {
                        lat = (Double) attributes.get(LATITUDE);
                        lng = (Double) attributes.get(LONGITUDE);
                    }

                    location = new LatLng(lat, lng);
                }
            }
        } catch (Exception e) {
            // Errors from the Double fallback end up here, leaving location null.
            Log.e(TAG, "getLocation: exception = " + e.toString());
        }

        return location;
    }

    /**
     * Returns -1 when there is no radius attribute or it cannot be read as a double or an int;
     * onMapReady treats -1 as "keep the circle's default radius". Callers must pass an entity with
     * non-null attributes, which onMapReady ensures because getLocation has already returned
     * coordinates for it.
     */
    private double getEntityRadius(Entity entity) {
        double radius = -1;

        if (entity.attributes.has("radius")) {
            try {
                radius = entity.attributes.getDouble("radius");
            } catch (Exception e) {
                Log.e(TAG, "getEntityRadius: exception = " + e.toString());
                try {
                    // Second try when reading the radius as a double fails.
                    radius = entity.attributes.getInt("radius");
                } catch (Exception e2) {
                    Log.e(TAG, "getEntityRadius: exception2 = " + e2.toString());
                }
            }
        }

        return radius;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Marker clicks go to onMarkerClick in this class.
        mMap.setOnMarkerClickListener(this);

        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        // Each entry is checked separately: null entities, entities of other types and entities
        // without coordinates are logged or skipped and never counted.
        Map<String, Entity> entities = mService.getEntities();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int markerCount = 0;
        int zoneCount = 0;

        for (String id : entities.keySet()) {
            Entity entity = entities.get(id);
            if (entity == null) {
                Log.e(TAG, "onMapReady: failed to retrieve entity with id = " + id);
                continue;
            }

            if (!entity.isPerson() && !entity.isZone() && !entity.isDeviceTracker()) {
                continue;
            }


            LatLng coordinates = getLocation(entity);

            if (coordinates == null) {
                Log.e(TAG, "onMapReady: failed to retrieve coordinates for entity = " + entity.toString());
                continue;
            }

            // Only entities that reach this line are counted, so when either counter is above zero
            // the builder holds at least one point and build() below does not throw.
            builder.include(coordinates);

            if (entity.isZone()) {
                zoneCount++;

                // Outline and fill use the same hue, with the fill at alpha 51 of 255, about 20%
                // opaque, so the map shows through the zone.
                Circle circle = mMap.addCircle(new CircleOptions()
                        .center(coordinates)
                        .strokeColor(Color.argb(255, 255, 87, 34))
                        .fillColor(Color.argb(51, 255, 171, 145)));

                double radius = getEntityRadius(entity);
                if (radius != -1) {
                    circle.setRadius(radius);
                }

                // Gives the entity a default icon before its drawable is requested.
                HassUtils.applyDefaultIcon(entity);

                try {

                    // The marker is added inside the image callback, so each zone's icon marker
                    // appears only once its drawable is ready. The coordinates were captured when
                    // the loop ran.
                    ImageUtils.getInstance(this).getEntityDrawable(this, entity, (image) -> {
                        mMap.addMarker(new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromBitmap(mifZoneIcon.makeIcon(entity, image))).
                                position(coordinates).
                                zIndex(1).
                                anchor(mifZoneIcon.getAnchorU(), mifZoneIcon.getAnchorV()));
                    });

                } catch(Exception e) {
                    Log.e(TAG, "onMapReady: exception = " + e.toString());
                }

            } else if (entity.isDeviceTracker() || entity.isPerson()) {
                markerCount++;
                // Reads the location again inside createMarker; the counter goes up before any
                // marker is drawn.
                createMarker(entity);

                Log.e(TAG, "onMapReady: creating marker for entity = " + entity.toString());
            }
        }

        if (markerCount == 0 && zoneCount == 0) {
            // Nothing was plotted, so the camera jumps to a fixed point at zoom level 2 and the
            // dialog explains that there are no zones.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.3333395, -30.3274332), 2));

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.no_zone_message);
            builder1.setTitle("");
            builder1.setCancelable(true);

            // Cancelable, with OK just dismissing; the reference is stored so onPause can also
            // close it.
            builder1.setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss());

            AlertDialog alert11 = builder1.create();
            alert11.show();
            mDialog = alert11;
        } else {
            LatLngBounds bounds = builder.build();
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            // Edge padding is 20% of the screen width, for example 216 px when the width is 1080
            // px.
            int p = (int) ((double) w * 0.20D); // offset from edges of the map 20% of screen

            // Passing the screen size in pixels lets the bounds update work without waiting for
            // the map view to be measured.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, w, h, p);
            // Jumps first to the bounds centre at zoom 10, then animates to fit all points, so the
            // animation starts near the plotted area.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 10));
            mMap.animateCamera(cu);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Used for people and device trackers; the marker is placed in the image callback, like the
     * zone markers but with mifMarkerText.
     */
    private void createMarker(Entity entity) {
        LatLng coordinates = getLocation(entity);

        // A null location is only logged, and the code below still runs.
        if (coordinates == null) {
            Log.e(TAG, "createMarker: null location for entity = " + entity.toString());
        }

        try {
            HassUtils.applyDefaultIcon(entity);
            ImageUtils.getInstance(this).getEntityDrawable(this, entity, (image) -> {
                mMap.addMarker(new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(mifMarkerText.makeIcon(entity, image))).
                        position(coordinates).
                        zIndex(1).
                        anchor(mifMarkerText.getAnchorU(), mifMarkerText.getAnchorV()));
            });
        } catch(Exception e) {
            Log.e(TAG, "createMarker: exception = " + e.toString());
        }
    }
}
