/*
 * Shows a picture card and runs its tap and hold actions. updateViews reads the card's "image"
 * attribute. A value not starting with "camera." becomes the card's own entity_picture. An empty
 * value, or one naming a camera entity, is instead looked up as an entity by id, whose drawable is
 * shown. A click or long press parses "tap_action" or "hold_action" as JSON for
 * performClickAction, which acts only on "call-service" by sending a service request.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureCardViewHolder extends LovelaceGroupViewHolder{
    private static final String TAG = Utils.makeTAG(PictureCardViewHolder.class);
    private static final String ACTION = "action";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";
    private static final String NONE = "none"; //not used
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    public PictureCardViewHolder(View itemView) {
        super(itemView);
        RelativeLayout content = itemView.findViewById(R.id.content);
        if (content != null) {
            // The listeners are attached only when the layout has a content view.
            content.setOnClickListener(v -> handleOnClickListener());
            content.setOnLongClickListener(v -> {
                handleLongPressListener();
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }

    private String getCardImage() {
        return entity.attributes.getString("image");
    }

    @Override
    protected void updateViews() {
        if (logo != null) {
            String imageUrl = getCardImage();
            Log.e(TAG, "getCardImage = " + imageUrl);
            HassUtils.applyDefaultIcon(entity);
            Entity entity_for_icon;
            // An image such as "camera.front" is resolved as an entity; any other non-empty value
            // is used directly as the picture.
            if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("camera.")) {
                this.entity.attributes.remove("entity_picture");
                this.entity.attributes.put("entity_picture", imageUrl);
                entity_for_icon = this.entity;
            } else {
                entity_for_icon = mClient.getEntityById(imageUrl);
            }
            // If the entity id is unknown, the logo keeps its current image.
            if (entity_for_icon == null) return;
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity_for_icon, iconImage -> {
                    if (iconImage == null) {
                        Log.e(TAG, "updateViews: failed to retrieve image");
                        // When the loader returns no drawable, a no-camera placeholder is shown
                        // instead.
                        logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_camera_image));
                    } else {
                        logo.setImageDrawable(iconImage);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleOnClickListener() {
        // A missing or malformed action is logged, and nothing else happens.
        String onclick_data = entity.attributes.getString("tap_action");
        try {
            performClickAction(new JSONObject(onclick_data));
        } catch (JSONException e) {
            Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
        }
    }


    private void handleLongPressListener() {
        String hold_action = entity.attributes.getString("hold_action");
        try {
            performClickAction(new JSONObject(hold_action));
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }

    /**
     * The action switch has one case. Any "action" value other than "call-service" does nothing,
     * and a missing "action" key is logged.
     */
    private void performClickAction(JSONObject jsonObject) {
        try {
            String type = jsonObject.getString(ACTION);
            switch (type) {
                case CALL_SERVICE:
                    String service_data = "";
                    String service_key = "";
                    if (jsonObject.has(SERVICE)) {
                        service_key = jsonObject.getString(SERVICE);
                    }
                    // Without a service name no request is sent.
                    if (TextUtils.isEmpty(service_key)) {
                        return;
                    }
                    if (jsonObject.has(SERVICE_DATA)) {
                        service_data = jsonObject.getString(SERVICE_DATA);
                    }
                    // The service_data text is parsed back into an object, and each top-level key
                    // is copied into the request data.
                    ServiceData serviceData = new ServiceData("");
                    if (!TextUtils.isEmpty(service_data)) {
                        JSONObject serviceDataJson = new JSONObject(service_data);
                        Iterator<String> iter = serviceDataJson.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            serviceData.put(key, serviceDataJson.get(key));
                        }
                    }

                    // The service key must have the form "domain.service", e.g. "light.turn_on"
                    // becomes domain "light" and service "turn_on"; a key without both parts does
                    // nothing.
                    if (service_key.split("\\.").length < 2) return;
                    // Only the first two dot-separated parts are used, so "a.b.c" sends domain "a"
                    // and service "b".
                    send(new ServiceRequest(service_key.split("\\.")[0],
                            service_key.split("\\.")[1],
                            serviceData), null);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }

}
