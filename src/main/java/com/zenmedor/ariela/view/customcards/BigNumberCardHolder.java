/*
 * Shows one child entity as a large number over a ProgressBackground bar. updateViews looks up the
 * child from the card's "entity" attribute once and caches it. onEntityUpdated replaces that
 * cached copy only when the ids match, then redraws. The title comes from the card's "title"
 * attribute or the friendly name, and the status text is the state plus the lower-cased unit. The
 * bar fills from the left or the bottom according to the card's "from" attribute, and a tap opens
 * an info dialog for the child.
 */
package com.zenmedor.ariela.view.customcards;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.ProgressBackground;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.api.results.Entity;

public class BigNumberCardHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(BigNumberCardHolder.class);

    private TextView mStatusView, mNameView;
    private ProgressBackground mProgressBar;
    /**
     * The cached child entity. It stays null until updateViews resolves it, and is replaced only
     * by updates carrying the same id.
     */
    private Entity mChildEntity;


    public BigNumberCardHolder(View view) {
        super(view);
        mStatusView = (TextView) view.findViewById(R.id.statusView);
        mNameView = (TextView) view.findViewById(R.id.nameView);
        mProgressBar = (ProgressBackground) view.findViewById(R.id.progressBar);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        parent.setOnClickListener(v -> {
            if (mChildEntity == null) return;
            new AdvEntityInfoDialog(mChildEntity, mContext).show();
        });
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        // Updates that arrive before updateViews has resolved the child are dropped, because there
        // is no id to compare them with.
        if (mChildEntity == null) {
            Log.e(TAG, "onEntityUpdated: null mEntity");
            return;
        }
        if (mChildEntity.id.equals(entity.id)) {
            mChildEntity = entity;
            updateViews();
        }
    }

    @Override
    protected void updateViews() {
        if (mChildEntity == null) {
            // Any exception while reading the attribute or looking up the entity is logged, and
            // the null check below then stops the redraw.
            try {
                String mEntityID = entity.attributes.getString("entity");
                mChildEntity = mClient.getEntityById(mEntityID);
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }

        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null entity");
            return;
        }
        if (mNameView != null) {
            String entityName = "";
            // A non-empty "title" card attribute wins; otherwise the friendly name is used.
            if (entity.attributes.has("title")) {
                entityName = entity.attributes.getString("title");
            }
            if (TextUtils.isEmpty(entityName)) {
                entityName = mChildEntity.getFriendlyName();
            }
            mNameView.setText(entityName);
        }
        if (mStatusView != null) {
            // The unit is lower-cased only when it is non-empty. For example, state 12 with unit
            // "kWh" shows "12 kwh".
            String unitOfMeasurement = mChildEntity.attributes.getString("unit_of_measurement");
            if (!TextUtils.isEmpty(unitOfMeasurement))
                unitOfMeasurement = unitOfMeasurement.toLowerCase();
            mStatusView.setText(mChildEntity.getCurrentState() + " " + unitOfMeasurement);
        }
        // The bar fills from the left when "from" is missing or exactly "left". Any other value
        // fills it from the bottom.
        String fromDirection = "left";
        if (entity.attributes.has("from")) {
            fromDirection = entity.attributes.getString("from");
        }
        if ("left".equals(fromDirection)) {
            mProgressBar.setDrawType(ProgressBackground.DRAW_TYPE.LEFT);
        } else {
            mProgressBar.setDrawType(ProgressBackground.DRAW_TYPE.BOTTOM);
        }
        // Parsing tries an integer first, then a double that is rounded. For example, "42" gives
        // 42, and "42.6" fails Integer.valueOf and rounds to 43. A state such as "unknown" fails
        // both, so -1 is passed to the bar.
        long val = -1;
        try {
            val = Integer.valueOf(mChildEntity.getCurrentState());
        } catch (NumberFormatException e) {
            Log.e(TAG, "updateView: exception 1 = " + e.toString());
            try {
                val = Math.round(Double.valueOf(mChildEntity.getCurrentState()));
            }catch (Exception e1){
                Log.e(TAG, "updateView: exception 2 = " + e1.toString());
            }

        }
        Log.e(TAG, "updateView: val =" + val);
        mProgressBar.setValue((int) val);
    }

}
