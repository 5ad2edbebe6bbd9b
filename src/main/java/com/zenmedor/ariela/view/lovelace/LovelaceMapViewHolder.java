/*
 * Shows a map card: an optional title plus the zones, persons and device trackers listed in the
 * card's "entities" attribute. The holder runs the MapView lifecycle itself from attach and
 * detach. updateViews sets the title and asks for the map asynchronously. onMapReady then resolves
 * each listed id through mClient, skips other kinds of entity, and draws each zone as a circle
 * plus an icon marker and each person or tracker as an icon marker. Markers are added in icon-load
 * callbacks, so they may appear after onMapReady returns. The camera is fitted to all placed
 * points, or moved to a fixed wide view when none were placed.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.ason.Ason;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.IconGenerator;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LovelaceMapViewHolder extends LovelaceGroupViewHolder implements OnMapReadyCallback,
                                                                              GoogleMap.OnMarkerClickListener{

    private static final String TAG = Utils.makeTAG(LovelaceMapViewHolder.class);
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private TextView mCardTitle;
    private MapView   mMapView;
    private GoogleMap mMap;
    private IconGenerator mifZoneIcon;
    private IconGenerator mifMarkerText;

    public LovelaceMapViewHolder(View avatarView) {
        super(avatarView);
        mCardTitle   =  avatarView.findViewById(R.id.name);
        setupIconGenerator();
        mMapView = avatarView.findViewById(R.id.map);
    }

    /**
     * Two generators with the same rotation and style, one for zone icons and one for person and
     * tracker icons.
     */
    private void setupIconGenerator() {
        mifZoneIcon = new IconGenerator(mContext);
        mifZoneIcon.setRotation(0);
        mifZoneIcon.setStyle(7);
        mifMarkerText = new IconGenerator(mContext);
        mifMarkerText.setRotation(0);
        mifMarkerText.setStyle(7);

    }

    @Override
    public void onViewAttached() {
        // Create, start and resume run on every attach with no saved state; errors are logged so
        // that binding still goes on.
        try {
            if (mMapView != null) {
                mMapView.onCreate(null);
                mMapView.onStart();
                mMapView.onResume();
            }
        } catch (Exception e) {
            Log.e(TAG, "onViewAttached: exception = " + e.toString());
        }
        super.onViewAttached();
    }

    @Override
    public void onViewDetached() {
        // Detach undoes attach in reverse, ending in destroy, so each later attach builds the map
        // view again through onCreate.
        try {
            if (mMapView != null) {
                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "onViewDetached: exception = " + e.toString());
        }
        super.onViewDetached();
    }

    /**
     * Reads a card attribute as a string; if the read throws, the empty string is returned so
     * callers can test with TextUtils.isEmpty.
     */
    private String getEntityAttrib(String attribName) {
        String attribValue = "";
        try {
            attribValue = this.entity.attributes.getString(attribName);
        } catch (Exception e) {
            Log.e(TAG, "getEntityAttrib: exception = " + e.toString() );
        }
        return attribValue;
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "updateViews: called");
        }

        if (this.mCardTitle != null) {
            String name = getEntityAttrib("title");
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "updateViews: name = " + name);
            }
            // A missing title hides the header row instead of leaving a blank line.
            if (TextUtils.isEmpty(name)) {
                mCardTitle.setVisibility(View.GONE);
            } else {
                mCardTitle.setText(name);
                mCardTitle.setVisibility(View.VISIBLE);
            }
            Utils.validateTextViewScroll(mCardTitle);
        } else {
            Log.e(TAG, "updateViews: null name view");
        }

        if (mMapView != null) {
            // All drawing happens in onMapReady, which getMapAsync calls back; each updateViews
            // call starts another pass.
            mMapView.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onMapReady: called");
        }
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);

        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);


        // The counters decide the camera: bounds are built only when at least one point was
        // included, since LatLngBounds.Builder.build throws when no point was included.
        int zonesCount = 0;
        int trackersCount = 0;
        JSONArray entityList;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        try {
            // Each item is parsed as a JSON object whose "entity" key gives the id; if an item
            // fails to parse, the outer catch ends the loop for all remaining items.
            entityList = new JSONArray(getEntityAttrib("entities"));
            for (int i = 0; i < entityList.length(); i++) {
                String entityId = new JSONObject(entityList.getString(i)).getString("entity");
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onMapReady: trying to retrieve entity = " + entityId );
                }
                Entity mDataEntity = mClient.getEntityById(entityId);
                if (mDataEntity != null) {
                    // Only persons, zones and device trackers are drawn; any other listed entity
                    // is skipped without a log.
                    if (!mDataEntity.isPerson() && !mDataEntity.isZone() && !mDataEntity.isDeviceTracker()) {
                        continue;
                    }
                    LatLng coordinates = getLocation(mDataEntity);
                    if (coordinates == null) {
                        Log.e(TAG, "onMapReady: failed to retrieve coordinates for entity = " + mDataEntity.toString());
                        continue;
                    } else {
                        builder.include(coordinates);
                        if (mDataEntity.isZone()) {
                            zonesCount++;
                            Circle circle = mMap.addCircle(new CircleOptions()
                                    .center(coordinates)
                                    .strokeColor(Color.parseColor("#FF5722"))
                                    .fillColor(Color.parseColor("#33FFAB91")));
                            // A result of -1 means no usable radius attribute, and the circle then
                            // keeps its default radius.
                            double radius = getEntityRadius(mDataEntity);
                            if (radius != -1){
                                circle.setRadius(radius);
                            }
                            HassUtils.applyDefaultIcon(mDataEntity);
                            try {
                                // The zone marker is added only once its drawable loads, combining
                                // the entity and the drawable into one bitmap anchored where the
                                // generator reports.
                                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mDataEntity, drawable -> {
                                    mMap.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromBitmap(mifZoneIcon.makeIcon(mDataEntity, drawable)))
                                            .position(coordinates)
                                            .zIndex(1)
                                            .anchor(mifZoneIcon.getAnchorU(), mifZoneIcon.getAnchorV()));
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "onMapReady: exception = " + e.toString());
                            }
                        }
                        else if (mDataEntity.isDeviceTracker() || mDataEntity.isPerson()) {
                            // Persons and trackers share one path, so both get a marker built by
                            // mifMarkerText and count toward trackersCount.
                            trackersCount++;
                            createMarker(mDataEntity);
                            Log.e(TAG, "onMapReady: creating marker for entity = " + mDataEntity.toString() );
                        }
                        if( com.zenmedor.arielacore.common.Utils.DEBUG) {
                            Log.d(TAG, "onMapReady: adding entity = " + mDataEntity.toString());
                        }
                    }
                } else {
                    Log.e(TAG, "onMapReady: failed to retrieve entity = " + entityId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onMapReady: exception = " + e.toString() );
        }

        if (trackersCount == 0 && zonesCount == 0) {
            // With nothing placed, the camera goes to a fixed point at zoom 2, a near-world view.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.3333395,  -30.3274332), 2));
        } else {
            LatLngBounds bounds = builder.build();
            // Width and height here are the map view's size in pixels (the screen's before layout),
            // used as the frame size for fitting the bounds, not as padding.
            int padding = mMapView.getWidth() > 0 ? mMapView.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
            int padding_height = mMapView.getHeight() > 0 ? mMapView.getHeight() : mContext.getResources ().getDisplayMetrics().heightPixels;
            // map padding is a fifth of the frame width
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding, padding_height, (int)(padding * 0.20));
            // The camera jumps first to the bounds centre at zoom 10, then animates to the fitted
            // bounds; with an 1080-pixel frame width the padding is (int)(1080 × 0.20) = 216
            // pixels.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 10));
            mMap.animateCamera(cu);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker tap behaviour.
        return false;
    }

    /**
     * Returns the radius attribute as a double, or -1 when it is missing or neither getDouble nor
     * getInt can read it; an int value of 200 read on the fallback path returns 200.0.
     */
    private double getEntityRadius(Entity mDataEntity){
        double radius = -1;
        if (mDataEntity.attributes.has("radius")) {
            try {
                radius = mDataEntity.attributes.getDouble ("radius");
            } catch (Exception e) {
                Log.e(TAG, "getEntityRadius: exception = " + e.toString());
                try {
                    radius = mDataEntity.attributes.getInt("radius");
                } catch (Exception e1) {
                    Log.e(TAG, "getEntityRadius: exception2 = " + e1.toString());
                }
            }
        }
        return radius;
    }

    /**
     * onMapReady calls this only after getLocation gave coordinates, so the null case here is only
     * logged; the marker is added once the drawable loads.
     */
    private void createMarker(Entity mDataEntity) {
        LatLng coordinates = getLocation(mDataEntity);
        if (coordinates == null) {
            Log.e(TAG, "createMarker: null location for entity = " + mDataEntity.toString());
        }
        try {
            HassUtils.applyDefaultIcon(mDataEntity);
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mDataEntity, drawable -> {
                mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(mifMarkerText.makeIcon(mDataEntity, drawable)))
                        .position(coordinates)
                        .zIndex(1)
                        .anchor(mifMarkerText.getAnchorU(), mifMarkerText.getAnchorV()));
            });
        } catch (Exception e) {
            Log.e(TAG, "createMarker: exception = " + e.toString());
        }
    }

    private LatLng getLocation(Entity mDataEntity) {
        LatLng coordinates;
        if (mDataEntity == null) {
            Log.e(TAG, "getLocation: null entity");
            return null;
        }
        Ason entityAttributes = mDataEntity.attributes;
        if (entityAttributes == null) {
            Log.e(TAG, "getLocation: null entity attributes for " + mDataEntity.id);
            return null;
        }
        try {
            // Coordinates are read only for trackers, zones and persons that have both keys;
            // anything else yields null.
            if ((mDataEntity.isDeviceTracker() || mDataEntity.isZone() || mDataEntity.isPerson())
                    && (entityAttributes.get(LATITUDE) != null && entityAttributes.get(LONGITUDE) != null)) {
                double latitude = 0, longitude = 0;
                try {
                    // The first path reads each value as a char array parsed through Float; if
                    // that throws, both values are cast straight to double, and a failure there
                    // reaches the outer catch, which returns null.
                    latitude = Float.valueOf(String.valueOf((char[]) entityAttributes.get(LATITUDE)));
                    longitude = Float.valueOf(String.valueOf ((char[]) entityAttributes.get(LONGITUDE))).floatValue();
                } catch (Exception e) {
                    latitude = (double) entityAttributes.get(LATITUDE);
                    longitude = (double) entityAttributes.get(LONGITUDE);
                }
                coordinates = new LatLng(latitude , longitude);
            } else {
                coordinates = null;
            }
        } catch (Exception e) {
            coordinates = null;
            Log.e(TAG, "getLocation: exception = " + e.toString());
        }
        return coordinates;
    }

}
