/*
 * Shows one climate entity, named by an intent extra, and lets the user change its HVAC mode,
 * target temperature, preset, fan mode and swing mode. onCreate wires up the arc, toolbar and
 * views, then registers the activity as a listener on the shared ServiceClient. The entity arrives
 * later through onServiceConnected or onEntitiesAvailable, which store it in mEntity, build the
 * screen with initClimateUI and then fetch its history for the chart. onEntityUpdated runs
 * initClimateUI again for the same id, so every step in it must be safe to repeat. Each user
 * action becomes a request sent through send, and the screen redraws when the server reports the
 * change.
 */
package com.zenmedor.ariela.moreoptions;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClimateOptionsActivity extends AppCompatActivity implements IServiceClientCallback {
    /**
     * Intent extra keys. The entity id is required and the activity finishes without it; the name
     * only sets the toolbar title until initClimateUI replaces it with the entity's friendly name.
     */
    public static final String EXTRA_CLIMATE_ITEM = "extra_climate_item";
    public static final String EXTRA_CLIMATE_NAME = "extra_climate_name";
    private static final String TAG = Utils.makeTAG(ClimateOptionsActivity.class);
    /**
     * Sentinel passed as the default when reading current_temperature. A result equal to it is
     * treated as "attribute absent", and the target temperature is shown instead.
     */
    private static final int DUMMY_TEMP = 666;

    private static final String SET_TEXT = "set_";
    //HELPER ATTRIBUTE STRINGS
    private static final String
            HVAC_MODES = "hvac_modes",
            FAN_MODES = "fan_modes",
            PRESET_MODES = "preset_modes";

    /*
    HELPER SUPPORT ATTRIBUTES TO BE CHECKED USING A BIT OPERATOR (&)
    against the entity's supported_features attribute
    */
    private static final int
            SUPPORT_TARGET_TEMPERATURE = 1,
            SUPPORT_TARGET_TEMPERATURE_RANGE = 2,
            SUPPORT_TARGET_HUMIDITY = 4,
            SUPPORT_FAN_MODE = 8,
            SUPPORT_PRESET_MODE = 16,
            SUPPORT_SWING_MODE = 32,
            SUPPORT_AUX_HEAT = 64
                    ;
    /**
     * Filled only while empty, so the mode buttons are created on the first UI build; later
     * refreshes only recolor them through updateView.
     */
    private ArrayList<ThermostatButton> mThermostatButtons = new ArrayList<>();
    private TextView mCurrentValue, mDesiredValue, mStatusValue;
    private SeekArc mSeekArk;
    private ImageView mItemLogo;
    /**
     * Entity id used as the key into the service's entity map; it is checked non-empty in onCreate
     * before any lookup.
     */
    private String mClimateItem = "";
    private ServiceClient mService;
    private Entity mEntity = null;
    /**
     * Lowest settable temperature, taken from min_temp. Arc progress counts tenths of a degree
     * above it, so progress 153 with a minimum of 7 reads as 7 + 15.3 = 22.3.
     */
    private double mMinTemp = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(ClimateOptionsActivity.this);

        setContentView(R.layout.activity_climate_options);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no entity id, so the activity ends before touching any views.
        if (extras == null) {
            finish();
            Log.e(TAG, "onCreate: null bundle");
            return;
        }

        mClimateItem = extras.getString(EXTRA_CLIMATE_ITEM,"");
        if (TextUtils.isEmpty(mClimateItem)){
            Log.e(TAG, "onCreate: null or empty climate item");
            finish();
            return;
        }

        mSeekArk = findViewById(R.id.seekArc);
        mSeekArk.setTouchInSide(false);
        int progressColor = Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.colorAccent) ;
        mSeekArk.setProgressColor(progressColor);

        mSeekArk.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
                // Only drags by the user update the label live; the setProgress call in
                // initClimateUI does not, so a refresh keeps the server value on screen.
                if (fromUser){
                    if (mCurrentValue != null){
                        mCurrentValue.setText(String.format(Locale.getDefault(), "%1$.1f", mMinTemp + (mSeekArk.getProgress() / 10f)));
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
                // The value is recomputed the same way as the live label, and it is sent only when
                // the finger lifts, so a drag produces one set_temperature request rather than one
                // per step.
                double currentValue = mMinTemp + (mSeekArk.getProgress() / 10f);
                send(new ToggleRequest(mEntity,"set_temperature","temperature", String.valueOf(currentValue)) );
            }
        });
        mCurrentValue = findViewById(R.id.currentValue);
        mDesiredValue = findViewById(R.id.desiredValue);
        mStatusValue = findViewById(R.id.statusValue);

        MaterialToolbar mToolbar = this.findViewById(R.id.toolbar);
        // Placeholder title from the extra; initClimateUI overwrites it once the entity is known.
        mToolbar.setTitle(extras.getString(EXTRA_CLIMATE_NAME,""));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        mItemLogo = findViewById(R.id.itemLogo);

        // Shared client. When present, this activity receives its entity and connection callbacks
        // until onDestroy removes the listener.
        mService = ServiceClient.getInstance(ClimateOptionsActivity.this);

        if (mService != null){
            mService.addListener(ClimateOptionsActivity.this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops the client from calling back into a destroyed activity and
        // keeps it from holding a reference to it.
        if (mService != null){
            mService.removeListener(ClimateOptionsActivity.this);
        }
        super.onDestroy();
    }

    /**
     * Each constant ties a layout button id, an icon source and the mode string. That string is
     * both matched against the entity's hvac_modes and sent as hvac_mode when the button is
     * clicked.
     */
    private enum THERMOSTAT_BUTTON {
        AUTO(R.id.btnAuto, "mdi:calendar-repeat", "auto"),
        HEAT_COOL(R.id.btnHeatCool, "mdi:autorenew", "heat_cool"),
        HEAT(R.id.btnHeat, "mdi:fire", "heat"),
        COOL(R.id.btnCool, "mdi:snowflake", "cool"),
        OFF(R.id.btnOff, "mdi:power", "off"),
        FAN_ONLY(R.id.btnFanOnly, "mdi:fan","fan_only"),
        DRY(R.id.btnDry, "mdi:water-percent", "dry");

        public final int buttonId;
        public final String serviceData;
        public String imageSource;

        THERMOSTAT_BUTTON(int buttonId, String iconSource, String serviceData){
            this.buttonId = buttonId;
            this.serviceData = serviceData;
            imageSource = iconSource;
        }
    }

    /**
     * Wraps one mode button. Constructing it makes the view visible and sets its click to send
     * set_hvac_mode with this mode; buttons that are never wrapped keep the visibility given in
     * the layout.
     */
    private class ThermostatButton{
        private THERMOSTAT_BUTTON mData;
        private ImageView mImageView;

        ThermostatButton(THERMOSTAT_BUTTON data){
            mImageView = findViewById(data.buttonId);
            mData = data;
            mImageView.setVisibility(View.VISIBLE);
            // mEntity is read when the click happens, not when the button is built, so the id of
            // the latest entity is used.
            mImageView.setOnClickListener(v -> send(new SetHVACModeRequest(mEntity.id, mData.serviceData)));
        }

        /**
         * Highlights the button when the entity's current state equals this mode; for example, a
         * state of "heat" gives HEAT the "on" tint and every other wrapped button the "off" tint.
         */
        private void updateView(){
            boolean tintIt = false;
            if (mEntity != null){
                tintIt = mData.serviceData.equals(mEntity.getCurrentState());
            }
            // Drops the first four characters of the icon source to get the bare icon name, so
            // "mdi:fire" becomes "fire".
            String iconName = mData.imageSource.substring(4);
            String url = ImageUtils.getInstance(ClimateOptionsActivity.this).getMDIImageLink(mData.imageSource);
            // Copied into an effectively final local because the drawable callback lambda needs
            // it.
            boolean finalTintIt = tintIt;
            try{

                // The icon is delivered through a callback, and the tint is applied there, after
                // the drawable is set. A null drawable leaves the view as it was.
                ImageUtils.getInstance(ClimateOptionsActivity.this).getEntityDrawable(iconName, url, drawable -> {
                    if (drawable != null){
                        mImageView.setImageDrawable(null);
                        mImageView.setImageDrawable(drawable);

                        if (finalTintIt){
                            mImageView.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_on )));
                        }else{
                            mImageView.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_off )));
                        }
                    }
                });
            }catch (Exception e){
                Log.e(TAG, "updateView: exception = " + e.toString());
            }

            Log.e(TAG, "updateView: " + mData.serviceData + " tint = " + tintIt );
        }
    }

    /**
     * Buttons are wrapped in the order listed here, and each only if the entity's hvac_modes
     * includes its mode.
     */
    private void initThermostatButtons(){

        if (canAddControlButton(THERMOSTAT_BUTTON.AUTO)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.AUTO));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.OFF)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.OFF));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT_COOL)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT_COOL));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.COOL)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.COOL));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.FAN_ONLY)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.FAN_ONLY));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.DRY)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.DRY));
        }
    }

    /**
     * Returns false when no entity is loaded yet or when hvac_modes is missing; otherwise returns
     * true only when the list contains the button's exact mode string.
     */
    private boolean canAddControlButton(THERMOSTAT_BUTTON data){
        if (mEntity == null){
            return false;
        }
        List<String> hvacModes = mEntity.attributes.getList(HVAC_MODES, String.class);
        if (hvacModes != null){
            return (hvacModes.contains(data.serviceData));
        }

        return false;
    }

    /**
     * Each of these request types calls a "climate" service for the given entity, with a single
     * data key that carries the chosen mode.
     */
    private class SetHVACModeRequest extends ServiceRequest {

        SetHVACModeRequest(String entityId, String hvacMode) {
            super("climate", "set_hvac_mode", entityId);
            data.put("hvac_mode",hvacMode);
        }
    }

    private class SetPresetModeRequest extends ServiceRequest {

        SetPresetModeRequest(String entityId, String preset_mode) {
            super("climate", "set_preset_mode", entityId);
            data.put("preset_mode",preset_mode);
        }
    }

    private class SetFanModeRequest extends ServiceRequest {

        SetFanModeRequest(String entityId, String fanMode) {
            super("climate", "set_fan_mode", entityId);
            data.put("fan_mode", fanMode);
        }
    }


    private class SetSwingModeRequest extends ServiceRequest {

        SetSwingModeRequest(String entityId, String swingMode) {
            super("climate", "set_swing_mode", entityId);
            data.put("swing_mode", swingMode);
        }
    }





    /**
     * Requires mEntity to be non-null. Because it runs again on every update, it clears spinner
     * listeners before changing adapters and builds the thermostat buttons only once.
     */
    private void initClimateUI() {

        MaterialToolbar mToolbar = this.findViewById(R.id.toolbar);
        mToolbar.setTitle(mEntity.getFriendlyName());


        TextView tv;
        try {
            // The logo loads through a callback; updateColor runs there so the tint matches the
            // drawable that was actually set.
            ImageUtils.getInstance(ClimateOptionsActivity.this).getEntityDrawable(this, mEntity, drawable -> {
                mItemLogo.setImageDrawable(drawable);
                updateColor();
            });
        }catch (Exception e){
            Log.e(TAG, "initClimateUI: exception retrieving image = " + e.toString());
        }
        // Bitmask of optional features, tested with & against the SUPPORT_ constants. For example,
        // 17 = 1 | 16 shows the thermostat and preset sections and hides the fan and swing
        // sections.
        int supportedFeatures = mEntity.attributes.getInt("supported_features");

        tv = findViewById(R.id.climateName);
        tv.setText(mEntity.getFriendlyName());

        tv = findViewById(R.id.climateProps);

        // When the entity has no unit, the user's shared temperature setting is used, and "°C" if
        // that is not set either.
        String unit_of_measurement = TextUtils.isEmpty( mEntity.attributes.getString("unit_of_measurement")) ? Utils.getSharedStringValue(this, "SETTING_KEY_UNIT_TEMPERATURE","°C") : mEntity.attributes.getString("unit_of_measurement");
        double currentTempValue = DUMMY_TEMP;
        try{
            // The value is cast to Number because it may arrive as an integer or a decimal. A
            // value that cannot be cast throws, is logged, and the sentinel is kept.
            currentTempValue =  ((Number)mEntity.attributes.get("current_temperature", Integer.valueOf(DUMMY_TEMP))).doubleValue();
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }
        // Falls back to the target temperature, which reads as 0 if it is also missing.
        if (currentTempValue == DUMMY_TEMP){//no response for current_temperature
            currentTempValue =  ((Number)mEntity.attributes.get("temperature", Integer.valueOf(0))).doubleValue();
        }
        tv.setText( getResources().getString(R.string.climate_current_temperature,currentTempValue, unit_of_measurement));

        //THERMOSTAT UI
        RelativeLayout mainContentParent = findViewById(R.id.mainContent);
        // The thermostat section, including the arc and mode buttons, is shown only when bit 1
        // (target temperature) is set.
        if (((supportedFeatures & SUPPORT_TARGET_TEMPERATURE) != 0)) {
            mainContentParent.setVisibility(View.VISIBLE);
            if (mThermostatButtons.isEmpty()){
                initThermostatButtons();
            }
            if (mStatusValue != null){
                // Shows the operation_mode attribute as the status text.
                mStatusValue.setText(mEntity.attributes.getString("operation_mode"));
            }
            if (mDesiredValue != null){
                // Shows the target temperature with one decimal place, or 0.0 when it is missing.
                mDesiredValue.setText(String.format(Locale.getDefault(), "%1$.1f", ((Number)mEntity.attributes.get("temperature", Integer.valueOf(0))).doubleValue()));
            }

            double currentValue;
            try{
                currentValue =  ((Number)mEntity.attributes.get("current_temperature", Integer.valueOf(DUMMY_TEMP))).doubleValue();
            }catch (Exception e){
                Log.e(TAG, "updateViews: exception = " + e.toString() );
                currentValue = DUMMY_TEMP;
            }
            if (currentValue == DUMMY_TEMP){//no response for current_temperature
                currentValue =  ((Number)mEntity.attributes.get("temperature", Integer.valueOf(0))).doubleValue();
            }

            if (mCurrentValue != null){
                String temperatureUnit =  TextUtils.isEmpty( mEntity.attributes.getString("unit_of_measurement")) ? Utils.getSharedStringValue(this, "SETTING_KEY_UNIT_TEMPERATURE","°C") : mEntity.attributes.getString("unit_of_measurement");
                mCurrentValue.setText(String.format(Locale.getDefault(), "%1$.1f %2$s", currentValue, temperatureUnit));
            }
            double max, min;
            // Both limits default to 0 when absent. That gives a max of 0 and an arc with no
            // range.
            max =  ((Number)mEntity.attributes.get("max_temp", Integer.valueOf(0))).doubleValue();
            min = ((Number)mEntity.attributes.get("min_temp", Integer.valueOf(0))).doubleValue();
            mMinTemp = min;

            if (mSeekArk != null){
                // The range is in tenths of a degree: max 35 and min 7 give 350 - 70 = 280 steps.
                // The int cast drops any fraction left over.
                mSeekArk.setMax((int) ((max * 10) - (10 * min)));
                // Progress is measured from the same minimum, so 22.3 with a minimum of 7 gives
                // 153. A target value below min_temp produces a negative progress.
                double targetValue = ((Number)mEntity.attributes.get("temperature", Integer.valueOf(0))).doubleValue();
                mSeekArk.setProgress((int) ((targetValue * 10) - (10 * mMinTemp)));
            }

            // Recolors every existing button against the new state after each refresh.
            for (int i = 0; i < mThermostatButtons.size(); i++) {
                mThermostatButtons.get(i).updateView();
            }

        }else{
            mainContentParent.setVisibility(View.GONE);
        }

        //PRESETS
        LinearLayout presetModesParent = findViewById(R.id.presetListLayout);
        // The preset section is shown only when bit 16 is set and a preset_modes list exists;
        // otherwise it is hidden.
        if ((supportedFeatures & SUPPORT_PRESET_MODE) != 0) {
            presetModesParent.setVisibility(View.VISIBLE);
            List<String> presetModes = mEntity.attributes.getList(PRESET_MODES, String.class);
            if (presetModes != null){
                ArrayAdapter<Object> spinnerAdapter = new ArrayAdapter<>(ClimateOptionsActivity.this, R.layout.support_simple_spinner_dropdown_item, presetModes.toArray());

                NiceSpinner presetSpinner = findViewById(R.id.presetSpinner);
                // The listener is removed while the adapter and current selection are set, and
                // attached again afterwards. This keeps the refresh from reaching the handler that
                // sends a request.
                presetSpinner.setOnSpinnerItemSelectedListener(null);
                presetSpinner.setAdapter(spinnerAdapter);
                int selectedIndex = -1;
                if (mEntity.attributes.has("preset_mode") && mEntity.attributes.get("preset_mode") != null){
                    Object presetMode = mEntity.attributes.get("preset_mode");
                    // indexOf gives -1 when the current preset is not in the list, and then no
                    // selection is applied.
                    selectedIndex = presetModes.indexOf(presetMode);
                }
                if (selectedIndex != -1){
                    presetSpinner.setSelectedIndex(selectedIndex);
                }

                presetSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
                    // The chosen position indexes the same list that filled the adapter, so the
                    // sent preset_mode is the string shown at that row.
                    send(new SetPresetModeRequest(mEntity.id, presetModes.get(position)));
                });

            }else{
                presetModesParent.setVisibility(View.GONE);
            }
        }else{
            presetModesParent.setVisibility(View.GONE);
        }

        //FAN MODES
        LinearLayout fanModesParent = findViewById(R.id.fanModeLayout);
        // Same pattern as presets, gated on bit 8 and the fan_modes list.
        if ((supportedFeatures & SUPPORT_FAN_MODE) != 0) {
            fanModesParent.setVisibility(View.VISIBLE);
            List<String> fanModes = mEntity.attributes.getList(FAN_MODES, String.class);
            if (fanModes != null){
                ArrayAdapter<Object> spinnerAdapter = new ArrayAdapter<>(ClimateOptionsActivity.this, R.layout.support_simple_spinner_dropdown_item, fanModes.toArray());

                NiceSpinner fanSpinner = findViewById(R.id.fanModeSpinner);
                fanSpinner.setOnSpinnerItemSelectedListener(null);
                fanSpinner.setAdapter(spinnerAdapter);
                int selectedIndex = -1;
                // The current fan_mode is looked up in the list to preselect its row; if it is
                // missing, the spinner keeps its default.
                if (mEntity.attributes.has("fan_mode") && mEntity.attributes.get("fan_mode") != null){
                    Object fanMode = mEntity.attributes.get("fan_mode");
                    selectedIndex = fanModes.indexOf(fanMode);
                }
                if (selectedIndex != -1){
                    fanSpinner.setSelectedIndex(selectedIndex);
                }

                fanSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
                    // Sends the fan mode at the chosen row; the listener was attached after
                    // preselection.
                    send(new SetFanModeRequest(mEntity.id, fanModes.get(position)));

                });

            }else{
                fanModesParent.setVisibility(View.GONE);
            }

        }else{
            fanModesParent.setVisibility(View.GONE);
        }

        //SWING MODES
        LinearLayout swingModesParent = findViewById(R.id.swingModeLayout);
        // Same pattern again, gated on bit 32 and the swing_modes list.
        if ((supportedFeatures & SUPPORT_SWING_MODE) != 0) {
            swingModesParent.setVisibility(View.VISIBLE);
            List<String> swingModes = mEntity.attributes.getList("swing_modes", String.class);
            if (swingModes != null){
                ArrayAdapter<Object> spinnerAdapter = new ArrayAdapter<>(ClimateOptionsActivity.this, R.layout.support_simple_spinner_dropdown_item, swingModes.toArray());

                NiceSpinner swingSpinner = findViewById(R.id.swingModeSpinner);
                swingSpinner.setOnSpinnerItemSelectedListener(null);
                swingSpinner.setAdapter(spinnerAdapter);
                int selectedIndex = -1;
                if (mEntity.attributes.has("swing_mode") && mEntity.attributes.get("swing_mode") != null){
                    // Read as a string and matched by equality against the list entries.
                    String swingMode = mEntity.attributes.getString("swing_mode");
                    selectedIndex = swingModes.indexOf(swingMode);
                }
                if (selectedIndex != -1){
                    swingSpinner.setSelectedIndex(selectedIndex);
                }

                swingSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
                    send(new SetSwingModeRequest(mEntity.id, swingModes.get(position)));

                });

            }else{
                swingModesParent.setVisibility(View.GONE);
            }

        }else{
            swingModesParent.setVisibility(View.GONE);
        }

        //Hide loading layout
        RelativeLayout loadingLayout = findViewById(R.id.loadingLayout);
        // The loading overlay is hidden only after a full build succeeds, so it stays up until the
        // entity is found.
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Returns false and logs when there is no client; otherwise returns the client's result.
     * Callers in this class ignore the result.
     */
    private boolean send(HassRequest request){
        if (mService != null){
            return mService.send(request, null);
        }

        Log.e(TAG, "send: null service");
        return false;
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> map) {
        // Without a client nothing can be sent, so the screen closes.
        if (mService == null){
            Log.e(TAG, "onEntitiesAvailable: null service");
            finish();
            return;
        }

        // If the map lacks the id, any entity already held is kept; the activity closes only when
        // none has ever been found.
        if (map.containsKey(mClimateItem)){
            mEntity = map.get(mClimateItem);
        }

        if (mEntity == null){
            Log.e(TAG, "onEntitiesAvailable: can't find entity with id " + mClimateItem);
            finish();
            return;
        }
        HassUtils.applyDefaultIcon(mEntity);
        initClimateUI();

        // History is requested after the UI build and fills the chart asynchronously.
        retrieveEntityHistory();
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        // Updates are ignored until the first entity load, because initClimateUI needs mEntity.
        if (entity == null || mEntity == null){
            return;
        }
        // Only updates for this screen's entity id replace it and trigger a full rebuild.
        if (entity.id.equals(mEntity.id)){
            mEntity = entity;
            HassUtils.applyDefaultIcon(mEntity);
            initClimateUI();
        }
    }

    @Override
    public void onServiceConnected() {
        // Returns early and waits for later callbacks while the client is not authenticated or has
        // no entities yet.
        if (!mService.isAuthenticated()){
            Log.e(TAG, "onServiceConnected: not authenticated");
            return;
        }
        Map<String, Entity> map = mService.getEntities();

        if (map == null || map.isEmpty()){
            return;
        }

        if (map.containsKey(mClimateItem)){
            mEntity = map.get(mClimateItem);
        }

        // Unlike an empty map, a non-empty map without the entity closes the activity.
        if (mEntity == null){
            Log.e(TAG, "onServiceConnected: can't find entity with id " + mClimateItem);
            finish();
            return;
        }

        HassUtils.applyDefaultIcon(mEntity);
        initClimateUI();

        retrieveEntityHistory();
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onSwitchServerEvent() {
        // Switching to another server closes this screen.
        finish();
    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    private void retrieveEntityHistory() {
        // processChartArray touches views, so it is posted to the UI thread whichever thread
        // delivers the history.
        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(ClimateOptionsActivity.this, mEntity,array -> {
            runOnUiThread(() -> processChartArray(array));
        });
    }

    /**
     * Turns a history timestamp into a time-of-day label. Empty input gives "", and an unparseable
     * one is returned unchanged.
     */
    private String formatTimestamp(String timeStamp){
        if (TextUtils.isEmpty(timeStamp)){return "";}
        Date parsedDate;
        String formatedDate;
        try{
            // Fractions longer than milliseconds are cut to three digits, and a zone offset is
            // expected. When parsing fails, the raw timestamp is used as the label.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
            // Trims a longer fraction such as .123456 to .123, because the pattern's SSS reads
            // milliseconds.
            parsedDate = sdf1.parse(timeStamp.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            // Formats hours in 24-hour form followed by the AM/PM marker, for example "14:05 PM".
            SimpleDateFormat converter = new SimpleDateFormat("HH:mm a");
            formatedDate = converter.format(calendar.getTime());
        }catch (Exception e){
            Log.e(TAG, "formatTimestamp: exception = " + e.toString() );
            formatedDate = timeStamp;
        }
        return formatedDate;
    }

    /**
     * Builds the history line chart. A null or empty array returns early, and the chart layout is
     * made visible only at the end, after data is set.
     */
    private void processChartArray(JSONArray stateArray){
        if(stateArray == null){
            Log.e(TAG, "processChartArray: null array" );
            return;
        }
        if (com.zenmedor.arielacore.common.Utils.DEBUG)   Log.d(TAG, "processChartArray: array = "+ stateArray.toString());
        int arraySize = stateArray.length();
        if (arraySize <= 0 ){
            Log.e(TAG, "processChartArray: empty array" );
            return;
        }
        JSONObject stateObject;
        // Indexed by input position, so rows that are skipped leave unused slots; only yValues
        // feeds the chart.
        float[] values = new float[arraySize];

        Log.e(TAG, "processChartArray: size = " + arraySize);
        ArrayList<Entry> yValues = new ArrayList<>();
        List<String> labelsArray =  new ArrayList<>();
        int index = 0;
        for (int i = 0; i < arraySize; i++) {
            try{
                stateObject = stateArray.getJSONObject(i);
                JSONObject attributesObject = stateObject.getJSONObject("attributes");
                // A row without attributes.temperature throws, is logged and dropped, and index is
                // not advanced for it, so chart x positions stay consecutive and each matches its
                // entry in labelsArray.
                values[i] = (float)attributesObject.getDouble("temperature");
                Log.e(TAG, "processChartArray: value " + index + " = " + values[i] + stateObject.getString("last_changed"));
                yValues.add(new Entry(index, values[i]));
                labelsArray.add(stateObject.getString("last_changed"));
                index++;
            }catch (Exception e){
                Log.e(TAG, "processChartArray: exception = " + e.toString());
            }
        }
        LineChart mChart = findViewById(R.id.chart1);

        LineDataSet set1 = new LineDataSet(yValues, "");

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_off));
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);
        set1.setCircleRadius(3f);
        set1.setFillAlpha(100);
        set1.setDrawFilled(true);
        set1.setFillColor(Color.WHITE);
        set1.setDrawCircleHole(false);
        set1.setDrawValues(false);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        // The filled area reaches down to the left axis minimum instead of zero, so values far
        // above zero still show a fill.
        set1.setFillFormatter((dataSet, dataProvider) -> mChart.getAxisLeft().getAxisMinimum());
        set1.setFillColor(Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_off));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets

        // create a data object with the data sets
        LineData data = new LineData(dataSets);


        //Formats data values to show in charts

        XAxis x = mChart.getXAxis();
        // Asks for three x-axis labels so the time labels do not crowd.
        x.setLabelCount(3);
        x.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // X values are entry indexes. Rounding maps a label position to the nearest entry,
                // and positions outside the recorded range get an empty label.
                int index = Math.round(value);
                if (index < 0 || index >= labelsArray.size()) {
                    return "";
                } else {
                    return formatTimestamp(labelsArray.get(index));
                }
            }
        });
        x.setTextColor(Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_off));

        // Same unit fallback as the header, appended to each y-axis label.
        final String finalStateUnit = TextUtils.isEmpty( mEntity.attributes.getString("unit_of_measurement")) ? Utils.getSharedStringValue(this, "SETTING_KEY_UNIT_TEMPERATURE","°C") : mEntity.attributes.getString("unit_of_measurement");

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Locale.US keeps a dot as the decimal separator, for example "21.5°C".
                return String.format(Locale.US, "%.1f", value) + finalStateUnit;
            }
        });
        leftAxis.setTextColor(Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_off));

        // Data is assigned after the axes are configured; the legend and description are turned
        // off because there is only one unnamed line.
        mChart.setData(data);
        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);

        RelativeLayout mChartLayout = findViewById(R.id.chartLayout);
        mChartLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The default icon gets the "off" tint. A custom icon has its filter cleared so its own colors
     * show.
     */
    private void updateColor() {
        if (mEntity.hasDefaultIcon()){
            int tintColor = Utils.getThemeColor(ClimateOptionsActivity.this, R.attr.sensor_tint_off);
            mItemLogo.setColorFilter(Utils.getColorFilter(tintColor));
        }else{
            mItemLogo.setColorFilter(null);
        }
    }
}
