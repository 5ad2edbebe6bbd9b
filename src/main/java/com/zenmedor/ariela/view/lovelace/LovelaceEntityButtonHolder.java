/*
 * Shows one entity as a tappable button card and runs the tap or hold action from the card
 * configuration. updateViews resolves the child entity from the card's "entity" attribute, fills
 * in the name, copies the child's icon and picture onto the card when the card has none, and loads
 * the drawable. Clicks and long presses read "tap_action" or "hold_action" as JSON and pass it to
 * performClickAction, which shows more info, toggles, or calls a service. With no action
 * configured, a tap opens a camera view for camera entities and the more-info dialog otherwise.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceEntityButtonHolder extends LovelaceGroupViewHolder{
    private final static String TAG = Utils.makeTAG(LovelaceEntityButtonHolder.class);
    private TextView mName;
    /**
     * Entity this button controls, resolved lazily from the card's "entity" attribute and replaced
     * when a matching update arrives.
     */
    private Entity mChildEntity;

    private static final String ACTION = "action";
    private static final String MORE_INFO = "more-info";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";
    private static final String TOGGLE = "toggle";
    private static final String NONE = "none";

    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    private static final String ICON = "icon";
    public LovelaceEntityButtonHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        LinearLayout layout=itemView.findViewById(R.id.parent);
        if(layout!=null){
            layout.setOnClickListener(v -> handleOnClickListener());
            // Returning true consumes the long press so it does not also fire the click action.
            layout.setOnLongClickListener(v -> {
                handleLongPressListener();
                return true;
            });
        }
    }

    /**
     * Used to update the button views from the child entity
     */
    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        try {
            if (mChildEntity == null) {
                String entityId = (String) entity.attributes.get("entity");
                // Default icons are applied only when the child is first resolved, not to entities
                // later delivered through onEntityUpdated.
                mChildEntity = mClient.getEntities().get(entityId);
                if (mChildEntity != null) {
                    HassUtils.applyDefaultIcon(mChildEntity);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child");
            return;
        }
        if (mName != null) {
            String name = entity.attributes.has("name")?entity.attributes.getString("name"):"";
            if (TextUtils.isEmpty(name)) {
                name = mChildEntity.getFriendlyName();

            }
            mName.setText(name.toUpperCase());
        }
        // Fall back to the child entity's icon and picture when no custom icon is set
        String iconName = entity.attributes.has(ICON)?entity.attributes.getString(ICON):"";
        // The google-circles-communities icon is handled the same as an empty icon.
        if (("mdi:" + "google-circles-communities").equals(iconName)
                || TextUtils.isEmpty(iconName)) {
            if (mChildEntity.attributes != null) {
                if (mChildEntity.attributes.has(ICON)) {
                    iconName = mChildEntity.attributes.getString(ICON);
                    // The child's icon and picture are written into the card's own attributes
                    // because the drawable lookup below receives the card entity, not the child.
                    // Once copied, later calls see a non-empty icon and skip this branch.
                    entity.attributes.put(ICON, iconName);
                    Log.e(TAG, "~~~icon1 = " + iconName );
                }
                if (mChildEntity.attributes.has("entity_picture")) {
                    String pic = mChildEntity.attributes.getString("entity_picture");
                    entity.attributes.put("entity_picture", pic);
                    Log.e(TAG, "~~~pic = " + pic );
                }
            }
        }
        Log.e(TAG, "~~~icon = " + iconName );
        if (logo != null) {
            try {
                // The drawable loads asynchronously; the callback sets it and then recolors from
                // the child's state.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, d -> {
                    logo.setImageDrawable(d);
                    updateColor(mChildEntity);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * On entity updated callback, update the view
     * @param entity_updated
     */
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
        // Updates for other entities are ignored; only the entity this card points to replaces the
        // cached child.
        if (TextUtils.equals((String)entity.attributes.get("entity"), entity_updated.id)) {
            mChildEntity = entity_updated;
            if (mChildEntity != null) {
                updateViews();
            }
        }

    }
    private void handleOnClickListener() {
        // An empty tap_action selects the built-in behaviour below; JSON that fails to parse is
        // logged and nothing happens.
        String tapAction = entity.attributes.getString("tap_action");
        if (TextUtils.isEmpty(tapAction)) {
            if (mChildEntity != null && mChildEntity.isCamera()) {
                Intent in = new Intent(mContext, BaseFragmentActivity.class);
                // Opens the fragment with id 9 in BaseFragmentActivity for this entity id.
                in.putExtra("extra_fragment_id", 9);
                in.putExtra("extra_entity_id", mChildEntity.id);
                mContext.startActivity(in);
            } else {
                showMoreInfoDialog();
            }
            return;
        }
        try {
            JSONObject json = new JSONObject(tapAction);
            performClickAction(json);
        } catch (JSONException ex) {
            Log.e(TAG, "handleOnClickListener: exception = " + ex.toString() );
        }
    }

    private void handleLongPressListener() {
        String holdAction = entity.attributes.getString("hold_action");
        if (TextUtils.isEmpty(holdAction)) {
            showMoreInfoDialog();
            return;
        }
        try {
            JSONObject json = new JSONObject(holdAction);
            performClickAction(json);
        } catch (JSONException ex) {
            Log.e(TAG, "handleLongPressListener: exception = " + ex.toString() );
        }



    }
    /**
     * Dispatches on the "action" field. "none" and "navigate" do nothing, and unlisted action
     * names also fall through with no effect. A missing "action" field throws and is only logged.
     */
    private void performClickAction(JSONObject json) {
        try {
            String action = json.getString(ACTION);
            switch (action) {
                case NONE:
                    return;
                case MORE_INFO:
                    showMoreInfoDialog();
                    break;
                case TOGGLE:
                    String stateOn = HassUtils.getOnState(mChildEntity, true);
                    // The entity counts as on only when its state equals HassUtils' on state, and
                    // the request asks for the opposite. Groups go through mClient as a group
                    // toggle; others go through send.
                    boolean isOn = mChildEntity.getCurrentState().equals(stateOn);
                    if (mChildEntity.isGroup()) {
                        mClient.send(new GroupToggleRequest(mChildEntity, !isOn), null);
                    } else {
                        send(new ToggleRequest(mChildEntity, !isOn), null);
                    }
                    break;
                case CALL_SERVICE:
                    String service = json.has(SERVICE)?json.getString(SERVICE):"";
                    if (TextUtils.isEmpty(service)) return;
                    // service_data is taken as JSON text and parsed again, and each top-level key
                    // is copied into the request data. For example {"brightness":120} adds
                    // brightness=120.
                    String service_data = json.has(SERVICE_DATA) ?
                            json.getString(SERVICE_DATA):"";

                    ServiceData data = new ServiceData("");
                    if (!TextUtils.isEmpty(service_data)) {
                        JSONObject jsonData = new JSONObject(service_data);
                        Iterator<String> keys = jsonData.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            data.put(key, jsonData.get(key));
                        }
                    }
                    // The service must be written as "domain.service". Without a dot, the action
                    // is logged and skipped.
                    String[] serviceParts = service.split("\\.");
                    if (serviceParts.length < 2) {
                        Log.e(TAG, "performClickAction: invalid service = " + service);
                        return;
                    }
                    // For "light.turn_on" the parts are "light" as the domain and "turn_on" as the
                    // service; any parts after the second dot are not used.
                    send(new ServiceRequest(serviceParts[0],
                            serviceParts[1],
                            data), null);
                    break;
                case NAVIGATE:
                    break;
            }


        } catch (JSONException ex) {
            Log.e(TAG, "handleLongPressListener: exception = " + ex.toString() );
        }


    }
    private void showMoreInfoDialog() {
        // Nothing opens until the child entity has been resolved.
        if (mChildEntity == null) return;
        AdvEntityInfoDialog eDialog = new AdvEntityInfoDialog(
                mChildEntity, mContext
        );
        eDialog.show();
    }

}
