/*
 * Controls a light from a card configured by a JSON string in the card's "card_options" attribute.
 * updateViews parses that JSON and resolves the child light once. It then shows the header and the
 * on/off switch, plus only those brightness, colour-temperature, effects and colour-picker
 * controls that the light's supported_features bits and attributes allow. User input becomes
 * requests sent through the client: toggle, RGB colour, brightness and colour temperature on
 * finger lift, and effect selection through the two inner ServiceRequest subclasses.
 * onEntityUpdated swaps in newer states of the same light and redraws.
 */
package com.zenmedor.ariela.view.customcards;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.colorpicker.ColorPickerView;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightEntityCardHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LightEntityCardHolder.class);
    private TextView mName;
    private Switch mStateSwitch;
    private ColorPickerView mColorPicker;
    private SeekBar mColorTempSlider, mBrightnessSlider;
    private RelativeLayout mColorTempLayout, mLayoutBrightness;
    private LinearLayout mEffectsLayout;
    private ImageView mImageColorTemp, mImageBrightness;
    /**
     * The controlled light. It is looked up once from the JSON "entity" key, and after that it
     * changes only through onEntityUpdated with a matching id.
     */
    private Entity mChildEntity;
    /**
     * The parsed card_options, built on the first updateViews and reused afterwards. While it is
     * null (attribute missing or JSON invalid), updateViews stops before drawing anything.
     */
    private JSONObject mJSONObject;

    private View mView;

    /**
     * Assigned the first time an effects list is bound. Once it is non-null, later updateViews
     * calls take the logging branch instead of rebuilding the adapter.
     */
    private NiceSpinner mEffectsSpinner;


    public LightEntityCardHolder(View v) {
        super(v);
        mView = v;
        mName = (TextView) v.findViewById(R.id.name);
        mColorTempLayout = (RelativeLayout) v.findViewById(R.id.layout_color_temp);
        mLayoutBrightness = (RelativeLayout) v.findViewById(R.id.layout_brightness);
        mBrightnessSlider = (SeekBar) v.findViewById(R.id.brightness_slider);
        mEffectsLayout = (LinearLayout) v.findViewById(R.id.effects_layout);
        mColorPicker = (ColorPickerView) v.findViewById(R.id.colorPickerView);
        mColorTempSlider = (SeekBar) v.findViewById(R.id.color_temp_slider);

        mImageColorTemp = (ImageView) v.findViewById(R.id.imageColortemp);

        mImageBrightness = (ImageView) v.findViewById(R.id.imageBrightness);

        // Each colour the picker reports is sent at once as red, green and blue, with alpha
        // dropped. For example, 0xFF3366CC sends r 51, g 102, b 204.
        mColorPicker.addOnColorChangedListener(selectedColor -> {
            if (mChildEntity == null) {
                Log.e(TAG, "onColorChanged: null child entity");
                return;
            }
            int r = Color.red(selectedColor);
            int g = Color.green(selectedColor);
            int b = Color.blue(selectedColor);
            mClient.send(new ToggleRequest(mChildEntity, r, g, b), null);
        });

        mStateSwitch = (Switch) v.findViewById(R.id.state_switch);
        mStateSwitch.setOnClickListener(vMain -> {
            if (mChildEntity == null) {
                Log.e(TAG, "onClick: null child entity");
                return;
            }
            // By the time onClick runs, the Switch has already flipped, so isChecked() is the
            // state the user asked for.
            send(new ToggleRequest(mChildEntity, mStateSwitch.isChecked()), null);
            this.vibrateUI();
        });
        // Brightness is sent only on ACTION_UP, so a drag does not send a request for every step.
        // Returning false lets the SeekBar keep handling the touch.
        mBrightnessSlider.setOnTouchListener((v1, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mChildEntity == null) {
                    Log.e(TAG, "ACTION_UP: null child entity");
                    return false;
                }
                mClient.send(new ToggleRequest(mChildEntity, mBrightnessSlider.getProgress()), null);
            }
            return false;
        });
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (mChildEntity == null) {
            Log.e(TAG, "onEntityUpdated: null mEntity");
            return;
        }
        // Only updates for the same entity id replace the cached light and trigger a redraw.
        if (mChildEntity.id.equals(entity.id)) {
            mChildEntity = entity;
            updateViews();
        }
    }

    @Override
    protected void updateViews() {
        if (mJSONObject == null) {
            try {
                mJSONObject = new JSONObject(entity.attributes.getString("card_options"));
            } catch (JSONException e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
        if (mJSONObject == null) {
            Log.e(TAG, "updateViews: null object");
            return;
        }
        // lets' retrieve child entity from json
        if (mChildEntity == null) {
            // The child id comes from the JSON "entity" key. An empty or missing id skips the
            // lookup, and the null check below then stops the redraw.
            String childEntityID = getJSONString(mJSONObject, "entity", "");
            if (!TextUtils.isEmpty(childEntityID)) {
                mChildEntity = mClient.getEntityById(childEntityID);
            }
        }
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child entity");
            return;
        }
        if (mName != null) {
            // A non-empty JSON "header" overrides the friendly name.
            String entityName = getJSONString(mJSONObject, "header", "");
            if (TextUtils.isEmpty(entityName)) {
                entityName = mChildEntity.getFriendlyName();
            }
            mName.setText(entityName);
        }
        // The switch is on only when the current state equals the on-state string that HassUtils
        // reports for this entity.
        boolean state = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));
        mStateSwitch.setChecked(state);

        // For example, supported_features 19 (16+2+1) enables colour, colour temperature and
        // brightness, while 1 enables brightness only.
        int supported_features = mChildEntity.attributes.getInt("supported_features");
        // feature bits: 1 = brightness, 2 = color temperature, 16 = color
        boolean hasBrightness = (supported_features & 1) == 1;
        boolean hasColor = (supported_features & 16) == 16;
        boolean hasColorTemp = (supported_features & 2) == 2;
        if (mChildEntity.attributes.has("effect_list")) {
            List<String> effectsList = mChildEntity.attributes.getList("effect_list", String.class);
            // The list is bound only once and only when it is non-empty. A missing, empty or
            // already-bound list just logs.
            if (effectsList == null || mEffectsSpinner != null || effectsList.isEmpty()) {
                Log.e(TAG, "initBrightnessControl: failed to retrieve effects list");
            } else {
                ArrayAdapter<Object> adapter = new ArrayAdapter<>(this.mContext, R.layout.support_simple_spinner_dropdown_item, effectsList.toArray());
                mEffectsSpinner = (NiceSpinner) mView.findViewById(R.id.effects_spinner);
                mEffectsSpinner.setAdapter(adapter);
                mEffectsSpinner.setOnSpinnerItemSelectedListener((parent, view, pos, id) -> {
                    // Selecting an effect sends light.turn_on with the effect name at the chosen
                    // position.
                    mClient.send(new LightEffectRequest(mChildEntity.id, effectsList.get(pos)), null);
                });
            }
        } else {
            mEffectsLayout.setVisibility(View.GONE);
        }
        if (hasBrightness) {

            try {
                // Brightness defaults to 0 when absent. Casting to Number accepts both integer and
                // decimal values, and any failure is logged and leaves the slider where it was.
                mBrightnessSlider.setProgress(((Number) mChildEntity.attributes.get("brightness", 0)).intValue());
            } catch (Exception e) {
                Log.e(TAG, "initBrightnessControl: exception = " + e.toString());
            }
            loadImageView(getJSONString(mJSONObject, "brightness_icon", "weather-sunny"), mImageBrightness);
        } else {
            mLayoutBrightness.setVisibility(View.GONE);
        }
        if (hasColorTemp) {
            // The SeekBar range starts at zero, so it is shifted by min_mireds. For example, min
            // 153, max 500 and color_temp 300 give max 347 and progress 147, and on lift 147 + 153
            // = 300 mireds is sent.
            int minMireds = 0;
            try {
                minMireds = mChildEntity.attributes.getInt("min_mireds");
                mColorTempSlider.setMax(mChildEntity.attributes.getInt("max_mireds") - minMireds);
                mColorTempSlider.setProgress(mChildEntity.attributes.getInt("color_temp") - minMireds);
            } catch (Exception e) {
                Log.e(TAG, "initBrightnessControl: exception = " + e.toString());
            }
            // Effectively final copy for the lambda. If reading min_mireds threw, it stays 0 and
            // the slider value is sent unshifted.
            int finalMinMireds = minMireds;
            // Each updateViews installs a new listener, replacing the previous one along with its
            // captured offset.
            mColorTempSlider.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mClient.send(new ColorTempRequest(mChildEntity.id, mColorTempSlider.getProgress() + finalMinMireds), null);
                    // Returning false on lift lets the SeekBar still handle the touch.
                    return false;
                }
                return false;
            });
            loadImageView(getJSONString(mJSONObject, "temperature_icon", "thermometer"), mImageColorTemp);
        } else {
            mColorTempLayout.setVisibility(View.GONE);
        }
        // The colour picker is the only control here whose visibility is set in both directions on
        // every redraw.
        mColorPicker.setVisibility(hasColor ? View.VISIBLE : View.GONE);

    }

    /**
     * Prefixes "mdi:" when it is missing, so "weather-sunny" becomes "mdi:weather-sunny". The link
     * is built from the prefixed name and the drawable is loaded under the bare name. The drawable
     * is set asynchronously, and only when it is non-null.
     */
    private void loadImageView(String icon, ImageView img) {
        // format icon name so that it is 100% mdi
        if (!icon.startsWith("mdi:")) {
            icon = "mdi:" + icon;
        }
        String iconName = icon.substring(4);
        String imageURL = ImageUtils.getInstance(mContext).getMDIImageLink(icon);
        Log.e(TAG, "imageURL = " + imageURL);
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(iconName, imageURL, d -> {
                if (d != null) img.setImageDrawable(d);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns defVal when the key is absent or getString throws.
     */
    private String getJSONString(JSONObject object, String what, String defVal) {
        if (!object.has(what)) {
            return defVal;
        }
        try {
            return object.getString(what);
        } catch (JSONException e) {
            Log.e(TAG, "getJSONString: exception = " + e.toString());
        }
        return defVal;
    }


    /**
     * Service call light.turn_on for the given entity, with the chosen effect name in the request
     * data.
     */
    private class LightEffectRequest extends ServiceRequest {

        LightEffectRequest(String entityId, String effect) {
            super("light", "turn_on", entityId);
            data.put("effect", effect);
        }
    }

    /**
     * Service call light.turn_on carrying the absolute colour temperature in mireds, already
     * shifted back by min_mireds.
     */
    private class ColorTempRequest extends ServiceRequest {

        ColorTempRequest(String entityId, int colorTemp) {
            super("light", "turn_on", entityId);
            data.put("color_temp", colorTemp);
        }
    }

}
