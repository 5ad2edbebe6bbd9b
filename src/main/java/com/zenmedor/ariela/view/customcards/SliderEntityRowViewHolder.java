/*
 * Renders one card row for an entity that the card configuration names, with its name, icon,
 * formatted state, an optional on/off switch and an optional seek bar, and turns user input into
 * service requests. The inherited entity holds the card settings, such as entity, min, max,
 * attribute, toggle, hide_state and hide_when_off. updateViews looks up the child entity from
 * those settings into mEntity, then uses the type-specific helpers to work out visibility, range
 * and the current value. Releasing the seek bar maps its progress back through mMin into setValue,
 * which builds a CustomValueRequest; the switch sends an on/off-style service instead.
 * onEntityUpdated only takes effect once updateViews has resolved mEntity.
 */
package com.zenmedor.ariela.view.customcards;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.List;
import java.util.Locale;

public class SliderEntityRowViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(SliderEntityRowViewHolder.class);
    /**
     * The slider's progress always starts at 0, so it holds value minus mMin rather than the
     * entity value itself.
     */
    private SeekBar mSeekBar;
    /**
     * The child entity being displayed and controlled, as opposed to the inherited entity, which
     * carries the card configuration; it stays null until updateViews finds it by id.
     */
    private Entity mEntity;
    private Switch mSwitch;
    private TextView mCurrentValueView;
    /**
     * Offset between slider progress and entity value, stored as an int; updateViews sets it
     * before setting progress, and the touch listener adds it back when the user releases the bar.
     */
    private int mMin = 0;

    public SliderEntityRowViewHolder(View itemView) {
        super(itemView);
        mSwitch = itemView.findViewById(R.id.switchBtn);
        mCurrentValueView = itemView.findViewById(R.id.currentValue);
        mSeekBar = itemView.findViewById(R.id.seekBar);

        RelativeLayout mainContent = itemView.findViewById(R.id.mainContent);
        // A long press loads the configuration of the card's own entity id and opens the editor
        // with that result, while a short click opens the info dialog for the displayed child
        // entity.
        mainContent.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, result -> new EntityEditorDialog(mContext, entity, result).show());
            return true;
        });
        mainContent.setOnClickListener(v -> new AdvEntityInfoDialog(mEntity, mContext).show());

        // Reacts only to ACTION_UP, so one request is sent when the finger lifts rather than on
        // every move. For example, with mMin 7 and progress 14, setValue receives 21. Returning
        // false lets the SeekBar handle the touch as usual and move its thumb.
        mSeekBar.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setValue(Math.round(mMin + mSeekBar.getProgress()));
            }
            return false;
        });

        // Sends a service chosen by the switch's new checked state; the null value key means the
        // request carries only the entity id.
        mSwitch.setOnClickListener(v -> {
            if (mEntity == null) {
                Log.e(TAG, "mSwitch: on click : null mEntity");
                return;
            }
            boolean isOn = mSwitch.isChecked();

            String service = "";
            String domain = "";
            // Locks and covers have their own service names. Groups are sent to the
            // "homeassistant" domain, and every other domain gets turn_on/turn_off in its own
            // domain. A checked lock sends "unlock".
            switch (mEntity.getDomain()) {
                case "lock":
                    service = (isOn) ? "unlock" : "lock";
                    domain = "lock";
                    break;
                case "cover":
                    service = (isOn) ? "open_cover" : "close_cover";
                    domain = "cover";
                    break;
                case "group":
                    service = (isOn) ? "turn_on" : "turn_off";
                    domain = "homeassistant";
                    break;
                default:
                    service = (isOn) ? "turn_on" : "turn_off";
                    domain = mEntity.getDomain();
            }
            // The int 0 widens to the double overload of CustomValueRequest; it is ignored because
            // the key is null.
            mClient.send(new CustomValueRequest(domain, service, null, 0), null);
        });
    }

    @Override
    protected void updateViews() {
        // The child entity is looked up only once, from the card's "entity" setting; later
        // refreshes reuse it or a replacement passed to onEntityUpdated.
        if (mEntity == null) {
            String id = entity.attributes.getString("entity");
            mEntity = mClient.getEntityById(id);
        }
        if (mEntity == null) {
            Log.e(TAG, "updateView: null child entity");
            return;
        }

        if (name != null) {
            name.setText(mEntity.getFriendlyName());
        }
        if (logo != null) {
            // Sets a default icon on the entity before the drawable is fetched. The callback may
            // run after the holder has been rebound, hence the null checks on drawable and logo.
            HassUtils.applyDefaultIcon(mEntity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                            if (drawable == null) {
                                return;
                            }
                            if (logo == null) {
                                Log.e(TAG, "updateViews: holder no longer attached to window");
                                return;
                            }
                            logo.setImageDrawable(drawable);
                            updateColor(mEntity);
                        }
                );
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }

        try {
            // Both toggle mode and hide_state hide the text value, so only the switch or slider
            // shows the state in toggle mode.
            boolean isToggle = getBoolAttr("toggle");
            boolean forceHideState = getBoolAttr("hide_state");
            boolean hideCurrentState = forceHideState || isToggle;

            mCurrentValueView.setVisibility(hideCurrentState ? View.GONE : View.VISIBLE);
            // hide_when_off only hides the switch; the toggle checks below keep it hidden while
            // the entity is off.
            boolean hideSwitch = false;
            if (getBoolAttr("hide_when_off")) {
                String onState = HassUtils.getOnState(mEntity, false);
                if (mEntity.getCurrentState().equals(onState)) {
                    hideSwitch = true;
                }
            }

            // Entity types without on/off semantics never show the switch. Other types show it
            // only when the card sets toggle and hideSwitch stayed false.
            if (!hasToggle()) {
                mSwitch.setVisibility(View.GONE);
            } else {
                mSwitch.setVisibility(isToggle && !hideSwitch ? View.VISIBLE : View.GONE);
            }
            // The checked state is only synced while the switch is visible, so a hidden switch may
            // keep a stale value.
            if (mSwitch.getVisibility() == View.VISIBLE) {
                mSwitch.setChecked(!isEntityOff());
            }

            if (!hideCurrentState) {
                mCurrentValueView.setText(getEntityFormattedState());
            }
            // Returning here skips the range setup; the text value and switch above are already
            // updated.
            if (!hasSlider()) {
                mSeekBar.setVisibility(View.GONE);
                return;
            }

            Log.e(TAG, "updateViews: mEntity = " + mEntity.attributes.toString());
            // Starts from the type-specific limits. When the helpers return -1 for an unsupported
            // type, that value takes part in the range below.
            double entityMin = getEntityMin();
            double entityMax = getEntityMax();

            // card configuration overrides the entity limits
            if (entity.attributes.has("min")) {
                // Card limits are read as strings and parsed. A non-string value throws here, and
                // the catch below stops the rest of the slider setup.
                entityMin = Double.valueOf((String) entity.attributes.get("min"));
            }
            if (entity.attributes.has("max")) {
                entityMax = Double.valueOf((String) entity.attributes.get("max"));
            }

            // The bar covers max minus min steps. For example, min_temp 7 and max_temp 35 give a
            // max of 28; a temperature of 21 then gives progress 14.
            mSeekBar.setMax((int) (entityMax - entityMin));
            mMin = (int) entityMin;
            mSeekBar.setProgress((int) (Math.round(getEntityValue()) - entityMin));
            Log.e(TAG, "updateViews: min = " + entityMin + " max = " + entityMax);
        } catch (Exception e) {
            Log.e(TAG, "updateView: exception = " + e.toString());
        }
    }

    /**
     * Retrieve a boolean attribute of the card configuration
     * @param attributeId the attribute name
     * @return the attribute value, false if it is missing
     */
    private boolean getBoolAttr(String attributeId) {
        // Boolean.valueOf is true only for "true", ignoring case, so any other text counts as
        // false, just like a missing key.
        if (entity.attributes.has(attributeId)) {
            return Boolean.valueOf(entity.attributes.getString(attributeId));
        }
        return false;
    }

    /**
     * Replace the displayed entity and refresh the views if the update is for it
     * @param entity the updated entity
     */
    @Override
    public void onEntityUpdated(Entity entity) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (mEntity == null) {
            Log.e(TAG, "onEntityUpdated: null mEntity");
            return;
        }
        // Updates for other entities are ignored. A matching update replaces the stored entity
        // entirely before the views are redrawn.
        if (mEntity.id.equals(entity.id)) {
            mEntity = entity;
            updateViews();
        }
    }

    /**
     * get the current state of the attribute if exists, otherwise get the default state
     * @return the current state
     */
    private String getEntityFormattedState() {
        String state = "";
        // Builds the text shown beside the slider. SWITCH entities outside the fan and light
        // domains fall through every branch and return the empty string.
        switch (mEntity.type) {
            case CLIMATE:
                String unitOfMeasurement = "";
                // The entity's own unit takes priority; otherwise the unit comes from the app's
                // temperature setting, which defaults to "°C". A temperature of 21 formats as
                // "21.0 °C".
                if (TextUtils.isEmpty(mEntity.attributes.getString("unit_of_measurement"))) {
                    unitOfMeasurement = Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "°C");
                } else {
                    unitOfMeasurement = mEntity.attributes.getString("unit_of_measurement");
                }
                double currentTemperature = ((Number) mEntity.attributes.get("temperature", 0)).doubleValue();
                state = String.format(Locale.getDefault(), "%1$.1f %2$s", currentTemperature, unitOfMeasurement);
                break;
            case MEDIA_PLAYER:
                // A muted player shows "-" whatever its volume; a player without volume_level
                // falls back to the generic formatter.
                if (mEntity.attributes.has("is_volume_muted") && mEntity.attributes.getBool("is_volume_muted")) {
                    state = "-";
                } else if (mEntity.attributes.has("volume_level")) {
                    // The player's volume_level is shown as a percent, as on the slider.
                    state = (int) getEntityValue() + "%";
                } else {
                    state = Utils.getEntityFormattedState(mEntity, mContext);
                }
                break;
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    // A running fan shows its speed attribute, and an off fan shows its raw state.
                    if (!mEntity.getCurrentState().equals("off")) {
                        state = mEntity.attributes.getString("speed");
                    } else {
                        state = mEntity.getCurrentState();
                    }
                } else if ("light".equals(mEntity.getDomain())) {
                    String attribute = "";
                    // The light's card attribute decides which value is shown. Any attribute other
                    // than color_temp shows brightness. Because Math.ceil returns a double, a
                    // brightness of 128 is shown as "128.0".
                    if (entity.attributes.has("attribute")) {
                        attribute = entity.attributes.getString("attribute");
                    }
                    assert attribute != null;
                    switch (attribute) {
                        case "color_temp":
                            state = String.valueOf(Math.ceil(mEntity.attributes.getInt("color_temp")));
                            break;
                        default:
                            state = String.valueOf(Math.ceil(mEntity.attributes.getInt("brightness")));
                            break;
                    }
                }
                break;
            default:
                state = Utils.getEntityFormattedState(mEntity, mContext);
        }
        return state;
    }

    /**
     * Get the current selected value in the slider
     * @return the selected value
     */
    private double getEntityValue() {
        double value = 0;
        // Returns the entity's position in slider units, before mMin is subtracted. INPUT_SELECT
        // and types not listed stay at 0.
        switch (mEntity.type) {
            case INPUT_NUMBER:
                // Parses the state as a decimal number, so a fractional state such as "20.5" is
                // accepted.
                value = Double.valueOf(mEntity.getCurrentState());
                break;
            case INPUT_SELECT:
                break;
            case CLIMATE:
                value = Math.round(((Number) mEntity.attributes.get("temperature", 0)).doubleValue());
                break;
            case MEDIA_PLAYER:
                if (!mEntity.attributes.has("is_volume_muted") || !mEntity.attributes.getBool("is_volume_muted")) {
                    // Scales volume from 0..1 to a percentage, so 0.5 becomes 50; a muted player
                    // reports 0.
                    value = Math.round(Math.ceil(((Number) mEntity.attributes.get("volume_level", 0)).doubleValue() * 100));
                }
                break;
            case COVER:
                String coverAtt = "";
                if (entity.attributes.has("attribute")) {
                    coverAtt = entity.attributes.getString("attribute");
                }
                if (coverAtt == null) {
                    return value;
                }
                switch (coverAtt) {
                    case "position":
                        // A closed cover reports 0 whatever its current_position holds. Tilt is
                        // read regardless of state. Any other attribute leaves 0.
                        if (!mEntity.getCurrentState().equals("closed")) {
                            value = Math.round(((Number) mEntity.attributes.get("current_position", 0)).doubleValue());
                        }
                        break;
                    case "tilt":
                        value = Math.round(((Number) mEntity.attributes.get("current_tilt_position", 0)).doubleValue());
                        break;
                }
                break;
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    List<String> list = mEntity.attributes.getList("speed_list", String.class);
                    // A fan's value is the index of its current speed in speed_list. For example,
                    // "medium" in [off, low, medium, high] gives 2, which lines up with
                    // getEntityMax's list size minus one. A speed not in the list gives -1.
                    if (list != null && !mEntity.getCurrentState().equals("off")) {
                        String selectedSpeed = mEntity.attributes.getString("speed");
                        value = list.indexOf(selectedSpeed);
                    }
                } else if ("light".equals(mEntity.getDomain())) {
                    // An off light sits at 0 whatever its stored attributes hold.
                    if (isEntityOff()) return 0;

                    String attribute = "";
                    if (entity.attributes.has("attribute")) {
                        attribute = entity.attributes.getString("attribute");
                    }
                    if (attribute == null) {
                        return value;
                    }
                    try {
                        // Effects are placed by their index in effect_list, which matches the
                        // index setValue uses to pick an effect back out. A missing list leaves 0.
                        // Unknown attributes read brightness.
                        switch (attribute) {
                            case "color_temp":
                                value = ((Number) mEntity.attributes.get("color_temp", 0)).intValue();
                                break;
                            case "effect":
                                List<String> effects = mEntity.attributes.getList("effect_list", String.class);
                                if (effects != null) {
                                    value = effects.indexOf(mEntity.attributes.getString("effect"));
                                }
                                break;
                            default:
                                value = ((Number) mEntity.attributes.get("brightness", 0)).intValue();
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getEntityValue: exception = " + e.toString());
                    }
                }
                break;
        }
        return value;
    }

    /**
     * get the minimum value supported by the entity depending on its type
     * @return the minimum value
     */
    private double getEntityMin() {
        // Lower bound of the slider range. MEDIA_PLAYER and COVER keep 0, while types not listed
        // and SWITCH entities outside the fan and light domains report -1.
        double min = 0.0;
        switch (mEntity.type) {
            case INPUT_NUMBER:
                min = Math.round(((Number) mEntity.attributes.get("min", 0)).doubleValue());
                break;
            case CLIMATE:
                min = Math.round(((Number) mEntity.attributes.get("min_temp", 0)).doubleValue());
                break;
            case MEDIA_PLAYER:
                break;
            case COVER:
                break;
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    min = 0;
                } else if ("light".equals(mEntity.getDomain())) {
                    String attribute = "";
                    if (entity.attributes.has("attribute")) {
                        attribute = entity.attributes.getString("attribute");
                    }
                    // A null card attribute yields -1. A light attribute other than color_temp or
                    // brightness, including the empty default, keeps 0.
                    if (attribute == null) {
                        return -1;
                    }
                    switch (attribute) {
                        case "color_temp":
                            min = mEntity.attributes.getInt("min_mireds", 0);
                            break;
                        case "brightness":
                            min = 0;
                            break;
                        default:
                            return min;
                    }
                } else {
                    min = -1;
                }
                break;
            default:
                min = -1;
        }
        return min;
    }

    /**
     * get the maximum value supported by the entity depending on its type
     * @return the maximum value
     */
    private double getEntityMax() {
        // Upper bound of the slider range. MEDIA_PLAYER and COVER keep 100, matching the percent
        // scale that getEntityValue and setValue use.
        double max = 100.0;
        switch (mEntity.type) {
            case INPUT_NUMBER:
                max = Math.round(((Number) mEntity.attributes.get("max", 0)).doubleValue());
                break;
            case CLIMATE:
                max = Math.round(((Number) mEntity.attributes.get("max_temp", 0)).doubleValue());
                break;
            case MEDIA_PLAYER:
                break;
            case COVER:
                break;
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    List<String> list = mEntity.attributes.getList("speed_list", String.class);
                    // A fan without speed_list reports -1. Otherwise the top index is used, so
                    // four speeds give a range of 0..3.
                    if (list == null) {
                        return -1;
                    }
                    max = list.size() - 1;
                } else if ("light".equals(mEntity.getDomain())) {
                    String attribute = "";
                    if (entity.attributes.has("attribute")) {
                        attribute = entity.attributes.getString("attribute");
                    }
                    assert attribute != null;
                    // An empty attribute gets the same 255 limit as brightness and the colour
                    // channels, hue runs to 360, and an effect runs to the last index of
                    // effect_list, or 0 when there is none. Other attributes keep 100.
                    switch (attribute) {
                        case "color_temp":
                            max = mEntity.attributes.getInt("max_mireds", 100);
                            break;
                        case "":
                        case "brightness":
                        case "red":
                        case "green":
                        case "blue":
                            max = 255;
                            break;
                        case "effect":
                            if (!mEntity.attributes.has("effect_list")) {
                                return 0;
                            }
                            List<String> list = mEntity.attributes.getList("effect_list", String.class);
                            if (list == null) {
                                return 0;
                            }
                            max = list.size() - 1;
                            break;
                        case "hue":
                            max = 360;
                            break;
                        default:
                            return max;
                    }
                } else {
                    max = -1;
                }
                break;
            default:
                max = -1;
        }
        return max;
    }

    /**
     * set the selected value of the slider after the user release
     * @param value the selected value
     */
    private void setValue(int value) {
        // The value arrives already shifted back by mMin, so it is in entity units.
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "setValue: value = " + value + " entity = " + mEntity.toString());
        CustomValueRequest request = null;
        // Each type maps to its own domain, service and data key. INPUT_SELECT, covers whose
        // attribute is neither position nor tilt, and SWITCH entities outside the fan and light
        // domains leave request null, which is logged below.
        switch (mEntity.type) {
            case INPUT_NUMBER:
                request = new CustomValueRequest("input_number", "set_value", "value", value);
                break;
            case INPUT_SELECT:
                break;
            case CLIMATE:
                request = new CustomValueRequest("climate", "set_temperature", "temperature", value);
                break;
            case MEDIA_PLAYER:
                // The slider shows volume as a 0..100 percent; volume_level takes 0..1.
                request = new CustomValueRequest("media_player", "volume_set", "volume_level", value / 100.0);
                break;
            case COVER:
                String prop = "";
                if (entity.attributes.has("attribute")) {
                    prop = entity.attributes.getString("attribute");
                }
                switch (prop) {
                    case "position":
                        request = new CustomValueRequest("cover", "set_cover_position", "position", value);
                        break;
                    case "tilt":
                        request = new CustomValueRequest("cover", "set_cover_tilt_position", "tilt_position", value);
                        break;
                }
                break;
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    List<String> list = mEntity.attributes.getList("speed_list", String.class);
                    // Picks the speed at the released index of the current speed_list; this relies
                    // on that list matching the one used to set the slider range.
                    request = new CustomValueRequest("fan", "turn_on", "speed", list.get(value));
                } else if ("light".equals(mEntity.getDomain())) {
                    String prop2 = "";
                    if (entity.attributes.has("attribute")) {
                        prop2 = entity.attributes.getString("attribute");
                    }
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "setValue: light, attribute = " + prop2);

                    // An empty or missing attribute is treated as brightness, which matches
                    // getEntityMax giving 255 for the empty attribute.
                    if (TextUtils.isEmpty(prop2)) {
                        prop2 = "brightness";
                    }

                    switch (prop2) {
                        case "effect":
                            List<String> list = mEntity.attributes.getList("effect_list", String.class);
                            // The index is checked against the list size, so an out-of-range
                            // effect sends nothing.
                            if (list != null && list.size() > value) {
                                request = new CustomValueRequest("light", "turn_on", prop2, list.get(value));
                            }
                            break;
                        default:
                            int brightness = Math.round(value);
                            // Zero turns the light off with no data. Any other value turns it on
                            // with the attribute as the key, so color_temp 300 sends turn_on with
                            // color_temp 300.
                            boolean isOn = brightness != 0;
                            if (isOn) {
                                request = new CustomValueRequest("light", "turn_on", prop2, brightness);
                            } else {
                                request = new CustomValueRequest("light", "turn_off", null, 0);
                            }
                            break;
                    }
                }
        }
        // Requests are sent without a callback, so the views only change when onEntityUpdated
        // delivers new state.
        if (request != null) {
            mClient.send(request, null);
        } else {
            Log.e(TAG, "setValue: null request");
        }
    }

    /**
     * Check if the entity support a slider
     * @return boolean if it supports a slider
     */
    private boolean hasSlider() {
        // Defaults to true. An input_number is turned down only when its mode exists and is not
        // "slider", and a fan only when it lacks a speed attribute.
        switch (mEntity.type) {
            case INPUT_NUMBER:
                if (mEntity.attributes.has("mode")) {
                    return mEntity.attributes.getString("mode").equals("slider");
                }
                break;
            case COVER:
                String prop = "";
                if (entity.attributes.has("attribute")) {
                    prop = entity.attributes.getString("attribute");
                }
                switch (prop) {
                    case "position":
                        // Position is allowed when current_position exists or supported_features
                        // has bit 4. If neither holds, control falls into the tilt check below.
                        if (mEntity.attributes.has("current_position") || mEntity.attributes.has("supported_features") && (mEntity.attributes.getInt("supported_features") & 4) != 0) {
                            return true;
                        }
                    case "tilt":
                        // Tilt is allowed when current_tilt_position exists or supported_features
                        // has bit 1 << 7, which is 128.
                        return mEntity.attributes.has("current_tilt_position") || mEntity.attributes.has("supported_features") && (mEntity.attributes.getInt("supported_features") & (1 << 7)) != 0;
                    default:
                        return false;
                }
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    return mEntity.attributes.has("speed");
                }
                break;
        }
        return true;
    }

    /**
     * check if the entity supports a toggle
     * @return boolean if the entity supports a toggle
     */
    private boolean hasToggle() {
        // Every type is assumed to support on/off except the four listed here, which have no
        // switch in this row.
        boolean toggle = true;
        switch (mEntity.type) {
            case INPUT_NUMBER:
            case INPUT_SELECT:
            case COVER:
            case MEDIA_PLAYER:
                toggle = false;
                break;
        }
        return toggle;
    }

    /**
     * Check if the entity is considered to be off
     * @return true if the entity is off
     */
    private boolean isEntityOff() {
        boolean isOff = false;
        // Covers and the input types are never treated as off. Climate is off only when its state
        // is "off". Media players and switches compare their state with what HassUtils.getOnState
        // returns when passed false.
        switch (mEntity.type) {
            case COVER:
                break;
            case INPUT_NUMBER:
                break;
            case INPUT_SELECT:
                break;
            case CLIMATE:
                isOff = mEntity.getCurrentState().equals("off");
                break;
            case MEDIA_PLAYER:
            case SWITCH:
                isOff = mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, false));
                break;
        }
        return isOff;
    }

    /**
     * A service request aimed at mEntity, so mEntity must be set before any request is built. Data
     * is added only under a non-empty key, so a null key sends just the domain, service and entity
     * id.
     */
    private class CustomValueRequest extends ServiceRequest {
        CustomValueRequest(String domain, String service, String valueKey, double value) {
            super(domain, service, mEntity.id);
            if (!TextUtils.isEmpty(valueKey))
                this.data.put(valueKey, value);
        }

        /**
         * String overload used where a list item, such as a fan speed or light effect, is sent as
         * the value.
         */
        CustomValueRequest(String domain, String service, String valueKey, String value) {
            super(domain, service, mEntity.id);
            if (!TextUtils.isEmpty(valueKey))
                this.data.put(valueKey, value);
        }
    }
}
