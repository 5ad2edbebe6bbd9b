/*
 * Shows a picture-glance card: the card's own friendly name over an image picked from its
 * attributes, with the child entity from the "entity" attribute used for state-based images.
 * updateViews looks the child up again on every call, then getCardImage picks the image, which is
 * written into the card's "entity_picture" attribute and loaded into the logo.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureGlanceViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(PictureGlanceViewHolder.class);

    public PictureGlanceViewHolder(View v) {
        super(v);
    }

    private Entity mChildEntity;

    /**
     * Precedence: the picture of the entity named by "camera_image", then the "state_image" entry
     * for the child's state, then "image", then a camera child's own "entity_picture". If
     * "camera_image" names an unknown entity, the search goes on with the later sources.
     */
    private String getCardImage() {
        String image = "";
        String camera_card_image = "";

        if (entity.attributes.has("camera_image")) {
            camera_card_image = entity.attributes.getString("camera_image");
        }

        Log.e(TAG, "getCardImage: camera_card_image1 = " + camera_card_image);

        if (!TextUtils.isEmpty(camera_card_image)) {
            // This local shadows the card field only inside the if block; the code after the block
            // reads the card's attributes again.
            Entity entity = ServiceClient.getInstance(mContext).getEntityById(camera_card_image);
            if (entity != null) {
                return entity.attributes.getString("entity_picture");
            }
        }

        String imageState = entity.attributes.getString("state_image");
        Log.e(TAG, "getCardImage: image_state1 = " + imageState);
        if (!TextUtils.isEmpty(imageState)) {
            if (mChildEntity != null) {
                String currentState = mChildEntity.getCurrentState();
                try {
                    JSONObject jsonObject = new JSONObject(imageState);
                    // A state with no entry or malformed JSON throws, is logged and leaves image
                    // empty, so "image" is used instead.
                    image = jsonObject.getString(currentState);
                } catch (JSONException ex) {
                    Log.e(TAG, "getCardImage: json ex = " + ex.toString());
                }
            } else {
                Log.e(TAG, "getCardImage: failed to retrieve child entity.");
            }
            if (TextUtils.isEmpty(image) && entity.attributes.has("image")) {
                image = entity.attributes.getString("image");
            }

        } else {
            if (entity.attributes.has("image")) {
                image = entity.attributes.getString("image");
            }
            Log.e(TAG, "getCardImage: image1 = " + image);
        }

        if (TextUtils.isEmpty(image) && mChildEntity != null && mChildEntity.isCamera()) {
            image = mChildEntity.attributes.getString("entity_picture");
        }

        Log.e(TAG, "getCardImage: final = " + image);

        return image;
    }

    @Override
    protected void updateViews() {
        try {
            String entityId = (String) entity.attributes.get("entity");

            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "updateViews: entity = " + entityId);
            }

            // The child is re-read on each redraw rather than kept from an earlier lookup; any
            // exception here is only logged.
            mChildEntity = ServiceClient.getInstance(mContext).getEntities().get(entityId);
        } catch (Exception ex) {
            Log.e(TAG, "updateViews: exception = " + ex.toString());
        }

        if (name != null && entity != null) {
            name.setText(entity.getFriendlyName());
        }

        if (logo != null) {
            String image = getCardImage();

            HassUtils.applyDefaultIcon(entity);

            // With no image found, the logo keeps what it showed before and no drawable is
            // requested.
            if (!TextUtils.isEmpty(image)) {
                entity.attributes.remove("entity_picture");
                entity.attributes.put("entity_picture", image);
                try {
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, (drawable) ->
                            logo.setImageDrawable(drawable));
                } catch (Exception ex) {
                    Log.e(TAG, "updateView: ex = " + ex.toString());
                }
            }
        }
    }
}
