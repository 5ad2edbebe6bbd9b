/*
 * Shows a gauge card for one entity whose id sits in the card's "entity" attribute. The child
 * entity is looked up in the client's entity map on the first draw and cached, and onEntityUpdated
 * swaps in fresh copies of it by id before redrawing. updateViews builds the title, status text,
 * gauge range and gauge value from card attributes and the child's current state. Tapping the card
 * body opens an info dialog for the cached child.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CustomGauge;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.Map;

public class LovelaceGaugeViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceGaugeViewHolder.class);

    private CustomGauge mGauge;
    private Entity mChildEntity;
    private TextView mCardTitle, mStatus;

    public LovelaceGaugeViewHolder(View itemView) {
        super(itemView);
        mGauge = itemView.findViewById(R.id.gauge);
        mCardTitle = itemView.findViewById(R.id.cardTitle);
        mStatus = itemView.findViewById(R.id.status);
        RelativeLayout mContent = itemView.findViewById(R.id.content);
        mContent.setOnClickListener(view -> new AdvEntityInfoDialog(mChildEntity, mContext).show());
        // Arc geometry is set once per holder: start 135 and sweep 270 put the end at 405. Each
        // bind then sets only the range and the value.
        mGauge.setStartAngle(135);
        mGauge.setStartValue(0);
        mGauge.setStrokeCap("BUTT");
        mGauge.setSweepAngle(270);
    }

    /**
     * Returns the card attribute as a string, or "" when reading it throws, so callers can test
     * the result with TextUtils.isEmpty.
     */
    private String getEntityAttrib(String attrib) {
        String res = "";
        try {
            res = entity.attributes.getString(attrib);
        } catch (Exception e) {
            Log.e(TAG, "getEntityAttrib: exception = " + e.toString());
        }
        return res;
    }

    /**
     * Reads a numeric card attribute: strings go through Integer.valueOf and other values through
     * getInt. If that throws, the string is parsed as a float and rounded, so "12.6" gives 13. If
     * that also fails, the result is 0.
     */
    private int getIntAttribute(String attrib) {
        int res = 0;
        try {
            if (entity.attributes.get(attrib) instanceof String) {
                res = Integer.valueOf(entity.attributes.getString(attrib));
            } else {
                res = entity.attributes.getInt(attrib);
            }
        } catch (Exception e) {
            Log.e(TAG, "getIntAttribute: exception1 = " + e.toString());
            try {
                res = Math.round(Float.valueOf(entity.attributes.getString(attrib)));
            } catch (Exception e2) {
                Log.e(TAG, "getIntAttribute: exception2 = " + e2.toString());
            }
        }
        return res;
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");

        try {
            // The lookup runs only while no child is cached; later binds reuse it, and fresh
            // copies arrive through onEntityUpdated.
            if (mChildEntity == null) {
                String eId = (String) entity.attributes.get("entity");
                Map<String, Entity> entities = mClient.getEntities();
                if (entities != null && !entities.isEmpty()) {
                    mChildEntity = entities.get(eId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        if (mCardTitle != null) {
            String title = getEntityAttrib("name");
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: name = " + title);
            // The title comes from the card's "name" attribute, then from the child's friendly
            // name; if both are empty, the title view is hidden.
            if (TextUtils.isEmpty(title) && mChildEntity != null) {
                title = mChildEntity.getFriendlyName();
            }
            if (TextUtils.isEmpty(title)) {
                mCardTitle.setVisibility(View.GONE);
            } else {
                mCardTitle.setText(title);
                mCardTitle.setVisibility(View.VISIBLE);
            }
            com.zenmedor.ariela.common.Utils.validateTextViewScroll(mCardTitle);
        } else {
            Log.e(TAG, "updateViews: null name view");
        }
        // Without a resolved child, the status text and the gauge are left untouched.
        if (mChildEntity != null && mStatus != null) {
            String unit = getEntityAttrib("unit_of_measurement");
            // The range defaults to 0..100 and changes only for bounds present on the card; a
            // bound that is present but unparseable becomes 0.
            int min = 0, max = 100;
            int multiply = 1;
            if (entity.attributes.has("min")) {
                min = getIntAttribute("min");
            }
            if (entity.attributes.has("max")) {
                max = getIntAttribute("max");
            }

            // a 0..1 range is shown as a percentage
            if (min == 0 && max == 1) {
                max = 100;
                multiply = 100;
            }

            mGauge.setEndValue(max);
            mGauge.setStartValue(min);

            // With a unit, the raw state is shown with the unit appended, e.g. "21 °C"; without
            // one, the state goes through the shared formatter.
            String val = "";
            if (!TextUtils.isEmpty(unit)) {
                val = mChildEntity.getCurrentState() + " " + unit;
            } else {
                val = com.zenmedor.ariela.common.Utils.getEntityFormattedState(mChildEntity,mContext);
            }
            mStatus.setText(val);

            // Integer states are used as they are. Otherwise the state is parsed as a float,
            // scaled by multiply and rounded, so "0.42" on a 0..1 card gives 42. A non-numeric
            // state leaves the gauge value unchanged.
            try {
                mGauge.setValue(Integer.valueOf(mChildEntity.getCurrentState()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "updateViews: exception1 = " + e.toString());
                try {
                    mGauge.setValue(Math.round(Float.valueOf(mChildEntity.getCurrentState()) * multiply));
                } catch (Exception e2) {
                    Log.e(TAG, "updateViews: exception2 = " + e2.toString());
                }
            }
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
        // Updates are matched against the card's "entity" attribute, so only the tracked child
        // refreshes the card.
        String entityId = (String) entity.attributes.get("entity");
        if (TextUtils.equals(entityId, entity_updated.id)) {
            mChildEntity = entity_updated;
            if(mChildEntity != null) updateViews();
        }
    }
}
