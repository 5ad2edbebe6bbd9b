/*
 * Stands in for com.google.android.gms.wearable.WearableListenerService (Play services watch data
 * layer) without the Play services host: a plain Service. MessageClient delivers a message by
 * creating the declared service on the app context, calling onCreate and onDestroy on the main
 * thread and, in between, onMessageReceived on a thread of its own (as the host calls it off the
 * main thread), as a bind-deliver-unbind by the host would.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class WearableListenerService extends Service {
    public static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    private static final String TAG = "WearableListenerService";

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void deliver(Context context, String serviceClass, MessageEvent event) {
        WearableListenerService service;
        try {
            service = (WearableListenerService) Class.forName(serviceClass, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "deliver: cannot create " + serviceClass + ": " + e);
            return;
        }
        service.attachBaseContext(context);
        service.onCreate();
        new Thread(() -> {
            try {
                service.onMessageReceived(event);
            } finally {
                new Handler(Looper.getMainLooper()).post(service::onDestroy);
            }
        }, TAG).start();
    }
}
