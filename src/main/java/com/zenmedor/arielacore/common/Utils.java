/*
 * Static helpers for an Android client of a home-automation server: a per-server settings store,
 * the choice between local and external server and MQTT addresses, Wi-Fi and IP to zone mapping,
 * device-tracking settings, and asynchronous webhook and history requests. Nearly every getter and
 * setter goes through getDBSettings, which lazily opens one DBSettings for the active server and
 * keeps it in a static field until closeCurrentDB drops it. getServerURL combines VPN state, the
 * home-zone override and the current Wi-Fi name to pick a stored address. retrieveEntityHistory,
 * updateMobileAppLocation and updateMobileAppSensor build on it to send OkHttp requests with
 * either a bearer token or an access header. The static DEBUG flag is shared by all methods and
 * gates their debug-level logging.
 */
package com.zenmedor.arielacore.common;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.R;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.api.results.RequestResult;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.arielacore.service.mqttclient.MqttAndroidClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; everything is static, so the cached settings handle and the DEBUG flag
 * are shared by every caller in the process.
 */
public class Utils {

    /**
     * Action of the broadcast built by sendWidgetUpdate; receivers matching it get the item id,
     * name, formatted value and image extras.
     */
    public static final String WIDGET_SENSOR_COMPONENT_UPDATE = "com.zenmedor.ariela.sensorupdate";

    public static final String SETTING_COMMON_HA_SERVERS = "setting_common_ha_servers";
    /**
     * Read from the common settings database in getDBSettings; its value names the database that
     * holds all settings of the selected server.
     */
    public static final String SETTING_COMMON_ACTIVE_SERVER = "setting_common_ha_server";

    /**
     * TAG_BEGIN is a compile-time constant and is inlined, so makeTAG already sees the "HA_"
     * prefix here even though that field is declared below.
     */
    private static final String TAG = makeTAG(Utils.class);

    private static final String TAG_BEGIN = "HA_";

    /**
     * Starts as true on every process start. enableDebugMode changes it together with the stored
     * flag, but isDebugModeEnabled only reads the stored flag and never writes it back into this
     * field.
     */
    public static boolean DEBUG = true;

    /**
     * Cached handle for the active server's settings database; set by getDBSettings on first use
     * and cleared by closeCurrentDB.
     */
    private static DBSettings sDBSettings = null;

    /**
     * Prefixes the simple class name with "HA_" and cuts the result to 23 characters, the Android
     * log tag limit. "HA_" + "Utils" gives "HA_Utils" (8 characters, kept whole); a 25-character
     * simple name gives 28 characters, cut to the first 23.
     */
    public static String makeTAG(Class<?> clazz) {
        String returnValue = TAG_BEGIN + clazz.getSimpleName();

        return (returnValue.length() > 23) ? returnValue.substring(0, 23) : returnValue;
    }

    /**
     * Only drops the cached reference; the next settings access calls getDBSettings again, which
     * rereads the active server name and opens that server's database. Call it after switching the
     * active server so later reads and writes land in the new database.
     */
    public static void closeCurrentDB() {
        if (sDBSettings != null)
            sDBSettings = null;
    }

    /**
     * Two-step lookup: a short-lived DBSettings on "CommonSettings.db" supplies the active server
     * name, and that name is then used as the database name for the cached handle. The
     * common-database handle is not kept; only the per-server one is cached.
     */
    private static DBSettings getDBSettings(Context context) {
        if (sDBSettings == null) {
            DBSettings settings = new DBSettings(context, "CommonSettings.db");
            String currentServer = settings.getStringProperty(SETTING_COMMON_ACTIVE_SERVER, "");
            if (DEBUG) {
                Log.d(TAG, "getDBSettings : active server = " + currentServer);
            }
            sDBSettings = new DBSettings(context, currentServer);
        }
        return sDBSettings;
    }


    /**
     * Because the flag goes through setSharedBooleanValue, it is stored in the active server's
     * database, so each server has its own debug setting.
     */
    public static void enableDebugMode(Context context, boolean enable) {
        DEBUG = enable;
        setSharedBooleanValue(context, "setting_debug_mode", enable);
        Log.e(TAG, "enableDebugMode: enable = " + enable);
    }

