/*
 * Reports battery level and details as a percentage sensor by listening for the system
 * battery-changed broadcast. The constructor registers the MQTT sensor and its attribute names
 * when that setting is on, then registers an inner receiver. Each broadcast becomes a JSON object
 * with text labels for status, plug type and health, plus an MDI icon chosen from the level and
 * the charging state, and is handed to updateSensor. cleanup unregisters the receiver, and
 * registerMobileApi is the static registration for the mobile-app path.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatterySensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(BatterySensor.class);

    private static final String SENSOR_ID = "_battery";
    private static final String SENSOR_UOM = "%";
    private static final String SENSOR_ICON = "mdi:battery";
    private static final int SENSOR_CLASS = 1;
    private static final String SENSOR_NAME = " Battery Sensor";

    /**
     * Kept so cleanup can unregister the same instance the constructor registered.
     */
    private final BatteryStatusReceiver mReceiver;

    /**
     * Requires the main switch for class 1 plus either the MQTT switch or the mobile-app switch.
     */
    public static boolean isSensorEnabled(Context context) {
        if(!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }

        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    public BatterySensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_BATTERY, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if(isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray extraData = new JSONArray();
            extraData.put("voltage").put("temperature").put("status").put("power").put("health")
                    .put("device_class").put("icon").put("charging_state").put("technology");

            registerMQTTSensor(extraData);
        }

        mReceiver = new BatteryStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive runs right after registration
        // with the current values and then on every change.
        mContext.registerReceiver(mReceiver, filter);
    }

    public static void registerMobileApi(Context context) {
        JSONObject attributes = new JSONObject();
        // Registers with an empty attributes object under the lowercased tracking name followed by
        // " Battery Sensor".
        registerMobileAPISensor(context, attributes, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_BATTERY.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }



    private class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is logged and ignored rather than treated as a battery change.
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            String action = intent.getAction();
            if (Utils.DEBUG) {
                Log.d(TAG, "onReceive intent = " + action);
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Only the level is cast to float, so the division keeps its fraction: level 57 of
                // scale 100 gives 0.57 × 100 = 57.0. Math.round drops any remainder, so 37 of 60
                // gives 61.67, which becomes 62.0. If both extras are missing, -1/-1 gives 100.
                float batteryLevel = Math.round((float) intent.getIntExtra(
                        BatteryManager.EXTRA_LEVEL, -1) / intent.getIntExtra(
                        BatteryManager.EXTRA_SCALE, -1) * 100.0F);
                JSONObject sensorData = new JSONObject();
                try {
                    String batteryStatus;
                    String icon;
                    // Unknown or missing status codes map to "unknown". Only "charging" later
                    // picks the charging icon set.
                    switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            batteryStatus = "charging";
                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            batteryStatus = "discharging";
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            batteryStatus = "full";
                            break;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            batteryStatus = "not charging";
                            break;
                        default:
                            batteryStatus = "unknown";
                            break;
                    }

                    String power;
                    // Any value other than AC, USB or wireless, including the -1 default for a
                    // missing extra, reads as "Unplugged".
                    switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            power = "AC";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            power = "USB";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            power = "Wireless";
                            break;
                        default:
                            power = "Unplugged";
                            break;
                    }

                    String health;
                    // A health code not listed here, including a missing extra, yields an empty
                    // health string.
                    switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                            health = "unknown";
                            break;
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            health = "cold";
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            health = "dead";
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            health = "good";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            health = "overheat";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            health = "failure";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            health = "over-voltage";
                            break;
                        default:
                            health = "";
                            power = "Unplugged";
                            break;
                    }

                    // The rounded level is cast to int for the icon lookup, so 62.0 becomes 62.
                    if (batteryStatus.equals("charging")) {
                        icon = HassUtils.getBatteryMDICharging((int) batteryLevel);
                    } else {
                        icon = HassUtils.getBatteryMDI((int) batteryLevel);
                    }
                    sensorData.put("state", batteryLevel);
                    // Voltage is the raw extra with an " mV" suffix, for example "4123 mV", or "-1
                    // mV" when the extra is absent.
                    sensorData.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + " mV");
                    // The temperature extra is in tenths of a degree Celsius, so 285 becomes
                    // "28.5". A missing extra yields "-0.1".
                    sensorData.put("temperature", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f));
                    sensorData.put("charging_state", batteryStatus);
                    sensorData.put("power", power);
                    sensorData.put("device_class", "battery");
                    sensorData.put("health", health);
                    sensorData.put("technology", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
                    sensorData.put("icon", icon);

                    // The state string keeps the float form, so level 57 is sent as "57.0".
                    updateSensor(sensorData, icon, String.valueOf(batteryLevel));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example on a second cleanup. That case is only logged.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }
}
