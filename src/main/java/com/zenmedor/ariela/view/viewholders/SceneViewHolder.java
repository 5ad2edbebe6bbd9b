/*
 * Shows an entity card with a single action button that, when pressed, sends a ToggleRequest with
 * true and gives optional haptic feedback. Tapping the card opens the info dialog; long-pressing
 * it fetches the entity's configuration and opens the editor with the response.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class SceneViewHolder extends TextViewHolder implements View.OnClickListener {
    private final MaterialButton sceneButton;
    private final RelativeLayout mParent;

    public SceneViewHolder(View itemView) {
        super(itemView);

        sceneButton = itemView.findViewById(R.id.scene_button);
        mParent = itemView.findViewById(R.id.parent);
        // Both card listeners read entity when they fire, so they act on the entity bound at that
        // time.
        mParent.setOnClickListener(v -> new AdvEntityInfoDialog(entity, mParent.getContext()).show());
        mParent.setOnLongClickListener(view -> {
            // The editor dialog is created inside the callback, once the configuration response is
            // delivered.
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, response -> {
                new EntityEditorDialog(mContext, entity, response).show();
            });
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // The listener is set again on every bind; setting it replaces the previous one, so only
        // one is ever attached.
        sceneButton.setOnClickListener(this);
        int sceneText;
        // Scenes get the activate label; every other entity shown here gets the execute label.
        if (entity.isScene()) {
            sceneText = R.string.activate_text;
        }
        else {
            sceneText = R.string.execute_text;
        }
        sceneButton.setText(sceneText);
    }

    @Override
    public void onClick(View v) {
        // Always requests true: pressing the button activates and never deactivates.
        send(new ToggleRequest(entity, true), null);
        vibrateUI();
    }
}
