package com.zenmedor.ariela.view.lovelace;

import android.view.View;
import android.widget.TextView;

import com.zenmedor.ariela.R;

/**
 * Placeholder for a Lovelace card type the app does not render: the card title plus a line naming
 * the card type (R.id.message; the title view when the layout has none).
 */
public class LovelaceUnsupportedViewHolder extends LovelaceGroupViewHolder {
    private final TextView mMessage;

    public LovelaceUnsupportedViewHolder(View itemView) {
        super(itemView);
        mMessage = itemView.findViewById(R.id.message);
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        TextView target = mMessage != null ? mMessage : name;
        if (entity != null && target != null)
            target.setText("Unsupported card: " + entity.attributes.getString("lovelace_card_unsupported", ""));
    }
}
