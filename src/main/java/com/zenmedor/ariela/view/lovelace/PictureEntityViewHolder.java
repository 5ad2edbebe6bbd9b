/*
 * Renders a picture card for one child entity, named by the card's "entity" attribute, with an
 * optional header of name and state and an image chosen from the card's attributes. updateViews
 * resolves the child once and keeps it in mChildEntity. onEntityUpdated replaces the child when an
 * update for the same id arrives and redraws, so the image, header and tint follow the child's
 * state. Taps and long presses on the content area parse the "tap_action" and "hold_action" JSON
 * attributes into performClickAction, or fall back to the more-info dialog or a camera screen.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class PictureEntityViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(PictureEntityViewHolder.class);

    private TextView mStatusView;

    private LinearLayout mHeaderLayout;

    /**
     * Entity the card shows, looked up from the card's "entity" attribute; while it is null the
     * header state, tint, toggle and dialog paths are skipped or fall back.
     */
    private Entity mChildEntity;

    public PictureEntityViewHolder(View v) {
        super(v);

        mStatusView = v.findViewById(R.id.status);

        mHeaderLayout = v.findViewById(R.id.headerLayout);

        RelativeLayout contentLayout = v.findViewById(R.id.content);
        if (contentLayout != null) {
            // Handlers are attached only when the layout has a content view; the long-press
            // handler returns true so the press is consumed and no tap follows it.
            contentLayout.setOnClickListener(view -> handleOnClickListener());
            contentLayout.setOnLongClickListener(view -> {
                handleLongPressListener();
                return  true;
            });
        }
    }

    /**
     * Picks the image with this precedence: the "state_image" entry for the child's state, then
     * "image", then "camera_image", then the child's own id if it is a camera. With "state_image"
     * set to {"on":"a.png","off":"b.png"} and the child in state "off", the result is "b.png"; in
     * state "unavailable" getString throws, the error is logged and "image" is tried next.
     */
    private String getCardImage() {
        String imageState = entity.attributes.getString("state_image");
        String image;
        if (!TextUtils.isEmpty(imageState)) {
            // When state images are configured but the child is not known yet, no fallback is
            // tried at all.
            if (mChildEntity == null) {
                return "";
            }

            String currentState = mChildEntity.getCurrentState();
            // Set before parsing so malformed JSON or a state with no entry leaves it empty and
            // lets the fallbacks below run.
            image = "";
            try {
                JSONObject jsonObject = new JSONObject(imageState);
                image = jsonObject.getString(currentState);
            } catch (JSONException ex) {
                Log.e(TAG, "getCardImage: json ex = " + ex.toString());
            }
            if (TextUtils.isEmpty(image)) {
                image = entity.attributes.getString("image");
            }

            if (TextUtils.isEmpty(image) && entity.attributes.has("camera_image")) {
                image = entity.attributes.getString("camera_image");
            }
        } else {
            image = entity.attributes.getString("image");
            if (TextUtils.isEmpty(image) && entity.attributes.has("camera_image")) {
                image = entity.attributes.getString("camera_image");
            }
        }

        // A camera child's id is returned as the image, which updateViews resolves back to that
        // entity by id.
        if (TextUtils.isEmpty(image)) {
            if (mChildEntity != null && mChildEntity.isCamera()) {
                image = mChildEntity.id;
            }
        }

        return image;
    }

    @Override
    protected void updateViews() {
        try {
            // The child is looked up only while it is null; later values come from
            // onEntityUpdated. A missing or non-string "entity" attribute is caught and logged,
            // leaving mChildEntity null.
            if (mChildEntity == null) {
                String entityId = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(entityId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "updateViews: exception = " + ex.toString());
        }

        boolean showName = entity.attributes.getBool("show_name", true);
        boolean showState = entity.attributes.getBool("show_state", true);

        // The whole header is hidden only when neither name nor state is shown; otherwise each
        // view is shown or hidden on its own.
        if (!showName && !showState) {
            if (mHeaderLayout != null) {
                mHeaderLayout.setVisibility(View.GONE);
            }
        } else {
            if (name != null) {
                name.setVisibility(showName ? View.VISIBLE : View.GONE);
                if (showName) {
                    String customName = entity.attributes.getString("name");
                    // A custom "name" attribute wins; otherwise the child's friendly name is used
                    // when the child is known.
                    if (TextUtils.isEmpty(customName) && mChildEntity != null) {
                        customName = mChildEntity.getFriendlyName();
                    }
                    name.setText(customName);
                }
            }

            // Without a child, the status view keeps its previous text and visibility.
            if (mStatusView != null &&  mChildEntity != null) {
                mStatusView.setVisibility(showState ? View.VISIBLE : View.GONE);
                String state = Utils.getEntityFormattedState(mChildEntity, mContext);
                mStatusView.setText(state);
            }

            if (mHeaderLayout != null) {
                mHeaderLayout.setVisibility(View.VISIBLE);
            }
        }

        if (logo != null) {
            String image = getCardImage();
            Log.e(TAG, "getCardImage = " + image);

            HassUtils.applyDefaultIcon(entity);

            Entity imageEntity;

            // An empty result or a "camera." id is treated as an entity id, so for "camera.front"
            // the picture comes from that camera entity; any other string is written into the
            // card's own "entity_picture" attribute so the card entity itself is rendered with it.
            if (TextUtils.isEmpty(image) || image.startsWith("camera.")) {
                imageEntity = mClient.getEntityById(image);
            } else {
                entity.attributes.remove("entity_picture");
                entity.attributes.put("entity_picture", image);
                imageEntity = entity;
            }

            // If no entity matches the id, the logo keeps its previous image.
            if (imageEntity == null) return;
            try {
                // The drawable arrives through a callback: on failure a placeholder is shown and
                // the tint is left alone, on success the grey-out tint is recomputed.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, imageEntity, (drawable) -> {
                    if (drawable == null) {
                        Log.e(TAG, "updateViews: failed to retrieve image");
                        logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_camera_image));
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
     * Greys out the logo when the child is not active and clears the filter otherwise. Nothing
     * changes for a missing child, a camera child, or when "state_image" is set, since the chosen
     * image then already reflects the state.
     */
    private void updateColor() {
        if (mChildEntity == null) {
            Log.e(TAG, "updateColor: null child entity");
            return;
        }

        if (mChildEntity.isCamera()) {
            Log.e(TAG, "updateColor: not apply for camera entity");
            return;
        }

        if (entity.attributes.has("state_image") &&
                !TextUtils.isEmpty(entity.attributes.getString("state_image"))) {
            return;
        }

        boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));

        // Device trackers count as active only in state "home"; other entities are active when
        // their state equals HassUtils.getOnState for them, so a tracker in "not_home" is greyed.
        boolean change = mChildEntity.isDeviceTracker() ? !("home".equals(mChildEntity.getCurrentState())) : !isOn;

        if (change) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            logo.setColorFilter(filter);
        } else {
            logo.setColorFilter(null);
        }
    }

    /**
     * Accepts updates only for the id in the card's "entity" attribute; a match replaces the
     * stored child and redraws the whole card.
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

        boolean isMatching = TextUtils.equals((String) entity.attributes.get("entity"), entity_updated.id);
        if (!isMatching) return;

        mChildEntity = entity_updated;

        if (mChildEntity != null) {
            updateViews();
        }
    }

    //Start click action

    private static final String NAVIGATE = "navigate";
    private static final String NONE = "none";
    private static final String MORE_INFO = "more-info";
    private static final String ACTION = "action";
    private static final String CALL_SERVICE = "call-service";
    private static final String TOGGLE = "toggle";
    /**
     * NAVIGATE to TOGGLE are values of the ACTION key; SERVICE and SERVICE_DATA are further keys
     * read only for call-service.
     */
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";

    /**
     * With no "tap_action", a camera child opens BaseFragmentActivity with fragment and entity id
     * extras and any other child opens the more-info dialog; a tap_action that is not valid JSON
     * is logged and ignored.
     */
    private void handleOnClickListener() {
        String action = entity.attributes.getString("tap_action");

        if (TextUtils.isEmpty(action)) {
            if (mChildEntity != null && mChildEntity.isCamera()) {
                Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", mChildEntity.id);
                mContext.startActivity(intent);
            } else {
                showMoreInfoDialog();
            }
        } else {
            try {
                JSONObject actionData = new JSONObject(action);
                performClickAction(actionData);
            } catch (JSONException ex) {
                Log.e(TAG, "handleOnClickListener: exception = " + ex.toString());
            }
        }
    }

    /**
     * Like a tap but without the camera case: an empty "hold_action" opens the more-info dialog.
     */
    private void handleLongPressListener() {
        String action = entity.attributes.getString("hold_action");

        if (TextUtils.isEmpty(action)) {
            showMoreInfoDialog();
        } else {
            try {
                JSONObject actionData = new JSONObject(action);
                performClickAction(actionData);
            } catch (JSONException ex) {
                Log.e(TAG, "handleLongPressListener: exception = " + ex.toString());
            }
        }
    }

    /**
     * Dispatches on the "action" value; a missing "action" key throws and is logged, and
     * "navigate", "none" and unknown values do nothing.
     */
    private void performClickAction(JSONObject actionData) {
        try {
            String action = actionData.getString(ACTION);

            switch (action) {
                case NAVIGATE:
                case NONE:
                    break;
                case MORE_INFO:
                    showMoreInfoDialog();
                    break;
                case TOGGLE:
                    // TOGGLE does nothing when mChildEntity is not set. The new state is the opposite
                    // of whether the current state equals the entity's on-state.
                    if (mChildEntity == null) break;
                    boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));
                    if (mChildEntity.isGroup()) {
                        mClient.send(new GroupToggleRequest(mChildEntity, !isOn), null);
                    } else {
                        mClient.send(new ToggleRequest(mChildEntity, !isOn), null);
                    }
                    break;
                case CALL_SERVICE:
                    String service = actionData.has(SERVICE) ? actionData.getString(SERVICE) : "";
                    if (TextUtils.isEmpty(service)) return;
                    // "service_data" is read as text, parsed as a JSON object and copied key by
                    // key into ServiceData; invalid JSON ends the call through the catch below
                    // without sending.
                    String serviceData = actionData.has(SERVICE_DATA) ? actionData.getString(SERVICE_DATA) : "";
                    ServiceData data = new ServiceData("");

                    if (!TextUtils.isEmpty(serviceData)) {
                        JSONObject jsonData = new JSONObject(serviceData);

                        Iterator<String> iterator = jsonData.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            data.put(key, jsonData.get(key));
                        }
                    }

                    // The service must be written as "domain.service", for example "light.turn_on"
                    // becomes domain "light" and service "turn_on"; a name without both parts does
                    // nothing.
                    if (service.split("\\.").length < 2) return;
                    ServiceRequest serviceRequest = new ServiceRequest(service.split("\\.")[0], service.split("\\.")[1], data);
                    send(serviceRequest, null);
                    break;
            }
        } catch (JSONException ex) {
            Log.e(TAG, "handleLongPressListener: exception = " + ex.toString());
        }
    }

    /**
     * Needs the child entity; without it the press does nothing.
     */
    private void showMoreInfoDialog() {
       if (mChildEntity == null) return;
       new AdvEntityInfoDialog(mChildEntity, mContext).show();
    }
    //End click action
}
