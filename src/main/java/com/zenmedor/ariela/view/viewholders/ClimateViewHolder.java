package com.zenmedor.ariela.view.viewholders;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;

import java.util.Locale;

/**
 * Climate row: current temperature, target temperature and hvac state; a tap opens the thermostat
 * screen.
 */
public class ClimateViewHolder extends TextViewHolder {
    private final TextView mCurrentValue;
    private final TextView mDesiredValue;
    private final TextView mStatusValue;

    public ClimateViewHolder(View itemView) {
        super(itemView);
        mCurrentValue = itemView.findViewById(R.id.currentValue);
        mDesiredValue = itemView.findViewById(R.id.desiredValue);
        mStatusValue = itemView.findViewById(R.id.statusValue);
        itemView.setOnClickListener(v -> {
            if (entity == null)
                return;
            Intent intent = new Intent(mContext, ClimateOptionsActivity.class);
            intent.putExtra(ClimateOptionsActivity.EXTRA_CLIMATE_ITEM, entity.id);
            intent.putExtra(ClimateOptionsActivity.EXTRA_CLIMATE_NAME, entity.getFriendlyName());
            mContext.startActivity(intent);
        });
        itemView.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, cfg -> new EntityEditorDialog(mContext, entity, cfg).show());
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        String unit = TextUtils.isEmpty(entity.attributes.getString("unit_of_measurement")) ?
                Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "°C") :
                entity.attributes.getString("unit_of_measurement");
        double target = number("temperature", 0);
        // Without a current_temperature the target is shown, as in ClimateOptionsActivity.
        double current = number("current_temperature", target);

        if (mCurrentValue != null)
            mCurrentValue.setText(mContext.getResources().getString(R.string.climate_current_temperature, current, unit));
        if (mDesiredValue != null)
            mDesiredValue.setText(String.format(Locale.getDefault(), "%1$.1f %2$s", target, unit));
        if (mStatusValue != null)
            mStatusValue.setText(entity.getCurrentState());
    }

    /** A numeric attribute, or def when it is missing or not a number (HA sends null while off). */
    private double number(String key, double def) {
        Object value = entity.attributes.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }
}
