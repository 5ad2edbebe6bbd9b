/*
 * Shows a settings screen that lists the sensor sources this device actually has, one row per
 * source, with an on/off switch and optional "mobile app" and "MQTT" checkboxes. onCreate loads
 * three JSON-array string lists from shared settings (enabled, mobile-app, MQTT).
 * initSensorsConfig then builds ConfigEntry rows for SensorsAdapter to draw, and each row reads
 * its switch and checkbox state live from those lists. Row toggles go through
 * onSensorStateChanged, onSensorMobileAppChanged or onSensorMQTTChanged, which update the matching
 * list, write it back and, for state changes, start or stop service addons through ServiceClient.
 * A permission or notification-listener prompt can interrupt an enable; the enable resumes in
 * onRequestPermissionsResult or onResume.
 */
package com.zenmedor.ariela;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SensorsActivity extends AppCompatActivity {
    private static final String TAG = Utils.makeTAG(SensorsActivity.class);
    /**
     * The instructions dialog opened by onSensorClicked, kept so onPause can dismiss it; null when
     * none has been shown or after it was dismissed there.
     */
    private AlertDialog mInstructionsDialog;

    /**
     * IDs of switched-on sensors as decimal strings of the ConfigEntry id (e.g. "14"), in
     * insertion order; written back as a JSON array under setting_active_main_sensors after every
     * change.
     */
    private List<String> mEnabledSensors = new ArrayList<>();
    /**
     * IDs whose MQTT checkbox is ticked; onSensorStateChanged counts enabled sensors in this list
     * to decide when to start the MQTT addon.
     */
    private List<String> mMQTTSensors = new ArrayList<>();
    /**
     * IDs whose mobile-app checkbox is ticked, persisted under setting_active_mobile_app_sensors.
     */
    private List<String> mMobileAppSensors = new ArrayList<>();

    /**
     * Set when the user is sent to the notification-listener settings from onSensorStateChanged,
     * so the next onResume checks once whether access was granted.
     */
    private boolean mCheckNotificationGrabber = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.zenmedor.ariela.common.Utils.applyTheme(this);
        setContentView(R.layout.activity_mqttsensors);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.mqtt_sensors_text);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The lists must be filled before initSensorsConfig, because the adapter's rows read them
        // through ConfigEntry to set each switch and checkbox as they bind.
        retrieveSensorsList("setting_active_main_sensors", mEnabledSensors);
        retrieveSensorsList("setting_active_mobile_app_sensors", mMobileAppSensors);
        retrieveSensorsList("setting_active_mqtt_sensors", mMQTTSensors);

        initSensorsConfig();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        // The flag is cleared before the check so it runs once per trip to settings; if the
        // package is now an enabled listener, entry 21 is enabled through the normal path, and
        // otherwise nothing is stored and no prompt reappears.
        if (mCheckNotificationGrabber) {
            mCheckNotificationGrabber = false;
            if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()))
                onSensorStateChanged(21, true);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Closes an open instructions dialog when the screen pauses and drops the reference, so a
        // later pause does not act on a dismissed dialog.
        if (mInstructionsDialog != null && mInstructionsDialog.isShowing()) {
            mInstructionsDialog.dismiss();
            mInstructionsDialog = null;
        }

        super.onPause();
    }

    /**
     * Appends each element of the JSON array stored under key to sensors, e.g. "[\"1\",\"14\"]"
     * adds "1" and "14". A missing or empty value leaves the list untouched, and malformed JSON is
     * only logged, keeping any elements read before the failure. It appends rather than replaces,
     * so it expects an empty list, as in onCreate.
     */
    private void retrieveSensorsList(String key, List<String> sensors) {
        String sensorsList = Utils.getSharedStringValue(this, key, "");
        if (Utils.DEBUG)
            Log.d(TAG, "retrieveSensorsList: sensors = " + sensorsList);

        if (TextUtils.isEmpty(sensorsList))
            return;

        try {
            JSONArray array = new JSONArray(sensorsList);

            for (int i = 0; i < array.length(); i ++)
                sensors.add(array.getString(i));
        } catch (JSONException e) {
            Log.e(TAG, "retrieveSensorsList: exception = " + e.toString());
        }
    }


    /**
     * Builds the rows in display order. Each entry gets a fixed integer id that serves as its key
     * in the three lists, as the lookup key for MQTTSensorConfigInfo and as the permission request
     * code. The three-argument constructor shows both checkboxes; the five-argument one picks
     * mobile-app and MQTT separately. Most rows are added only when the device has the matching
     * hardware or feature.
     */
    private void initSensorsConfig() {
        ListView listView = findViewById(R.id.listviewSensors);
        List<ConfigEntry> configItems = new ArrayList<>();

        configItems.add(new ConfigEntry(getResources().getString(R.string.battery),
                getResources().getString(R.string.battery_message),
                1));

        // Wear battery (22) and wear heart rate (24) rows appear only when
        // Utils.isAndroidWearInstalled returns true for this context.
        if (Utils.isAndroidWearInstalled(this)) {
            configItems.add(new ConfigEntry(getResources().getString(R.string.wear_battery_sensor),
                    getResources().getString(R.string.wear_battery_sensor_message),
                    22));

            configItems.add(new ConfigEntry(getResources().getString(R.string.wear_heart_rate_sensor),
                    getResources().getString(R.string.wear_heart_rate_message),
                    24));
        }

        configItems.add(new ConfigEntry("Wi-Fi",
                getResources().getString(R.string.wi_fi_message),
                4));

        configItems.add(new ConfigEntry(getResources().getString(R.string.call_state),
                getResources().getString(R.string.call_state_message),
                5));

        // Text-to-speech row (15) offers only the MQTT checkbox, not the mobile-app one.
        configItems.add(new ConfigEntry(getResources().getString(R.string.tts_text),
                getResources().getString(R.string.tts_mqtt_summary),
                15, false, true));

        configItems.add(new ConfigEntry(getResources().getString(R.string.ariela_available_mqtt_sensor),
                getResources().getString(R.string.ariela_available_mqtt_sensor_summary),
                17));

        // No default NFC adapter means no NFC row (12); the absence is only logged.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null)
            Log.e(TAG, "initSensorsConfig: no NFC adapter found");
        else
            configItems.add(new ConfigEntry(getResources().getString(R.string.nfc_text),
                    getResources().getString(R.string.nfc_summary_text), 12));

        configItems.add(new ConfigEntry(getResources().getString(R.string.alarm_text),
                getResources().getString(R.string.alarm_summary),
                16));


        // Camera rows (back 14, front 13) appear only when findCamera finds a camera with that
        // facing; both are MQTT-only, and enabling either needs the CAMERA permission.
        int backCamera = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (backCamera != -1) {
            configItems.add(new ConfigEntry(getResources().getString(R.string.back_camera),
                    getResources().getString(R.string.back_camera_summary),
                    14, false, true));

            if (Utils.DEBUG)
                Log.d(TAG, "initSensorsConfig: have back camera");
        } else if (Utils.DEBUG)
            Log.d(TAG, "initSensorsConfig: do not have back camera");

        int frontCamera = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (frontCamera != -1) {
            configItems.add(new ConfigEntry(getResources().getString(R.string.front_camera),
                    getResources().getString(R.string.front_camera_summary),
                    13, false, true));

            if (Utils.DEBUG)
                Log.d(TAG, "initSensorsConfig: have front camera");
        }
        else if (Utils.DEBUG)
            Log.d(TAG, "initSensorsConfig: do not have front camera");

        // Each hardware sensor row below is added only when getDefaultSensor returns a sensor; if
        // the SensorManager itself is null, none of these rows appear.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have light sensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.light),
                        getResources().getString(R.string.light_message),
                        2));
            } else
                Log.e(TAG, "initSensorsConfig: no light sensor");

            // TYPE_STEP_COUNTER exists from API 19, so the lookup is guarded and the sensor stays
            // null on older releases, which drops the step counter row (3).
            Sensor stepCounterSensor = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                stepCounterSensor = sensorManager.getDefaultSensor(
                        Sensor.TYPE_STEP_COUNTER);
            }
            if (stepCounterSensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have stepCounterSensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.step_counter),
                        getResources().getString(R.string.step_counter_message),
                        3));
            } else
                Log.e(TAG, "initSensorsConfig: no stepCounterSensor");

            Sensor ambientTempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (ambientTempSensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have ambient temp sensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.ambient_temperature),
                        getResources().getString(R.string.ambient_temperature_message),
                        6));
            } else
                Log.e(TAG, "initSensorsConfig: no ambient temp sensor");

            Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have pressure sensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.pressure_text),
                        getResources().getString(R.string.pressure_message),
                        7));
            } else
                Log.e(TAG, "initSensorsConfig: no pressure sensor");

            Sensor relative_humidity_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            if (relative_humidity_sensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have relative humidity sensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.relative_humidity),
                        getResources().getString(R.string.relative_humidity_message),
                        9));
            } else
                Log.e(TAG, "initSensorsConfig: no relative humidity sensor");

            // TYPE_HEART_RATE exists from API 20, so the heart rate row (23) can only appear
            // there; enabling it then needs BODY_SENSORS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Sensor hearRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                if (hearRateSensor != null) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "initSensorsConfig: have heart rate sensor");
                    configItems.add(new ConfigEntry(getResources().getString(R.string.heart_rate_text),
                            getResources().getString(R.string.heart_rate_summary),
                            23));
                } else
                    Log.e(TAG, "initSensorsConfig: no heart rate sensor");
            }

            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometerSensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have accelerometer sensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.accelerometer_text),
                        getResources().getString(R.string.accelerometer_sensor_summary),
                        25));
            } else
                Log.e(TAG, "initSensorsConfig: no accelerometer sensor");

            Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "initSensorsConfig: have proximitySensor");
                configItems.add(new ConfigEntry(getResources().getString(R.string.proximity_sensor),
                        getResources().getString(R.string.proximity_sensor_summary),
                        26));
            } else
                Log.e(TAG, "initSensorsConfig: no accelerometer sensor");
        } else
            Log.e(TAG, "initSensorsConfig: null sensors manager");

        // The three Bluetooth rows (8, 19, 18) all depend on a default adapter being present.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            Log.e(TAG, "initSensorsConfig: no bluetooth adapter found");
        else {
            configItems.add(new ConfigEntry(getResources().getString(R.string.bluetooth_text),
                    getResources().getString(R.string.bluetooth_mqtt_text),
                    8));

            configItems.add(new ConfigEntry(getResources().getString(R.string.bluetooth_a2dp),
                    getResources().getString(R.string.bluetooth_a2dp_summary),
                    19));

            configItems.add(new ConfigEntry(getResources().getString(R.string.bluetooth_headphone),
                    getResources().getString(R.string.bluetooth_headphone_summary),
                    18));
        }

        // Screen state (10) offers both the mobile-app and MQTT checkboxes.
        configItems.add(new ConfigEntry(getResources().getString(R.string.screen_state_text),
                        getResources().getString(R.string.screen_state_summary),
                        10, true, true));

        configItems.add(new ConfigEntry(getResources().getString(R.string.apps_text),
                getResources().getString(R.string.apps_mqtt_text),
                11, false, true));

        configItems.add(new ConfigEntry(getResources().getString(R.string.speech_recognizer),
                getResources().getString(R.string.speech_recognizer_summary),
                27, true, true));

        // The notification grabber row (21) is limited to API 21 and up; enabling it goes through
        // the notification-listener settings flow in onSensorStateChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configItems.add(new ConfigEntry(getResources().getString(R.string.mqtt_sensor_notification_grabber),
                    getResources().getString(R.string.mqtt_sensor_notification_grabber_message),
                    21));
        }

        configItems.add(new ConfigEntry(getResources().getString(R.string.sensor_motion_detector),
                getResources().getString(R.string.sensor_motion_detector_summary),
                28, true,true));

        // The microphone row (29) appears only when the device reports a microphone; enabling it
        // needs RECORD_AUDIO.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
            configItems.add(new ConfigEntry(getResources().getString(R.string.sensor_microphone),
                    getResources().getString(R.string.ssensor_microphone_summary),
                    29,  true,true));

        // The adapter holds configItems; rows carry no on/off state of their own and read it from
        // the activity's lists on every bind.
        SensorsAdapter adapter = new SensorsAdapter(this, configItems);
        listView.setAdapter(adapter);
    }

    /**
     * Shows the instructions text MQTTSensorConfigInfo returns for this sensor id, with buttons to
     * close or copy it. No dialog opens when the text is null or empty.
     */
    private void onSensorClicked(int sensor) {
        if (Utils.DEBUG)
            Log.d(TAG, "onSensorClicked: sensor = " + sensor);

        String instructions = MQTTSensorConfigInfo.getSensorConfiguration(this, sensor);
        if (TextUtils.isEmpty(instructions))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.instructions_text)
                .setMessage(instructions)
                .setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss())
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(DialogInterface::dismiss)
                .setNegativeButton(R.string.copy_to_clipboard, (dialog, which) -> {
                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);

                    // The clip is labelled with the instructions title string and holds the full
                    // text; the negative button closes the dialog after copying, as AlertDialog
                    // buttons do by default.
                    ClipData clip = ClipData.newPlainText(
                            getResources().getString(R.string.instructions_text),
                            instructions);

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), R.string.instructions_copied_to_memory, Toast.LENGTH_LONG).show();
                })
                .setOnKeyListener((dialog, keyCode, event) -> {
                    // The back key closes the dialog and consumes the event so it does not reach
                    // the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }

                    return false;
                });

        mInstructionsDialog = builder.create();
        mInstructionsDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the request codes onSensorStateChanged uses (sensor ids 13, 14, 23 and 29) are
        // handled here; any other code goes to the superclass.
        if (requestCode == 14 ||
                requestCode == 13 ||
                requestCode == 23  ||
                requestCode == 29) {
            // Any non-granted result clears the flag; with an empty grantResults array the loop
            // does not run and the flag stays true.
            boolean allPermissionsGranted = true;
            for (int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // On grant, the same sensor id re-enters onSensorStateChanged, which now passes its
            // permission check and records the sensor. On denial, nothing is stored and a toast
            // names the permission needed for that id.
            if (allPermissionsGranted)
                onSensorStateChanged(requestCode, true);
            else {
                if (requestCode == 14 ||
                        requestCode == 13)
                    Toast.makeText(this, R.string.enable_camera_permission, Toast.LENGTH_LONG).show();
                else if (requestCode == 23)
                    Toast.makeText(this, R.string.enable_body_sensors_permission, Toast.LENGTH_LONG).show();
                else if (requestCode == 29)
                    Toast.makeText(this, R.string.enable_microphone_permission, Toast.LENGTH_LONG).show();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Central enable/disable path. Enabling first passes permission gates, each of which requests
     * access and returns early without storing anything. It then updates mEnabledSensors, persists
     * it and tells ServiceClient which addons to run. Disabling skips the gates.
     */
    private void onSensorStateChanged(int sensor, boolean enabled) {
        if (Utils.DEBUG)
            Log.d(TAG, "onSensorStateChanged: sensor = " + sensor + " enabled = " + enabled);

        // Microphone (29) needs RECORD_AUDIO; the request code is the sensor id, so
        // onRequestPermissionsResult can resume this call.
        if (enabled &&
                sensor == 29 &&
                !hasRecordPermission()) {
            com.zenmedor.ariela.common.Utils.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, this,
                    sensor);
            return;
        }

        // Both cameras (14 back, 13 front) share the CAMERA check.
        if (enabled && (sensor == 14 || sensor == 13)
                && !hasCameraPermission()) {
            com.zenmedor.ariela.common.Utils.requestPermission(new String[]{Manifest.permission.CAMERA}, this,
                    sensor);
            return;
        }

        // Heart rate (23) needs BODY_SENSORS only on API 20 and up, matching where its row is
        // offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                enabled &&
                sensor == 23  &&
                !hasBodySensorPermission()) {
            com.zenmedor.ariela.common.Utils.requestPermission(new String[]{Manifest.permission.BODY_SENSORS}, this,
                    sensor);
            return;
        }

        // If this app is not an enabled notification listener, a prompt is shown instead. Continue
        // opens the listener settings and sets mCheckNotificationGrabber for onResume to re-check.
        // Cancel only closes the prompt, and nothing is stored either way.
        if (enabled &&
                sensor == 21 &&
                !NotificationManagerCompat.getEnabledListenerPackages(this)
                        .contains(getPackageName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_text);
            builder.setMessage(R.string.notification_grabber_permission_required);

            builder.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                mCheckNotificationGrabber = true;
            });

            builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> dialog.dismiss());

            builder.create().show();
            return;
        }

        // An id is added only when absent, so the list keeps no duplicates; disabling removes it
        // by value and does nothing if it is not there.
        String sensorID = String.valueOf(sensor);
        if (enabled && !mEnabledSensors.contains(sensorID))
            mEnabledSensors.add(sensorID);
        else if (!enabled)
            mEnabledSensors.remove(sensorID);

        // The whole list is rewritten as a JSON array each time; if that fails, the in-memory list
        // keeps the change and the error is only logged.
        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < mEnabledSensors.size(); i ++)
                array.put(mEnabledSensors.get(i));

            Utils.setSharedValue(this, "setting_active_main_sensors", array.toString());
        } catch (Exception e) {
            Log.e(TAG, "onSensorStateChanged: exception = " + e.toString());
        }

        Log.e(TAG, "onSensorStateChanged: sensors = " + mEnabledSensors.size() + " mqtt = " + mMQTTSensors.size());

        ServiceClient serviceClient = ServiceClient.getInstance(this);
        // With no sensors left, both the sensors and the MQTT addon are turned off; otherwise
        // only the sub-addon for this sensor is switched, after the addon itself is running.
        if (mEnabledSensors.isEmpty()) {
            serviceClient.enableServiceAddon(false, ArielaService.ADDON_SENSORS);
            serviceClient.enableServiceAddon(false, ArielaService.ADDON_MQTT);
        } else {
            // The sensors addon is started when the list holds exactly one id, i.e. on the first
            // enable; going from two sensors down to one also reaches this line and asks for the
            // addon again.
            if (mEnabledSensors.size() == 1) {
                serviceClient.enableServiceAddon(true, ArielaService.ADDON_SENSORS);
            }

            // The MQTT addon is turned on when this is the only enabled sensor with MQTT checked.
            int enabledMQTTSensors = 0;
            for (String id : mEnabledSensors)
                if (mMQTTSensors.contains(id))
                    enabledMQTTSensors ++;
            // Example: enabled = ["1","4"], MQTT = ["4"], enabling 4 gives a count of 1 and 4 is
            // in the MQTT list, so the MQTT addon is started. With MQTT = ["1","4"] the count is 2
            // and no call is made.
            if (enabled && enabledMQTTSensors == 1 && mMQTTSensors.contains(sensorID))
                serviceClient.enableServiceAddon(true, ArielaService.ADDON_MQTT);

            // The sub-addon for this id follows the flag in both directions whenever at least one
            // sensor remains enabled.
            serviceClient.enableServiceSubAddon(enabled,
                    ArielaService.ADDON_SENSORS, sensor);
        }
    }

    /**
     * Records the mobile-app checkbox for a sensor. SensorsAddon.registerMobileAppSensor is called
     * only when the id is newly added, not on a repeat tick. Ticking also enables the sensor
     * through onSensorStateChanged, so permission gates apply. Unticking does not disable the
     * sensor here; the row's checkbox listener handles that.
     */
    private void onSensorMobileAppChanged(int sensor, boolean enabled) {
        if (Utils.DEBUG)
            Log.d(TAG, "onSensorMobileAppChanged: sensor = " + sensor + " enabled = " + enabled);

        String sensorID = String.valueOf(sensor);
        if (enabled && !mMobileAppSensors.contains(sensorID)) {
            mMobileAppSensors.add(sensorID);

            SensorsAddon.registerMobileAppSensor(this, sensor);
        }
        else if (!enabled)
            mMobileAppSensors.remove(sensorID);

        // Persisted like the enabled list: a full JSON array rewrite, with failures only logged.
        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < mMobileAppSensors.size(); i ++)
                array.put(mMobileAppSensors.get(i));

            Utils.setSharedValue(this, "setting_active_mobile_app_sensors", array.toString());
        } catch (Exception e) {
            Log.e(TAG, "onSensorMobileAppChanged: exception = " + e.toString());
        }

        if (enabled) {
            onSensorStateChanged(sensor, true);
        }
    }

    /**
     * Records the MQTT checkbox the same way. The id is added to mMQTTSensors before
     * onSensorStateChanged runs, so ticking MQTT on an already enabled sensor counts it there and
     * starts the MQTT addon when it is the only enabled MQTT sensor.
     */
    private void onSensorMQTTChanged(int sensor, boolean enabled) {
        if (Utils.DEBUG)
            Log.d(TAG, "onSensorMQTTChanged: sensor = " + sensor + " enabled = " + enabled);

        String sensorID = String.valueOf(sensor);
        if (enabled && !mMQTTSensors.contains(sensorID))
            mMQTTSensors.add(sensorID);
        else if (!enabled)
            mMQTTSensors.remove(sensorID);

        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < mMQTTSensors.size(); i ++)
                array.put(mMQTTSensors.get(i));

            Utils.setSharedValue(this, "setting_active_mqtt_sensors", array.toString());
        } catch (Exception e) {
            Log.e(TAG, "onSensorMQTTChanged: exception = " + e.toString());
        }

        if (enabled) {
            onSensorStateChanged(sensor, true);
        }
    }

    /**
     * Returns true only when CAMERA is granted; a denial is logged and returns false.
     */
    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "hasCameraPermission: CAMERA permission not allowed");
            return false;
        }

        return true;
    }

    /**
     * Same check for RECORD_AUDIO, used by the microphone entry.
     */
    private boolean hasRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "hasRecordPermission: RECORD permission not allowed");
            return false;
        }

        return true;
    }

    /**
     * Same check for BODY_SENSORS, used by the heart rate entry.
     */
    private boolean hasBodySensorPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "hasBodySensorPermission: BODY_SENSORS permission not allowed");
            return false;
        }

        return true;
    }

    /**
     * Returns the index of the first camera facing the given direction, or -1 if there is none.
     */
    private int findCamera(int facing) {
        // -1 is the not-found value that initSensorsConfig tests before adding a camera row.
        int cameraID = -1;
        // get the number of cameras

        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check

        for (int i = 0; i < numberOfCameras; i++) {
            // A fresh CameraInfo is filled for each index, and the loop stops at the first match,
            // so with two back cameras the lower index is returned.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == facing) {
                Log.d(TAG, "Camera found");
                cameraID = i;
                break;
            }
        }

        return cameraID;
    }

    /**
     * One row's fixed description: labels, id, which checkboxes to show and which instruction
     * buttons to show. On/off and checkbox state are not stored here; they are read from the
     * activity's lists, which this inner class reaches directly.
     */
    private class ConfigEntry {
        private String mConfigName;
        private String mConfigSummary;
        private boolean mSupportMobileApp;
        private boolean mSupportMQTT;
        private int mID;
        private boolean mHaveMQTTInstructions;
        private boolean mHaveMobileAppInstructions;

        /**
         * Shows both the mobile-app and MQTT checkboxes.
         */
        ConfigEntry(String configName, String configSummary, int id) {
            mConfigName = configName;
            mConfigSummary = configSummary;
            mID = id;

            // Both constructors show the MQTT instructions button and hide the mobile-app one.
            mSupportMobileApp = true;
            mSupportMQTT = true;
            mHaveMQTTInstructions = true;
            mHaveMobileAppInstructions = false;
        }

        ConfigEntry(String configName, String configSummary, int id, boolean mobileApp, boolean mqtt) {
            mConfigName = configName;
            mConfigSummary = configSummary;
            mID = id;

            mSupportMobileApp = mobileApp;
            mSupportMQTT = mqtt;

            mHaveMQTTInstructions = true;
            mHaveMobileAppInstructions = false;
        }

        boolean isMobileAppSupported() { return mSupportMobileApp; }
        boolean isMQTTSupported() { return mSupportMQTT; }
        /**
         * The id is converted to its decimal string because the lists hold strings, e.g. id 14 is
         * matched as "14".
         */
        boolean isMobileAppEnabled() { return mMobileAppSensors.contains(String.valueOf(getID())); }
        boolean isMQTTEnabled() { return mMQTTSensors.contains(String.valueOf(getID())); }
        public boolean isEnabled() { return mEnabledSensors.contains(String.valueOf(getID())); }

        public String getName() { return mConfigName; }
        String getSummary() {
            return mConfigSummary;
        }
        int getID() { return mID; }
        boolean haveMQTTInstructions() { return mHaveMQTTInstructions; }
        boolean haveMobileAppInstructions() { return mHaveMobileAppInstructions; }
    }

    /**
     * Binds each ConfigEntry to a mqtt_sensor_item row, recycling row views through a ViewHolder
     * kept in the view's tag.
     */
    private class SensorsAdapter extends ArrayAdapter<ConfigEntry> {
        SensorsAdapter(Context context,
                       List<ConfigEntry> configs) {
            super(context, R.layout.mqtt_sensor_item, configs);
        }

        @Override
        public @NonNull
        View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final ViewHolder viewHolder;

            // A new row inflates the layout and caches its child views once; a recycled row takes
            // them back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.mqtt_sensor_item, parent, false);

                viewHolder.configName = convertView.findViewById(R.id.configName);
                viewHolder.configSummary = convertView.findViewById(R.id.configMessage);
                viewHolder.switchCompat = convertView.findViewById(R.id.sensorSwitch);
                viewHolder.parent = convertView.findViewById(R.id.configParent);
                viewHolder.checkBoxMobileApp = convertView.findViewById(R.id.checkBoxMobileApp);
                viewHolder.checkBoxMQTT = convertView.findViewById(R.id.checkBoxMQTT);
                viewHolder.mqttLayout = convertView.findViewById(R.id.mqttLayout);
                viewHolder.mobileappLayout = convertView.findViewById(R.id.mobileAppLayout);
                viewHolder.moreBtnMobileApp = convertView.findViewById(R.id.moreBtnMobileApp);
                viewHolder.moreBtnMQTT = convertView.findViewById(R.id.moreBtnMQTT);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            final ConfigEntry config = getItem(position);
            if (config != null) {
                viewHolder.configName.setText(config.getName());
                viewHolder.configSummary.setText(config.getSummary());

                // Listeners are cleared before setChecked, so restoring a recycled row's state
                // does not fire the previous row's callback and toggle a different sensor.
                viewHolder.switchCompat.setOnCheckedChangeListener(null);
                viewHolder.switchCompat.setChecked(config.isEnabled());
                viewHolder.switchCompat.setOnCheckedChangeListener((buttonView, isChecked)
                        -> onSensorStateChanged(config.getID(), isChecked));

                viewHolder.checkBoxMobileApp.setOnCheckedChangeListener(null);
                viewHolder.checkBoxMQTT.setOnCheckedChangeListener(null);

                // Checkboxes can only be changed while the sensor is switched on.
                viewHolder.checkBoxMobileApp.setEnabled(config.isEnabled());
                viewHolder.checkBoxMQTT.setEnabled(config.isEnabled());

                viewHolder.mobileappLayout.setVisibility(config.isMobileAppSupported() ?
                        View.VISIBLE : View.GONE);
                viewHolder. mqttLayout.setVisibility(config.isMQTTSupported() ?
                        View.VISIBLE : View.GONE);

                viewHolder.checkBoxMobileApp.setChecked(config.isMobileAppEnabled());
                viewHolder.checkBoxMQTT.setChecked(config.isMQTTEnabled());
                // Button visibility follows the ConfigEntry flags; with the constructors as
                // written, the MQTT button shows and the mobile-app one is hidden.
                viewHolder.moreBtnMobileApp.setVisibility(config.haveMobileAppInstructions() ?
                        View.VISIBLE : View.GONE);
                viewHolder.moreBtnMQTT.setVisibility(config.haveMQTTInstructions() ?
                        View.VISIBLE : View.GONE);

                viewHolder.moreBtnMobileApp.setOnClickListener(v -> {

                });

                viewHolder.moreBtnMQTT.setOnClickListener(v -> onSensorClicked(config.getID()));

                // Unticking mobile-app while MQTT is also unticked turns the switch off, which
                // runs the switch listener and disables the sensor; e.g. MQTT already off,
                // mobile-app unticked, so the sensor goes off.
                viewHolder.checkBoxMobileApp.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onSensorMobileAppChanged(config.getID(), isChecked);

                    if (!isChecked && !config.isMQTTEnabled())
                        viewHolder.switchCompat.setChecked(false);
                });

                // Mirror of the mobile-app case: unticking MQTT with mobile-app also off switches
                // the sensor off.
                viewHolder.checkBoxMQTT.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onSensorMQTTChanged(config.getID(), isChecked);

                    if (!isChecked && !config.isMobileAppEnabled())
                        viewHolder.switchCompat.setChecked(false);
                });

                // Updates the sensor state and enables or disables both checkboxes to match the
                // switch.
                viewHolder.switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onSensorStateChanged(config.getID(), isChecked);
                    viewHolder.checkBoxMobileApp.setEnabled(isChecked);
                    viewHolder.checkBoxMQTT.setEnabled(isChecked);
                });

                // Tapping anywhere on the row flips the switch, which runs the switch listener
                // above.
                viewHolder.parent.setOnClickListener(v ->
                        viewHolder.switchCompat.setChecked(!viewHolder.switchCompat.isChecked()));
            }

            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        TextView configName;
        TextView configSummary;
        Switch switchCompat;
        LinearLayout parent;
        CheckBox checkBoxMobileApp;
        CheckBox checkBoxMQTT;
        RelativeLayout mqttLayout;
        RelativeLayout mobileappLayout;
        ImageButton moreBtnMobileApp;
        ImageButton moreBtnMQTT;
    }
}
