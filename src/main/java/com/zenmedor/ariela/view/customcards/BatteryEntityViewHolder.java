/*
 * Shows a battery entity on a card, where the card's "entity" attribute names that entity.
 * updateViews looks it up once through mClient and caches it, fills in the name and the formatted
 * state, then loads the entity's icon asynchronously. When the drawable arrives, updateColor tints
 * it normal, warning or critical by comparing the rounded state with the card's "warning" and
 * "critical" thresholds. A tap opens an info dialog and a long press fetches the entity
 * configuration for an editor dialog; neither does anything before the entity is resolved.
 */
package com.zenmedor.ariela.view.customcards;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;

public class BatteryEntityViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(BatteryEntityViewHolder.class);

    /**
     * Tint colours for the three battery bands; updateColor picks one of them for each redraw.
     */
    private static int NORMAL_COLOR = Color.rgb(28, 158, 59);
    private static int WARNING_COLOR = Color.rgb(239, 178, 42);
    private static int CRITICAL_COLOR = Color.rgb(220, 77, 41);


    private final TextView value;

    /**
     * The resolved battery entity. It stays null until updateViews finds it, and is never looked
     * up again once set.
     */
    private Entity mEntity;

    public BatteryEntityViewHolder(View view) {
        super(view);
        value = (TextView) view.findViewById(R.id.value);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.content);
        relativeLayout.setOnClickListener(v -> {
            if (mEntity == null) return;
            new AdvEntityInfoDialog(mEntity, value.getContext()).show();
        });
        relativeLayout.setOnLongClickListener(v -> {
            // Returning true even without an entity marks the long press as consumed, so no plain
            // click follows it.
            if (mEntity == null) return true;
            // The editor dialog opens only inside the callback, after the configuration has been
            // retrieved.
            HassUtils.retrieveEntityConfiguration(mContext, mEntity.id, config -> {
                new EntityEditorDialog(mContext, mEntity, config).show();
            });
            return true;
        });
    }

    @Override
    protected void updateViews() {
        if (mEntity == null) {
            // Any exception from reading the attribute or from the lookup is logged and leaves
            // mEntity null, so the check below ends the update.
            try {
                String mEntityID = entity.attributes.getString("entity");
                mEntity = mClient.getEntityById(mEntityID);
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
        if (mEntity == null) {
            Log.e(TAG, "updateViews: null entity");
            return;
        }
        // A non-empty "name" card attribute overrides the label; a missing or empty one falls back
        // to the entity's friendly name.
        String entityName = "";
        if (entity.attributes.has("name")) {
            entityName = entity.attributes.getString("name");
        }

        if (TextUtils.isEmpty(entityName)) {
            entityName = mEntity.getFriendlyName();
        }
        if (name != null)
            name.setText(entityName);
        if (value != null)
            value.setText(Utils.getEntityFormattedState(mEntity, mContext));
        // Runs before the drawable is requested, and so before updateColor, which tints only when
        // hasDefaultIcon() is true.
        HassUtils.applyDefaultIcon(mEntity);
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, d -> {
                if (d == null) return;
                // The callback can arrive after the logo view is gone; in that case it only logs
                // and sets nothing.
                if (logo == null) {
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                    return;
                }
                logo.setImageDrawable(d);
                // Tinting runs after the new drawable is set, so the filter applies to the current
                // icon.
                updateColor();
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

    }

    /**
     * A level at or below critical gets the critical colour, at or below warning the warning
     * colour, and anything else the normal colour. With the defaults 35 and 15, a state of "20.6"
     * rounds to 21 (warning) and "15.4" rounds to 15 (critical). Custom icons have their filter
     * cleared. A non-numeric state makes Float.valueOf throw; this is logged and leaves the
     * previous filter.
     */
    protected void updateColor() {
        if (logo == null) return;
        if (mEntity == null) return;
        if (!mEntity.hasDefaultIcon()) {
            logo.setColorFilter(null);
            return;
        }

        try {
            int criticalThreshold, warningThreshold;
            warningThreshold = getIntAttribute("warning", 35);
            criticalThreshold = getIntAttribute("critical", 15);
            int currentBatteryLevel = Math.round(Float.valueOf(mEntity.getCurrentState()));
            int primaryColor = BatteryEntityViewHolder.NORMAL_COLOR;
            if (currentBatteryLevel <= criticalThreshold) {
                primaryColor = BatteryEntityViewHolder.CRITICAL_COLOR;
            } else if (currentBatteryLevel <= warningThreshold) {
                primaryColor = BatteryEntityViewHolder.WARNING_COLOR;
            }
            logo.setColorFilter(Utils.getColorFilter(primaryColor));
        } catch (Exception e) {
            Log.e(TAG, "updateColor: exception = " + e.toString());
        }
    }

    /**
     * Returns defaultValue when the attribute is missing or empty. A value that is not an integer,
     * such as "20.5", makes Integer.valueOf throw, and updateColor's catch handles it.
     */
    private int getIntAttribute(String attribute, int defaultValue) {
        if (entity.attributes.has(attribute)) {
            String attribValue = entity.attributes.getString(attribute);
            if (!TextUtils.isEmpty(attribValue))
                defaultValue = Integer.valueOf(attribValue);
        }
        return defaultValue;
    }

}
