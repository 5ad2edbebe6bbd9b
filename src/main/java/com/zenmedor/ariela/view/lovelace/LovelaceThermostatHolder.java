/*
 * Shows a Lovelace card for a climate entity that the card names in its "entity" attribute. The
 * entity is looked up and stored as mChildEntity the first time updateViews runs, then replaced
 * whenever onEntityUpdated receives a new copy with the same id. updateViews fills in the name,
 * mode, target and current temperature. It places the target on the arc in tenths of a degree
 * above min_temp, and creates one button for each HVAC mode the entity lists. Releasing the arc
 * sends set_temperature, tapping a mode button sends set_hvac_mode, and tapping the main content
 * opens ClimateOptionsActivity.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LovelaceThermostatHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceThermostatHolder.class);

    /**
     * Attribute on the child entity that lists its supported modes. A mode button is created only
     * when its mode string appears in this list.
     */
    private static final String HVAC_MODES = "hvac_modes";
    private static final String SET_TEXT = "set_";
    /**
     * Sentinel default for current_temperature: a value equal to it is treated as "not reported".
     * A real reading of exactly this value would be treated the same way.
     */
    private static final int DUMMY_TEMP = 666;

    /**
     * Stays null until it is looked up from the card's "entity" attribute, so every handler checks
     * it first or runs only after that lookup.
     */
    private Entity mChildEntity;

    /**
     * Filled once, on the first updateViews call after the child is found, and never cleared
     * afterwards.
     */
    private ArrayList<ThermostatButton> mThermostatButtons = new ArrayList<>();

    private View mView;
    private SeekArc mSeekArk;
    private TextView mCurrentValue;
    private TextView mDesiredValue;
    private TextView mStatusValue;
    private TextView mName;

    /**
     * Lower end of the arc scale, set from min_temp in updateViews. Arc progress p maps to
     * mMinTemp + p/10, so with min 7 a progress of 135 gives 20.5. Until updateViews has run, the
     * value is 0.
     */
    private double mMinTemp = 0;

    public LovelaceThermostatHolder(View view) {
        super(view);
        mView = view;
        mName = view.findViewById(R.id.name);
        mSeekArk = view.findViewById(R.id.seekArc);
        mSeekArk.setTouchInSide(false);
        mSeekArk.setProgressColor(Utils.getThemeColor(mContext, R.attr.colorAccent));
        mSeekArk.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // Only user drags change the label, so the setProgress call in updateViews does
                // not overwrite it. While dragging, the current-value label shows a preview of the
                // value, without a unit.
                if (fromUser){
                    if (mCurrentValue!=null){
                        mCurrentValue.setText(String.format(Locale.getDefault(),"%1$.1f",mMinTemp + ((1f*mSeekArk.getProgress())/10)));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                Log.e(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                Log.e(TAG, "onStopTrackingTouch");
                // Uses the same conversion as the preview, then sends the value as a string under
                // the "temperature" key. This only makes sense after updateViews has set mMinTemp
                // and mChildEntity.
                double desired = mMinTemp + ((1f*mSeekArk.getProgress())/10);
                ToggleRequest request = new ToggleRequest(mChildEntity,"set_temperature","temperature",String.valueOf(desired));
                send(request,null);
            }
        });
        mCurrentValue = view.findViewById(R.id.currentValue);
        mDesiredValue = view.findViewById(R.id.desiredValue);
        mStatusValue = view.findViewById(R.id.statusValue);

        RelativeLayout mMainContent = view.findViewById(R.id.mainContent);
        if (mMainContent!=null){
            // Taps are ignored until the child entity is found. The activity gets the child's id
            // and friendly name as extras.
            mMainContent.setOnClickListener(v -> {
                if (mChildEntity == null){
                    return;
                }
                Intent climateIntent = new Intent(mContext, ClimateOptionsActivity.class);
                climateIntent.putExtra("extra_climate_item",mChildEntity.id);
                climateIntent.putExtra("extra_climate_name",mChildEntity.getFriendlyName());
                mContext.startActivity(climateIntent);
            });
        }
    }

    /**
     * Only modes found in hvac_modes get a button and are made visible here. The order of the
     * checks sets the order of the list, not the screen layout, because each button finds its own
     * view by id.
     */
    private void initThermostatButtons() {
        if (canAddControlButton(THERMOSTAT_BUTTON.AUTO)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.AUTO));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.OFF)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.OFF));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT_COOL)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT_COOL));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.COOL)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.COOL));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.FAN_ONLY)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.FAN_ONLY));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.DRY)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.DRY));
        }
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "updateViews: called");
        }
        try {
            // The lookup runs only once, while the child is still unknown. Any exception while
            // reading the attribute or looking up the entity is logged and leaves the child null,
            // which leads to the early return below.
            if (mChildEntity == null) {
                String childThermostatId = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(childThermostatId);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }

        // This runs after the child is found, because canAddControlButton reads its hvac_modes. If
        // no mode matches, the list stays empty and the setup is tried again on the next call.
        if (mThermostatButtons.isEmpty()) {
            initThermostatButtons();
        }

        if (mName != null){
            // A non-empty name on the card wins over the entity's name. A missing or empty name
            // falls back to the child's friendly name.
            String name = entity.attributes.has("name")?entity.attributes.getString("name"):"";
            name = TextUtils.isEmpty(name)?mChildEntity.getFriendlyName():name;
            mName.setText(name);
        }

        if (mStatusValue!=null){
            mStatusValue.setText(mChildEntity.attributes.getString("operation_mode"));
        }

        if (mDesiredValue!=null){
            // Casting to Number accepts both integer and decimal values. A missing target shows as
            // 0.0.
            double desired = ((Number) mChildEntity.attributes.get("temperature",Integer.valueOf(0))).doubleValue();
            mDesiredValue.setText(String.format(Locale.getDefault(),"%1$.1f",desired));
        }

        double currentTemp = DUMMY_TEMP;
        try {
            // If the read throws, the value stays at the sentinel, so the fallback below is used.
            currentTemp = ((Number) mChildEntity.attributes.get("current_temperature",Integer.valueOf(DUMMY_TEMP))).doubleValue();
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
        // no current temperature reported: fall back to the target temperature
        if (currentTemp == DUMMY_TEMP) {
            currentTemp = ((Number) mChildEntity.attributes.get("temperature",Integer.valueOf(0))).doubleValue();
        }

        if (mCurrentValue!=null){
            // The entity's own unit is used when present. Otherwise the stored setting is used,
            // with "°C" as its default.
            String unit = TextUtils.isEmpty(mChildEntity.attributes.getString("unit_of_measurement"))?
                    Utils.getSharedStringValue(mContext,"SETTING_KEY_UNIT_TEMPERATURE","°C") :
                    mChildEntity.attributes.getString("unit_of_measurement");
            mCurrentValue.setText(String.format(Locale.getDefault(),"%1$.1f %2$s",currentTemp,unit));
        }

        // The arc works in tenths of a degree: with min 7 and max 30, the maximum is 230. The int
        // cast truncates, so any fraction finer than a tenth is dropped.
        double maxTemp = ((Number) mChildEntity.attributes.get("max_temp",Integer.valueOf(0))).doubleValue();
        mMinTemp = ((Number) mChildEntity.attributes.get("min_temp",Integer.valueOf(0))).doubleValue();
        if (mSeekArk!=null){
            mSeekArk.setMax((int) ((maxTemp*10) - (mMinTemp*10)));
            // The arc reflects the target temperature, so releasing it without moving resends
            // the existing setpoint; values below mMinTemp give a negative progress.
            double targetTemp = mChildEntity.attributes.has("temperature") ?
                    ((Number) mChildEntity.attributes.get("temperature",Integer.valueOf(0))).doubleValue() : currentTemp;
            // For example, a target of 21.5 with a minimum of 7 gives a progress of 145. When the
            // entity has no temperature attribute, the current temperature is used instead.
            mSeekArk.setProgress((int) ((10 * targetTemp) - (10 * mMinTemp)));
        }

        // Each button recomputes its highlight from the child's state, which may have just
        // changed.
        for (int i = 0; i < mThermostatButtons.size(); i++) {
            mThermostatButtons.get(i).updateView();
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null){
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null){
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
        // Only updates for the referenced child are handled; updates for any other entity are
        // ignored. The new object replaces the stored child before the redraw.
        if (TextUtils.equals((String) entity.attributes.get("entity"), entity_updated.id)) {
            mChildEntity = entity_updated;
            if (mChildEntity != null) {
                updateViews();
            }
        }
    }

    /**
     * Returns false while the child is unknown or has no hvac_modes list. The match is an exact
     * string comparison against the mode's serviceData.
     */
    private boolean canAddControlButton(THERMOSTAT_BUTTON button) {
        if (mChildEntity == null) {
            return false;
        }
        final List<String> hvacModes = mChildEntity.attributes.getList(HVAC_MODES,String.class);
        if (hvacModes != null) {
            return hvacModes.contains(button.serviceData);
        }
        return false;
    }

    /**
     * Ties one mode to its ImageView. This requires the layout to contain the mode's buttonId.
     */
    private class ThermostatButton {

        private THERMOSTAT_BUTTON mData;
        private ImageView mImageView;

        ThermostatButton(THERMOSTAT_BUTTON data) {
            mImageView = mView.findViewById(data.buttonId);
            mData = data;
            mImageView.setVisibility(View.VISIBLE);
            // The child's id is read when the button is clicked, so the request targets whichever
            // entity is current at that moment.
            mImageView.setOnClickListener(v -> mClient.send(new SetHVACModeRequest(mChildEntity.id, mData.serviceData), null));
        }

        private void updateView() {
            // The button is highlighted when the entity's state equals the mode string; for
            // example, a state of "heat" tints only the HEAT button.
            boolean tint = mChildEntity != null && mData.serviceData.equals(mChildEntity.getCurrentState());
            // Drops the four-character "mdi:" prefix, so "mdi:fire" becomes "fire".
            String mdiId = mData.imageSource.substring(4);
            String mdi = ImageUtils.getInstance(mContext).getMDIImageLink(mData.imageSource);
            try {
                // The drawable arrives through a callback and may come later. The tint is captured
                // when the call is made. If the callback gets a null drawable, the previous image
                // and filter stay.
                ImageUtils.getInstance(mContext).getEntityDrawable(mdiId, mdi,pic -> {
                    if (pic!=null){
                        mImageView.setImageDrawable(null);
                        mImageView.setImageDrawable(pic);
                        if (tint) {
                            mImageView.setColorFilter(getColorFilter(Utils.getThemeColor(mContext,  R.attr.sensor_tint_on)));
                        } else {
                            mImageView.setColorFilter(getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                        }
                    }
                });
            }catch (Exception e){
                Log.e(TAG, "updateView: exception = "+e.toString() );
            }
            Log.e(TAG, "updateView: " + mData.serviceData + " tint = " + tint);
        }

    }

    /**
     * Each mode holds three values: the layout id of its button, its icon name, and the mode
     * string that is both sent in requests and compared with the entity's state.
     */
    private enum THERMOSTAT_BUTTON {

        AUTO(R.id.btnAuto, "mdi:calendar-repeat", "auto"),
        HEAT_COOL(R.id.btnHeatCool, "mdi:autorenew", "heat_cool"),
        HEAT(R.id.btnHeat, "mdi:fire", "heat"),
        COOL(R.id.btnCool, "mdi:snowflake", "cool"),
        OFF(R.id.btnOff, "mdi:power", "off"),
        FAN_ONLY(R.id.btnFanOnly, "mdi:fan", "fan_only"),
        DRY(R.id.btnDry, "mdi:water-percent", "dry");

        public final int buttonId;
        public String imageSource;
        public final String serviceData;

        THERMOSTAT_BUTTON(int buttonId, String imageSource, String serviceData) {
            this.buttonId = buttonId;
            this.imageSource = imageSource;
            this.serviceData = serviceData;
        }
    }

    private static class SetHVACModeRequest extends ServiceRequest {

        /**
         * Builds the "set_hvac_mode" service name from SET_TEXT for the "climate" domain, and puts
         * the chosen mode under "hvac_mode" in the request data.
         */
        SetHVACModeRequest(String thermostatEntityId, String hvacMode) {
            super("climate", SET_TEXT + "hvac_mode", thermostatEntityId);
            data.put("hvac_mode", hvacMode);
        }
    }
}
