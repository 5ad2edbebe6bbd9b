/*
 * Binds a list of home-automation entities to rows with a title, an icon and a status line,
 * choosing the layout by entity type. People and device trackers show their formatted state and
 * are greyed out when not "home". Sensors show their state with a unit, and other types show only
 * an icon. Icons load asynchronously and are tinted once they arrive. Tapping a row opens a camera
 * screen for camera entities or an entity info dialog for every other type.
 */
package com.zenmedor.ariela.adapters;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.MyViewHolder> {

    private static final String TAG = Utils.makeTAG(DevicesAdapter.class);
    /**
     * Shown for a sensor whose state is "unknown" or cannot be read.
     */
    private static final String MINUS_STRING = "-";

    /**
     * The adapter's own copy of the list passed to the constructor, so later changes to the
     * caller's list are not seen.
     */
    private List<Entity> devicesList = new ArrayList<>();

    public class MyViewHolder extends AbstractViewHolder  {
        private TextView title;
        private TextView statusView;
        private ImageView logo;
        private RelativeLayout parent;

        private MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            logo = view.findViewById(R.id.logo);

            parent = view.findViewById(R.id.parent);
            statusView = view.findViewById(R.id.statusView);

            // Reads entity at click time, so the click acts on whatever entity is bound when the
            // row is tapped. Cameras open BaseFragmentActivity with a fragment id and the entity
            // id as extras.
            parent.setOnClickListener(view1 -> {
                if (entity.type == EntityType.CAMERA) {
                    Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                    intent.putExtra("extra_fragment_id", 9);
                    intent.putExtra("extra_entity_id", entity.id);
                    mContext.startActivity(intent);
                } else {
                    (new AdvEntityInfoDialog(entity, mContext)).show();
                }
            });
        }

        @Override
        protected void updateViews() {
            if (entity == null) {
                Log.e(TAG, "updateViews: null entity");
                return;
            }

            if (title != null) {
                title.setText(entity.getFriendlyName());
                Utils.validateTextViewScroll(title);
            }

            // A default icon is applied before any branch checks hasDefaultIcon.
            HassUtils.applyDefaultIcon(entity);

            // Inner padding used when the logo shows a default icon: 50 px normally and 20 px on
            // tablets. Custom pictures get no padding.
            int padding = 50;
            if (Utils.isTablet(mContext)) {
                padding = 20;
            }

            int finalPadding = padding;

            if (entity.isDeviceTracker() || entity.isPerson()) {
                // A person with no picture of its own but with a source entity takes that entity's
                // picture. The picture is written into the person's attributes, so it stays for
                // later binds.
                if (entity.isPerson() && !entity.attributes.has("entity_picture") && entity.attributes.has("source")) {
                    String sourceEntityId = entity.attributes.getString("source");
                    Entity sourceEntity = mClient.getEntityById(sourceEntityId);
                    if (sourceEntity != null && sourceEntity.attributes.has("entity_picture")) {
                        entity.attributes.put("entity_picture", sourceEntity.attributes.getString("entity_picture"));
                    }
                }

                if (!entity.attributes.has("icon") && !entity.attributes.has("entity_picture")) {
                    // If there is still no icon and no picture, falls back to a generic account
                    // icon.
                    entity.attributes.put("icon", "mdi:account");
                }

                if (entity.hasDefaultIcon()) {
                    logo.setPadding(finalPadding, finalPadding, finalPadding, finalPadding);
                } else {
                    logo.setPadding(0, 0, 0, 0);
                }


                logo.setVisibility(View.VISIBLE);
                logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The state is padded with two spaces on each side.
                statusView.setText("  " + Utils.getEntityFormattedState(entity, mContext) + "  ");
                statusView.setVisibility(View.VISIBLE);
                Utils.validateTextViewScroll(statusView);

            } else if (entity.type == EntityType.SENSOR) {
                logo.setVisibility(View.VISIBLE);
                if (entity.hasDefaultIcon()) {
                    logo.setPadding(finalPadding, finalPadding, finalPadding, finalPadding);
                } else {
                    logo.setPadding(0, 0, 0, 0);
                }
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

                String uom = "";
                if (entity.attributes != null && entity.attributes.has("unit_of_measurement")) {
                    // The unit gets two leading spaces and is trimmed, so a state of 21.5 with
                    // unit °C shows as "21.5  °C".
                    uom = "  " + entity.attributes.getString("unit_of_measurement").trim();
                }

                String state = MINUS_STRING;
                try {
                    String currentState = entity.getCurrentState();
                    if (!"unknown".equals(currentState)) {
                        // Underscores become spaces, so "partly_cloudy" shows as "partly cloudy".
                        state = currentState.replace('_', ' ');
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateViews: exception = " + e.toString());
                }

                // These two ids never show a unit, which means their status line is hidden below.
                if (entity.id.equals("sun.sun") || entity.id.equals("sensor.yr_symbol")) {
                    uom = "";
                }

                if (!TextUtils.isEmpty(uom)) {
                    statusView.setText(state + uom);
                    statusView.setVisibility(View.VISIBLE);
                    Utils.validateTextViewScroll(statusView);
                } else {
                    // INVISIBLE rather than GONE, so the row layout keeps the same space whether
                    // or not a unit is shown.
                    statusView.setVisibility(View.INVISIBLE);
                }

            } else {
                logo.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                if (entity.hasDefaultIcon()) {
                    logo.setPadding(finalPadding, finalPadding, finalPadding, finalPadding);
                } else {
                    logo.setPadding(0, 0, 0, 0);
                }
                logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

                statusView.setVisibility(View.INVISIBLE);
            }

            try {
                // Loads the drawable asynchronously. The color filter is applied only after the
                // image is set, and a null image leaves the logo and filter unchanged.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, (image) -> {
                    if (image != null) {
                        logo.setImageDrawable(image);
                        updateImageFilter(entity);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * People and trackers appear in full color only when their state is exactly "home"; any
         * other state gets saturation 0, shown in greyscale. Types other than switch and sensor
         * get the theme's off tint on default icons only. Switches and sensors with default icons
         * are tinted on or off by comparing the state with HassUtils.getOnState, and custom
         * pictures are never tinted.
         */
        private void updateImageFilter(Entity entity) {
            if (entity.isDeviceTracker() || entity.isPerson()) {
                if ("home".equals(entity.getCurrentState())) {
                    logo.setColorFilter(null);
                } else {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    logo.setColorFilter(filter);
                }
            } else {
                if (entity.type != EntityType.SWITCH && entity.type != EntityType.SENSOR) {
                    if (entity.hasDefaultIcon()) {
                        logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                    } else {
                        logo.setColorFilter(null);
                    }
                    return;
                }

                boolean isOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

                if (!entity.hasDefaultIcon()) {
                    logo.setColorFilter(null);
                    return;
                }

                if (isOn) {
                    logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
                } else {
                    logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                }
            }
        }
    }

    public DevicesAdapter(List<Entity> devicesList) {
        this.devicesList.addAll(devicesList);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_devices_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Entity entity = devicesList.get(position);
        holder.bind(entity);
        // Holders are never recycled, so an image callback that finishes late lands on the row
        // that asked for it rather than on a row rebound to another entity.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Passes attach and detach events on to the holder base class, which handles its own work
        // when a row enters or leaves the screen.
        if (holder != null) {
            holder.onViewAttached();
        }
    }

    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onViewDetached();
    }
}
