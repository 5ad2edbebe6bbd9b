/*
 * Builds a settings screen that lists the MQTT sensors this device can support, lets the user
 * switch each one on or off, and shows per-sensor setup instructions. Enabled sensors are kept as
 * a JSON array of numeric sensor ids, stored as strings under the shared setting
 * "setting_mqtt_sensors". The array is loaded once in onCreate, and every toggle rewrites the
 * whole array before telling the service client to turn the MQTT add-on and the matching
 * sub-add-on on or off. Turning on a camera sensor first waits for the CAMERA permission. Turning
 * on the notification sensor first waits for notification listener access, which onResume
 * re-checks once after the user comes back from system settings.
 */
package com.zenmedor.ariela;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.mqtt.A2DPMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.AmbientTempMqttSensor;
import com.zenmedor.arielacore.service.mqtt.AppsMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.AvailabilityMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.BackCameraMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.BatteryMqttSensor;
import com.zenmedor.arielacore.service.mqtt.BluetoothMqttSensor;
import com.zenmedor.arielacore.service.mqtt.CallStateMqttSensor;
import com.zenmedor.arielacore.service.mqtt.FrontCameraMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.HFPMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.LightMqttSensor;
import com.zenmedor.arielacore.service.mqtt.NFCMqttSensor;
import com.zenmedor.arielacore.service.mqtt.NextAlarmMqttSensor;
import com.zenmedor.arielacore.service.mqtt.NotificationMQTTSensor;
import com.zenmedor.arielacore.service.mqtt.PressureMqttSensor;
import com.zenmedor.arielacore.service.mqtt.RelativeHumidityMqttSensor;
import com.zenmedor.arielacore.service.mqtt.ScreenMqttSensor;
import com.zenmedor.arielacore.service.mqtt.StepCounterMqttSensor;
import com.zenmedor.arielacore.service.mqtt.TTSMqttSensor;
import com.zenmedor.arielacore.service.mqtt.WiFiMqttSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

public class MQTTSensorsActivity extends AppCompatActivity {
    /**
     * Log tag shared by every log call in this activity.
     */
    private static final String TAG = Utils.makeTAG(MQTTSensorsActivity.class);
    /**
     * Ids of enabled sensors as decimal strings, in the order they were read or switched on; the
     * adapter reads it to set each switch, and onSensorStateChanged keeps it and the stored
     * setting in step.
     */
    private List<String> mEnabledSensors = new ArrayList<>();
    /**
     * Most recent instructions dialog, kept only so onPause can dismiss it.
     */
    private AlertDialog mInstructionsDialog;
    /**
     * Starts true and is set true again after the user is sent to notification listener settings;
     * onResume consumes it so the listener check runs once per such return.
     */
    private boolean mCheckNotificatioGrabber = true;

    /**
     * One list row: the visible title and summary plus the numeric sensor id, which is the key
     * stored in the enabled list, the selector in onSensorClicked and the permission request code
     * for the camera sensors.
     */
    private class ConfigEntry {
        private String mConfigName, mConfigSummary;
        private int mID;

        public ConfigEntry(String name, String summary, int id) {
            mConfigName = name;
            mConfigSummary = summary;
            mID = id;
        }

        public String getName() {
            return mConfigName;
        }

        public String getSummary() {
            return mConfigSummary;
        }

        public int getID() {
            return mID;
        }
    }

    /**
     * Binds ConfigEntry rows to the mqtt_sensor_item layout and routes switch, row and button
     * events back to the activity.
     */
    private class SensorsAdapter extends ArrayAdapter<ConfigEntry> {
        SensorsAdapter(@NonNull Context context, List<ConfigEntry> entries) {
            super(context, R.layout.mqtt_sensor_item, entries);
        }

