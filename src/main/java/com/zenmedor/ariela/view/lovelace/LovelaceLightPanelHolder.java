/*
 * Shows a card whose "entity" attribute names a light, and drives that light, called the child,
 * through mClient. updateViews resolves the child, then shows a name, the brightness on a 0–255
 * arc and the child's icon, tinted after the icon loads. Lifting a finger off the arc sends a
 * ToggleRequest built from the child and the arc's progress. Tapping the logo sends a request for
 * the opposite on/off state, and a long press opens the info dialog. onEntityUpdated swaps in
 * fresh data for the matching child and redraws; every input handler does nothing while the child
 * is null.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

public class LovelaceLightPanelHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceLightPanelHolder.class);
    /**
     * The light the card points to, held apart from the card entity; null until the first
     * successful lookup in updateViews.
     */
    private Entity                  mChildEntity;
    private TextView mName;
    private SeekArc mSeekArk;

    public LovelaceLightPanelHolder(View avatarView) {
        super(avatarView);
        mName =  avatarView.findViewById(R.id.name);
        mSeekArk =  avatarView.findViewById(R.id.seekArc);

        // The max of 255 lets the raw brightness attribute read in updateViews map straight onto
        // the arc, so the progress goes back in the request unscaled.
        mSeekArk.setMax(255);
        mSeekArk.setTouchInSide(false);
        mSeekArk.setProgressColor(Utils.getThemeColor(mContext, R.attr.colorAccent));
        mSeekArk.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                if  (mChildEntity == null) {
                    Log.e(TAG, "onStopTrackingTouch: null entity");
                    return;
                }
                send(new ToggleRequest(mChildEntity, mSeekArk.getProgress()), null);
            }
        });

        RelativeLayout mainHolder = avatarView.findViewById(R.id.mainContent);
        // Returning false leaves the long click unconsumed even after the dialog has been shown.
        mainHolder.setOnLongClickListener(v -> {
            if (mChildEntity == null) {
                return false;
            }

            AdvEntityInfoDialog dialog = new AdvEntityInfoDialog(mChildEntity, mContext);
            dialog.show();

            return false;
        });

        if (logo != null) {
            logo.setOnClickListener(v -> {
                if (mChildEntity == null) {
                    return;
                }
                // The state is compared with HassUtils.getOnState for this entity, and the request
                // asks for the opposite: a child currently equal to its on state gets false.
                boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));
                mClient.send(new ToggleRequest(mChildEntity, !isOn), null);
            });
        }
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "updateViews: called");
        }
        try {
            // The child is looked up again whenever the card names a different light, and is
            // otherwise replaced only through onEntityUpdated; a failed lookup or cast is logged
            // and retried on the next call.
            String childId = (String) entity.attributes.get("entity");
            if (mChildEntity == null || !TextUtils.equals(childId, mChildEntity.id)) {
                mChildEntity = mClient.getEntityById(childId);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }

        if (mName != null) {
            // The card's own friendly_name wins; when it is missing or empty, the child's friendly
            // name is shown instead.
            String name = entity.attributes.has("friendly_name")?entity.attributes.getString("friendly_name"):"";
            name = TextUtils.isEmpty(name) ? mChildEntity.getFriendlyName():name;
            mName.setText(name);
        }

        if (mSeekArk != null) {
            // Brightness defaults to 0 when absent, which shows an empty arc; reading it as Number
            // accepts integer or decimal values, and 127.9 truncates to 127.
            mSeekArk.setProgress(((Number) mChildEntity.attributes.get("brightness", Integer.valueOf(0))).intValue());
        }

        if (logo != null) {
            HassUtils.applyDefaultIcon(mChildEntity);

            try {
                // updateColor runs inside the callback, so the tint is set after each newly loaded
                // drawable.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity, drawable -> {
                    logo.setImageDrawable(drawable);
                    updateColor();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Only default icons are tinted, with the theme's sensor_tint_on or sensor_tint_off colour by
     * state; any other icon has its filter cleared so it shows its own colours.
     */
    private void updateColor() {
        if  (mChildEntity == null) {
            return;
        }

        boolean isOn    = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));

        if (!mChildEntity.hasDefaultIcon()) {
            logo.setColorFilter(null);
            return;
        }

        if (!isOn) {
            int offColor = Utils.getThemeColor(mContext, R.attr.sensor_tint_off);
            logo.setColorFilter(Utils.getColorFilter(offColor));
        } else {
            int onColor = Utils.getThemeColor(mContext, R.attr.sensor_tint_on);
            logo.setColorFilter(Utils.getColorFilter(onColor));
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

        // Updates for other entities are ignored, and a matching update replaces only the child,
        // never the card entity.
        if (!TextUtils.equals((String)entity.attributes.get("entity"), entity_updated.id)) {
            return;
        }
        mChildEntity = entity_updated;
        if (mChildEntity != null) {
            updateViews();
        }
    }

}
