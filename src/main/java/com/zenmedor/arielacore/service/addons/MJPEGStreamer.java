/*
 * Streams camera frames as MJPEG over HTTP while the websocket connection is up. canCreate allows
 * the addon only when the streaming setting is on and the camera permission is granted. On connect
 * it builds a streamer, an HTTP server on the configured port with the streamer registered at the
 * path "camera.mjpg", and a camera encoder that feeds the streamer. On disconnect or cleanup, the
 * encoder is destroyed first, then the server is stopped and the streamer closed. Setup and
 * teardown are both posted to the main looper, so they run one after another on a single thread
 * and share the three fields without locking.
 */
package com.zenmedor.arielacore.service.addons;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.http_streaming.HTTPServer;
import com.zenmedor.arielacore.http_streaming.JPEGCameraEncoder;
import com.zenmedor.arielacore.http_streaming.MJPEGHTTPStreamer;
import com.zenmedor.arielacore.service.ArielaStateMachine;

/**
 * MJPEG HTTP live streaming
 */
public class MJPEGStreamer extends AbstractAddon {

    private static final String TAG = Utils.makeTAG(MJPEGStreamer.class);

    /**
     * These three fields are read and written only inside runnables posted to the main looper.
     */
    private HTTPServer mHttpServer;
    private MJPEGHTTPStreamer mJpgStreamer;
    private JPEGCameraEncoder mCameraEncoder;

    public MJPEGStreamer(ArielaStateMachine service) {
        super(service);
        if (Utils.DEBUG)
            Log.d(TAG, "onCreate: called");
    }

    public static boolean canCreate(Context context) {

        // The setting is checked before the camera permission; either one missing refuses the
        // addon.
        boolean enabled = Utils.getSharedBooleanValue(context, "setting_rtsp_camera_enabled", false);
        if (Utils.DEBUG)
            Log.d(TAG, "canCreate: enabled = " + enabled);
        if (!enabled) {
            Log.e(TAG, "canCreate: do not allow MJPEG streamer addon");
            return false;
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "hasCameraPermission: CAMERA permission not allowed");
            return false;
        }

        return true;
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG)
            Log.d(TAG, "cleanup: called");
        stopStreaming();
    }

    @Override
    public void onEntitiesAvailable() {

    }

    @Override
    public void onEntityUpdated(String entityID) {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public void onWebsocketConnected() {

        // Setup and teardown go through the same main-thread queue, so a disconnect that follows a
        // connect always tears down what the connect built.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    mJpgStreamer = new MJPEGHTTPStreamer(getContext());
                    // Port defaults to 8099 when no setting is stored.
                    int port = Utils.getSharedIntValue(getContext(), "setting_streaming_port", 8099);

                    mHttpServer = new HTTPServer(port);
                    mHttpServer.addHandler("camera.mjpg", mJpgStreamer);

                    // start the camera
                    int source = Utils.getSharedIntValue(getContext(), "setting_rtsp_streaming_source", 0);
                    mCameraEncoder = new JPEGCameraEncoder(getContext(), mJpgStreamer, source);
                } catch (Exception e) {
                    // If setup fails partway, the parts already built stay in their fields, and
                    // stopStreaming later releases whichever ones are non-null.
                    Log.e(TAG, "onWebsocketConnected: ex = " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onWebsocketDisconnected() {

        // Streaming stops on disconnect and is built again on the next connect.
        stopStreaming();
    }

    private void stopStreaming() {

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.DEBUG)
                    Log.d(TAG, "stopStreaming");
                // The encoder is destroyed first so that frames stop before the server and
                // streamer are released.
                if (mCameraEncoder != null) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "stopStreaming: freeing camera encoder");
                    mCameraEncoder.destroyCamera();
                    mCameraEncoder = null;
                } else {
                    Log.d(TAG, "stopStreaming: no camera encoder");
                }
                if (mHttpServer != null) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "stopStreaming: freeing http server");

                    // The handler is removed with the same path and streamer instance that were
                    // used to register it.
                    mHttpServer.removeHandler("camera.mjpg", mJpgStreamer);
                    mHttpServer.stop();

                    mHttpServer = null;
                } else {
                    Log.d(TAG, "stopStreaming: no mHttpServer");
                }
                if (mJpgStreamer != null) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "stopStreaming: freeing jpeg streamer");
                    // The streamer is closed last, after nothing can feed it or serve from it.
                    mJpgStreamer.close();

                    mJpgStreamer = null;
                } else {
                    Log.d(TAG, "stopStreaming: no mJpgStreamer");
                }
            }
        });
    }
}
