/*
 * Fills a weather card from one entity: a status phrase, the temperature with its unit from shared
 * settings, humidity, wind and pressure lines, an icon loaded asynchronously and up to five
 * forecast slots. updateViews drives the whole pass, uses entity, mContext, name and logo from the
 * superclass, and calls updateForecastItems last. Attribute values pass through
 * getWeatherAttribute, which turns anything missing or unreadable into an empty string.
 * getMeasureUnit derives every unit from the single length setting.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DarkSkyHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(DarkSkyHolder.class);

    /**
     * Status, temperature and unit views are null-checked in updateViews, so a layout may omit
     * them; the three detail views below are used without a check and must exist.
     */
    private TextView mStatusView;
    private TextView mTemperatureView;
    private TextView mMeasurementView;

    private static final String HUMIDITY = "humidity";
    private final TextView mHumidityView;

    private static final String PRESSURE = "pressure";
    private final TextView mPressureView;

    private static final String WIND_SPEED = "wind_speed";
    private final TextView mWindSpeedView;

    public DarkSkyHolder(View itemView) {
        super(itemView);

        mStatusView = itemView.findViewById(R.id.viewStatus);
        mTemperatureView = itemView.findViewById(R.id.temperatureView);
        mMeasurementView = itemView.findViewById(R.id.measurementView);

        mHumidityView = itemView.findViewById(R.id.humidityView);
        mPressureView = itemView.findViewById(R.id.pressureView);
        mWindSpeedView = itemView.findViewById(R.id.windView);

        LinearLayout content = itemView.findViewById(R.id.content);
        // The lambda reads entity at click time, so the dialog always shows the entity bound at
        // that moment.
        content.setOnClickListener(v ->
                new AdvEntityInfoDialog(entity, mContext).show());
    }


    /**
     * Strings are returned as they are and other values go through String.valueOf, so a numeric
     * 65.0 becomes "65.0". An absent key, a null value or any exception gives "", which leaves
     * only label and unit in the lines built from it.
     */
    private String getWeatherAttribute(String attribute) {
        try {
            if (!entity.attributes.has(attribute))
                return "";

            Object o = entity.attributes.get(attribute);
            if (o == null)
                return "";

            return o instanceof String ? (String) o : String.valueOf(o);
        }
        catch (Exception e) {
            Log.e(TAG, "getWeatherAttribute: attribute = " + attribute + " exception = " + e.toString());
            return "";
        }
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        if (entity == null) {
            Log.e(TAG, "updateViews: null child weather item");
            return;
        }

        // Each line is label, space, value and unit. The wind unit is the length setting plus
        // "/h", so with the default "km" a speed of 12 reads "12 km/h". validateTextViewScroll
        // runs after each setText so it sees the final text.
        mHumidityView.setText(mContext.getResources().getText(R.string.humidity_text) + " " +
                getWeatherAttribute(HUMIDITY) + " %");
        Utils.validateTextViewScroll(mHumidityView);
        mWindSpeedView.setText(mContext.getResources().getText(R.string.wind_speed_text) + " " +
                getWeatherAttribute(WIND_SPEED) + " " + getMeasureUnit("length") + "/h");
        Utils.validateTextViewScroll(mWindSpeedView);
        mPressureView.setText(mContext.getResources().getText(R.string.air_pressure_text) + " " +
                getWeatherAttribute(PRESSURE) + " " + getMeasureUnit("air_pressure"));
        Utils.validateTextViewScroll(mPressureView);


        if (name != null) {
            String friendlyName = entity.getFriendlyName();
            name.setText(" " + friendlyName);
        }
        else
            Log.e(TAG, "updateViews: null name view");

        if (mStatusView != null) {
            String status = getWeatherStatus();
            mStatusView.setText(status);
        }

        if (mTemperatureView != null) {
            String temperature = getWeatherAttribute("temperature");
            mTemperatureView.setText(temperature);
        }

        if (mMeasurementView != null) {
            // The stored unit string is used as is, with the degree-Celsius sign as default, and
            // the same setting labels every forecast temperature.
            String measurement = Utils.getSharedStringValue(mContext,
                    "SETTING_KEY_UNIT_TEMPERATURE", "\u00B0C");
            mMeasurementView.setText(measurement);
        }

        if (logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                // The drawable arrives in a callback, so updateColor runs only after the image is
                // set; an exception while starting the lookup is printed and no image is set.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, image -> {
                    logo.setImageDrawable(image);
                    updateColor(entity);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateForecastItems();
    }

    /**
     * A string "datetime" is parsed with yyyy-MM-dd'T'HH:mm:ss in the default time zone, ignoring
     * trailing text such as a zone offset; any other value is read as epoch milliseconds. "HH a"
     * gives a 24-hour hour plus AM/PM marker, so 15:00 reads "15 PM"; any failure gives "".
     */
    private String getForecastHour(JSONObject item) {
        try {
            Date date;
            if (item.get("datetime") instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                date = simpleDateFormat.parse(item.getString("datetime"));
            } else {
                date = new Date();
                date.setTime(Long.valueOf(item.getLong("datetime")));
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH a");
            return simpleDateFormat.format(date);
        }
        catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
        }
        return "";
    }

    /**
     * Parses like getForecastHour but formats with "EE", the short weekday name in the default
     * locale; failures give "".
     */
    private String getForecastDay(JSONObject item) {
        try {
            Date date;
            if (item.get("datetime") instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                date = simpleDateFormat.parse(item.getString("datetime"));
            } else {
                date = new Date();
                date.setTime(Long.valueOf(item.getLong("datetime")));
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE");
            return simpleDateFormat.format(date);
        }
        catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
        }
        return "";
    }

    /**
     * Views are found by resource name, so the layout must define forecastLayout1 to 5 and
     * matching forecastTemp, forecastLogo, forecastHour and forecastDay ids. Entry i - 1 feeds
     * slot i, and slots without an entry are hidden: with three entries, slots 4 and 5 are GONE.
     */
    private void updateForecastItems() {
        JSONArray array = null;
        try {
            // Any failure, including a missing attribute, leaves array null and hides all five
            // slots.
            array = entity.attributes.getJsonArray("forecast").toStockJson();
        }
        catch (Exception e) {
            Log.e(TAG, "updateForecastItems: exception = " + e.toString());
        }

        for (int i = 1; i <= 5; i++) {
            JSONObject forecastItem = null;
            if (array != null && i - 1 < array.length()) {
                try {
                    forecastItem = array.getJSONObject(i - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LinearLayout layout = itemView.findViewById(mContext.getResources().getIdentifier(
                    "forecastLayout" + i, "id", mContext.getPackageName()));
            if (forecastItem == null) {
                layout.setVisibility(View.GONE);
                continue;
            }
            // Visibility is reset because a reused holder may have hidden this slot for an entity
            // with fewer entries.
            layout.setVisibility(View.VISIBLE);

            //Forecast temp
            TextView forecastTemp = itemView.findViewById(mContext.getResources().getIdentifier(
                    "forecastTemp" + i, "id", mContext.getPackageName()));
            try {
                // A missing "temperature" key leaves the slot's previous text.
                String temperatureText = forecastItem.get("temperature").toString() + " "
                        + Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00B0C");
                forecastTemp.setText(temperatureText);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            //Forecast image
            ImageView forecastLogo = itemView.findViewById(mContext.getResources().getIdentifier(
                    "forecastLogo" + i, "id", mContext.getPackageName()));

            String forecastLogoName = null;
            try {
                // A missing "condition" leaves forecastLogoName null.
                forecastLogoName = getCardImage(forecastItem.getString("condition"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String fl = forecastLogoName;
            String link = ImageUtils.getInstance(mContext).getMDIImageLink(fl);
            try {
                // The icon is set and tinted with the theme's off color only when a drawable
                // arrives; null keeps what the slot showed before.
                ImageUtils.getInstance(mContext).getEntityDrawable(fl, link, d -> {
                    if (d != null) {
                        forecastLogo.setImageDrawable(d);
                        forecastLogo.setColorFilter(Utils.getColorFilter(
                                Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView forecastHour = itemView.findViewById(mContext.getResources().getIdentifier(
                    "forecastHour" + i, "id", mContext.getPackageName()));
            forecastHour.setText(getForecastHour(forecastItem));

            TextView forecastDay = itemView.findViewById(mContext.getResources().getIdentifier(
                    "forecastDay" + i, "id", mContext.getPackageName()));
            forecastDay.setText(getForecastDay(forecastItem));
        }
    }

    /**
     * Most icon names mirror the condition, but "partlycloudy" maps to weather-partly-cloudy and
     * "clear-night" to weather-night; unknown conditions share the snowy icon.
     */
    private String getCardImage(String id) {
        switch (id) {
            case "clear-night":
                return "mdi:weather-night";
            case "cloudy":
                return "mdi:weather-cloudy";
            case "fog":
                return "mdi:weather-fog";
            case "hail":
                return "mdi:weather-hail";
            case "lightning-rainy":
                return "mdi:weather-lightning-rainy";
            case "rainy":
                return "mdi:weather-rainy";
            case "snowy-rainy":
                return "mdi:weather-snowy-rainy";
            case "partlycloudy":
                return "mdi:weather-partly-cloudy";
            case "pouring":
                return "mdi:weather-pouring";
            case "lightning":
                return "mdi:weather-lightning";
            case "windy":
                return "mdi:weather-windy";
            case "windy-variant":
                return "mdi:weather-windy-variant";
            case "sunny":
                return "mdi:weather-sunny";
            case "snowy":
            default:
                return "mdi:weather-snowy";
        }
    }

    /**
     * With the setting "km" (the default), air_pressure gives hPa and precipitation mm; any other
     * setting gives inHg and in. "length" returns the setting itself and unknown types give "".
     */
    private String getMeasureUnit(String type) {
        String units = Utils.getSharedStringValue(mContext,
                "SETTING_KEY_UNIT_LENGTH", "km");
        switch (type) {
            case "air_pressure":
                return units.equals("km") ? "hPa" : "inHg";
            case "length":
                return units;
            case "precipitation":
                return units.equals("km") ? "mm" : "in";
            default:
                return "";
        }
    }

    /**
     * Both windy states read "Windy"; any other state leaves the status empty.
     */
    private String getWeatherStatus() {
        switch (entity.getCurrentState()) {
            case "clear-night": return "Clear, night";
            case "cloudy": return "Cloudy";
            case "fog": return "Fog";
            case "hail": return "Hail";
            case "lightning": return "Lightning";
            case "lightning-rainy": return "Lightning, rainy";
            case "partlycloudy": return "Partly cloudy";
            case "pouring": return "Pouring";
            case "rainy": return "Rainy";
            case "snowy": return "Snowy";
            case "snowy-rainy": return "Snowy, rainy";
            case "sunny": return "Sunny";
            case "windy": case "windy-variant": return "Windy";
            default: return "";
        }
    }
}
