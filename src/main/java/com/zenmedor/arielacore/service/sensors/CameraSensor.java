package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
    private static final String TAG = Utils.makeTAG(CameraSensor.class);

    private static final int SENSOR_CLASS_FRONT = 13;
    private static final int SENSOR_CLASS_BACK = 14;

    private final boolean mIsBack;
    private final String mCameraTopic;
    private final String mTriggerTopic;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;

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
        mHandler.post(this::releaseCamera);
    }

    @Override
    public void onMQTTTopicReceived(String topic, String payload) {
        if (!mTriggerTopic.equals(topic)) return;
        // Camera calls and their callbacks run on the main looper.
        mHandler.post(this::takePicture);
    }

    private void takePicture() {
        if (mCamera != null) {
            Log.e(TAG, "takePicture: picture already in progress");
            return;
        }
        int facing = mIsBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) cameraId = i;
        }
        if (cameraId < 0) {
            Log.e(TAG, "takePicture: no camera facing = " + facing);
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
            // A preview must run before a picture can be taken; it goes to an off-screen texture.
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            mCamera.takePicture(null, null, (data, camera) -> {
                releaseCamera();
                if (data != null && data.length > 0) {
                    publishMQTTData(mCameraTopic, data);
                } else {
                    Log.e(TAG, "takePicture: empty picture");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "takePicture: exception = " + e.toString());
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "releaseCamera: exception = " + e.toString());
            }
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}
