package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

/**
 * Cover row: state text plus open / stop / close buttons.
 */
public class CoverViewHolder extends TextViewHolder {
    private final TextView value;

    public CoverViewHolder(View itemView) {
        super(itemView);
        value = itemView.findViewById(R.id.value);
        setService(itemView.findViewById(R.id.upBtn), "open_cover");
        setService(itemView.findViewById(R.id.stopBtn), "stop_cover");
        setService(itemView.findViewById(R.id.downBtn), "close_cover");
        itemView.setOnClickListener(v -> {
            if (entity != null)
                new AdvEntityInfoDialog(entity, mContext).show();
        });
        itemView.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, cfg -> new EntityEditorDialog(mContext, entity, cfg).show());
            return true;
        });
    }

    private void setService(View button, String service) {
        if (button != null)
            button.setOnClickListener(v -> {
                send(new ToggleRequest(entity, service), null);
                vibrateUI();
            });
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        if (value != null)
            value.setText(Utils.getEntityFormattedState(entity, mContext));
    }
}
