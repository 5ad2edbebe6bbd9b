package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;

/**
 * MQTT camera: on a message to its trigger topic
 * "<prefix>/camera/android_<name>_<front|back>camera/get_<front|back>camera" it takes one JPEG
 * picture with the front or back camera and publishes it to "<prefix>/camera/android_<name>_<front|back>camera".
 * MQTT only; there is no mobile app variant.
 */
public class CameraSensor extends AbstractSensor {

    private static final int SENSOR_CLASS_FRONT = 13;
    private static final int SENSOR_CLASS_BACK = 14;

    private final boolean mIsBack;
    private final String mCameraTopic;
    private final String mTriggerTopic;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CameraShot mShot = new CameraShot();

    public CameraSensor(SensorsAddon sensorsAddon, boolean isBack) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP,
                Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + (isBack ? " Back Camera" : " Front Camera"),
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, suffix(isBack), "",
                isBack ? SENSOR_CLASS_BACK : SENSOR_CLASS_FRONT);
        mIsBack = isBack;
        mCameraTopic = mDiscoveryTopic + "/camera/android_" + Utils.getTrackingName(mContext).toLowerCase() + suffix(isBack);
        mTriggerTopic = mCameraTopic + "/get" + suffix(isBack);

        // AbstractSensor publishes classes 13 and 14 as camera discovery entries.
        registerMQTTSensor(new JSONArray());
    }

    private static String suffix(boolean isBack) {
        return isBack ? "_backcamera" : "_frontcamera";
    }

    /**
     * Needs both the main and MQTT switches; this sensor has no mobile app path.
     */
    public static boolean isSensorEnabled(Context context, boolean isBack) {
        int sensorClass = isBack ? SENSOR_CLASS_BACK : SENSOR_CLASS_FRONT;
        return isSensorEnabled(context, "setting_active_main_sensors", sensorClass)
                && isSensorEnabled(context, "setting_active_mqtt_sensors", sensorClass);
    }

    @Override
    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mShot::release);
    }

    @Override
    public void onMQTTTopicReceived(String topic, String payload) {
        if (!mTriggerTopic.equals(topic)) return;
        // Camera calls and their callbacks run on the main looper.
        mHandler.post(() -> mShot.take(mIsBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT,
                data -> publishMQTTData(mCameraTopic, data)));
    }
}
