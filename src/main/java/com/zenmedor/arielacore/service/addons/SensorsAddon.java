/*
 * Keeps a map of live sensor objects keyed by integer id, building it when the websocket connects
 * and tearing it down on disconnect or cleanup. On connect, initSensors walks ids 1 to 29 through
 * enableServiceSubAddon, which creates a sensor only if that class's static isSensorEnabled check
 * passes and, for a few ids, the platform version allows it. Every read or write of the map is
 * synchronized on the map itself. Intents and MQTT messages are passed to each live sensor in
 * ascending id order, and sensors publish back through publishMQTTData, which forwards to the
 * owning state machine.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.sensors.A2DPSensor;
import com.zenmedor.arielacore.service.sensors.AbstractSensor;
import com.zenmedor.arielacore.service.sensors.AccelerometerSensor;
import com.zenmedor.arielacore.service.sensors.AmbientTempSensor;
import com.zenmedor.arielacore.service.sensors.ApplicationsSensor;
import com.zenmedor.arielacore.service.sensors.AvailabilitySensor;
import com.zenmedor.arielacore.service.sensors.BatterySensor;
import com.zenmedor.arielacore.service.sensors.BluetoothSensor;
import com.zenmedor.arielacore.service.sensors.CallStateSensor;
import com.zenmedor.arielacore.service.sensors.CameraSensor;
import com.zenmedor.arielacore.service.sensors.HFPSensor;
import com.zenmedor.arielacore.service.sensors.HeartRateSensor;
import com.zenmedor.arielacore.service.sensors.LightSensor;
import com.zenmedor.arielacore.service.sensors.MicrophoneSensor;
import com.zenmedor.arielacore.service.sensors.MotionDetectorSensor;
import com.zenmedor.arielacore.service.sensors.NFCSensor;
import com.zenmedor.arielacore.service.sensors.NextAlarmSensor;
import com.zenmedor.arielacore.service.sensors.NotificationGrabberSensor;
import com.zenmedor.arielacore.service.sensors.PressureSensor;
import com.zenmedor.arielacore.service.sensors.ProximitySensor;
import com.zenmedor.arielacore.service.sensors.RelativeHumiditySensor;
import com.zenmedor.arielacore.service.sensors.ScreenStateSensor;
import com.zenmedor.arielacore.service.sensors.SpeechRecognizerSensor;
import com.zenmedor.arielacore.service.sensors.StepCounterSensor;
import com.zenmedor.arielacore.service.sensors.TTSSensor;
import com.zenmedor.arielacore.service.sensors.WearBatterySensor;
import com.zenmedor.arielacore.service.sensors.WearHeartRateSensor;
import com.zenmedor.arielacore.service.sensors.WiFiSensor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class SensorsAddon extends AbstractAddon {
    private static final String TAG = Utils.makeTAG(SensorsAddon.class);
    /**
     * Every loop in this class starts at 1, so id 0 is never looked up or given a sensor.
     */
    public final static int SENSOR_DEFAULT = 0;
    public final static int SENSOR_BATTERY = 1;
    public final static int SENSOR_LIGHT = 2;
    public final static int SENSOR_STEP_COUNTER = 3;
    public final static int SENSOR_WIFI = 4;
    public final static int SENSOR_CALL_STATE = 5;
    public final static int SENSOR_AMBIENT_TEMP = 6;
    public final static int SENSOR_PRESSURE = 7;
    public final static int SENSOR_BLUETOOTH = 8;
    public final static int SENSOR_RELATIVE_HUMIDITY = 9;
    public final static int SENSOR_SCREEN = 10;
    public final static int SENSOR_APPS = 11;
    public final static int SENSOR_NFC = 12;
    public final static int SENSOR_FRONT_CAMERA = 13;
    public final static int SENSOR_BACK_CAMERA = 14;
    public final static int SENSOR_TTS = 15;
    public final static int SENSOR_NEXT_ALARM = 16;
    public final static int SENSOR_ARIELA_AVAILABILITY = 17;
    public final static int SENSOR_HFP_STATUS = 18;
    public final static int SENSOR_A2DP_STATUS = 19;
    public final static int SENSOR_WIFI_RTT = 20;
    public final static int SENSOR_NOTIFICATION_GRABBER = 21;
    public final static int SENSOR_WEAR_BATTERY = 22;
    public final static int SENSOR_HEART_RATE = 23;
    public final static int SENSOR_WEAR_HEART_RATE = 24;
    public final static int SENSOR_ACCELEROMETER = 25;
    public final static int SENSOR_PROXIMITY = 26;
    public final static int SENSOR_SPEECH_RECOGNIZER = 27;
    public final static int SENSOR_MOTION_DETECTOR = 28;
    public final static int SENSOR_MICROPHONE = 29;
    /**
     * Exclusive upper bound for every id loop below, which run i from 1 to 29. A new sensor id
     * must stay below this value, or initSensors, clearSensors and the dispatch loops will never
     * reach it.
     */
    public final static int SENSOR_LAST_SENSOR = 30;

    /**
     * Live sensors keyed by their SENSOR_ id. Only the switch in enableServiceSubAddon puts
     * entries, and only under case ids between 1 and 29, so the index loops below reach every
     * entry. Guarded by synchronizing on this map.
     */
    private final Map<Integer, AbstractSensor> mSensors = new LinkedHashMap<>();

    /**
     * Each constant carries a lowercase string returned by getDeviceClass; for example
     * DEVICE_CLASS_POWER yields "power".
     */
    public enum DEVICE_CLASSES {
        DEVICE_CLASS_BATTERY("battery"),
        DEVICE_CLASS_HUMIDITY("humidity"),
        DEVICE_CLASS_ILLUMINANCE("illuminance"),
        DEVICE_CLASS_SIGNAL_STRENGTH("signal_strength"),
        DEVICE_CLASS_TEMPERATURE("temperature"),
        DEVICE_CLASS_TIMESTAMP("timestamp"),
        DEVICE_CLASS_PRESSURE("pressure"),
        DEVICE_CLASS_POWER("power");

        private final String mDeviceType;

        DEVICE_CLASSES(String deviceType) {
            mDeviceType = deviceType;
        }

        public String getDeviceClass() {
            return mDeviceType;
        }

    }

    /**
     * Each constant carries the string returned by getSensorType: "binary_sensor" or "sensor".
     */
    public enum SENSOR_TYPES {
        ATTR_SENSOR_TYPE_BINARY_SENSOR("binary_sensor"),
        ATTR_SENSOR_TYPE_SENSOR("sensor");

        private final String mSensorType;

        SENSOR_TYPES(String sensorType) {
            mSensorType = sensorType;
        }

        public String getSensorType() {
            return mSensorType;
        }

    }

    public SensorsAddon(ArielaStateMachine service) {
        super(service);
    }

    /**
     * Static, and does not touch mSensors: it dispatches on the id to the matching class's
     * registerMobileApi. An id with no case, or a case whose version or install check fails,
     * registers nothing, and the method returns true in every case.
     */
    public static boolean registerMobileAppSensor(Context context, int subAddonId) {
        switch (subAddonId) {
            case SENSOR_BATTERY:
                BatterySensor.registerMobileApi(context);
                break;
            case SENSOR_LIGHT:
                LightSensor.registerMobileApi(context);
                break;
            case SENSOR_STEP_COUNTER:
                // The step counter registers only on API 19 (KITKAT) or later; on older devices
                // this id is a no-op.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    StepCounterSensor.registerMobileApi(context);
                break;
            case SENSOR_WIFI:
                WiFiSensor.registerMobileApi(context);
                break;
            case SENSOR_CALL_STATE:
                CallStateSensor.registerMobileApi(context);
                break;
            case SENSOR_AMBIENT_TEMP:
                AmbientTempSensor.registerMobileApi(context);
                break;
            case SENSOR_PRESSURE:
                PressureSensor.registerMobileApi(context);
                break;
            case SENSOR_BLUETOOTH:
                BluetoothSensor.registerMobileApi(context);
                break;
            case SENSOR_RELATIVE_HUMIDITY:
                RelativeHumiditySensor.registerMobileApi(context);
                break;
            case SENSOR_SCREEN:
                ScreenStateSensor.registerMobileApi(context);
                break;
            case SENSOR_NFC:
                NFCSensor.registerMobileApi(context);
                break;
            case SENSOR_NEXT_ALARM:
                NextAlarmSensor.registerMobileApi(context);
                break;
            case SENSOR_ARIELA_AVAILABILITY:
                AvailabilitySensor.registerMobileApi(context);
                break;
            case SENSOR_HFP_STATUS:
                HFPSensor.registerMobileApi(context);
                break;
            case SENSOR_A2DP_STATUS:
                A2DPSensor.registerMobileApi(context);
                break;
            case SENSOR_NOTIFICATION_GRABBER:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    NotificationGrabberSensor.registerMobileApi(context);
                break;
            case SENSOR_WEAR_BATTERY:
                WearBatterySensor.registerMobileApi(context);
                break;
            case SENSOR_HEART_RATE:
                // The heart rate sensor needs API 20 (KITKAT_WATCH) or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                    HeartRateSensor.registerMobileApi(context);
                break;
            case SENSOR_WEAR_HEART_RATE:
                // Registers only when Utils reports that Android Wear is installed.
                if (Utils.isAndroidWearInstalled(context))
                    WearHeartRateSensor.registerMobileApi(context);
                break;
            case SENSOR_ACCELEROMETER:
                AccelerometerSensor.registerMobileApi(context);
                break;
            case SENSOR_PROXIMITY:
                ProximitySensor.registerMobileApi(context);
                break;
            case SENSOR_SPEECH_RECOGNIZER:
                SpeechRecognizerSensor.registerMobileApi(context);
                break;
            case SENSOR_MOTION_DETECTOR:
                MotionDetectorSensor.registerMobileApi(context);
                break;
            case SENSOR_MICROPHONE:
                MicrophoneSensor.registerMobileApi(context);
                break;
        }
        return true;
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");
        clearSensors();
    }

    @Override
    public void onWebsocketConnected() {
        if (Utils.DEBUG) Log.d(TAG, "onWebsocketConnected");
        // A connect rebuilds the sensor set from the current isSensorEnabled checks. An id that is
        // still in the map is refused and logged rather than created twice.
        initSensors();
    }

    @Override
    public void onWebsocketDisconnected() {
        if (Utils.DEBUG) Log.d(TAG, "onWebsocketDisconnected");
        // Cleans up every sensor on disconnect, so the next connect starts from an empty map.
        clearSensors();
    }

    @Override
    public void onEntitiesAvailable() {

    }

    @Override
    public void onEntityUpdated(String entity_id) {

    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Requests ids 1 to 29 in order and ignores the results; an id with no case, or one whose
     * check declines, simply leaves no entry.
     */
    private void initSensors() {
        for (int i = 1; i < SENSOR_LAST_SENSOR; i++) {
            enableServiceSubAddon(true, i);
        }
    }

    @Override
    public boolean enableServiceSubAddon(boolean isEnabled, int subAddonId) {
        synchronized (mSensors) {
            AbstractSensor sensor = mSensors.get(subAddonId);
            if (isEnabled) {
                if (sensor != null) {
                    Log.e(TAG, "enableSensor: addon = " + subAddonId + " is already init");
                    return false;
                }
            } else {
                if (sensor != null) {
                    // The sensor releases its resources before the map drops it; a sensor removed
                    // without this call would never get cleanup from this class.
                    sensor.cleanup();
                }
                mSensors.remove(subAddonId);
                return true;
            }
            Log.e(TAG, "enableServiceSubAddon: subaddon = " + subAddonId);
            switch (subAddonId) {
                case SENSOR_BATTERY: {
                    if (BatterySensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new BatterySensor(this));
                    break;
                }
                case SENSOR_LIGHT: {
                    if (LightSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new LightSensor(this));
                    break;
                }
                case SENSOR_STEP_COUNTER: {
                    // Below API 19 (KITKAT) the step counter is neither checked nor created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (StepCounterSensor.isSensorEnabled(getContext()))
                            mSensors.put(subAddonId, new StepCounterSensor(this));
                    }
                    break;
                }
                case SENSOR_CALL_STATE: {
                    if (CallStateSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new CallStateSensor(this));
                    break;
                }
                case SENSOR_WIFI: {
                    if (WiFiSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new WiFiSensor(this));
                    break;
                }
                case SENSOR_AMBIENT_TEMP: {
                    if (AmbientTempSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new AmbientTempSensor(this));
                    break;
                }
                case SENSOR_PRESSURE: {
                    if (PressureSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new PressureSensor(this));
                    break;
                }
                case SENSOR_BLUETOOTH: {
                    if (BluetoothSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new BluetoothSensor(this));
                    break;
                }
                case SENSOR_RELATIVE_HUMIDITY: {
                    if (RelativeHumiditySensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new RelativeHumiditySensor(this));
                    break;
                }
                case SENSOR_APPS: {
                    if (ApplicationsSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new ApplicationsSensor(this));
                    break;
                }
                case SENSOR_SCREEN: {
                    if (ScreenStateSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new ScreenStateSensor(this));
                    break;
                }
                case SENSOR_NFC: {
                    if (NFCSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new NFCSensor(this));
                    break;
                }
                case SENSOR_FRONT_CAMERA: {
                    // Front and back cameras share CameraSensor, and the boolean selects which. Id
                    // 13 passes false both to the check and to the constructor, and id 14 passes
                    // true, so each camera is judged and built for the same side.
                    if (CameraSensor.isSensorEnabled(getContext(), false))
                        mSensors.put(subAddonId, new CameraSensor(this, false));
                    break;
                }
                case SENSOR_BACK_CAMERA: {
                    if (CameraSensor.isSensorEnabled(getContext(), true))
                        mSensors.put(subAddonId, new CameraSensor(this, true));
                    break;
                }
                case SENSOR_TTS: {
                    if (TTSSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new TTSSensor(this));
                    break;
                }
                case SENSOR_ARIELA_AVAILABILITY: {
                    if (AvailabilitySensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new AvailabilitySensor(this));
                    break;
                }
                case SENSOR_NEXT_ALARM: {
                    if (NextAlarmSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new NextAlarmSensor(this));
                    break;
                }
                case SENSOR_HFP_STATUS: {
                    if (HFPSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new HFPSensor(this));
                    break;
                }
                case SENSOR_A2DP_STATUS: {
                    if (A2DPSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new A2DPSensor(this));
                    break;
                }
                case SENSOR_NOTIFICATION_GRABBER: {
                    // Below API 21 (LOLLIPOP) no notification sensor is checked or created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (NotificationGrabberSensor.isSensorEnabled(getContext()))
                            mSensors.put(subAddonId, new NotificationGrabberSensor(this));
                    }
                    break;
                }
                case SENSOR_WEAR_BATTERY: {
                    if (WearBatterySensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new WearBatterySensor(this));
                    break;
                }
                case SENSOR_HEART_RATE: {
                    // Below API 20 (KITKAT_WATCH) no heart rate sensor is checked or created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        if (HeartRateSensor.isSensorEnabled(getContext()))
                            mSensors.put(subAddonId, new HeartRateSensor(this));
                    }
                    break;
                }
                case SENSOR_WEAR_HEART_RATE: {
                    if (WearHeartRateSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new WearHeartRateSensor(this));
                    break;
                }
                case SENSOR_ACCELEROMETER: {
                    if (AccelerometerSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new AccelerometerSensor(this));
                    break;
                }
                case SENSOR_PROXIMITY: {
                    if (ProximitySensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new ProximitySensor(this));
                    break;
                }
                case SENSOR_SPEECH_RECOGNIZER: {
                    if (SpeechRecognizerSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new SpeechRecognizerSensor(this));
                    break;
                }
                case SENSOR_MOTION_DETECTOR: {
                    if (MotionDetectorSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new MotionDetectorSensor(this));
                    break;
                }
                case SENSOR_MICROPHONE: {
                    if (MicrophoneSensor.isSensorEnabled(getContext()))
                        mSensors.put(subAddonId, new MicrophoneSensor(this));
                    break;
                }
            }
            // The lock on mSensors is held through each constructor call above, so a concurrent
            // dispatch or clear waits until the new sensor is in the map.
            return true;
        }
    }

    /**
     * Calls cleanup on each live sensor in ascending id order, then empties the map. Holding the
     * lock keeps enable, disable and dispatch from seeing a half-cleared map.
     */
    private void clearSensors() {
        synchronized (mSensors) {
            for (int i = 1; i < SENSOR_LAST_SENSOR; i++) {
                AbstractSensor sensor = mSensors.get(i);
                if (sensor != null)
                    sensor.cleanup();
            }
            mSensors.clear();
        }
    }

    /**
     * Passes the intent to each live sensor in ascending id order, for example battery (1) before
     * Wi-Fi (4). Holding the lock keeps the map fixed during the whole pass.
     */
    public void updateFromIntent(Intent intent) {
        synchronized (mSensors) {
            for (int i = 1; i < SENSOR_LAST_SENSOR; i++) {
                AbstractSensor sensor = mSensors.get(i);
                if (sensor != null)
                    sensor.onUpdateIntentReceived(intent);
            }
        }
    }

    @Override
    public void onMQTTTopicReceived(String topic, String data) {
        synchronized (mSensors) {
            for (int i = 1; i < SENSOR_LAST_SENSOR; i++) {
                AbstractSensor sensor = mSensors.get(i);
                if (sensor != null)
                    sensor.onMQTTTopicReceived(topic, data);
            }
        }
    }

    /**
     * Lets sensors send data through the owning state machine. It takes no lock on mSensors, so a
     * sensor can call it from inside a dispatch.
     */
    public void publishMQTTData(String topic, JSONObject jsonObject) {
        mService.publishMQTTData(topic, jsonObject);
    }

    public void publishMQTTData(String topic, byte[] data) {
        mService.publishMQTTData(topic, data);
    }
}
