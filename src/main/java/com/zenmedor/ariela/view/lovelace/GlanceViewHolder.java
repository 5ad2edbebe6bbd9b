/*
 * Renders one entity tile of a glance card and runs its tap and hold actions. updateViews applies
 * the "show_name" and "show_state" flags, both true by default, to the name and status text. It
 * then loads the entity icon through a callback that also tints it. A tap reads the "tap_action"
 * JSON and falls back to the more-info view when it is empty. A long press reads "hold_action" and
 * does nothing when it is empty. Both pass the parsed JSON to performClickAction, which dispatches
 * on its "action" value and sends toggle or service requests through mClient.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View Holder for a single entity of a glance card
 */

public class GlanceViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(GlanceViewHolder.class);

    /**
     * Values recognised in the "action" field of a tap_action or hold_action object. Any other
     * value does nothing.
     */
    private static final String NONE = "none";
    private static final String MORE_INFO = "more-info";
    private static final String TOGGLE = "toggle";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";

    private static final String ACTION = "action";
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    private static final String ICON = "icon";

    /**
     * Context of the item view. It is used for state formatting, theme colours, icon loading and
     * starting activities.
     */
    private Context mContext;

    private final TextView status;

    public GlanceViewHolder(View view) {
        super(view);
        mContext = view.getContext();
        this.status = view.findViewById(R.id.status);

        // Listeners are attached only when the layout contains R.id.parent, so a layout without it
        // does not react to touch. Returning true from the long-click consumes the event, so no
        // click follows it.
        LinearLayout parent = view.findViewById(R.id.parent);
        if (parent != null) {
            parent.setOnClickListener(view1 -> handleOnClickListener());
            parent.setOnLongClickListener(view12 -> {
                handleLongPressListener();
                return true;
            });
        }

    }

    @Override
    protected void updateViews() {
        if (name != null) {
            boolean showName;
            // Hidden names and states use INVISIBLE rather than GONE, so they keep their space in
            // the layout. An empty friendly name is hidden the same way.
            if (entity.attributes.has("show_name")) {
                showName = entity.attributes.getBool("show_name");
            } else {
                showName = true;
            }

            if (showName) {
                if (!TextUtils.isEmpty(entity.getFriendlyName())) {
                    name.setText(entity.getFriendlyName());
                    name.setVisibility(View.VISIBLE);

                    Utils.validateTextViewScroll(name);
                } else {
                    name.setVisibility(View.INVISIBLE);
                }
            } else {
                name.setVisibility(View.INVISIBLE);
            }
        }

        if (status != null) {
            boolean showState;
            if (entity.attributes.has("show_state")) {
                showState = entity.attributes.getBool("show_state");
            } else {
                showState = true;
            }

            if (showState) {
                status.setText(Utils.getEntityFormattedState(entity, mContext));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.INVISIBLE);
            }
        }

        if (logo != null) {
            // The default icon is applied to the entity before the drawable is requested. The
            // image and tint are set in the callback. A null drawable is only logged and the
            // previous image stays.
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    if (drawable == null) {
                        Log.e(TAG, "updateView: null drawable");
                    } else {
                        logo.setImageDrawable(drawable);
                        updateColor();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cameras keep their image untouched. An entity without the default icon has its filter
     * cleared. Otherwise the tint follows the on state: on uses sensor_tint_on, while off uses
     * white when there is no name view and sensor_tint_off when there is. For example, a light
     * whose state equals HassUtils.getOnState gets the on tint.
     */
    private void updateColor() {
        if (entity == null) {
            Log.e(TAG, "updateColor: null entity");
            return;
        }
        if (entity.type == EntityType.CAMERA)
            return;

        final boolean isOnState = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

        if (!entity.hasDefaultIcon()) {
            logo.setColorFilter(null);
        } else if (!isOnState) {
            if (name == null) {
                logo.setColorFilter(Utils.getColorFilter(Color.WHITE));
            } else {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            }
        } else {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }
    }

    private void handleOnClickListener() {

        // A tap_action string that is not valid JSON is only logged, and the tap does nothing.
        final String onClickString = entity.attributes.getString("tap_action");
        if (TextUtils.isEmpty(onClickString)) {
            showMoreInfoDialog();
            return;
        }

        try {
            JSONObject tapAction = new JSONObject(onClickString);
            performClickAction(tapAction);
        } catch (JSONException e) {
            Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
        }
    }

    /**
     * The camera check comes first and opens BaseFragmentActivity for the entity. Next, "climate."
     * ids open ClimateOptionsActivity with the id and friendly name. Every other entity gets
     * AdvEntityInfoDialog.
     */
    private void showMoreInfoDialog() {
        if (entity.type == EntityType.CAMERA) {
            Intent intent = new Intent(mContext, BaseFragmentActivity.class);
            intent.putExtra("extra_fragment_id", 9);
            intent.putExtra("extra_entity_id", entity.id);
            mContext.startActivity(intent);
            return;
        }

        if (entity.id.startsWith("climate.")) {
            Intent intent = new Intent(mContext, ClimateOptionsActivity.class);
            intent.putExtra("extra_climate_item", entity.id);
            intent.putExtra("extra_climate_name", entity.getFriendlyName());
            mContext.startActivity(intent);
            return;
        }

        AdvEntityInfoDialog advDialog = new AdvEntityInfoDialog(entity, mContext);
        advDialog.show();
    }

    private void handleLongPressListener() {
        // Unlike a tap, a missing or empty hold_action has no fallback.
        final String onLongPressString = entity.attributes.getString("hold_action");
        if (TextUtils.isEmpty(onLongPressString))
            return;

        try {
            JSONObject tapAction = new JSONObject(onLongPressString);
            performClickAction(tapAction);
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }

    private void performClickAction(JSONObject tapAction) {
        try {
            // A missing "action" key throws here and is only logged. "none", "navigate" and
            // unknown values send nothing.
            String action = tapAction.getString(ACTION);

            switch (action) {
                case NONE:
                    break;
                case MORE_INFO:
                    showMoreInfoDialog();
                    break;
                case TOGGLE:
                    // The request asks for the opposite of the current on state, so an entity in
                    // its on state gets a ToggleRequest with false. The null callback means the
                    // result is not observed here.
                    final boolean isOnState = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
                    ToggleRequest toggleRequest = new ToggleRequest(entity, !isOnState);
                    mClient.send(toggleRequest, null);
                    break;
                case CALL_SERVICE:
                    String service;
                    if (tapAction.has(SERVICE)) service = tapAction.getString(SERVICE);
                    else service = "";
                    if (TextUtils.isEmpty(service) || service.split("\\.").length < 2) break;

                    String serviceData;
                    // service_data is read as a string, parsed as a JSON object, and each
                    // top-level key is copied into the request data. If the string cannot be
                    // parsed, the exception ends the whole action and no request is sent.
                    if (tapAction.has(SERVICE_DATA)) serviceData = tapAction.getString(SERVICE_DATA);
                    else serviceData = "";

                    ServiceData data = new ServiceData("");
                    if (!TextUtils.isEmpty(serviceData)) {
                        JSONObject jsonObject = new JSONObject(serviceData);
                        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                            String key = it.next();
                            data.put(key, jsonObject.get(key));
                        }
                    }

                    // The service is split at its first dot into domain and service, e.g.
                    // "light.turn_on" becomes domain "light" and service "turn_on". A value
                    // without both a domain part and a service part is ignored.
                    ServiceRequest serviceRequest = new ServiceRequest(service.split("\\.")[0], service.split("\\.")[1], data);
                    mClient.send(serviceRequest, null);
                    break;
                case NAVIGATE:
                    break;
            }

        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }
}
