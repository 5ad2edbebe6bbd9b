/*
 * Shows one member of a group as a row. An on/off entity gets a switch that is checked when its
 * state equals the on state; any other entity shows its formatted state as text instead. Flipping
 * the switch sends a GroupToggleRequest. When the reply arrives on the UI thread, the row either
 * records the new state and retints the icon or flips the switch back. A tap on the row opens the
 * advanced info dialog, and a long press is consumed without action.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

public class GroupChildViewHolder extends TextViewHolder implements View.OnClickListener {
    private static final String TAG = Utils.makeTAG(GroupChildViewHolder.class);

    private Switch stateSwitch;
    private TextView mStateView;

    /**
     * Last switch state and entity that were drawn; together they let repeated updates of the same
     * entity with an unchanged on/off state skip redrawing the name and icon.
     */
    private boolean mCurrentState = false;
    private Entity mCurrentEntity = null;

    public GroupChildViewHolder(View itemView) {
        super(itemView);
        // A setup error such as a missing view is logged, and the fields after it stay null.
        try {
            stateSwitch = itemView.findViewById(R.id.state_switch);
            stateSwitch.setOnClickListener(this);
            mStateView = itemView.findViewById(R.id.stateView);
            RelativeLayout mainContent = itemView.findViewById(R.id.mainContent);
            mainContent.setOnLongClickListener(v -> true);
            mainContent.setOnClickListener(v -> {
                AdvEntityInfoDialog dialog = new AdvEntityInfoDialog(entity, mContext);
                dialog.show();
            });
        }
        catch (Exception e) {
            Log.e(TAG, "GroupChildViewHolder: exception = " + e.toString());
        }
    }

    @Override
    protected void updateViews() {
        boolean stateLess = false;
        if ("on".equals(entity.getCurrentState()) || "off".equals(entity.getCurrentState())) {
            stateSwitch.setVisibility(View.VISIBLE);
            stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
            mStateView.setVisibility(View.GONE);
        } else {
            stateLess = true;
            stateSwitch.setVisibility(View.GONE);
            mStateView.setVisibility(View.VISIBLE);
            String state = Utils.getEntityFormattedState(entity, mContext);
            mStateView.setText(state);
        }
        // Only switch rows can skip the rest. If the entity object is the same one (compared by
        // reference) and the checked state is unchanged, name and icon are left as drawn.
        // Text-state rows always redraw, and the switch itself is set before this check.
        if (!stateLess) {
            if (mCurrentEntity == entity && mCurrentState == stateSwitch.isChecked())
                return;
            mCurrentState = stateSwitch.isChecked();
            mCurrentEntity = entity;
        }

        if (name != null) {
            name.setText(entity.getFriendlyName());
        }

        if (logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, image -> {
                    if (image == null) return;
                    logo.setImageDrawable(image);
                    updateColor();
                });
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
    }

    private void updateColor() {
        // The tint follows the switch, not the state string, so a hidden switch counts as off and
        // text-state rows get the off tint. Entities without the default icon have their filter
        // cleared.
        boolean isOn = stateSwitch.getVisibility() == View.VISIBLE && stateSwitch.isChecked();
        if (!entity.hasDefaultIcon())
            logo.setColorFilter(null);
        else if (!isOn)
            logo.setColorFilter(Utils.getColorFilter(
                            Utils.getThemeColor(mContext,R.attr.sensor_tint_off)));
        else
            logo.setColorFilter(Utils.getColorFilter(
                    Utils.getThemeColor(mContext,R.attr.sensor_tint_on)));
    }

    @Override
    public void onClick(View v) {
        // The switch has already flipped when onClick runs, so isChecked is the requested state.
        // Disabling it stops a second tap from sending another request before this one answers.
        stateSwitch.setEnabled(false);
        mClient.send(new GroupToggleRequest(entity, stateSwitch.isChecked()), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean expected) {
                // Views are touched only on the UI thread. On failure, toggle restores the
                // previous position, and the switch is re-enabled either way.
                runOnUiThread(() -> {
                    if (result) {
                        String state = HassUtils.getOnState(entity, stateSwitch.isChecked());
                        entity.updateState(state);
                        updateColor();
                    }
                    else {
                        stateSwitch.toggle();
                    }
                    stateSwitch.setEnabled(true);
                });
            }
        });
    }
}
