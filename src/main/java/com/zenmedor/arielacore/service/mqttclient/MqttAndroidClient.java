package com.zenmedor.arielacore.service.mqttclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The app's MQTT client. Paho's MqttAsyncClient (in-memory persistence) does the work; callbacks
 * and action results are delivered on the main thread, and none after cleanup().
 */
public class MqttAndroidClient {
    private static final String TAG = Utils.makeTAG(MqttAndroidClient.class);
    private static final long DISCONNECT_TIMEOUT = 2000;

    private final MqttAsyncClient mClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReleased = false;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            mClient = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        return mClient.connect(options, userContext, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                post(() -> callback.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                post(() -> callback.onFailure(token, exception));
            }
        });
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        return mClient.publish(topic, payload, qos, retained);
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return mClient.subscribe(topic, qos);
    }

    public void setCallback(MqttCallback callback) {
        mClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (callback instanceof MqttCallbackExtended)
                    post(() -> ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI));
            }

            @Override
            public void connectionLost(Throwable cause) {
                post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        Log.e(TAG, "messageArrived: exception = " + e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public void setBufferOpts(DisconnectedBufferOptions options) {
        mClient.setBufferOpts(options);
    }

    /**
     * Disconnects (if connected) and closes the client on a thread of its own, so it never blocks
     * the caller and is safe from within callbacks. Later calls do nothing.
     */
    public void cleanup() {
        if (mReleased) return;
        mReleased = true;
        mClient.setCallback(null);
        new Thread(() -> {
            try {
                if (mClient.isConnected()) mClient.disconnect().waitForCompletion(DISCONNECT_TIMEOUT);
                else mClient.disconnectForcibly(0, DISCONNECT_TIMEOUT, false); // drops a connect in progress
            } catch (MqttException e) {
                if (Utils.DEBUG) Log.d(TAG, "cleanup: disconnect: " + e);
            }
            try {
                mClient.close(true);
            } catch (MqttException e) {
                Log.e(TAG, "cleanup: close exception = " + e);
            }
        }, "MqttCleanup").start();
    }

    private void post(Runnable r) {
        mHandler.post(() -> {
            if (!mReleased) r.run();
        });
    }
}
