/*
 * Shows a flat list of entities as device tiles, each with a title, a round icon and an optional
 * status line. Binding hands each entity to MyViewHolder, whose updateViews chooses icon padding,
 * scale, status text and tint by entity kind, then loads the icon image through a listener
 * callback. Tapping a tile opens BaseFragmentActivity for cameras and an info dialog for any other
 * entity.
 */
package com.zenmedor.ariela.dashboard.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.zenmedor.ariela.common.CircleImageView;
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

    private static final String MINUS_STRING = "-";
    private static final String TAG = Utils.makeTAG(DevicesAdapter.class);
    private List<Entity> devicesList;

    /**
     * Copies the given entities into its own list, so later changes to the caller's list are not
     * shown.
     */
    public DevicesAdapter(List<Entity> entities) {
        devicesList = new ArrayList<>();
        devicesList.addAll(entities);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_layout_devices, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(devicesList.get(position));
        // Holders are kept out of recycling once bound.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The null check guards only the holder's own attach callback. super is called first
        // either way.
        if (holder != null) holder.onViewAttached();
    }

    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onViewDetached();
    }

    public class MyViewHolder extends AbstractViewHolder {

        private TextView title;
        private CircleImageView logo;
        private RelativeLayout parent;
        private TextView statusView;

        private MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            logo = (CircleImageView) view.findViewById(R.id.logo);
            parent = (RelativeLayout) view.findViewById(R.id.parent);
            statusView = (TextView) view.findViewById(R.id.statusView);

            // Reads entity when the click happens, so it acts on whatever entity was bound last. A
            // camera opens BaseFragmentActivity with fragment id 9 and the entity id as extras.
            parent.setOnClickListener((View v) -> {
                if (entity.type == EntityType.CAMERA) {
                    Intent i = new Intent(mContext, BaseFragmentActivity.class);
                    i.putExtra("extra_fragment_id", 9);
                    i.putExtra("extra_entity_id", entity.id);
                    mContext.startActivity(i);
                } else {
                    new AdvEntityInfoDialog(entity, mContext).show();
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

            HassUtils.applyDefaultIcon(entity);

            // Trackers and persons always show their formatted state in upper case and a cropped
            // picture.
            if (entity.isDeviceTracker() || entity.isPerson()) {
                // A person without a picture borrows entity_picture from the entity named by its
                // source attribute, found through mClient. This writes into the entity's own
                // attributes, so the picture is still there on later binds.
                if (entity.isPerson() && !entity.attributes.has("entity_picture")) {
                    if (entity.attributes.has("source")) {
                        String source = entity.attributes.getString("source");
                        Entity other = mClient.getEntityById(source);
                        if (other != null && other.attributes.has("entity_picture")) {
                            entity.attributes.put("entity_picture", other.attributes.getString("entity_picture"));
                        }
                    }
                }
                // With an icon or a picture, the logo fills its view. Otherwise the account icon
                // is set and inset by 30 pixels on each side.
                if (entity.attributes.has("icon") || entity.attributes.has("entity_picture")) {
                    logo.setPadding(0, 0, 0, 0);
                } else {
                    entity.attributes.put("icon", "mdi:account");
                    logo.setPadding(30, 30, 30, 30);
                }
                entity.hasDefaultIcon();

                logo.setVisibility(View.VISIBLE);
                logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                statusView.setText(Utils.getEntityFormattedState(entity, mContext).toUpperCase());
                statusView.setVisibility(View.VISIBLE);
                Utils.validateTextViewScroll(statusView);
            } else if (entity.type == EntityType.SENSOR) {
                logo.setVisibility(View.VISIBLE);
                logo.setPadding(30, 30, 30, 30);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

                String units = "";
                if (entity.attributes != null && entity.attributes.has("unit_of_measurement")) {
                    // Two spaces separate value and unit. For example, state "21.5" with unit " °C
                    // " gives "21.5  °C".
                    units = "  " + entity.attributes.getString("unit_of_measurement").trim();
                }

                // A state of "unknown" shows as "-". Other states have underscores turned into
                // spaces, so "partly_cloudy" becomes "partly cloudy".
                String currentState = MINUS_STRING;
                try {
                    if (!"unknown".equals(entity.getCurrentState())) {
                        currentState = entity.getCurrentState().replace('_', ' ');
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateViews: exception = " + e.toString());
                }

                // These two ids never show units. Because the status line appears only when units
                // is non-empty, their status is hidden, and so is the status of any sensor without
                // unit_of_measurement.
                if (entity.id.equals("sun.sun") || entity.id.equals("sensor.yr_symbol")) units = "";
                if (!TextUtils.isEmpty(units)) {
                    statusView.setText(currentState + units);
                    statusView.setVisibility(View.VISIBLE);
                    Utils.validateTextViewScroll(statusView);
                } else {
                    statusView.setVisibility(View.INVISIBLE);
                }
            } else {
                logo.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                logo.setPadding(30, 30, 30, 30);
                logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                statusView.setVisibility(View.INVISIBLE);
            }

            // Switches and sensors tint only a default icon, using the on colour or the off colour
            // by state. A custom icon gets no tint. All other types tint a default icon with the
            // off colour.
            if (entity.type == EntityType.SWITCH || entity.type == EntityType.SENSOR) {
                // The on value comes from HassUtils.getOnState. Any other state, including
                // "unknown", gets the off tint.
                boolean isOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
                if (!entity.hasDefaultIcon()) {
                    logo.setColorFilter(null);
                } else if (!isOn) {
                    logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                } else {
                    logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
                }
            } else if (entity.hasDefaultIcon()) {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            } else {
                logo.setColorFilter(null);
            }

            try {
                // The drawable arrives in a callback. A null drawable leaves the current image in
                // place, and an exception from the call is only printed.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, new ImageUtils.DownloadListiner() {
                    @Override
                    public void onResponse(Drawable drawable) {
                        if (drawable != null)
                            logo.setImageDrawable(drawable);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
