package com.zenmedor.arielacore.service.mqtt;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared code of FrontCameraMQTTSensor and BackCameraMQTTSensor: announces an MQTT camera on
 * "<prefix>/camera/android_<name><suffix>" and, on any message to "<that topic>/get<suffix>", takes one
 * JPEG picture with the camera facing the given way and publishes its bytes to the camera topic.
 */
abstract class CameraMqttSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(CameraMqttSensor.class);

    private final int mFacing;
    private final String mCameraTopic;
    private final String mTriggerTopic;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;

    CameraMqttSensor(MQTTAddon parent, int facing, String suffix, String name) {
        super(parent);
        mFacing = facing;
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + suffix;
        mCameraTopic = mDiscoveryTopic + "/camera/" + sensorId;
        mTriggerTopic = mCameraTopic + "/get" + suffix;

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + name);
            config.put("topic", mCameraTopic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mCameraTopic + "/config", config);
    }

    @Override
    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(this::releaseCamera);
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        // Camera calls and their callbacks run on the main looper.
        if (mTriggerTopic.equals(topic)) mHandler.post(this::takePicture);
    }

    private void takePicture() {
        if (mCamera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) cameraId = i;
        }
        if (cameraId < 0) {
            Log.e(TAG, "takePicture: no camera facing = " + mFacing);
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
                if (data != null && data.length > 0) publishData(mCameraTopic, data);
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