    /**
     * Reads the stored flag only; the static DEBUG field keeps whatever value it has until
     * enableDebugMode is called.
     */
    public static boolean isDebugModeEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isDebugModeEnabled: null context");
            return false;
        }
        return getSharedBooleanValue(context, "setting_debug_mode", false);
    }

    /**
     * Stored per active server like every other value in this class; the default is false when
     * nothing was stored.
     */
    public static boolean getWearBuild(Context context) {
        return getSharedBooleanValue(context, "WEAR_BUILD", false);
    }

    public static void setWearBuild(Context context, boolean isWearBuild) {
        setSharedBooleanValue(context, "WEAR_BUILD", isWearBuild);
    }

    /**
     * Setters in this class log and swallow every exception, so a failed write is visible only in
     * the log and callers cannot tell it failed.
     */
    public static void setSharedValue(Context context, String key, String value) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null){
                Log.e(TAG, "setSharedValue: null database handler");
                return;
            }
            dbSettings.setStringProperty(key, value);
        } catch (Exception e) {
            Log.e(TAG, "setSharedValue: exception = " + e.toString());
        }
    }

    /**
     * Returns defValue both when the key is missing and when the settings lookup throws.
     */
    public static String getSharedStringValue(Context context, String key, String defValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null){
                Log.e(TAG, "getSharedStringValue: null database handler");
                return defValue;
            }
            return dbSettings.getStringProperty(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedStringValue: exception = " + e.toString());
            return defValue;
        }
    }

    /**
     * Integers are kept as decimal text. The default is turned into text, handed to the store and
     * parsed back; a stored value such as "abc" makes Integer.valueOf throw, the catch logs it and
     * defValue is returned.
     */
    public static int getSharedIntValue(Context context, String key, int defValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null){
                Log.e(TAG, "getSharedIntValue: null database handler");
                return defValue;
            }
            // Passing the default as text means a missing key parses straight back to defValue,
            // for example 0 becomes "0" and then 0 again.
            String sValue = dbSettings.getStringProperty(key, String.valueOf(defValue));
            return Integer.valueOf(sValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedIntValue: exception = " + e.toString());
            return defValue;
        }
    }

    /**
     * Boolean conversion is left to DBSettings.getBooleanProperty; any exception from it yields
     * defValue.
     */
    public static boolean getSharedBooleanValue(Context context, String key, boolean defValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null){
                Log.e(TAG, "getSharedBooleanValue: null database handler");
                return defValue;
            }
            return dbSettings.getBooleanProperty(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedBooleanValue: exception = " + e.toString());
            return defValue;
        }
    }

    /**
     * Writes the value as decimal text, for example 42 becomes "42", which is the form
     * getSharedIntValue parses back.
     */
    public static void setSharedIntValue(Context context, String key, int value) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null){
                Log.e(TAG, "setSharedIntValue: null database handler");
                return;
            }
            String sValue = String.valueOf(value);
            dbSettings.setStringProperty(key, sValue);
        } catch (Exception e) {
            Log.e(TAG, "setSharedIntValue: exception = " + e.toString());
        }
    }

    /**
     * Counterpart of getSharedBooleanValue; goes through the same per-server store, so the value
     * is scoped to the active server.
     */
    public static void setSharedBooleanValue(Context context, String key, boolean value) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null){
                Log.e(TAG, "setSharedBooleanValue: null database handler");
                return;
            }
            dbSettings.setBooleanProperty(key, value);
        } catch (Exception e) {
            Log.e(TAG, "setSharedBooleanValue: exception = " + e.toString());
        }
    }

    /**
     * Strips exactly one pair of surrounding double quotes and leaves inner quotes alone.
     * "\"HomeNet\"" becomes "HomeNet"; a lone "\"" is kept because its length is 1; null or empty
     * input gives "", which lets callers pass getExtraInfo or getSSID results without a null
     * check.
     */
    public static String removeDoubleQuotes(String text) {
        if (TextUtils.isEmpty(text))
            return "";

        int length = text.length();
        // Length must exceed 1 so that a single quote character is not treated as both the opening
        // and the closing quote.
        if (length > 1) {
            if (text.charAt(0) == '"' && text.charAt(length - 1) == '"') {
                text = text.substring(1, length - 1);
            }
        }

        return text;
    }

    /**
     * Turns an implicit broadcast into one explicit broadcast per matching receiver. Each copy
     * carries the original action and extras but names the receiver's package and class, which
     * lets receivers declared in a manifest get it on Android 8 and later. When no receiver
     * matches, nothing is sent.
     */
    public static void sendImplicitBroadcast(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfo = pm.queryBroadcastReceivers(intent, 0);
            for (ResolveInfo resolveInfo : resInfo) {
                // A fresh copy is made for each receiver so that setting the component for one
                // target does not change the intent sent to the next.
                Intent explicitIntent = new Intent(intent);
                explicitIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                context.sendBroadcast(explicitIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendImplicitBroadcast: exception = " + e.toString());
        }
    }

    /**
     * Maps "not_home" to "Away" and "home" to "Home". Any other state gets its unit appended after
     * a space, then all underscores become spaces. State "21.5" with unit "°C" gives "21.5 °C";
     * state "heat_cool" with no unit gives "heat cool". Returns "" for a null entity.
     */
    public static String getEntityFormattedState(Entity entityState) {
        if (entityState == null) {
            Log.e(TAG, "getFormattedState: null entity");
            return "";
        }
        String state = "";
        try {
            String stateValue = entityState.getCurrentState();
            if ("not_home".equals(stateValue))
                state = "Away";
            else if ("home".equals(stateValue))
                state = "Home";
            else {
                // When the unit lookup yields null, the state is used without a suffix.
                String units = entityState.attributes.getString("unit_of_measurement");
                state = entityState.getCurrentState().concat(units != null ? " " + units : "");
            }
            // Applied after the unit is appended, so underscores inside the unit are replaced as
            // well.
            state = state.replace('_', ' ');
        } catch (Exception e) {
            // On an exception the method returns whatever state had been built so far, which is ""
            // if the failure came before any assignment.
            Log.e(TAG, "getEntityFormattedState: exception = " + e.toString());
        }
        return state;
    }

    /**
     * Builds the widget payload. A climate entity gets three lines: operation mode, target
     * temperature with one decimal, and current temperature through a string resource. Mode
     * "heat", target 21 and unit "°C" give "heat\n21.0 °C\n" followed by the resource text. Any
     * other entity type uses getEntityFormattedState. The id, friendly name and image extras are
     * then added and sent to each matching receiver.
     */
    private static void sendWidgetUpdate(Context context, Entity entity, String imageName, String imageURL) {
        Intent broadCast = new Intent(WIDGET_SENSOR_COMPONENT_UPDATE);
        String state = "";
        if (entity.type == EntityType.CLIMATE) {
            String temperatureUnit = entity.attributes.getString("unit_of_measurement");
            // The entity's own unit wins; without one, the stored temperature unit setting is
            // used, defaulting to "°C".
            if (TextUtils.isEmpty(temperatureUnit))
                temperatureUnit = getSharedStringValue(context, "SETTING_KEY_UNIT_TEMPERATURE", "°C");
            else
                temperatureUnit = entity.attributes.getString("unit_of_measurement");

            String operationMode = entity.attributes.getString("operation_mode");
            state += (operationMode + "\n");
            // A missing attribute falls back to 0 and is converted through Number, so integer and
            // decimal attribute values both format correctly.
            Object targetTemperature = entity.attributes.get("temperature", 0);
            Double dTargetTemperature = ((Number) targetTemperature).doubleValue();
            // Uses the device's default locale, so the decimal separator follows the user's
            // language: 21.0 appears as "21,0" under a comma-decimal locale.
            state += String.format(Locale.getDefault(), "%1$.1f %2$s", dTargetTemperature, temperatureUnit);
            state += "\n";
            Object currentTemperature = entity.attributes.get("current_temperature", 0);
            Double dCurrentTemperature = ((Number) currentTemperature).doubleValue();

            state += context.getResources().getString(R.string.climate_current_temperature, dCurrentTemperature, temperatureUnit);
            broadCast.putExtra("extra_item_value", state);
        } else
            broadCast.putExtra("extra_item_value", getEntityFormattedState(entity));
        broadCast.putExtra("extra_item_id", entity.id);
        broadCast.putExtra("extra_item_name", entity.getFriendlyName());
        broadCast.putExtra("extra_image_name", imageName);
        broadCast.putExtra("extra_image_url", imageURL);

        Utils.sendImplicitBroadcast(context, broadCast);
    }

    /**
     * The default icon is applied first so that the image lookup sees an icon. The broadcast is
     * sent only from the lookup callback, so the widget update happens asynchronously after this
     * method returns. Exceptions thrown while starting the lookup are logged and no update is
     * sent.
     */
    public static void updateWidgetItem(Context context, Entity entity) {
        HassUtils.applyDefaultIcon(entity);
        try {
            ImageUtils utils = ImageUtils.getInstance(context);
            utils.getEntityLink(context, entity, (name, url) -> {
                Log.e(TAG, "onLinkLoaded: name = " + name);
                sendWidgetUpdate(context, entity, name, url);
            });
        } catch (Exception e) {
            Log.e(TAG, "updateWidgetItem: exception = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A null context gives false, so callers treat the permanent notification as off.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isNotificationEnabled: null context");
            return false;
        }
        return Utils.getSharedBooleanValue(context, "setting_permanent_notification", false);
    }

    /**
     * Same null-context rule as the other flag getters; MQTT is off unless it was enabled in the
     * active server's settings.
     */
    public static boolean isMQTTEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isMQTTEnabled: null context");
            return false;
        }
        return Utils.getSharedBooleanValue(context, "setting_mqtt_enabled", false);
    }

    /**
     * Auto-reconnect defaults to off when the key was never stored.
     */
    public static boolean isAutoReconnectEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isAutoReconnectEnabled: null context");
            return false;
        }
        return getSharedBooleanValue(context, "settings_autoreconnect", false);
    }

    /**
     * Battery level as a percentage rounded to the nearest integer. Returns -1 for a null context
     * and 50 when no battery broadcast is available.
     */
    public static int getDeviceBattery(Context context) {
        if (context == null) {
            Log.e(TAG, "getDeviceBattery: null context");
            return -1;
        }
        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery action just returns the last battery
        // intent; no receiver is left registered.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, batteryIntentFilter);
        if (batteryStatus == null) {
            Log.e(TAG, "getDeviceBattery: null intent");
            return 50;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is divided by scale before scaling to 100, so devices reporting on other scales
        // still give a percentage: 45 of 100 gives 45, and 150 of 200 gives 0.75 and then 75.
        float fBattery = level / (float) scale;

        return Math.round(fBattery * 100);
    }

    /**
     * Returns the stored tracker type parsed as an integer, "0" when nothing is stored. A
     * non-numeric stored value makes Integer.valueOf throw, and this method does not catch it. A
     * null context returns 5000.
     */
    public static int getTrackingMode(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingMode: null context");
            return 5000;
        }
        String currentTrackingMode = getSharedStringValue(context, "setting_tracker_type", "0");
        if (DEBUG) {
            Log.d(TAG, "getTrackingMode: current tracking mode = " + currentTrackingMode);
        }
        return Integer.valueOf(currentTrackingMode);
    }

    // Location request priorities: 100 high accuracy, 102 balanced power, 105 passive
    public static int getTrackingPriority(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingPriority: null context");
            return 5000;
        }
        // The stored value is a string index, not the priority itself, and is translated by the
        // switch below.
        String currentTrackingPriority = getSharedStringValue(context, "setting_tracker_priority", "0");
        // Any stored value other than "0", "1" or "2" keeps this default of 102.
        int trackingPriority = 102;
        switch (currentTrackingPriority) {
            case "0":
                trackingPriority = 102;
                break;
            case "1":
                trackingPriority = 100;
                break;
            case "2":
                trackingPriority = 105;
                break;
        }
        return trackingPriority;
    }

    // Maps the stored period setting to an update interval in milliseconds
    public static int getTrackingPeriod(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingPeriod: null context");
            return 5000;
        }
        // Fallback interval of 5000 ms, kept when the stored value is not one of "0" to "5".
        int period = 5000;
        // The default stored value "1" maps to 60000 ms, one minute.
        String trackingPeriod = getSharedStringValue(context, "setting_tracker_time", "1");
        int updatePeriod = -1;
        // First maps the stored string to an index, with -1 for unknown text; the second switch
        // maps that index to milliseconds.
        switch (trackingPeriod) {
            case "0":
                updatePeriod = 0;
                break;
            case "1":
                updatePeriod = 1;
                break;
            case "2":
                updatePeriod = 2;
                break;
            case "3":
                updatePeriod = 3;
                break;
            case "4":
                updatePeriod = 4;
                break;
            case "5":
                updatePeriod = 5;
                break;
            default:
                break;
        }
        // Worked values: index 0 is 30 s, 2 is 300000 ms (five minutes), 3 is 15 minutes, 5 is one
        // hour; -1 falls through and leaves 5000.
        switch (updatePeriod) {
            case 0:
                period = 30000;
                break;
            case 1:
                period = 60000;
                break;
            case 2:
                period = 300000;
                break;
            case 3:
                period = 900000;
                break;
            case 4:
                period = 1800000;
                break;
            case 5:
                period = 3600000;
                break;
            default:
                break;
        }
        return period;
    }

    // Returns the phone name used for tracking; falls back to the bluetooth name or a build based name
    public static String getTrackingName(Context context) {
        // Set whenever the name had to be derived, so only a name that was not already stored is
        // persisted below.
        boolean save = false;
        String name = getSharedStringValue(context, "setting_phone_name", "");
        if (TextUtils.isEmpty(name)) {
            try {
                save = true;
                // Second source: the device's Bluetooth name from secure settings; a lookup
                // failure is logged and the build-based fallback is tried next.
                name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            } catch (Exception e) {
                Log.e(TAG, "getTrackingName: exception = " + e.toString());
            }
        }
        if (TextUtils.isEmpty(name)) {
            save = true;
            // Last resort built from manufacturer, device and release, so the method does not
            // return an empty name from this point on.
            name = "android_" + Build.MANUFACTURER + "_" + Build.DEVICE + "_" + Build.VERSION.RELEASE;
        }
        if (!TextUtils.isEmpty(name)) {
            // Normalizes to an identifier-like form: spaces, '+' and '-' become underscores and
            // one trailing underscore is removed. "My Phone+" becomes "My_Phone_" and then
            // "My_Phone". A stored name is normalized on return but not rewritten to storage.
            name = name.replace(' ', '_').replace('+', '_').replace('-', '_');
            if (name.endsWith("_"))
                name = name.substring(0, name.length() - 1);
        }
        if (save) {
            // A derived name is written both to the default shared preferences and to the
            // per-server store, so both places see the same name afterwards.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putString("setting_phone_name", name).apply();
            setSharedValue(context, "setting_phone_name", name);
        }
        return name;
    }

    public static boolean isTrackingEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isTrackingEnabled: null context");
            return false;
        }
        // Unlike the other flags, tracking defaults to on when the key was never stored.
        return getSharedBooleanValue(context, "setting_device_tracker", true);
    }

    public static boolean hasAndroid10LocationPermission(Context context) {
        // Background location is a separate permission only from Android 10; earlier versions
        // return true without checking.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;
        return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, context);
    }

    /**
     * Did this user give a permission?
     *
     * @param permission Permission (one of android.Manifest.permission.XXXX)
     * @return true if was granted
     */
    public static boolean hasPermission(String permission, Context context) {
        // Starts as true, so both a failed target SDK lookup and a NoSuchMethodError end in
        // "granted".
        boolean ret = true;
        try {
            // If the package lookup fails this stays 0, which is below M, so on M and later the
            // permission is reported as granted without a runtime check.
            int targetSdkVersion = 0;
            try {
                final PackageInfo info =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Apps targeting below Android M count as granted
                ret = targetSdkVersion < Build.VERSION_CODES.M
                        || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                // Before M, permissions are granted at install time, so the compat check reflects
                // the manifest.
                ret = ActivityCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (NoSuchMethodError ex) {
            Log.e(TAG, "NoSuchMethodError: " + ex.toString());
        }

        return ret;
    }

    /**
     * Tries a typed parse into RequestResult first and returns its result field. When
     * deserialization throws or yields null, it falls back to the "result" key of the untyped Ason
     * object built from the same text. Empty or null input returns null.
     */
    public static Object getObjectResultFromString(String message) {
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "getObjectResultFromString: null or empty string");
            return null;
        }
        // Built before the typed attempt so the fallback can read "result" without parsing the
        // message again.
        Ason ason = new Ason(message);
        RequestResult response = null;
        try {
            response = Ason.deserialize(message, RequestResult.class);
        } catch (Exception e) {
            Log.e(TAG, "getObjectResultFromString: exception = " + e.toString());
        }
        if (response == null) {
            Log.e(TAG, "onMessage: null request resource");
            if (Utils.DEBUG) {
                Log.d(TAG, "onMessage: trying to retrieve JSON");
            }
            return ason.get("result");
        } else {
            return response.result;
        }
    }

    // The mobile app API is supported from server version 0.92 on.
    public static boolean getMobileAPI(Context context) {
        // Stays false for every version that cannot be parsed or compared, so an unreadable stored
        // version disables the mobile-app API.
        boolean res = false;
        try {
            String sVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
            if (Utils.DEBUG) {
                Log.d(TAG, "getMobileAPI: server version = " + sVersion);
            }
            // Version text is split on dots and only the first two parts are compared. "0.91.3"
            // gives major 0 and minor 91, so false; "0.92" is true; any major of 1 or above is
            // true regardless of minor. A single-part value such as "1" has fewer than two parts
            // and stays false.
            String[] arrVersion = sVersion.split("\\.");
            if (arrVersion != null && arrVersion.length >= 2) {
                Integer major = Integer.valueOf(arrVersion[0]);
                Integer minor = Integer.valueOf(arrVersion[1]);
                if (Utils.DEBUG) {
                    Log.d(TAG, "getMobileAPI: server version = major = " + major + " minor = " + minor);
                }
                if (major >= 1 || minor >= 92)
                    res = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "getMobileAPI: exception = " + e.toString());
        }
        return res;
    }

    /**
     * Reads the SSID from the sticky network-state broadcast instead of WifiManager. The SSID may
     * be wrapped in double quotes, which callers strip with removeDoubleQuotes. Returns "" for a
     * null context or when no SSID is available.
     */
    public static String getWifiSSID(Context context) {
        if (context == null)
            return "";
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        Intent intent = context.registerReceiver(null, filter);
        if (intent != null) {
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            if (wifiInfo != null) {
                String wifiSsid = wifiInfo.getSSID();
                if (wifiSsid != null)
                    return wifiSsid;
            }
        }
        return "";
    }

    /**
     * Reads the stored JSON array of {"wifi", "zone"} objects, for example one entry with wifi
     * "Lab" and zone "zone.office". When nothing is stored but a server Wi-Fi name is set, that
     * name is stored as a single home-zone entry and returned, so later calls read the stored
     * array instead.
     */
    public static List<HomeWiFiNetwork> getHomeWifiNetworks(Context context) {
        List<HomeWiFiNetwork> allWiFIList = new ArrayList<>();
        if (context == null) {
            Log.e(TAG, "getHomeWifiNetworks: null context");
            return allWiFIList;
        }

        String homeZones = getSharedStringValue(context, "ha_home_zone_networks", "");
        if (TextUtils.isEmpty(homeZones)) {
            Log.e(TAG, "getHomeWifiNetworks: null or empty networks data");
            String sn = Utils.getSharedStringValue(context, "server_wifi_network_key", "");
            Log.e(TAG, "~~~~ getHomeWifiNetworks --> " + sn);
            if (!TextUtils.isEmpty(sn)) {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("wifi", sn);
                    jsonObject.put("zone", "zone.home");
                    jsonArray.put(jsonObject);
                    // Persisting the seeded entry means this fallback runs only until something is
                    // stored; afterwards user edits through setHomeWifiNetworks take over.
                    setSharedValue(context, "ha_home_zone_networks", jsonArray.toString());

                    HomeWiFiNetwork newW = new HomeWiFiNetwork(sn, "zone.home");
                    allWiFIList.add(newW);
                } catch (JSONException e) {
                    Log.e(TAG, "getHomeWifiNetworks: exception = " + e.toString());
                }
            }
        } else {
            try {
                JSONArray storedNetworks = new JSONArray(homeZones);
                // A malformed entry throws inside the loop and stops it; entries read before it
                // stay in the returned list.
                for (int i = 0; i < storedNetworks.length(); i++) {
                    JSONObject storedNetwork = storedNetworks.getJSONObject(i);
                    HomeWiFiNetwork newW = new HomeWiFiNetwork(storedNetwork.getString("wifi"), storedNetwork.getString("zone"));
                    allWiFIList.add(newW);
                }
            } catch (Exception e) {
                Log.e(TAG, "getHomeWifiNetworks: exception = " + e.toString());
            }
        }
        return allWiFIList;
    }

    /**
     * Same stored layout and seeding rule as getHomeWifiNetworks, but the "wifi" field holds a
     * dotted IP address. The seed comes from the current Wi-Fi IP address and is stored under a
     * separate key.
     */
    public static List<HomeWiFiNetwork> getHomeWifiIPNetworks(Context context) {
        List<HomeWiFiNetwork> allWiFIList = new ArrayList<>();
        if (context == null) {
            Log.e(TAG, "getHomeWifiNetworks: null context");
            return allWiFIList;
        }

        String homeZones = getSharedStringValue(context, "ha_home_ip_zone_networks", "");
        if (TextUtils.isEmpty(homeZones)) {
            Log.e(TAG, "getHomeWifiIPNetworks: null or empty networks data");
            String current_ip_address = getCurrentWifiIPAddress(context);
            Log.e(TAG, "~~~~ getHomeWifiIPNetworks --> " + current_ip_address);
            if (!TextUtils.isEmpty(current_ip_address)) {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("wifi", current_ip_address);
                    jsonObject.put("zone", "zone.home");
                    jsonArray.put(jsonObject);
                    setSharedValue(context, "ha_home_ip_zone_networks", jsonArray.toString());

                    HomeWiFiNetwork newW = new HomeWiFiNetwork(current_ip_address, "zone.home");
                    allWiFIList.add(newW);
                } catch (JSONException e) {
                    Log.e(TAG, "getHomeWifiIPNetworks: exception = " + e.toString());
                }
            }
        } else {
            try {
                JSONArray storedNetworks = new JSONArray(homeZones);
                for (int i = 0; i < storedNetworks.length(); i++) {
                    JSONObject storedNetwork = storedNetworks.getJSONObject(i);
                    HomeWiFiNetwork newW = new HomeWiFiNetwork(storedNetwork.getString("wifi"), storedNetwork.getString("zone"));
                    allWiFIList.add(newW);
                }
            } catch (Exception e) {
                Log.e(TAG, "getHomeWifiIPNetworks: exception = " + e.toString());
            }
        }
        return allWiFIList;
    }

    public static String getCurrentWifiIPAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if (wm.isWifiEnabled()) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    int ip = wifiInfo.getIpAddress();
                    // The shifts are arithmetic, but each part is masked with 0xff, so the sign of
                    // the int never leaks into an octet.
                    return String.format(
                            "%d.%d.%d.%d",
                            (ip & 0xff),
                            (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff),
                            (ip >> 24 & 0xff));
                } else
                    Log.e(TAG, "getCurrentWifiIPAddress: wifi not connected");
            } else
                Log.e(TAG, "getCurrentWifiIPAddress: wifi not enabled");
        } else
            Log.e(TAG, "getCurrentWifiIPAddress: null wifi manager");
        return "";
    }

    /**
     * Replaces the whole stored list with the given one. An empty list is stored as "[]", which is
     * non-empty text, so getHomeWifiNetworks will not seed the server network again after the user
     * clears the list.
     */
    public static void setHomeWifiNetworks(Context context, List<HomeWiFiNetwork> networks) {
        if (context == null) {
            Log.e(TAG, "setHomeWifiNetworks: null context");
            return;
        }
        if (networks == null) {
            Log.e(TAG, "setHomeWifiNetworks: null networks list");
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < networks.size(); i++) {
                JSONObject storedNetwork = new JSONObject();
                storedNetwork.put("wifi", networks.get(i).getWifiName());
                storedNetwork.put("zone", networks.get(i).getZoneName());
                jsonArray.put(storedNetwork);
            }
            setSharedValue(context, "ha_home_zone_networks", jsonArray.toString());

        } catch (Exception e) {
            Log.e(TAG, "setHomeWifiNetworks: exception = " + e.toString());
        }
    }

    /**
     * IP counterpart of setHomeWifiNetworks, writing to the separate IP key with the same {"wifi",
     * "zone"} layout.
     */
    public static void setHomeWifiIPNetworks(Context context, List<HomeWiFiNetwork> networks) {
        if (context == null) {
            Log.e(TAG, "setHomeWifiIPNetworks: null context");
            return;
        }
        if (networks == null) {
            Log.e(TAG, "setHomeWifiIPNetworks: null networks list");
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < networks.size(); i++) {
                JSONObject storedNetwork = new JSONObject();
                storedNetwork.put("wifi", networks.get(i).getWifiName());
                storedNetwork.put("zone", networks.get(i).getZoneName());
                jsonArray.put(storedNetwork);
            }
            setSharedValue(context, "ha_home_ip_zone_networks", jsonArray.toString());

        } catch (Exception e) {
            Log.e(TAG, "setHomeWifiIPNetworks: exception = " + e.toString());
        }
    }

    /**
     * Returns the zone of the stored IP entry whose address equals the current Wi-Fi IP exactly,
     * or "" when Wi-Fi has no address or nothing matches.
     */
    public static String getWifiConnectionZoneByIP(Context context) {
        String currentWifiIPAddress = getCurrentWifiIPAddress(context);
        if (TextUtils.isEmpty(currentWifiIPAddress))
            return "";
        String selectedZone = "";

        // Gets the stored IP zone networks (the reader seeds the current IP when none are stored)
        List<HomeWiFiNetwork> homeZones = TextUtils.isEmpty(getSharedStringValue(context, "ha_home_ip_zone_networks", "")) ? null : getHomeWifiIPNetworks(context);

        // Check if we find a match to the current network
        if (homeZones != null && !homeZones.isEmpty()) {
            for (HomeWiFiNetwork item : homeZones) {
                // Comparison is exact string equality, so a stored address matches only when the
                // device gets the same address again.
                if (currentWifiIPAddress.equals(item.getWifiName())) {
                    selectedZone = item.getZoneName();
                    break;
                }
            }
        }

        return selectedZone;
    }

    /**
     * Finds the zone of the current Wi-Fi network by name. It reads the name from the active
     * network's extra info, falling back to WifiManager's SSID when that is empty. A match with
     * the server Wi-Fi name gives "zone.home" directly; otherwise the user's network list is
     * searched. Returns "" when the device is not on Wi-Fi or no entry matches.
     */
    public static String getWifiConnectionZone(Context context) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager cManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        String selectedZone = "";
        if (cManager != null) {
            NetworkInfo ni = cManager.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    //has wifi connection...
                    String wifiNetwork = removeDoubleQuotes(ni.getExtraInfo());
                    // Compared below with the unquoted current name but is not unquoted itself, so
                    // it must be stored without quotes to match.
                    String sn = Utils.getSharedStringValue(appContext, "server_wifi_network_key", "");
                    if (DEBUG) {
                        Log.d(TAG, "getWifiConnectionZone: getExtraInfo = " + ni.getExtraInfo() + " sn = " + sn);
                    }
                    if (TextUtils.isEmpty(wifiNetwork)) {
                        // Try getting the name from wifi manager
                        WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (DEBUG) {
                            Log.d(TAG, "getWifiConnectionZone: trying to get wifi name from wifi manager");
                        }
                        if (wm != null) {
                            WifiInfo wifiInfo = wm.getConnectionInfo();
                            if (wifiInfo != null) {
                                wifiNetwork = wifiInfo.getSSID();
                                if (DEBUG) {
                                    Log.d(TAG, "getWifiConnectionZone: wifi ssid from wifi info = " + wifiNetwork);
                                }
                            } else
                                Log.e(TAG, "getWifiConnectionZone: null wifiInfo");
                        } else
                            Log.e(TAG, "getWifiConnectionZone: null wifi manager");
                    }

                    // Update name from quotes-enclosed to normal string
                    wifiNetwork = removeDoubleQuotes(wifiNetwork);

                    // The server network is the home zone
                    if (sn.equals(wifiNetwork)) {
                        selectedZone = "zone.home";
                        return selectedZone;
                    }

                    // Gets all the Wi-Fi networks the user has assigned to zones
                    List<HomeWiFiNetwork> homeZones = getHomeWifiNetworks(appContext);

                    // Check if we find a match to the current network
                    if (homeZones != null && !homeZones.isEmpty()) {
                        for (HomeWiFiNetwork item : homeZones) {
                            if (wifiNetwork.equals(item.getWifiName())) {
                                selectedZone = item.getZoneName();
                                break;
                            }
                        }
                    }
                }
            }
        }

        return selectedZone;
    }

    /**
     * Picks the MQTT discovery key name by server version: 0.84 or later, or any major of 1 or
     * above, gives "json_attributes_topic"; 0.83 gives "json_attributes". There is no try block,
     * so a non-numeric version part makes Integer.valueOf throw out of this method.
     */
    public static String getJSONAttributesTopic(Context context) {
        String res = "json_attributes";
        String sVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
        if (Utils.DEBUG) {
            Log.d(TAG, "getJSONAttributesTopic: server version = " + sVersion);
        }
        String[] arrVersion = sVersion.split("\\.");
        if (arrVersion == null || arrVersion.length < 2) {
            Log.e(TAG, "getJSONAttributesTopic: failed to extract version numbers");
        } else {
            Integer major = Integer.valueOf(arrVersion[0]);
            Integer minor = Integer.valueOf(arrVersion[1]);
            if (Utils.DEBUG) {
                Log.d(TAG, "getJSONAttributesTopic: server version = major = " + major + " minor = " + minor);
            }
            if (major >= 1) {
                res += "_topic";
            } else if (minor >= 84)
                res += "_topic";
        }
        return res;
    }

    /**
     * Chooses between the stored local ("ha_server_key") and external ("ha_server_external_key")
     * addresses in three stages, each of which may return early. First, an active VPN with the VPN
     * setting on. Second, a home-zone Wi-Fi with the home-AP setting on. Third, the connection
     * type and Wi-Fi name. Returns "" when no active network is found in the third stage.
     */
    public static String getServerURL(Context context) {
        String res = "";
        boolean vpnServerConnection = getSharedBooleanValue(context, "settings_vpn_connection", false);
        if (vpnServerConnection) {
            // VPN connection is set, connect to the local server while a VPN is active
            if (DEBUG) {
                Log.d(TAG, "getServerURL: vpn mode enabled");
            }
            // Any failure here, including missing capabilities for the active network, is logged
            // and the method falls through to the later stages.
            try {
                Context appContext = context.getApplicationContext();
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // VPN enabled, return the local address
                    res = Utils.getSharedStringValue(context, "ha_server_key", "");
                    if (TextUtils.isEmpty(res))
                        res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                    if (DEBUG) {
                        Log.d(TAG, "getServerURL: url = " + res);
                    }
                    return res;
                }
            } catch (Exception e) {
                Log.e(TAG, "getServerURL: exception = " + e.toString());
            }
        }

        // Override the server URL by forcing the app to connect to the local Home Assistant instance (Wi-Fi preference)
        boolean useInternalApHome = getSharedBooleanValue(context, "setting_use_internal_ip_home_ap", false);
        if (useInternalApHome) {
            String wifiZone = getWifiConnectionZone(context);
            // If zones was not working, connect via IP address comparison
            if (TextUtils.isEmpty(wifiZone))
                wifiZone = getWifiConnectionZoneByIP(context);
            // If connected in Wi-Fi and the detected zone is "HOME", then override.
            if (!TextUtils.isEmpty(wifiZone) && "zone.home".equals(wifiZone)) {
                if (DEBUG) {
                    Log.d(TAG, "getServerURL: connected to home AP and AP setting enabled");
                }
                res = Utils.getSharedStringValue(context, "ha_server_key", "");
                if (TextUtils.isEmpty(res))
                    res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                if (DEBUG) {
                    Log.d(TAG, "getServerURL: final URL = " + res);
                }
                return res; // forcibly return connection to the local Home Assistant server.
            }
        }

        // Default logic, according to connectivity used
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            Context appContext = context.getApplicationContext();
            ConnectivityManager cManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager != null) {
                NetworkInfo ni = cManager.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        //has wifi connection...
                        String sn = removeDoubleQuotes(Utils.getSharedStringValue(context, "server_wifi_network_key", ""));
                        // Starts from the external address; only a home-network match or a missing
                        // external address switches it to the local one.
                        res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                        String wifiNetwork = removeDoubleQuotes(ni.getExtraInfo());
                        if (DEBUG) {
                            Log.d(TAG, "getServerURL: ConnectivityManager network = " + wifiNetwork);
                        }
                        if (TextUtils.isEmpty(wifiNetwork)) {
                            // Try getting the name from wifi manager
                            WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (DEBUG) {
                                Log.d(TAG, "getServerURL: trying to get wifi name from wifi manager");
                            }
                            if (wm != null) {
                                WifiInfo wifiInfo = wm.getConnectionInfo();
                                if (wifiInfo != null) {
                                    wifiNetwork = wifiInfo.getSSID();
                                    if (DEBUG) {
                                        Log.d(TAG, "getServerURL: wifi ssid from wifi info = " + wifiNetwork);
                                    }
                                    // With no stored home network and no external address, the
                                    // current network is adopted as home so the local address is
                                    // chosen.
                                    if (TextUtils.isEmpty(sn)) {
                                        if (TextUtils.isEmpty(res)) {
                                            Log.e(TAG, "getServerURL: the network was not set, using the current connection");
                                            sn = wifiNetwork;
                                        }
                                    }
                                } else
                                    Log.e(TAG, "getServerURL: null wifiInfo");
                            } else
                                Log.e(TAG, "getServerURL: null wifi manager");
                        }
                        if (DEBUG) {
                            Log.e(TAG, "getServerURL: getExtraInfo = " + wifiNetwork + " sn = " + sn + " external = " + res);
                        }
                        // Compared when a network name is known or no external address exists. The
                        // stored name is checked against both the connectivity name and the
                        // sticky-broadcast SSID. Stored "HomeNet" on "HomeNet" gives the local
                        // address; on "Cafe" with an external address set, the external one stays.
                        if (!TextUtils.isEmpty(wifiNetwork) || TextUtils.isEmpty(res)) {
                            try {
                                if (sn.equals(removeDoubleQuotes(wifiNetwork)) || sn.equals(removeDoubleQuotes(Utils.getWifiSSID(context)))) {
                                    res = Utils.getSharedStringValue(context, "ha_server_key", "");
                                } else if (TextUtils.isEmpty(res))
                                    res = Utils.getSharedStringValue(context, "ha_server_key", "");
                            } catch (Exception e) {
                                Log.e(TAG, "getServerURL: exception = " + e.toString());
                                res = sn;
                            }
                        }
                    } else
                        res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                } else {
                    Log.e(TAG, "getServerURL: null connection info");
                }
            } else {
                // Without a ConnectivityManager the external address is preferred, then the local
                // one.
                Log.e(TAG, "getServerURL: null ConnectivityManager");
                res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                if (TextUtils.isEmpty(res))
                    res = Utils.getSharedStringValue(context, "ha_server_key", "");
            }
            if (DEBUG) {
                Log.d(TAG, "getServerURL : final URL = " + res);
            }
        } else {
            Context appContext = context.getApplicationContext();
            ConnectivityManager cManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager != null) {
                NetworkInfo ni = cManager.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        //has wifi connection...
                        String sn = Utils.getSharedStringValue(context, "server_wifi_network_key", "");
                        if (TextUtils.isEmpty(sn)) {
                            Log.e(TAG, "getServerURL: the network was not set, using the current connection");
                            sn = ni.getExtraInfo();
                        }
                        sn = removeDoubleQuotes(sn);
                        if (DEBUG) {
                            Log.d(TAG, "getServerURL: getExtraInfo = " + ni.getExtraInfo() + " sn = " + sn);
                        }
                        if (removeDoubleQuotes(ni.getExtraInfo()).equals(sn))
                            res = Utils.getSharedStringValue(context, "ha_server_key", "");
                        else
                            res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                    } else
                        res = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                } else {
                    Log.e(TAG, "getServerURL: no network info");
                }
            }
        }

        return res;
    }

    /**
     * Same connectivity-based choice as the last stage of getServerURL but between the stored MQTT
     * local and external addresses. There is no VPN or home-AP override here, and no fallback when
     * the ConnectivityManager is missing, which leaves "".
     */
    public static String getMQTTServerURL(Context context) {
        String res = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            Context appContext = context.getApplicationContext();
            ConnectivityManager cManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager != null) {
                NetworkInfo ni = cManager.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        //has wifi connection...
                        String sn = removeDoubleQuotes(Utils.getSharedStringValue(context, "server_wifi_network_key", ""));
                        res = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                        String wifiNetwork = removeDoubleQuotes(ni.getExtraInfo());
                        if (TextUtils.isEmpty(wifiNetwork)) {
                            // Try getting the name from wifi manager
                            WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (DEBUG) {
                                Log.d(TAG, "getMQTTServerURL: trying to get wifi name from wifi manager");
                            }
                            if (wm != null) {
                                WifiInfo wifiInfo = wm.getConnectionInfo();
                                if (wifiInfo != null) {
                                    wifiNetwork = wifiInfo.getSSID();
                                    if (DEBUG) {
                                        Log.d(TAG, "getMQTTServerURL: wifi ssid from wifi info = " + wifiNetwork);
                                    }
                                    if (TextUtils.isEmpty(sn)) {
                                        if (TextUtils.isEmpty(res)) {
                                            Log.e(TAG, "getMQTTServerURL: the network was not set, using the current connection");
                                            sn = wifiNetwork;
                                        }
                                    }
                                } else
                                    Log.e(TAG, "getMQTTServerURL: null wifiInfo");
                            } else
                                Log.e(TAG, "getMQTTServerURL: null wifi manager");
                        }
                        if (DEBUG) {
                            Log.e(TAG, "getMQTTServerURL: getExtraInfo = " + wifiNetwork + " sn = " + sn + " external = " + res);
                        }
                        // Same rule as in getServerURL: a matching home network, or no external
                        // address at all, selects the local MQTT address.
                        if (!TextUtils.isEmpty(wifiNetwork) || TextUtils.isEmpty(res)) {
                            try {
                                if (sn.equals(removeDoubleQuotes(wifiNetwork)) || sn.equals(removeDoubleQuotes(Utils.getWifiSSID(context)))) {
                                    res = Utils.getSharedStringValue(context, "setting_mqtt_local_address", "");
                                } else if (TextUtils.isEmpty(res))
                                    res = Utils.getSharedStringValue(context, "setting_mqtt_local_address", "");
                            } catch (Exception e) {
                                Log.e(TAG, "getMQTTServerURL: exception = " + e.toString());
                                res = sn;
                            }
                        }
                    } else
                        res = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                }
            }
            if (DEBUG) {
                Log.d(TAG, "getMQTTServerURL : final URL = " + res);
            }
        } else {
            Context appContext = context.getApplicationContext();
            ConnectivityManager cManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager != null) {
                NetworkInfo ni = cManager.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        //has wifi connection...
                        String sn = Utils.getSharedStringValue(context, "server_wifi_network_key", "");
                        if (TextUtils.isEmpty(sn)) {
                            Log.e(TAG, "getMQTTServerURL: the network was not set, using the current connection");
                            sn = ni.getExtraInfo();
                        }
                        sn = removeDoubleQuotes(sn);
                        if (DEBUG) {
                            Log.d(TAG, "getMQTTServerURL: getExtraInfo = " + ni.getExtraInfo() + " sn = " + sn);
                        }
                        if (removeDoubleQuotes(ni.getExtraInfo()).equals(sn))
                            res = Utils.getSharedStringValue(context, "setting_mqtt_local_address", "");
                        else
                            res = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                    } else
                        res = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                }
            }
        }
        return res;
    }

    /**
     * Schedules the periodic broadcast that drives server updates. The tracking period is raised
     * to at least five minutes: 60000 ms becomes 300000, while 900000 stays. The pending intent
     * targets a receiver by class name with a fixed action and extra.
     */
    public static void scheduleServerUpdates(Context context) {
        if (context == null) {
            Log.e(TAG, "scheduleServerUpdates: null context");
            return;
        }
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "scheduleServerUpdates: null alarm manager");
            return;
        }
        int period = Utils.getTrackingPeriod(context);
        if (period <= 300000)
            period = 300000;

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, "com.zenmedor.ariela.service.receivers.BootReceiver"));
        intent.setAction("zone.devicetracking");
        intent.putExtra("extra_item_id", "zone.devicetracking");
        // Request code 0 and FLAG_CANCEL_CURRENT replace any pending intent made here before, so
        // repeated calls keep a single scheduled alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later a one-shot exact alarm is set that may fire during Doze; nothing here
            // repeats it, so another call is needed to schedule the next run.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, pendingIntent);
        } else {
            // Before M a repeating alarm is used, firing right away and then every period.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period, pendingIntent);
        }
    }

    /**
     * Round-trips through the same pattern so the result has the input's format; Calendar handles
     * month and year rollover, so day 1 of a month minus one day becomes the last day of the
     * previous month.
     */
    private static String subtractDate(String dateString, int days) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        calendar.setTime(sdf.parse(dateString));// sets calendar time/date
        calendar.add(Calendar.DAY_OF_MONTH, -days);// Subtract days
        return sdf.format(calendar.getTime()); // returns new date in required format.
    }

    // Retrieves the history of a single entity
    public static void retrieveEntityHistory(Context context, Entity entity,
                                             IEntityHistoryCallback callback) {
        // Sends a GET for one entity's history from 24 hours ago. The response is delivered
        // through the callback on OkHttp's background thread. Nothing is sent and the callback is
        // not called when no server URL is available.
        try {
            String host = getServerURL(context);
            JSONObject jsonData = new JSONObject();
            if (TextUtils.isEmpty(host)) {
                Log.e(TAG, "retrieveEntityHistory: null or empty URL");
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            String sDate = sdf.format(date);
            // Subtract 1 day
            sDate = subtractDate(sDate, 1);
            // Append the phone's own offset
            sDate += new SimpleDateFormat("XXX", Locale.US).format(date);
            // Finalize request URL
            String url = host + "/api/history/period/" + sDate + "?filter_entity_id=" + entity.id;
            url = url.replace("GMT", "");

            if (DEBUG) {
                Log.d(TAG, "retrieveEntityHistory: url = " + url);
            }

            // Selects the auth header: with token access the stored key is sent as a bearer token,
            // otherwise the same stored key goes in the "x-ha-access" header.
            boolean hasToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);
            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonData.toString());
            Request.Builder request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .get();
            String key = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (!hasToken)
                request.addHeader("x-ha-access", key);
            else
                request.addHeader("Authorization", "Bearer " + key);
            try {
                // enqueue returns at once; both callbacks run on an OkHttp worker thread, so
                // callback.onHistoryReceive is not on the main thread.
                client.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "retrieveEntityHistory: onFailure. Exception = " +
                                (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream inputStream = response.body().byteStream();

                        String res;
                        try {
                            // Reads the whole body in 8 KiB chunks; a read failure leaves res as
                            // "", which then fails JSON parsing and skips the callback.
                            StringBuilder textBuilder = new StringBuilder();
                            byte[] buffer = new byte[8 * 1024];
                            int c;
                            while ((c = inputStream.read(buffer)) != -1) {
                                textBuilder.append(new String(buffer, 0, c));
                            }
                            inputStream.close();
                            res = textBuilder.toString();
                        } catch (Exception e) {
                            Log.e(TAG, "retrieveEntityHistory: exception = " + e.toString());
                            res = "";
                        }
                        if (DEBUG) {
                            Log.d(TAG, "retrieveEntityHistory: message = " + res);
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(res);
                            // Only 1 entity is queried
                            JSONArray history = jsonArray.getJSONArray(0);
                            if (history != null && callback != null) {
                                callback.onHistoryReceive(history);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "retrieveEntityHistory: JSON exception = " + e.toString());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "retrieveEntityHistory: exception = " + e.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "retrieveEntityHistory: json exception = " + e.toString());
        }
    }

    /**
     * Returns the gzip-decoded text, or "" when decoding fails with an IOException, for example on
     * data that is not gzip.
     */
    public static String getDecompressedText(byte[] message, boolean isCompressed) {
        try {
            return decompress(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gzips the message's bytes in the platform default encoding; the output buffer is only sized
     * by the message length as a starting hint. Returns null on any failure, including a null
     * message.
     */
    public static byte[] compress(String message) {
        try {
            ByteArrayOutputStream obj = new ByteArrayOutputStream(message.length());
            GZIPOutputStream gz = new GZIPOutputStream(obj);
            gz.write(message.getBytes());
            // The gzip stream must be closed before toByteArray so the trailer is written; reading
            // the buffer earlier gives incomplete data.
            gz.close();
            byte[] res = obj.toByteArray();
            obj.close();
            return res;
        } catch (Exception e) {
            Log.e(TAG, "compress: exception = " + e.toString());
        }

        return null;
    }

    /**
     * Decodes gzip data as UTF-8 text; null or empty input gives "" without opening a stream. The
     * KITKAT branch only chooses how the UTF-8 charset object is obtained, so both branches decode
     * the same way.
     */
    private static String decompress(byte[] compressed) throws IOException {
        if (compressed == null || compressed.length == 0) return "";

        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(bis);

        BufferedReader br;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            br = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8));
        else
            br = new BufferedReader(new InputStreamReader(gis, Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();

        String line;
        // readLine drops line terminators, so the returned text has the lines joined with nothing
        // between them.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        gis.close();
        bis.close();
        return sb.toString();
    }

    /**
     * Compares the class's full name with each running service's class name. From Android 8
     * getRunningServices returns only the caller's own services, which is enough for checking a
     * service of this app.
     */
    public static boolean isArielaServiceRunning(Context context, Class<?> clazz) {
        if (context == null) {
            Log.e(TAG, "isArielaServiceRunning: null context");
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (clazz.getName().equals(service.service.getClassName())) {
                if (DEBUG) {
                    Log.d(TAG, "isArielaServiceRunning: Ariela Service is running");
                }
                return true;
            }
        }
        if (DEBUG) {
            Log.d(TAG, "isArielaServiceRunning: Ariela Service is not running");
        }
        return false;
    }

    /**
     * Package lookup by name; found means installed, and NameNotFoundException means it is absent.
     */
    public static boolean isAndroidWearInstalled(Context context)
    {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Makes a one-off test connection to check the broker address and credentials, and reports the
     * result once through the listener. Automatic reconnect is off and the session is clean, so a
     * failed attempt is not retried. Every outcome, success, async failure or immediate
     * MqttException, calls cleanup on the client.
     */
    public static void checkMQTTCredentials(Context context, String ip,
                                            String username, String password,
                                            IMQTTSetupListener listener) {
        String clientId = "ArielaMQTTClientTest";
        final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(context, ip, clientId);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(false);
        options.setCleanSession(true);
        // An empty username is passed as null so the broker sees no username at all.
        options.setUserName(TextUtils.isEmpty(username) ? null : username);
        if (!TextUtils.isEmpty(password)) options.setPassword(password.toCharArray()); // Paho throws on null

        if (ip.startsWith("ssl://")) {
            ArielaTrustManager mTrustManager = new ArielaTrustManager(context, "MQTTKeyStoreTest.bks");
            options.setSocketFactory(mTrustManager.getSocketFactory());
        }

        try {
            mqttAndroidClient.connect(options, null,
                    new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            if (DEBUG) {
                                Log.d(TAG, "checkMQTTCredentials: onSuccess: called");
                            }
                            try {
                                listener.onReceiveSetupInfo(true);
                            } catch (RemoteException e) {
                                Log.e(TAG, "checkMQTTCredentials: exception = " + e.toString());
                            }
                            // Cleanup runs after the listener call, so the listener hears the
                            // result before the client is released.
                            mqttAndroidClient.cleanup();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable t) {
                            Log.e(TAG, "checkMQTTCredentials: " + "Failed to connect to: " + ip + t.toString());
                            try {
                                listener.onReceiveSetupInfo(false);
                            } catch (RemoteException e) {
                                Log.e(TAG, "checkMQTTCredentials: exception = " + e.toString());
                            }
                            mqttAndroidClient.cleanup();
                        }
                    });
        } catch (MqttException ex) {
            Log.e(TAG, "connect: ex = " + ex.toString());
            mqttAndroidClient.cleanup();
            try {
                listener.onReceiveSetupInfo(false);
            } catch (RemoteException e) {
                Log.e(TAG, "checkMQTTCredentials: exception = " + e.toString());
            }
        }
    }

    /**
     * Returns the default sensor of the requested type, or null when the device has none or the
     * sensor service is unavailable.
     */
    public static Sensor getSensor(Context context, int requestedSensor) {
        Sensor sensor = null;
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            sensor = mSensorManager.getDefaultSensor(requestedSensor);
            if (DEBUG) {
                Log.d(TAG, "getSensor: have sensor type = " + requestedSensor + " ret = " + (sensor != null));
            }
        }
        else
            Log.e(TAG, "getSensor: failed to retrieve sensors manager");
        return sensor;
    }

    /**
     * Posts an "update_location" webhook. It sends nothing without a webhook id, on servers older
     * than 0.92, when the fix is not more accurate than the stored threshold, or without a server
     * URL. When the current Wi-Fi maps to the home zone, the stored home coordinates replace the
     * given ones.
     */
    public static void updateMobileAppLocation(Context context, double latitude, double longitude, int accuracy, int battery) {
        try {
            String mobileAppID = Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");
            if (TextUtils.isEmpty(mobileAppID)) {
                Log.e(TAG, "updateMobileAppLocation: no webhook id present");
                return;
            }
            if (!Utils.getMobileAPI(context)) {
                Log.e(TAG, "updateMobileAppLocation: mobile app api not supported");
                return;
            }

            // Check accuracy
            int currentAccuracy = Utils.getSharedIntValue(context, "setting_device_tracker_accuracy", 0);
            if (currentAccuracy != 0 && accuracy >= currentAccuracy) {
                Log.e(TAG, "updateMobileAppLocation: ignore update. Accuracy = " + accuracy + " set accuracy = " + currentAccuracy);
                return;
            }

            // Update the current latitude or longitude in case Home Assistant "HOME" zone is detected
            String detectedZone = "";
            boolean ignoreZoneDetection = Utils.getSharedBooleanValue(context, "setting_device_tracker_ignore_wifi", false);
            if (!ignoreZoneDetection)
                detectedZone = Utils.getWifiConnectionZone(context);

            if (DEBUG) {
                Log.d(TAG, "updateMobileAppLocation: zoneDetected = " + detectedZone + " ignoreZones = " + ignoreZoneDetection);
            }

            if (!TextUtils.isEmpty(detectedZone)) {
                if (DEBUG) {
                    Log.d(TAG, "updateMobileAppLocation: device is connected to assigned zone = " + detectedZone);
                }
                if ("zone.home".equals(detectedZone)) {
                    // Device is at home, use the coordinates saved for the home zone
                    latitude = Double.valueOf(Utils.getSharedStringValue(context, "VALUE_CONFIG_HOME_LAT", String.valueOf(latitude)));
                    longitude = Double.valueOf(Utils.getSharedStringValue(context, "VALUE_CONFIG_HOME_LONG", String.valueOf(longitude)));
                }
            }

            String mFetchedBaseURL = Utils.getServerURL(context);
            if (TextUtils.isEmpty(mFetchedBaseURL)) {
                return;
            }

            JSONObject jsonData = new JSONObject();
            jsonData.put("type", "update_location");

            JSONObject gpsData = new JSONObject();

            // Body shape:
            // {"type":"update_location","data":{"gps":[lat,lon],"gps_accuracy":a,"battery":b}}. A
            // negative accuracy is sent as 0; a negative battery, such as getDeviceBattery's -1,
            // is left out.
            JSONArray jsonGPSArray = new JSONArray();
            jsonGPSArray.put(latitude);
            jsonGPSArray.put(longitude);
            gpsData.put("gps", jsonGPSArray);
            gpsData.put("gps_accuracy", accuracy < 0 ? 0 : accuracy);
            if (battery >= 0)
                gpsData.put("battery", battery);

            jsonData.put("data", gpsData);

            String mURL = mFetchedBaseURL + "/api/webhook/" + mobileAppID;

            boolean hasToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);
            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonData.toString());

            Request.Builder request;
            // Building the request with a malformed URL throws, so that case is caught here and
            // nothing is sent.
            try {
                request = new Request.Builder()
                        .url(mURL)
                        .post(body);
            } catch (Exception e) {
                Log.e(TAG, "updateMobileAppLocation: ex = " + e.toString());
                return;
            }
            String key = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (DEBUG) {
                Log.d(TAG, "updateMobileAppLocation: url = " + mURL);
            }
            // Same header rule as the history request: bearer token with token access, otherwise
            // the "x-ha-access" header, both carrying the stored key.
            if (!hasToken)
                request.addHeader("x-ha-access", key);
            else
                request.addHeader("Authorization", "Bearer " + key);
            try {
                // Fire and forget: the response body is only read for debug logging, and failures
                // are only logged.
                client.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "updateMobileAppLocation: failure = " +
                                (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream inputStream = null;
                        if (response.body() != null)
                            inputStream = response.body().byteStream();

                        StringBuilder textBuilder = new StringBuilder();
                        byte[] buffer = new byte[8 * 1024];
                        int c;
                        while ((c = inputStream.read(buffer)) != -1) {
                            textBuilder.append(new String(buffer, 0, c));
                        }
                        inputStream.close();
                        String res = textBuilder.toString();
                        if (Utils.DEBUG) {
                            Log.d(TAG, "updateMobileAppLocation: message = " + res);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateMobileAppLocation: json exception = " + e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateMobileAppLocation: ex = " + ex.toString());
        }
    }

    /**
     * Checks the night bits of the current UI mode; it reflects the configuration of the given
     * context, not a stored setting.
     */
    public static boolean getNightModeEnabled(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        boolean res = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        Log.e(TAG, "getNightModeEnabled: res = " + res);
        return res;
    }


    /**
     * Receives one entity's history array; it is called from OkHttp's background thread, so UI
     * work must be posted to the main thread.
     */
    public interface IEntityHistoryCallback {
        void onHistoryReceive(JSONArray history);
    }

    /**
     * Posts an "update_sensor_states" webhook carrying the sensor's attributes, icon, state, type
     * and a unique id. It has the same early exits as updateMobileAppLocation except the accuracy
     * and zone checks. A malformed server URL is caught as IllegalArgumentException and logged.
     */
    public static void updateMobileAppSensor(Context context, String icon, String state, JSONObject attributes, SensorsAddon.SENSOR_TYPES sensorType, String extraID) {
        try {
            String mobileAppID = Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");
            if (TextUtils.isEmpty(mobileAppID)) {
                Log.e(TAG, "updateMobileAppSensor: no webhook id");
                return;
            }
            if (!Utils.getMobileAPI(context)) {
                Log.e(TAG, "updateMobileAppSensor: mobile app api not supported");
                return;
            }
            String mFetchedBaseURL = Utils.getServerURL(context);
            if (TextUtils.isEmpty(mFetchedBaseURL)) {
                Log.e(TAG, "updateMobileAppSensor: null or empty server URL");
                return;
            }

            JSONObject jsonData = new JSONObject();
            jsonData.put("type", "update_sensor_states");

            JSONObject sensorData = new JSONObject();
            sensorData.put("attributes", attributes);
            sensorData.put("icon", icon);
            sensorData.put("state", state);
            sensorData.put("type", sensorType.getSensorType());
            // Unique id is "mobile_app_" plus the lowercased tracking name plus extraID: tracking
            // name "My_Phone" with extraID "_battery" gives "mobile_app_my_phone_battery". Calling
            // getTrackingName may store a derived phone name as a side effect.
            sensorData.put("unique_id", "mobile_app_" + Utils.getTrackingName(context).toLowerCase() + extraID);

            jsonData.put("data", sensorData);

            String mURL = mFetchedBaseURL + "/api/webhook/" + mobileAppID;

            boolean hasToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);
            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonData.toString());
            Request.Builder request = new Request.Builder()
                    .url(mURL)
                    .post(body);
            String key = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (DEBUG) {
                Log.d(TAG, "updateMobileAppSensor: url = " + mURL);
            }
            if (!hasToken)
                request.addHeader("x-ha-access", key);
            else
                request.addHeader("Authorization", "Bearer " + key);
            try {
                client.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "updateMobileAppSensor: failure = " +
                                (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream inputStream = null;
                        if (response.body() != null)
                            inputStream = response.body().byteStream();

                        // Returns quietly when the response has no body, so no stream is read.
                        if (inputStream == null) {
                            Log.e(TAG, "updateMobileAppSensor: onResponse null input");
                            return;
                        }

                        StringBuilder textBuilder = new StringBuilder();
                        byte[] buffer = new byte[8 * 1024];
                        int c;
                        while ((c = inputStream.read(buffer)) != -1) {
                            textBuilder.append(new String(buffer, 0, c));
                        }
                        inputStream.close();
                        String res = textBuilder.toString();

                        if (Utils.DEBUG) {
                            Log.d(TAG, "updateMobileAppSensor: message = " + res);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "updateMobileAppSensor: exception = " + e.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateMobileAppSensor: json exception = " + e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateMobileAppSensor: ex = " + ex.toString());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "updateMobileAppSensor: IllegalArgumentException = " + ex.toString());
        }
    }

    /**
     * Disabled views are stored as a JSON array of integer indices. No stored value means all
     * views are enabled, and a parse failure is logged and also counts as enabled. Stored [2,5]
     * makes index 5 disabled and index 3 enabled.
     */
    public static boolean isViewIndexEnabled(Context context, int index) {
        String res = getSharedStringValue(context, "setting_disabled_views", "");
        if (TextUtils.isEmpty(res)) {
            if (Utils.DEBUG) {
                Log.d(TAG, "isViewIndexEnabled: no views disabled");
            }
            return true;
        }
        JSONArray disabledViews = null;
        try {
            disabledViews = new JSONArray(res);
            for (int i = 0; i < disabledViews.length(); i++) {
                if (index == disabledViews.getInt(i)) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "isViewIndexEnabled: " + index + " view is disabled");
                    }
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Adds the index when disabling and it is absent, so the array holds no duplicates, and
     * removes it when enabling and it is present. Then the whole array is written back. Disabling
     * 3 on [2,5] stores [2,5,3]; enabling 2 then stores [5,3].
     */
    public static void setViewIndexDisabled(Context context, int index, boolean isDisabled) {
        String res = getSharedStringValue(context, "setting_disabled_views", "");
        JSONArray disabledViews = null;
        if (TextUtils.isEmpty(res)) {
            disabledViews = new JSONArray();
        } else {
            try {
                disabledViews = new JSONArray(res);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean exists = false;
        int position = -1;
        for (int i = 0; i < disabledViews.length(); i++) {
            try {
                if (index == disabledViews.getInt(i)) {
                    exists = true;
                    position = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isDisabled && !exists) {
            disabledViews.put(index);
        } else if (!isDisabled && exists && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            disabledViews.remove(position);
        }
        // Written back on every call, even when nothing changed, so the stored text is
        // re-serialized each time.
        setSharedValue(context, "setting_disabled_views", disabledViews.toString());
    }
}
