/*
 * Android service that owns an ArielaStateMachine, exposes it to clients through an IArielaService
 * binder, and relays connection and entity events to every registered IArielaServiceCallback. The
 * state machine is built in onCreate with this service as its listener, gets queued intents from
 * onStartCommand and is cleaned up in onDestroy. Every binder method checks it for null and
 * returns false or a not-authenticated state when it is gone. Callbacks live in one list that both
 * the binder methods and the event fan-out methods lock. A broadcast receiver registered in
 * onCreate answers a wearable's request for entities and forwards its commands through the
 * binder's send.
 */
package com.zenmedor.arielacore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.IArielaService;
import com.zenmedor.arielacore.IArielaServiceCallback;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.HassWebSocket;
import com.zenmedor.arielacore.wearable.WearMessageHandler;

import java.util.ArrayList;

public class ArielaService extends Service implements HassWebSocket.IWebsocketListener {

    /*
        Addons
     */
    public static final int ADDON_DEVICE_TRACKER = 1;
    /**
     * Addon IDs for enableServiceAddon; stopService passes ADDON_NOTIFICATION.
     */
    public static final int ADDON_WIDGETS_UPDATE = 2;
    public static final int ADDON_AUTO_RECONNECT = 3;
    public static final int ADDON_NOTIFICATION = 4;
    public static final int ADDON_MQTT = 5;
    public static final int ADDON_SENSORS = 6;
    public static final int ADDON_MJPEG_STREAMER = 7;

    private static final String TAG = Utils.makeTAG(ArielaService.class);

    /**
     * Registered clients in registration order; addListener does not check for duplicates, so the
     * same callback can appear twice. Every access is inside synchronized (mCallbacks).
     */
    private final ArrayList<IArielaServiceCallback> mCallbacks = new ArrayList<>();
    private ArielaStateMachine mStateMachine;
    private WearMessageReceiver mWearReceiver;

