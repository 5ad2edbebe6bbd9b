package com.zenmedor.arielacore.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

public class NotificationService extends NotificationListenerService {

    public static final String NOTIFICATION_GRABBER_MESSAGE = "com.zenmedor.ariela.notification_grabber.message";
    public static final String NOTIFICATION_GRABBER_TITLE = "com.zenmedor.ariela.notification_grabber.title";
    public static final String NOTIFICATION_GRABBER_PACKAGE = "com.zenmedor.ariela.notification_grabber.package";
    public static final String NOTIFICATION_GRABBER_INTENT = "com.zenmedor.ariela.NOTIFICATION_GRABBER_INTENT";
    private static final String TAG = Utils.makeTAG(NotificationService.class);

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind: ");
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if(Utils.DEBUG)
            Log.d(TAG, "onNotificationPosted: called");
        // A null notification yields an empty package name rather than an exception.
        String notification_pakcage = sbn != null ? sbn.getPackageName() : "";

        try {
            Bundle bundle = sbn != null ? sbn.getNotification().extras : null;
            if(bundle != null){
                Object title = bundle.get("android.title");
                String notification_title = title != null ? String.valueOf(title) : null;
                Object text = bundle.get("android.text");
                // The text extra may be a CharSequence such as a Spanned, not a String, so it is
                // read as an Object and converted.
                String notification_text = text != null ? String.valueOf(text) : "";
                //for bigText
                if(TextUtils.isEmpty(notification_text))
                    notification_text = bundle.getString("android.bigText", "");

                // A broadcast is sent only when there is a title or some text, so notifications
                // with neither are ignored.
                if (!TextUtils.isEmpty(notification_text) || !TextUtils.isEmpty(notification_title)) {
                    Intent msgrcv = new Intent(NOTIFICATION_GRABBER_INTENT);
                    // Limiting the broadcast to this app's own package keeps notification content
                    // from reaching other apps.
                    msgrcv.setPackage(getPackageName());
                    msgrcv.putExtra(NOTIFICATION_GRABBER_MESSAGE, notification_text);
                    msgrcv.putExtra(NOTIFICATION_GRABBER_TITLE, notification_title);
                    msgrcv.putExtra(NOTIFICATION_GRABBER_PACKAGE, notification_pakcage);
                    sendBroadcast(msgrcv);
                }
                if(Utils.DEBUG)
                    Log.d(TAG, "onNotificationPosted: app = " + notification_pakcage + " title = " + notification_title + " message = " + notification_text);
            }
        } catch (Exception e) {
            Log.e(TAG, "onNotificationPosted: exception = " + e.toString());
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }


}
