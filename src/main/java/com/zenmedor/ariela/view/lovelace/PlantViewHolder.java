/*
 * Shows a plant card for a single entity: its current state as the main text, its unit of
 * measurement beside it, and its icon tinted by on/off state. A tap opens the climate options
 * screen for "climate." ids and the more-info dialog otherwise.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class PlantViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(PlantViewHolder.class);

    /**
     * These and mContext hide the inherited fields of the same names, so code in this class reads
     * and sets these copies.
     */
    public final TextView name;
    public final TextView status;

    private Context mContext;

    public PlantViewHolder(View v) {
        super(v);
        mContext = v.getContext();
        name = v.findViewById(R.id.name);
        status = v.findViewById(R.id.status);

        LinearLayout parent = v.findViewById(R.id.parent);
        if (parent != null) {
            parent.setOnClickListener(view -> showMoreInfoDialog());
        }
    }

    private void showMoreInfoDialog() {
        // Both targets are opened for the card entity itself; the climate screen also gets its id
        // and friendly name as extras.
        if (entity.id.startsWith("climate.")) {
            Intent intent = new Intent(mContext, ClimateOptionsActivity.class);
            intent.putExtra("extra_climate_item", entity.id);
            intent.putExtra("extra_climate_name", entity.getFriendlyName());
            mContext.startActivity(intent);
        } else {
            new AdvEntityInfoDialog(entity, mContext).show();
        }
    }

    @Override
    protected void updateViews() {
        if (name != null) {
            // The name view holds the state value, not the entity's name.
            name.setText(entity.getCurrentState());
            Utils.validateTextViewScroll(name);
            name.setVisibility(View.VISIBLE);
        }
        if (status != null) {
            if (entity.attributes.has("unit_of_measurement")) {
                status.setText(entity.attributes.getString("unit_of_measurement"));
                status.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the unit's space so the layout does not shift.
                status.setVisibility(View.INVISIBLE);
            }
        }

        if (logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, (drawable) -> {
                    // A null drawable is only logged; the logo keeps its previous image and tint.
                    if (drawable == null) {
                        Log.e(TAG, "updateView: null drawable");
                    } else {
                        logo.setImageDrawable(drawable);
                        updateColor();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tints only entities that use a default icon: custom icons get no filter and cameras are left
     * untouched. Default icons use the theme's sensor_tint_on colour when the state equals the
     * on-state, otherwise sensor_tint_off, or plain white when the layout has no name view.
     */
    private void updateColor() {
        if (entity == null) {
            Log.e(TAG, "updateColor: null entity");
            return;
        }

        if (entity.type == EntityType.CAMERA) {
            return;
        }

        boolean isOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

        if (!entity.hasDefaultIcon()) {
            logo.setColorFilter(null);
            return;
        }

        if (!isOn) {
            if (name == null) {
                logo.setColorFilter(Utils.getColorFilter(Color.WHITE));
            } else {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            }
        } else {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }
    }
}