    public ArielaService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Utils.DEBUG) Log.d(TAG, "onCreate: called()");
        mStateMachine = new ArielaStateMachine(this, this);

        // cancel any pending device-tracking alarm
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, "com.zenmedor.ariela.service.receivers.BootReceiver"));
        intent.setAction("zone.devicetracking");
        intent.putExtra("extra_item_id", "zone.devicetracking");
        // cancel removes any alarm whose PendingIntent matches this component, action and request
        // code 0; extras play no part in that match.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);

        mWearReceiver = new WearMessageReceiver();
        IntentFilter mWearableFilter = new IntentFilter();
        mWearableFilter.addAction("com.zenmedor.ariela.wearable.message");
        // From Android 13 the receiver can be registered with an export flag, and
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it; older versions
        // have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mWearReceiver, mWearableFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mWearReceiver, mWearableFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; then nothing is
        // queued and the state machine is not told of the start.
        if (intent == null) {
            Log.e(TAG, "onStartCommand: null intent");
            return super.onStartCommand(intent, flags, startId);
        }

        if (Utils.DEBUG) Log.d(TAG, "onStartCommand = " + intent);
        final String action = intent.getAction();
        if (Utils.DEBUG) Log.d(TAG, "onStartCommand: action = " + action);
        // Only intents that carry an item ID extra, a location update or an NFC tag read are
        // queued as actions; every intent, queued or not, still reaches onStartCommand on the
        // state machine below.
        if (intent.hasExtra("extra_item_id") ||
                "com.zenmedor.arielacore.location.update".equals(action) ||
                "com.zenmedor.arielacore.nfc.tagread".equals(action)) {
            if (mStateMachine != null) {
                mStateMachine.addQueueAction(intent);
            } else {
                Log.e(TAG, "onStartCommand: null state machine");
            }
        }

        if (mStateMachine != null) {
            mStateMachine.onStartCommand();
        } else {
            Log.e(TAG, "onStartCommand: null state machine");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (Utils.DEBUG) Log.d(TAG, "onDestroy()");
        // Setting the field to null after cleanup makes later binder calls take their null
        // branches instead of using a cleaned-up machine.
        if (mStateMachine != null) {
            mStateMachine.cleanup();
            mStateMachine = null;
        }

        if (mWearReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the exception is logged so onDestroy still reaches super.
            try{
                unregisterReceiver(mWearReceiver);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "onDestroy: exception while trying to unregister receiver. e = " + ex.toString());
            }
        }
        super.onDestroy();
    }

    private final IArielaService.Stub mBinder = new IArielaService.Stub() {

        @Override
        public void stopService() {
            if (Utils.DEBUG) Log.d(TAG, "stopService: called");
            // Goes through this binder's own method, which returns false without effect if the
            // state machine is already gone.
            enableServiceAddon(false, ArielaService.ADDON_NOTIFICATION);
            // Before Android O a plain stopService is used; from O on, stopForeground(true) also
            // removes the foreground notification. stopSelf runs in both cases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (Utils.DEBUG)
                    Log.d(TAG, "stopService: stop service, build version is less the O");
                Intent serviceIntent = new Intent(getApplicationContext(), ArielaService.class);
                ArielaService.this.stopService(serviceIntent);
            } else {
                if (Utils.DEBUG) Log.d(TAG, "stopService: stopForeground");
                stopForeground(true);
            }
            stopSelf();
        }

        @Override
        public void checkMQTTCredentials(String host, String username, String password, IMQTTSetupListener listener) throws RemoteException {
            // With a null listener there is nowhere to report, so the call returns with no result;
            // an empty host is reported back as a failed check.
            if (listener == null) {
                Log.e(TAG, "checkMQTTCredentials: null listener");
                return;
            }
            if (TextUtils.isEmpty(host)) {
                Log.e(TAG, "checkMQTTCredentials: null or empty IP address");
                listener.onReceiveSetupInfo(false);
                return;
            }
            Utils.checkMQTTCredentials(ArielaService.this, host, username, password, listener);
        }

        @Override
        public void switchServer() {
            // The current database is closed before any client hears of the switch. A
            // RemoteException from one client is logged, and the loop goes on to the next.
            Utils.closeCurrentDB();
            synchronized (mCallbacks) {
                for (IArielaServiceCallback cb : mCallbacks) {
                    if (cb != null) {
                        try {
                            cb.onSwitchServerEvent();
                        } catch (RemoteException e) {
                            Log.e(TAG, "remote exception at: onSwitchServerEvent");
                        }
                    }
                }
            }
        }

        @Override
        public void addListener(IArielaServiceCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "addListener: null callback");
                return;
            }
            synchronized (mCallbacks) {
                mCallbacks.add(callback);
            }
            // A client that registers after authentication would otherwise miss the connect event,
            // so it gets onWebsocketConnected at once, outside the lock. This getAuthState is the
            // binder's own, which reports not authenticated when the state machine is null.
            if (getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
                callback.onWebsocketConnected();
            }
        }

        @Override
        public void removeListener(IArielaServiceCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "removeListener: null callback");
                return;
            }
            // Entries are matched by the ID each callback reports, not by reference, so a callback
            // that reports no ID cannot be removed.
            final String tag = callback.getID();
            if (TextUtils.isEmpty(tag)) {
                Log.e(TAG, "removeListener: null or empty tag");
                return;
            }
            // Only the first entry with a matching ID is removed. The break right after remove
            // keeps the loop from using its iterator on a changed list, which would throw
            // ConcurrentModificationException. A RemoteException from one entry skips that entry.
            synchronized (mCallbacks) {
                for (IArielaServiceCallback cb : mCallbacks) {
                    try {
                        if (tag.equals(cb.getID())) {
                            mCallbacks.remove(cb);
                            break;
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote exception at: removeListener");
                    }
                }
            }
        }

        @Override
        public boolean send(String request, IResultRequestListener listener) {
            if (mStateMachine != null) {
                // Wraps the raw request text in an anonymous HassRequest whose toAson parses that
                // captured text as JSON, so the state machine can send it like any typed request.
                final HassRequest hassRequest = new HassRequest(null) {
                    @Override
                    public Ason toAson() {
                        return new Ason(request);
                    }
                };
                // listener may be null; the wearable command path below passes null.
                return mStateMachine.send(hassRequest, listener);
            } else {
                Log.e(TAG, "send: null mStateMachine");
                return false;
            }
        }

        @Override
        public boolean enableServiceAddon(boolean enable, int addonID) {
            if (mStateMachine != null) {
                return mStateMachine.enableServiceAddon(enable, addonID);
            } else {
                Log.e(TAG, "enableServiceAddon: null web socket");
                return false;
            }
        }

        @Override
        public boolean enableServiceSubAddon(boolean enable, int addonID, int addonSubID) {
            if (mStateMachine != null) {
                return mStateMachine.enableServiceSubAddon(enable, addonID, addonSubID);
            } else {
                Log.e(TAG, "enableServiceSubAddon: null state machine");
                return false;
            }
        }

        @Override
        public boolean connectServer() {
            if (mStateMachine != null) {
                return mStateMachine.connectServer();
            } else {
                Log.e(TAG, "connectServer: null web socket");
                return false;
            }
        }

        @Override
        public boolean refreshEntities() {
            if (mStateMachine != null) {
                // Returns true once loadStates has been called; it does not wait for the reply.
                mStateMachine.loadStates();
                return true;
            } else {
                Log.e(TAG, "refreshEntities: null mStateMachine");
                return false;
            }
        }

        @Override
        public int getAuthState() {
            if (mStateMachine != null) {
                return mStateMachine.getAuthState();
            } else {
                // Without a state machine there is no connection, so clients see not
                // authenticated.
                return Constants.AUTH_STATE_NOT_AUTHENTICATED;
            }
        }

    };

    @Override
    public void onWebsocketConnected() {
        // Each fan-out method calls every client while holding the list's lock, so addListener and
        // removeListener wait until it finishes. A RemoteException from one client is logged, the
        // remaining clients are still called, and the failing callback stays in the list.
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onWebsocketConnected();
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote exception at: onWebsocketConnected");
                    }
                }
            }
        }
    }

    @Override
    public void onWebsocketDisconnected() {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onWebsocketDisconnected();
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote exception at: onWebsocketDisconnected");
                    }
                }
            }
        }
    }

    @Override
    public void onEntitiesAvailable(String encodedResult) {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onEntitiesAvailable(encodedResult);
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote exception at: onEntitiesAvailable");
                    }
                }
            }
        }
    }

    @Override
    public void onEntityUpdated(String json) {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onEntityUpdated(json);
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote exception at: onEntityUpdated");
                    }
                }
            }
        }
    }

    @Override
    public void onActionsExecuteFinished() {
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onLovelaceConfigurationChanged();
                    } catch (RemoteException e) {
                        Log.e(TAG, "remote exception at: onLovelaceConfigurationChanged");
                    }
                }
            }
        }
    }

    private class WearMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing message extra becomes an empty string, so one emptiness check covers both
            // cases.
            String message = intent.hasExtra("message") ?
                    intent.getStringExtra("message") : "";

            if (TextUtils.isEmpty(message)) {
                Log.e(TAG, "onReceive: null message");
                return;
            }
            if (Utils.DEBUG) Log.d(TAG, "onReceive: message = " + message);
            // Messages other than the two below are ignored.
            switch (message) {
                case "/ariela_msg_get_entities":
                    // The reply text goes to the wearable under /ariela_msg_set_entities whatever
                    // the status flag says.
                    mStateMachine.send(new StatesRequest(), new IResultRequestListener.Stub() {
                        @Override
                        public void onRequestResult(boolean status, byte[] serialized, boolean compressed) {
                            String data = Utils.getDecompressedText(serialized, compressed);
                            WearMessageHandler.sendMessage(ArielaService.this, "/ariela_msg_set_entities", data);
                        }
                    });
                    break;
                case "/ariela_msg_send_command":
                    // The command text is the data extra; because it is sent with a null listener,
                    // no reply goes back to the wearable.
                    String content = intent.getStringExtra("data");
                    // through the binder's send, which gives the command the id the server needs
                    try {
                        mBinder.send(content, null);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onReceive: remote exception at send");
                    }
                    break;
            }
        }
    }

}
