package com.zenmedor.arielacore.http_streaming;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.http_streaming.motiondetector.AggregateLumaMotionDetection;
import com.zenmedor.arielacore.http_streaming.motiondetector.ImageProcessing;
import com.zenmedor.arielacore.service.sensors.MotionDetectorSensor;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class JPEGCameraEncoder {
    private static final String TAG = Utils.makeTAG(JPEGCameraEncoder.class);

    private Context mContext;
    private int mCameraId = -1;
    private boolean mFlashEnabled = false;

    private MJPEGHTTPStreamer mJpegStreamer;

    /**
     * Texture name 0 is an off-screen target; preview needs some surface even though frames are
     * read through the callback.
     */
    private SurfaceTexture mSurfaceTexture = new SurfaceTexture(0);

    // Camera's current parameters
    private int mOrientation = 0;

    private long mStartTime = 0;
    private long mFramesCount = 0;

    // Motion detection
    private int mMinLuma = 1000;
    private AggregateLumaMotionDetection mMotionDetector = new AggregateLumaMotionDetection();

    private Camera mCamera;
    private Looper mCameraLooper;
    private Thread mCameraThread;

    public JPEGCameraEncoder(Context context, MJPEGHTTPStreamer httpStreamer, int cameraType) {
        mContext = context;
        setCamera(cameraType);
        mJpegStreamer = httpStreamer;
        start();
    }

    /**
     * Determines the minimum supported frame rate accross all preview frame ranges.
     */
    private static int[] determineMinimumSupportedFramerate(Camera.Parameters params) {
        int[] bestFpsRange = {0, 0};
        String availableFps = "Supported frame rates: ";
        Iterator<int[]> fpsRangeIter = params.getSupportedPreviewFpsRange().iterator();

        while (fpsRangeIter.hasNext()) {
            // fpsRange: int[] with elements: MinFPS, MaxFPS
            int[] fpsRange = fpsRangeIter.next();

            // Seeds the best range from the first entry so comparisons start from a real range
            // rather than {0, 0}.
            if (bestFpsRange[0] == 0 && bestFpsRange[1] == 0) {
                bestFpsRange = fpsRange;
            }

            // Values are in thousandths of a frame per second, e.g. 15000 logs as 15.
            availableFps += fpsRange[0]/1000 + "-" + fpsRange[1]/1000 + "fps" + (fpsRangeIter.hasNext() ? ", " : "");

            // Keep the range with the lowest MaxFPS, and if MaxFPS is same, the lowest MinFPS.
            if (fpsRange[1] < bestFpsRange[1]
                    || (fpsRange[1] == bestFpsRange[1] && fpsRange[0] < bestFpsRange[0])) {
                bestFpsRange = fpsRange;
            }
        }

        Log.v(TAG, availableFps);
        return bestFpsRange;
    }

    public void setCamera(int cameraType) {
        int mNumberOfCameras;

        // Camera infos
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        mNumberOfCameras = Camera.getNumberOfCameras();

        // Leaves mCameraId at -1 when no camera faces the requested way.
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == cameraType) {

                mCameraId = i;
                break;
            }
        }

    }

    private synchronized void createCamera(int width, int height) throws RuntimeException {
        if (mSurfaceTexture == null) {
            Log.e(TAG, "Invalid surface !");
            return;
        } else {
            // Second call returns early, keeping the parameters set the first time.
            if (mCamera == null) {
                openCamera();
                // The callback runs on the camera thread's looper, so it releases the camera and
                // stops that looper there.
                mCamera.setErrorCallback((error, camera) -> {
                    Log.e(TAG, "Camera.ErrorCallback(): error = " + error);
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                        Log.e(TAG, "Media server died !");
                        if (mCamera != null) {
                            mCamera.setPreviewCallbackWithBuffer(null);
                            mCamera.stopPreview();
                            try {
                                mCamera.release();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "unknown error");
                            }
                            mCamera = null;
                            mCameraLooper.quit();
                        }
                    } else {
                        Log.e(TAG, "Error unknown with the camera: " + error);
                    }
                });
            } else {
                return;
            }
        }

        try {
            Camera.Parameters params = mCamera.getParameters();
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mFlashEnabled = Utils.getSharedBooleanValue(mContext, "setting_rtsp_camera_flash_enabled", false);
            } else {
                // We don't play with flash for front camera
                mFlashEnabled = false;
            }
            if (params.getFlashMode() != null) {
                params.setFlashMode(mFlashEnabled ? Camera.Parameters.FLASH_MODE_TORCH: Camera.Parameters.FLASH_MODE_OFF);
            }
            int[] fpsRange = determineMinimumSupportedFramerate(params);
            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            params.setPreviewSize(width, height);
            params.setRecordingHint(true);

            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(mOrientation);

            try {
                mCamera.setPreviewTexture(mSurfaceTexture);
            } catch (IOException e) {
                Log.e(TAG, "Invalid surface !");
            }
        } catch (RuntimeException e) {
            // Releases the camera and its thread before rethrowing, so a failed setup never leaves
            // the device held.
            destroyCamera();
            throw e;
        }
    }

    public void destroyCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            try {
                mCamera.release();
            } catch (Exception e) {
                Log.e(TAG, "destroyCamera: "+(e.getMessage() != null ? e.getMessage() : "unknown error"));
            }
            mCamera = null;
            if (mCameraLooper != null) {
                mCameraLooper.quit();
                mCameraLooper = null;
            }
        }
    }

    private void openCamera() {
        // Semaphore starts at zero so the caller blocks until Camera.open has returned or failed
        // on the new thread.
        final Semaphore lock = new Semaphore(0);
        // Holds any open failure, but it is never rethrown here; mCamera stays null in that case.
        final RuntimeException[] exception = new RuntimeException[1];
        mCameraThread = new Thread(() -> {
            Looper.prepare();
            mCameraLooper = Looper.myLooper();
            try {
                // Opening on a thread with its own looper makes camera callbacks arrive on that
                // thread instead of the caller's.
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                Log.e(TAG, "openCamera: exception = "+e.toString());
                exception[0] = e;
            } finally {
                // Released in finally so the caller wakes even when open fails; loop then blocks
                // this thread until quit.
                lock.release();
                Looper.loop();
            }
        });
        mCameraThread.start();
        lock.acquireUninterruptibly();
        if (Utils.DEBUG) Log.d(TAG, "openCamera: camera opened");
    }

    private void start() {
        // Index 0 to 3 picks a preset size; any other value falls back to 480x320.
        int resolution = Utils.getSharedIntValue(mContext, "setting_rtsp_streaming_resolution", 0);
        int previewWidth = 320;
        int previewHeight = 240;

        switch (resolution) {
            case 0:
                previewWidth = 320; previewHeight = 240;
                break;
            case 1:
                previewWidth = 480; previewHeight = 320;
                break;
            case 2:
                previewWidth = 640; previewHeight = 480;
                break;
            case 3:
                previewWidth = 1280; previewHeight = 720;
                break;
            default:
                previewWidth = 480; previewHeight = 320;
                break;
        }

        createCamera(previewWidth, previewHeight);

        mStartTime = System.currentTimeMillis();
        mFramesCount = 0;

        // Every frame's buffer is handed back in finally, otherwise the ten-buffer pool drains and
        // preview stops.
        Camera.PreviewCallback previewCallback = (data, camera) -> {
            try {
                Camera.Parameters params = camera.getParameters();
                int frameWidth = params.getPreviewSize().width;
                int frameHeight = params.getPreviewSize().height;
                if (data != null && mJpegStreamer != null) {
                    YuvImage yuvImage = new YuvImage(data, params.getPreviewFormat(), frameWidth, frameHeight, null);
                    try {
                        mJpegStreamer.send(yuvImage);
                        checkMotionDetection(data, frameWidth, frameHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ++mFramesCount;
                } else {
                    Log.e(TAG, "onPreviewFrame: null data");
                }

            } catch (Exception e) {
                Log.e(TAG, "onPreviewFrame: exception = " + e.toString());
            } finally {
                if (mCamera != null) {
                    mCamera.addCallbackBuffer(data);
                }
            }
        };

        for (int i = 0; i < 10; i++) {
            // NV21 uses 12 bits per pixel, so 320x240 needs 320*240*3/2 = 115200 bytes.
            mCamera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3/2]);
        }

        mCamera.setPreviewCallbackWithBuffer(previewCallback);

        mCamera.startPreview();
    }

    private void checkMotionDetection(byte[] data, int previewWidth, int previewHeight) {
        if (MotionDetectorSensor.isSensorEnabled(mContext)) {
            // Decodes on a new thread per frame so analysis does not hold up the preview callback.
            Thread thread = new Thread(() -> {
                int[] img = ImageProcessing.decodeYUV420SPtoLuma(data, previewWidth, previewHeight);
                int lumaSum = 0;
                for (int pixel : img) {
                    lumaSum += pixel;
                }
                // Frames whose summed luma is under mMinLuma are treated as too dark for
                // detection.
                if (lumaSum >= mMinLuma) {
                    if (mMotionDetector.detect(img, previewWidth, previewHeight)) {
                        Log.e(TAG, "checkMotionDetection: motion detected");
                        Intent motionDetectedIntent = new Intent("com.zenmedor.ariela.motion.detected");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(motionDetectedIntent);
                    }
                } else {
                    Log.e(TAG, "checkMotionDetection: too dark");
                }
            });
            thread.start();
        }
    }
}
