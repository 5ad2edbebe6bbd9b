/*
 * Shows an entity with an on/off switch that mirrors the entity state on each bind and sends a
 * ToggleRequest when tapped. Tapping the surrounding content opens the info dialog; long-pressing
 * fetches the configuration and opens the editor.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class SwitchViewHolder extends TextViewHolder implements View.OnClickListener {
    private static final String TAG = Utils.makeTAG(SwitchViewHolder.class);
    private final Switch stateSwitch;

    public SwitchViewHolder(View itemView) {
        super(itemView);


        stateSwitch = itemView.findViewById(R.id.state_switch);
        stateSwitch.setOnClickListener(this);
        RelativeLayout content = itemView.findViewById(R.id.mainContent);
        content.setOnClickListener(view -> new AdvEntityInfoDialog(entity, mContext).show());
        content.setOnLongClickListener(view -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, response -> {
                new EntityEditorDialog(mContext, entity, response).show();
            });
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // Checked when the current state equals the entity's on-state string from
        // HassUtils.getOnState; running on every bind makes the switch follow the reported state
        // rather than the last tap.
        stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
    }

    @Override
    public void onClick(View v) {

        // A Switch flips its checked state before calling the click listener, so isChecked() is
        // already the requested new state: tapping an unchecked switch sends true.
        send(new ToggleRequest(entity, stateSwitch.isChecked()), null);

        vibrateUI();
    }
}
