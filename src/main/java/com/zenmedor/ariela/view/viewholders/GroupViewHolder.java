/*
 * Binds a group row that holds a nested RecyclerView of children, using a ChildViewAdapter created
 * here and public for callers to fill. It can also show a group switch. The switch sends a
 * GroupToggleRequest: on success the entity takes the matching on or off state, and on failure the
 * switch flips back.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.ViewAdapter;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;

public class GroupViewHolder extends TextViewHolder implements View.OnClickListener {
    private static final String TAG = Utils.makeTAG(GroupViewHolder.class);

    private Switch stateSwitch;

    public final RecyclerView childRecycler;
    public final ViewAdapter.ChildViewAdapter adapter;

    public GroupViewHolder(View itemView) {
        super(itemView);

        childRecycler = itemView.findViewById(R.id.childRecycler);
        adapter = new ViewAdapter.ChildViewAdapter();
        childRecycler.setAdapter(adapter);

        //Switch
        stateSwitch = itemView.findViewById(R.id.state_switch);
        stateSwitch.setOnClickListener(this);
    }

    @Override
    protected void updateViews() {
        // A readable entity_id list overrides the state-based choice either way. A group in state
        // "on" with one member gets no switch, while three members give a switch even when the
        // state is neither on nor off. If the read fails, the state-based choice stands.
        boolean hasToggle = false;
        if ("on".equals(entity.getCurrentState()) || "off".equals(entity.getCurrentState()))
            hasToggle = true;

        // groups with member list: toggle only when there is more than one member
        if (entity.attributes != null && entity.attributes.has("entity_id")) {
            try {
                hasToggle = entity.attributes.getJsonArray("entity_id").size() > 1;
            }
            catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }

        if (hasToggle) {
            stateSwitch.setVisibility(View.VISIBLE);
            stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
        }
        else
            stateSwitch.setVisibility(View.GONE);

        if (name != null) {
            // Ids starting with "group.weather" hide the name; visibility is set in both branches
            // because holders are reused.
            if (entity.id.startsWith("group.weather"))
                name.setVisibility(View.GONE);
            else {
                name.setVisibility(View.VISIBLE);
                name.setText(entity.getFriendlyName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // As in the child rows, isChecked already holds the new position, and the disabled switch
        // blocks overlapping requests until the UI-thread callback re-enables it. No icon tint is
        // refreshed here.
        stateSwitch.setEnabled(false);
        mClient.send(new GroupToggleRequest(entity, stateSwitch.isChecked()), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean expected) {
                GroupViewHolder.this.runOnUiThread(() -> {
                    if (result) {
                        String state = HassUtils.getOnState(entity, stateSwitch.isChecked());
                        entity.updateState(state);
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
