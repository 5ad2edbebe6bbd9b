/*
 * Base holder for Lovelace cards that group other entities. It hosts a child RecyclerView with its
 * own adapter when the layout has one, plus an optional header switch. The switch shows whether
 * any listed entity in a toggle domain is on. Clicking it sends a toggle request carrying the
 * switch's new state to each such entity. Entity ids come from the card's "entities_list"
 * attribute and are resolved through the client's entity map on each use, so ids the map does not
 * hold are skipped.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Constants;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LovelaceGroupViewHolder extends TextViewHolder implements View.OnClickListener {
    private static final String TAG = Utils.makeTAG(LovelaceGroupViewHolder.class);

    public RecyclerView childRecycler;
    public LovelaceViewAdapter.ChildViewAdapter adapter;
    private Switch stateSwitch;
    public LovelaceGroupViewHolder(View itemView) {
        super(itemView);
        // Layouts without a childRecycler leave adapter null, so code that reads adapter has to
        // handle null.
        try {
            childRecycler = (RecyclerView) itemView.findViewById(R.id.childRecycler);
            if (childRecycler != null) {
                adapter = new LovelaceViewAdapter.ChildViewAdapter();
                childRecycler.setAdapter(adapter);
            } else {
                adapter = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }

        stateSwitch = (Switch) itemView.findViewById(R.id.state_switch);
        if (stateSwitch != null) stateSwitch.setOnClickListener(this);
    }

    @Override
    protected void updateViews() {
        // The header switch shows only when the card carries a card type, show_header_toggle is
        // true and there is a non-empty name to head.
        boolean canShowSwitch = entity != null && entity.attributes != null &&
                entity.attributes.has("lovelace_card_type") && entity.attributes.has("show_header_toggle") &&
                entity.attributes.getBool("show_header_toggle") && !TextUtils.isEmpty(entity.getFriendlyName());
        if (stateSwitch != null) {
            if (canShowSwitch) {
                stateSwitch.setVisibility(View.VISIBLE);
                updateSwitchState();
            } else {
                stateSwitch.setVisibility(View.GONE);
            }
        }

        if (name != null) name.setText(entity != null ? entity.getFriendlyName() : "");
    }


    @Override
    public void onEntityUpdated(Entity entity_updated) {
        super.onEntityUpdated(entity_updated);
        // After the base handling, the switch state is recomputed, but only while the switch is
        // shown; a hidden switch is left as it is.
        if (stateSwitch != null && stateSwitch.getVisibility() != View.GONE) {
            if (!entity.attributes.has("entities_list")) return;
            JSONArray entities_list = entity.attributes.getJsonArray("entities_list").toStockJson();
            if (entities_list == null || entities_list.length() == 0) return;
            Map<String, Entity> entities = mClient.getEntities();
            if (entities == null || entities.isEmpty()) return;
            boolean anyOn = false;
            for (int i = 0; i < entities_list.length(); i++) {
                Entity e;
                try {
                    e = entities.get(entities_list.getString(i));
                    if (e != null && itsDomainToggle(e) && e.getCurrentState().equals("on")) {
                        anyOn = true;
                        break;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            stateSwitch.setChecked(anyOn);
        }
    }

    @Override
    public void onClick(View view) {

        // Each early return leaves the switch flipped without sending anything: no list, an empty
        // list, or no known entities.
        if (!entity.attributes.has("entities_list")) return;
        JSONArray entities_list = entity.attributes.getJsonArray("entities_list").toStockJson();
        if (entities_list == null || entities_list.length() == 0) return;

        Map<String, Entity> entities = mClient.getEntities();
        if (entities == null || entities.isEmpty()) return;
        // The click has already flipped the switch, so isChecked is the state the user asked for,
        // and it goes to every listed toggle-domain entity.
        boolean isChecked = stateSwitch.isChecked();
        Entity e;
        for (int i = 0; i < entities_list.length(); i++) {
            try {
                e = entities.get(entities_list.getString(i));
                if (e != null && itsDomainToggle(e)) {
                    // Groups get the group request and other toggle-domain entities get a plain
                    // toggle request. Neither passes a callback for the reply.
                    if (e.isGroup())
                        mClient.send(new GroupToggleRequest(e, isChecked), null);
                    else
                        mClient.send(new ToggleRequest(e, isChecked), null);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True when the entity's domain equals an entry of Constants.DOMAINS_TOGGLE, found by a linear
     * scan.
     */
    private boolean itsDomainToggle(Entity entity) {
        for (String domain : Constants.DOMAINS_TOGGLE) {
            if (entity.getDomain().equals(domain)) return true;
        }
        return false;
    }

    /**
     * Checks the switch if at least one listed entity in a toggle domain has state "on", stopping
     * at the first match. A bad index in the list is logged and skipped.
     */
    private void updateSwitchState() {
        if (!entity.attributes.has("entities_list")) return;
        JSONArray entities_list = entity.attributes.getJsonArray("entities_list").toStockJson();
        if (entities_list == null || entities_list.length() == 0) return;
        Map<String, Entity> entities = mClient.getEntities();
        if (entities == null || entities.isEmpty()) return;
        boolean anyOn = false;
        for (int i = 0; i < entities_list.length(); i++) {
            Entity e;
            try {
                e = entities.get(entities_list.getString(i));
                if (e != null && itsDomainToggle(e) && e.getCurrentState().equals("on")) {
                    anyOn = true;
                    break;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        stateSwitch.setChecked(anyOn);
    }
}
