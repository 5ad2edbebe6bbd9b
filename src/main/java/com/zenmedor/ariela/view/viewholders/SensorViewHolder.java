/*
 * Displays a read-only entity card whose value text is the state formatted by
 * Utils.getEntityFormattedState. Tapping the content opens the info dialog; long-pressing fetches
 * the entity configuration and opens the editor with it.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;

public class SensorViewHolder extends TextViewHolder {
    private final TextView value;

    public SensorViewHolder(View itemView) {
        super(itemView);

        this.value = itemView.findViewById(R.id.value);
        RelativeLayout contentLayout = itemView.findViewById(R.id.content);
        contentLayout.setOnClickListener(v -> {
            // Ignores taps that arrive before any entity has been bound.
            if (entity == null)
                return;
            new AdvEntityInfoDialog(entity, value.getContext()).show();
        });
        contentLayout.setOnLongClickListener(view -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, response -> {
                new EntityEditorDialog(mContext, entity, response).show();
            });
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // The value view is looked up by id and may be absent from the layout, so the formatted
        // state is only written when it exists.
        if (value != null) {
            value.setText(Utils.getEntityFormattedState(entity, mContext));
        }
    }
}
