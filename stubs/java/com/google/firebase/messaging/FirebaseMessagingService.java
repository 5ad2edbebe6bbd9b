// Stands in for com.google.firebase.messaging.FirebaseMessagingService without Google's servers:
// a plain Service; a push arrives when a caller (a test) hands a RemoteMessage to
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