        @NotNull
        @Override
        public View getView(int position, View convertView, @NotNull ViewGroup parent) {
            View result;
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                result = inflater.inflate(R.layout.mqtt_sensor_item, parent, false);
                viewHolder.configName = result.findViewById(R.id.configName);
                viewHolder.configSummary = result.findViewById(R.id.configMessage);
                viewHolder.moreBtn = result.findViewById(R.id.moreBtn);
                viewHolder.switchCompat = result.findViewById(R.id.sensorSwitch);
                viewHolder.parent = result.findViewById(R.id.configParent);
                result.setTag(viewHolder);
            } else {
                result = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A null item leaves the recycled row showing its previous content.
            ConfigEntry entry = getItem(position);
            if (null != entry) {
                viewHolder.configName.setText(entry.getName());
                viewHolder.configSummary.setText(entry.getSummary());
                // The old listener must be removed before setChecked, because a recycled row still
                // carries the listener of the entry it showed before. Otherwise restoring the
                // checked state would call onSensorStateChanged for that other sensor and save a
                // change the user never made.
                viewHolder.switchCompat.setOnCheckedChangeListener(null);
                // The switch is checked only if this entry's id, as a string, is in
                // mEnabledSensors; for example, id 5 is checked when the list holds "5".
                viewHolder.switchCompat.setChecked(mEnabledSensors.contains(String.valueOf(entry.getID())));
                viewHolder.moreBtn.setOnClickListener(view -> getOuterActivity().onSensorClicked(entry.getID()));
                viewHolder.switchCompat.setOnCheckedChangeListener(((buttonView, isToggled) -> getOuterActivity().onSensorStateChanged(entry.getID(), isToggled)));
                // Tapping anywhere on the row flips the switch, which fires the listener set just
                // above, so row taps and switch taps take the same path.
                viewHolder.parent.setOnClickListener(view -> viewHolder.switchCompat.setChecked(!viewHolder.switchCompat.isChecked()));
            }
            return result;
        }

        /**
         * Gives the lambdas above a named reference to the enclosing activity.
         */
        private MQTTSensorsActivity getOuterActivity() {
            return MQTTSensorsActivity.this;
        }
    }

    /**
     * Cached child views of one row, so getView does not search the layout again when a row is
     * recycled.
     */
    private class ViewHolder {
        TextView configName, configSummary;
        ImageButton moreBtn;
        android.widget.Switch switchCompat;
        android.widget.LinearLayout parent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated layout picks it up.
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

