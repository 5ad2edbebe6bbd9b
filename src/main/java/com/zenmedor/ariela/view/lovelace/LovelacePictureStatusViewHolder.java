/*
 * Shows a picture-status card's name, taken from the card entity or, when that is empty, from the
 * entity named by the card's "entity" attribute.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.view.View;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.results.Entity;

public class LovelacePictureStatusViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelacePictureStatusViewHolder.class);

    public LovelacePictureStatusViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateViews() {
        if (name != null){
            String entityName = entity.getFriendlyName();
            // If the referenced entity is not known to the client, the empty name is shown as is.
            if (TextUtils.isEmpty(entityName)){
                Entity actualEntity = mClient.getEntityById(entity.attributes.getString("entity"));
                if (actualEntity != null){
                    entityName = actualEntity.getFriendlyName();
                }
            }
            name.setText(entityName);
        }
    }
}
