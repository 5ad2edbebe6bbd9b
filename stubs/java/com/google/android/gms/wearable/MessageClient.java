/*
 * Stands in for com.google.android.gms.wearable.MessageClient (Play services watch data layer)
 * without the Play services host. A message goes to the other side in this process: every
 * service of the app whose manifest filter takes MESSAGE_RECEIVED for wear://<node><path> gets it
 * in onMessageReceived (see WearableListenerService.deliver).
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {
    private static final AtomicInteger sNextRequestId = new AtomicInteger(1);

    private final Context mContext;

    MessageClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Returns the request id of the message. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!NodeClient.PEER_NODE_ID.equals(nodeId)) {
            return Tasks.forException(new IllegalArgumentException("Node not connected: " + nodeId));
        }
        int requestId = sNextRequestId.getAndIncrement();
        MessageEvent event = new MessageEvent(requestId, path, data, NodeClient.PEER_NODE_ID);
        Intent intent = new Intent(WearableListenerService.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://" + nodeId + path))
                .setPackage(mContext.getPackageName());
        Handler main = new Handler(Looper.getMainLooper());
        for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(intent, 0)) {
            String serviceClass = info.serviceInfo.name;
            main.post(() -> WearableListenerService.deliver(mContext, serviceClass, event));
        }
        return Tasks.forResult(requestId);
    }
}
