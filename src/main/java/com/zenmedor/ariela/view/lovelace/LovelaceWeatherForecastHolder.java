/*
 * Renders a weather card from a separate weather entity that the card names in its "entity"
 * attribute. updateViews looks that entity up and caches it in mChildEntity, then fills humidity,
 * wind, pressure, temperature, status text and the condition icon. It finishes by filling up to
 * five forecast slots from the entity's "forecast" array. onEntityUpdated swaps in a fresh copy of
 * the same entity and redraws. Units come from shared settings: a temperature unit string, and a
 * length unit that also decides the pressure unit.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceWeatherForecastHolder extends LovelaceGroupViewHolder {
	private static final String TAG = Utils.makeTAG(LovelaceWeatherForecastHolder.class);
	private static final String WIND_SPEED = "wind_speed";
	private static final String HUMIDITY = "humidity";
	private static final String PRESSURE = "pressure";
	private final TextView mHumidityView;
	private final TextView mPressureView;
	private final TextView mWindSpeedView;
	/**
	 * Weather entity the card points to. It stays null until resolved, and updateViews draws
	 * nothing while it is null.
	 */
	private Entity mChildEntity;
	private TextView mMeasurementView;
	private TextView mTemperatureView;
	private TextView mStatusView;

	public LovelaceWeatherForecastHolder(View itemView) {

		super(itemView);
		mStatusView = (TextView) itemView.findViewById(R.id.viewStatus);
		mTemperatureView = (TextView) itemView.findViewById(R.id.temperatureView);
		mMeasurementView = (TextView) itemView.findViewById(R.id.measurementView);
		mHumidityView = (TextView) itemView.findViewById(R.id.humidityView);
		mPressureView = (TextView) itemView.findViewById(R.id.pressureView);
		mWindSpeedView = (TextView) itemView.findViewById(R.id.windView);
	}

	/**
	 * Returns a child attribute as text: strings as they are, other values through String.valueOf
	 * (65 gives "65"). It returns "" when the key is absent, the value is null or the lookup
	 * throws, including when mChildEntity is still null.
	 */
	private String getWeatherAttribute(String attribute) {
		try {
			if (mChildEntity.attributes.has(attribute)) {
				Object val = mChildEntity.attributes.get(attribute);
				if (val == null) {
					return "";
				}
				if (val instanceof String) {
					return (String) mChildEntity.attributes.get(attribute);
				} else {
					return String.valueOf(mChildEntity.attributes.get(attribute));
				}
			} else {
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, "getWeatherAttribute: attribute = " + attribute + " exception = " + e.toString());
			return "";
		}
	}

	@Override
	protected void updateViews() {
		if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
		try {
			// The lookup runs only while no child is cached, so a failed lookup is tried again on
			// the next call; later changes arrive through onEntityUpdated.
			if (mChildEntity == null) {
				String entityId = (String) entity.attributes.get("entity");
				mChildEntity = ServiceClient.getInstance(mContext).getEntities().get(entityId);
				if (mChildEntity != null) {
					// The card's own icon attribute follows the child's current condition state.
					entity.attributes.put("icon", getCardImage(mChildEntity.getCurrentState()));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateViews: exception = " + e.toString());
		}
		// Without the child there is nothing to show, so the views keep whatever they showed
		// before.
		if (mChildEntity == null) {
			Log.e(TAG, "updateViews: null child weather item");
			return;
		}
		mHumidityView.setText(mContext.getResources().getText(R.string.humidity_text) + " " + getWeatherAttribute(HUMIDITY) + " %");
		Utils.validateTextViewScroll(mHumidityView);
		// The wind unit is the length setting with "/h" added, so "km" gives "km/h".
		mWindSpeedView.setText(mContext.getResources().getText(R.string.wind_speed_text) + " " + getWeatherAttribute(WIND_SPEED) + " " + getMeasureUnit("length") + "/h");
		Utils.validateTextViewScroll(mWindSpeedView);
		mPressureView.setText(mContext.getResources().getText(R.string.air_pressure_text) + " " + getWeatherAttribute(PRESSURE) + " " + getMeasureUnit("air_pressure"));
		Utils.validateTextViewScroll(mPressureView);
		if (name != null) {
			String label = entity.attributes.getString("name");
			// A non-empty "name" on the card overrides the weather entity's friendly name.
			String friendly_name = TextUtils.isEmpty(label) ? mChildEntity.getFriendlyName() : label;
			name.setText(" " + friendly_name);
		} else Log.e(TAG, "updateViews: null name view");
		if (mStatusView != null) {
			mStatusView.setText(getWeatherStatus());
		}
		if (mTemperatureView != null) {
			mTemperatureView.setText(getWeatherAttribute("temperature"));
		}
		if (mMeasurementView != null) {
			mMeasurementView.setText(Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C"));
		}
		if (logo != null) {
			// The icon is written onto the child entity so getEntityDrawable resolves the
			// condition icon for it. The callback then recolours using the card entity.
			mChildEntity.attributes.put("icon", getCardImage(mChildEntity.getCurrentState()));
			try {
				ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity, iconImage -> {
					logo.setImageDrawable(iconImage);
					updateColor(entity);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateForecastItems();
	}

	@Override
	public void onEntityUpdated(Entity entity_updated) {
		if (entity == null) {
			Log.e(TAG, "onEntityUpdated: null entity");
			return;
		}
		if (entity_updated == null) {
			Log.e(TAG, "onEntityUpdated: null entity_updated");
			return;
		}
		String childEntityId = (String) entity.attributes.get("entity");
		// Updates for any other entity id are ignored.
		if (TextUtils.equals(childEntityId, entity_updated.id)) {
			mChildEntity = entity_updated;
			if (mChildEntity != null) {
				entity.attributes.put("icon", getCardImage(mChildEntity.getCurrentState()));
				updateViews(); //to set icon
			}
		}
	}

	/**
	 * Accepts "datetime" as either an ISO-like string, with or without a UTC offset, or epoch
	 * milliseconds, and renders it as hour plus AM/PM marker, e.g. "14 PM"; returns "" on any
	 * parse failure.
	 */
	private String getForecastHour(JSONObject jsonObject) {
		try {
			Date date;
			if (jsonObject.get("datetime") instanceof String) {
				String timestamp = jsonObject.getString("datetime");
				// A trailing UTC offset (after an optional fraction) sets the zone the time is read
				// in; without one the time is read in the device's default zone.
				SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// Worked case: a tail of ".123+02:00" after the 19 date-time characters loses its
				// fraction, leaving "+02:00", which parses in GMT+02:00. A tail of "Z" becomes
				// "+00:00".
				String zone = timestamp.length() > 19 ? timestamp.substring(19).replaceFirst("^\\.\\d+", "") : "";
				if (zone.equals("Z")) zone = "+00:00";
				// The pattern also accepts "+0200". Any other tail leaves the default zone, and
				// parse reads only the leading date-time part.
				if (zone.matches("[+-]\\d{2}:?\\d{2}")) sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
				date = sourceFormat.parse(timestamp);
			} else {
				// Non-string values are read as epoch milliseconds through getLong.
				date = new Date();
				long value = jsonObject.getLong("datetime");
				date.setTime(value);
			}
			// The hour uses the 24-hour field next to the AM/PM marker and is formatted in the
			// device's default zone.
			SimpleDateFormat formatter = new SimpleDateFormat("HH a");
			return formatter.format(date);
		} catch (Exception e) {
			Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
			return "";
		}
	}

	/**
	 * Parses "datetime" exactly as getForecastHour does, but returns the short weekday name in the
	 * default locale, or "" when parsing fails.
	 */
	private String getForecastDay(JSONObject jsonObject) {
		try {
			Date date;
			if (jsonObject.get("datetime") instanceof String) {
				String timestamp = jsonObject.getString("datetime");
				SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				String zone = timestamp.length() > 19 ? timestamp.substring(19).replaceFirst("^\\.\\d+", "") : "";
				if (zone.equals("Z")) zone = "+00:00";
				if (zone.matches("[+-]\\d{2}:?\\d{2}")) sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
				date = sourceFormat.parse(timestamp);
			} else {
				date = new Date();
				long value = jsonObject.getLong("datetime");
				date.setTime(value);
			}
			SimpleDateFormat formatter = new SimpleDateFormat("EE");
			return formatter.format(date);
		} catch (Exception e) {
			Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
			return "";
		}
	}

	/**
	 * Fills forecast slots 1 to 5 from the first five entries of the child's "forecast" array and
	 * hides slots that have no entry.
	 */
	private void updateForecastItems() {
		JSONArray forecastData = null;
		try {
			// If "forecast" is missing or cannot be converted, forecastData stays null and all
			// five slots are hidden.
			forecastData = mChildEntity.attributes.getJsonArray("forecast").toStockJson();
		} catch (Exception e) {
			Log.e(TAG, "updateForecastItems: exception = " + e.toString());
		}
		// Slot n shows array index n-1, so entries after the fifth are never shown.
		for (int forecastIndex = 1; forecastIndex <= 5; forecastIndex++) {
			JSONObject currentItem = null;
			if (forecastData != null && forecastIndex - 1 < forecastData.length()) {
				try {
					currentItem = forecastData.getJSONObject(forecastIndex - 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Each view id is built from a name and the slot number, such as "forecastLayout3", so
			// the layout must define every slot from 1 to 5.
			LinearLayout layout = (LinearLayout) itemView.findViewById(mContext.getResources().getIdentifier("forecastLayout" + forecastIndex, "id", mContext.getPackageName()));
			if (currentItem == null) {
				// A three-entry forecast shows slots 1 to 3 and hides slots 4 and 5.
				layout.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.VISIBLE);
				TextView textView1 = (TextView) itemView.findViewById(mContext.getResources().getIdentifier("forecastTemp" + forecastIndex, "id", mContext.getPackageName()));
				try {
					textView1.setText(currentItem.get("temperature").toString() + " " + Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ImageView imageView = (ImageView) itemView.findViewById(mContext.getResources().getIdentifier("forecastLogo" + forecastIndex, "id", mContext.getPackageName()));
				String logo_name = null;
				try {
					logo_name = getCardImage(currentItem.getString("condition"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String url = ImageUtils.getInstance(mContext).getMDIImageLink(logo_name);
				try {
					ImageUtils.getInstance(mContext).getEntityDrawable(logo_name, url, iconImage -> {
						if (iconImage != null) {
							imageView.setImageDrawable(iconImage);
							// Forecast icons are tinted with the theme's sensor_tint_off colour. A
							// null drawable leaves the previous image in place.
							imageView.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				TextView textView2 = (TextView) itemView.findViewById(mContext.getResources().getIdentifier("forecastHour" + forecastIndex, "id", mContext.getPackageName()));
				textView2.setText(getForecastHour(currentItem));
				TextView textView3 = (TextView) itemView.findViewById(mContext.getResources().getIdentifier("forecastDay" + forecastIndex, "id", mContext.getPackageName()));
				textView3.setText(getForecastDay(currentItem));
			}

		}
	}

	/**
	 * Maps a condition state to an icon name. For example, "partlycloudy" gives
	 * "mdi:weather-partly-cloudy".
	 */
	private String getCardImage(String status) {
		// unknown states fall back to the snowy icon
		String forecast_image = "mdi:weather-snowy";
		switch (status) {
			case "clear-night":
				forecast_image = "mdi:weather-night";
				break;
			case "cloudy":
				forecast_image = "mdi:weather-cloudy";
				break;
			case "fog":
				forecast_image = "mdi:weather-fog";
				break;
			case "hail":
				forecast_image = "mdi:weather-hail";
				break;
			case "lightning":
				forecast_image = "mdi:weather-lightning";
				break;
			case "lightning-rainy":
				forecast_image = "mdi:weather-lightning-rainy";
				break;
			case "partlycloudy":
				forecast_image = "mdi:weather-partly-cloudy";
				break;
			case "pouring":
				forecast_image = "mdi:weather-pouring";
				break;
			case "rainy":
				forecast_image = "mdi:weather-rainy";
				break;
			case "snowy":
				forecast_image = "mdi:weather-snowy";
				break;
			case "snowy-rainy":
				forecast_image = "mdi:weather-snowy-rainy";
				break;
			case "sunny":
				forecast_image = "mdi:weather-sunny";
				break;
			case "windy":
				forecast_image = "mdi:weather-windy";
				break;
			case "windy-variant":
				forecast_image = "mdi:weather-windy-variant";
				break;
		}

		return forecast_image;
	}

	/**
	 * The length setting, "km" by default, picks the unit family: "km" gives hPa and mm, and any
	 * other value gives inHg and in. "length" returns the setting itself, and unknown types give
	 * "".
	 */
	private String getMeasureUnit(String attributeType) {
		String unit = Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_LENGTH", "km");
		switch (attributeType) {
			case "length":
				return unit;
			case "air_pressure":
				return unit.equals("km") ? "hPa" : "inHg";
			case "precipitation":
				return unit.equals("km") ? "mm" : "in";
			default:
				return "";
		}

	}

	/**
	 * Maps the child's state to an English label. "windy" and "windy-variant" both give "Windy",
	 * and unknown states give "".
	 */
	private String getWeatherStatus() {
		String current_weather = "";
		switch (mChildEntity.getCurrentState()) {
			case "clear-night":
				current_weather = "Clear, night";
				break;
			case "cloudy":
				current_weather = "Cloudy";
				break;
			case "fog":
				current_weather = "Fog";
				break;
			case "hail":
				current_weather = "Hail";
				break;
			case "lightning":
				current_weather = "Lightning";
				break;
			case "lightning-rainy":
				current_weather = "Lightning, rainy";
				break;
			case "partlycloudy":
				current_weather = "Partly cloudy";
				break;
			case "pouring":
				current_weather = "Pouring";
				break;
			case "rainy":
				current_weather = "Rainy";
				break;
			case "snowy":
				current_weather = "Snowy";
				break;
			case "snowy-rainy":
				current_weather = "Snowy, rainy";
				break;
			case "sunny":
				current_weather = "Sunny";
				break;
			case "windy":
			case "windy-variant":
				current_weather = "Windy";
				break;
		}
		return current_weather;
	}
}
