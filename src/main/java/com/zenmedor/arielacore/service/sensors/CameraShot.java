package com.zenmedor.arielacore.service.sensors;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

/**
 * Takes one JPEG picture with the camera facing the given way, for CameraSensor and the MQTT camera
 * sensors. Calls and callbacks run on the main looper.
 */
public class CameraShot {
    private static final String TAG = Utils.makeTAG(CameraShot.class);

    public interface PictureListener {
        void onPicture(byte[] jpeg);
    }

    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;

    public void take(int facing, PictureListener listener) {
        if (mCamera != null) {
            Log.e(TAG, "take: picture already in progress");
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) cameraId = i;
        }
        if (cameraId < 0) {
            Log.e(TAG, "take: no camera facing = " + facing);
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
            // A preview must run before a picture can be taken; it goes to an off-screen texture.
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            mCamera.takePicture(null, null, (data, camera) -> {
                release();
                if (data != null && data.length > 0) {
                    listener.onPicture(data);
                } else {
                    Log.e(TAG, "take: empty picture");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "take: exception = " + e.toString());
            release();
        }
    }

    public void release() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "release: exception = " + e.toString());
            }
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}