        // The stored list has to be loaded before the adapter is attached, so the switches show
        // the saved state when the rows are first bound.
        retrieveSensorsList();
        initSensorsConfig();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        // Runs on the first resume and after the user returns from listener settings. If the app's
        // package now has notification listener access, sensor 22 is marked enabled through the
        // normal toggle path, which stores it and informs the service.
        if (mCheckNotificatioGrabber) {
            mCheckNotificatioGrabber = false;
            Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(this);
            if (listeners.contains(getPackageName())) {
                onSensorStateChanged(22, true);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // An instructions dialog left open is dismissed while the activity is paused, and the
        // field is cleared so a later pause skips it.
        if (null != mInstructionsDialog && mInstructionsDialog.isShowing()) {
            mInstructionsDialog.dismiss();
            mInstructionsDialog = null;
        }
        super.onPause();
    }

    private void retrieveSensorsList() {
        // An empty default means that when nothing has been saved, the method returns early and
        // every switch starts off.
        String sensorsListStr = Utils.getSharedStringValue(this, "setting_mqtt_sensors", "");
        Log.d(TAG, "retrieveSensorsList: sensors = " + sensorsListStr);
        if (TextUtils.isEmpty(sensorsListStr)) {
            return;
        }
        try {
            // Each array element is read as a string; for example, '["1","5","22"]' yields the
            // list 1, 5, 22. If parsing fails midway, the error is logged and the elements already
            // added stay in the list.
            JSONArray sensors = new JSONArray(sensorsListStr);
            for (int x = 0; x < sensors.length(); ++x) {
                mEnabledSensors.add(sensors.getString(x));
            }
        } catch (JSONException e) {
            Log.e(TAG, "retrieveSensorsList: exception = " + e.toString());
        }
    }

    /**
     * Builds the rows in a fixed display order that does not follow id order. Battery, Wi-Fi, call
     * state, TTS, availability, alarm, screen and apps are always listed. The other sensors are
     * added only when the needed hardware, system service or API level is present, so a sensor the
     * device cannot support is never offered.
     */
    private void initSensorsConfig() {
        ListView configListView = findViewById(R.id.listviewSensors);
        List<ConfigEntry> entries = new ArrayList<>();

        entries.add(new ConfigEntry(getResources().getString(R.string.battery),
                getResources().getString(R.string.battery_message), 1));
        entries.add(new ConfigEntry("Wi-Fi",
                getResources().getString(R.string.wi_fi_message), 5));
        entries.add(new ConfigEntry(getResources().getString(R.string.call_state),
                getResources().getString(R.string.call_state_message), 6));
        entries.add(new ConfigEntry(getResources().getString(R.string.tts_text),
                getResources().getString(R.string.tts_mqtt_summary), 16));
        entries.add(new ConfigEntry(getResources().getString(R.string.ariela_available_mqtt_sensor),
                getResources().getString(R.string.ariela_available_mqtt_sensor_summary), 18));

        // The NFC row is added only if a default NFC adapter exists for this context.
        if (null == NfcAdapter.getDefaultAdapter(this)) {
            Log.e(TAG, "initSensorsConfig: no NFC adapter found");
        } else {
            entries.add(new ConfigEntry(getResources().getString(R.string.nfc_text),
                    getResources().getString(R.string.nfc_summary_text), 13));
        }

        entries.add(new ConfigEntry(getResources().getString(R.string.alarm_text),
                getResources().getString(R.string.alarm_summary), 17));

        // -1 means no camera with that facing was found.
        if (findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) != -1) {
            entries.add(new ConfigEntry(getResources().getString(R.string.back_camera),
                    getResources().getString(R.string.back_camera_summary), 15));
            Log.d(TAG, "initSensorsConfig: have back camera");
        } else {
            Log.d(TAG, "initSensorsConfig: do not have back camera");
        }

        if (findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1) {
            entries.add(new ConfigEntry(getResources().getString(R.string.front_camera),
                    getResources().getString(R.string.front_camera_summary), 14));
            Log.d(TAG, "initSensorsConfig: have front camera");
        } else {
            Log.d(TAG, "initSensorsConfig: do not have front camera");
        }

        // If the sensor service is missing, none of the light, step counter, temperature, pressure
        // or humidity rows are added.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (null != sensorManager) {
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (null != lightSensor) {
                Log.d(TAG, "initSensorsConfig: have light sensor");
                entries.add(new ConfigEntry(getResources().getString(R.string.light),
                        getResources().getString(R.string.light_message), 2));
            } else {
                Log.e(TAG, "initSensorsConfig: no light sensor");
            }

            Sensor stepCounterSensor = null;
            // The step counter sensor type needs API 19 or later; on older devices the variable
            // stays null and the row is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            if (null != stepCounterSensor) {
                Log.d(TAG, "initSensorsConfig: have stepCounterSensor");
                entries.add(new ConfigEntry(getResources().getString(R.string.step_counter),
                        getResources().getString(R.string.step_counter_message), 3));
            } else {
                Log.e(TAG, "initSensorsConfig: no stepCounterSensor");
            }

            Sensor ambientSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (null != ambientSensor) {
                Log.d(TAG, "initSensorsConfig: have ambient temp sensor");
                entries.add(new ConfigEntry(getResources().getString(R.string.ambient_temperature),
                        getResources().getString(R.string.ambient_temperature_message), 7));
            } else {
                Log.e(TAG, "initSensorsConfig: no ambient temp sensor");
            }

            Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (null != pressureSensor) {
                Log.d(TAG, "initSensorsConfig: have pressure sensor");
                entries.add(new ConfigEntry(getResources().getString(R.string.pressure_text),
                        getResources().getString(R.string.pressure_message), 8));
            } else {
                Log.e(TAG, "initSensorsConfig: no pressure sensor");
            }

            Sensor humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            if (null != humiditySensor) {
                Log.d(TAG, "initSensorsConfig: have relative humidity sensor");
                entries.add(new ConfigEntry(getResources().getString(R.string.relative_humidity),
                        getResources().getString(R.string.relative_humidity_message), 10));
            } else {
                Log.e(TAG, "initSensorsConfig: relative humidity sensor");
            }
        } else {
            Log.e(TAG, "initSensorsConfig: null sensors manager");
        }

        // All three Bluetooth rows (9, 20 and 19) depend on the single check that a default
        // adapter exists.
        if (null == BluetoothAdapter.getDefaultAdapter()) {
            Log.e(TAG, "initSensorsConfig: no bluetooth adapter found");
        } else {
            entries.add(new ConfigEntry(getResources().getString(R.string.bluetooth_text),
                    getResources().getString(R.string.bluetooth_mqtt_text), 9));
            entries.add(new ConfigEntry(getResources().getString(R.string.bluetooth_a2dp),
                    getResources().getString(R.string.bluetooth_a2dp_summary), 20));
            entries.add(new ConfigEntry(getResources().getString(R.string.bluetooth_headphone),
                    getResources().getString(R.string.bluetooth_headphone_summary), 19));
        }
        entries.add(new ConfigEntry(getResources().getString(R.string.screen_text),
                getResources().getString(R.string.screen_mqtt_sensor_text), 11));
        entries.add(new ConfigEntry(getResources().getString(R.string.apps_text),
                getResources().getString(R.string.apps_mqtt_text), 12));

        // The notification row (id 22) is limited to API 21 or later, the same level
        // onSensorClicked requires before it builds that sensor's instructions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            entries.add(new ConfigEntry(getResources().getString(R.string.mqtt_sensor_notification_grabber),
                    getResources().getString(R.string.mqtt_sensor_notification_grabber_message), 22));
        }
        configListView.setAdapter(new SensorsAdapter(this, entries));
    }

    private void onSensorClicked(int id) {
        // Picks the sensor class that matches the id and asks it for its setup text. Ids with no
        // branch here, and id 22 below API 21, leave the message empty, so no dialog is shown.
        Log.d(TAG, "onSensorClicked: sensor = " + id);
        String message = "";
        if (id == 1) {
            message = BatteryMqttSensor.getSensorConfiguration(this);
        } else if (id == 2) {
            message = LightMqttSensor.getSensorConfiguration(this);
        } else if (id == 3) {
            message = StepCounterMqttSensor.getSensorConfiguration(this);
        } else if (id == 5) {
            message = WiFiMqttSensor.getSensorConfiguration(this);
        } else if (id == 13) {
            message = NFCMqttSensor.getSensorConfiguration(this);
        } else if (id == 6) {
            message = CallStateMqttSensor.getSensorConfiguration(this);
        } else if (id == 7) {
            message = AmbientTempMqttSensor.getSensorConfiguration(this);
        } else if (id == 8) {
            message = PressureMqttSensor.getSensorConfiguration(this);
        } else if (id == 9) {
            message = BluetoothMqttSensor.getSensorConfiguration(this);
        } else if (id == 10) {
            message = RelativeHumidityMqttSensor.getSensorConfiguration(this);
        } else if (id == 11) {
            message = ScreenMqttSensor.getSensorConfiguration(this);
        } else if (id == 12) {
            message = AppsMQTTSensor.getSensorConfiguration(this);
        } else if (id == 15) {
            message = BackCameraMQTTSensor.getSensorConfiguration(this);
        } else if (id == 14) {
            message = FrontCameraMQTTSensor.getSensorConfiguration(this);
        } else if (id == 16) {
            message = TTSMqttSensor.getSensorConfiguration(this);
        } else if (id == 17) {
            message = NextAlarmMqttSensor.getSensorConfiguration(this);
        } else if (id == 18) {
            message = AvailabilityMQTTSensor.getSensorConfiguration(this);
        } else if (id == 20) {
            message = A2DPMQTTSensor.getSensorConfiguration(this);
        } else if (id == 19) {
            message = HFPMQTTSensor.getSensorConfiguration(this);
        } else if (id == 22) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                message = NotificationMQTTSensor.getSensorConfiguration(this);
            }
        }

        if (TextUtils.isEmpty(message)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Copies the message into an effectively final local so the clipboard lambda can capture
        // it.
        String finalMessage = message;
        builder.setTitle(R.string.instructions_text)
                .setMessage(message)
                .setPositiveButton(R.string.ok_text, (dialog, id1) -> dialog.dismiss())
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(DialogInterface::dismiss)
                .setNegativeButton(R.string.copy_to_clipboard, (dialog, id1) -> {
                    ClipboardManager clipboardManager = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
                    ClipData clipData = ClipData.newPlainText(getResources().getString(R.string.instructions_text), finalMessage);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(getApplicationContext(), R.string.instructions_copied_to_memory, Toast.LENGTH_LONG).show();
                })
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    } else
                        return false;
                });
        // Kept in the field so onPause can close it.
        mInstructionsDialog = builder.create();
        mInstructionsDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean accepted = true;
        if (requestCode == 15 || requestCode == 14) {
            for (int result : grantResults) {
                if (result != (PackageManager.PERMISSION_GRANTED)) {
                    accepted = false;
                    break;
                }
            }
            if (accepted) {
                onSensorStateChanged(requestCode, true);
            } else {
                Toast.makeText(this, R.string.enable_camera_permission, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Central toggle path used by the switches, onResume and the permission callback. It may stop
     * early to wait for a permission, and otherwise updates the list, saves it and tells the
     * service.
     */
    private void onSensorStateChanged(int id, boolean state) {
        Log.d(TAG, "onSensorStateChanged: sensor = " + id + " enabled = " + state);
        // Switching a camera sensor on without the permission starts a request with the sensor id
        // as request code and returns without saving. If the permission is granted,
        // onRequestPermissionsResult calls back here with the same id.
        if ((state && (id == 14 || id == 15)) && !hasCameraPermission()) {
            com.zenmedor.ariela.common.Utils.requestPermission(new String[]{android.Manifest.permission.CAMERA}, this, id);
            return; //requesting permission result will be managed in onRequestPermissionsResult
        } else if (state && id == 22) {
            Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(this);
            if (!listeners.contains(getPackageName())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_text);
                builder.setMessage(R.string.notification_grabber_permission_required);
                builder.setPositiveButton(R.string.continue_text, (dialog, i) -> {
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    mCheckNotificatioGrabber = true;
                });
                builder.setNegativeButton(R.string.cancel_text, (dialog, i) -> dialog.dismiss());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return;
            }
        }
        final String idStr = String.valueOf(id);
        // The contains check stops duplicate ids when a sensor is enabled twice, for example by
        // the switch and then by onResume. List.remove drops only the first matching entry.
        if (state && !mEnabledSensors.contains(idStr)) {
            mEnabledSensors.add(idStr);
        } else if (!state) {
            mEnabledSensors.remove(idStr);
        }
        try {
            // The whole list is written back each time, so the stored array always matches
            // mEnabledSensors after a successful write.
            JSONArray sensors = new JSONArray();
            for (int x = 0; x < mEnabledSensors.size(); ++x) {
                sensors.put(mEnabledSensors.get(x));
            }
            Utils.setSharedValue(this, "setting_mqtt_sensors", sensors.toString());
        } catch (Exception e) {
            Log.e(TAG, "onSensorStateChanged: exception = " + e.toString());
        }

        ServiceClient serviceClient = ServiceClient.getInstance(this);
        // An empty list turns off the whole MQTT add-on and skips the sub-add-on call. A size of
        // exactly one turns the add-on on: for example, enabling "5" on an empty list gives ["5"],
        // so the add-on starts and sub-add-on 5 is enabled. Disabling "9" from ["5","9"] also
        // leaves size one, so the add-on is enabled again and then sub-add-on 9 is turned off.
        if (mEnabledSensors.isEmpty()) {
            serviceClient.enableServiceAddon(false, ArielaService.ADDON_MQTT);
        } else {
            if (mEnabledSensors.size() == 1) {
                serviceClient.enableServiceAddon(true, ArielaService.ADDON_MQTT);
            }
            serviceClient.enableServiceSubAddon(state, ArielaService.ADDON_MQTT, id);
        }
    }

    private boolean hasCameraPermission() {
        //check for permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "hasCameraPermission: CAMERA permission not allowed");
            return false;
        }
        return true;
    }

    /**
     * Returns the index of the first camera facing the given direction, or -1 if there is none.
     */
    private int findCamera(int facing) {
        int cameraId = -1;
        // Camera ids run from 0 to the count minus one, and the loop stops at the first match. For
        // example, with a back camera at 0 and a front camera at 1, a search for the front camera
        // returns 1.
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                Log.d(TAG, "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }
}
