package com.zenmedor.arielacore.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.interfaces.AbstractAPIModule;
import com.zenmedor.arielacore.interfaces.IHAEventListener;
import com.zenmedor.arielacore.service.addons.AbstractAddon;
import com.zenmedor.arielacore.service.addons.AutoReconnectionModule;
import com.zenmedor.arielacore.service.addons.HassDeviceTracker;
import com.zenmedor.arielacore.service.addons.HassDeviceTrackerWiFi;
import com.zenmedor.arielacore.service.addons.HassWebSocket;
import com.zenmedor.arielacore.service.addons.MJPEGStreamer;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.NotificationAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.arielacore.service.addons.WidgetsUpdater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Service state machine, used as a bridge between the service
 * and the websocket implemented as {@link HassWebSocket},
 * implementing {@link HassWebSocket.IWebsocketListener} to retrieve any
 * callbacks from the websocket.
 * Also, this {@link ArielaStateMachine} manages all service addons
 * and it's enabling/disabling.
 * <p>
 *
 * @see HassWebSocket
 * @see HassWebSocket.IWebsocketListener
 * @see AbstractAddon
 */
public class ArielaStateMachine implements HassWebSocket.IWebsocketListener, IHAEventListener {
    private static final String TAG = Utils.makeTAG(ArielaStateMachine.class);

    private final Context mContext;
    private final HassWebSocket.IWebsocketListener mCallback;
    private final AbstractAPIModule mWebsocket;
    /**
     * Addons keyed by numeric id: 1 device tracker, 2 widgets updater, 3 auto reconnection, 4
     * notification, 5 MQTT, 6 sensors, 7 MJPEG streamer. Every fan-out loop walks keys 1 to 7 in
     * that order, so an addon stored under any other key is never notified or cleaned up. Access
     * is guarded by synchronizing on this map.
     */
    private final Map<Integer, AbstractAddon> mAddons = new LinkedHashMap<>();
    /**
     * Intents received before authentication completes; they are replayed in arrival order and the
     * list is cleared on the next onWebsocketConnected.
     */
    private final ArrayList<Intent> mActionsIntentList = new ArrayList<>();

    /**
     * Create a new instance of the {@link ArielaStateMachine}
     *
     * @param context  context to use for the service
     * @param callback an instance of service callback to forward
                                websocket events to the service
     * @see HassWebSocket
     */
    public ArielaStateMachine(Context context, HassWebSocket.IWebsocketListener callback) {
        mContext = context;
        mCallback = callback;
        if (Utils.DEBUG)
            Log.d(TAG, "onCreate");
        // determine if current instance of arieladebug or ariela package
        String selfPackage = mContext.getApplicationContext().getPackageName();
        // Debug mode stays on once enabled, and a package named com.zenmedor.arieladebug always
        // forces it on regardless of the stored setting.
        Utils.enableDebugMode(context, Utils.isDebugModeEnabled(context) || "com.zenmedor.arieladebug".equals(selfPackage));
        Log.e(TAG, "isDebugModeEnabled: " + Utils.isDebugModeEnabled(context));
        // The websocket is created last and gets this instance as its listener, so every websocket
        // event passes through this class before reaching mCallback.
        mWebsocket = new HassWebSocket(mContext, this);
    }

    /**
     * Tears down the websocket first, then every addon with ids 1 to 7, and finally schedules the
     * next server updates, even when nothing was loaded.
     */
    public void cleanup(){
        if (Utils.DEBUG)
            Log.d(TAG, "cleanup: called");

        if(mWebsocket != null)
            mWebsocket.cleanup();

        synchronized (mAddons){
            // clean all addons one by one
            for(int key = 1; key <= 7; key++){
                AbstractAddon addon = mAddons.get(key);
                if(addon != null) {
                    addon.cleanup();
                    mAddons.remove(key);
                }
            }

        }

        // schedule the next server updates
        Utils.scheduleServerUpdates(getContext());
    }

    /**
     * Used to add an intented action to the ongoing state machine queue
     *
     * @param action {@link Intent} to add to the state machine instance
     */
    public void addQueueAction(Intent action) {
        String tag = action.getAction();
        if (Utils.DEBUG)
            Log.d(TAG, "addQueueAction: action = " + tag + " authState = " + mWebsocket.getAuthState());
        // first check if currently authenticated
        if (mWebsocket.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            handleQueueIntent(action);
        } else {
            synchronized (mActionsIntentList) {
                mActionsIntentList.add(action);
            }
        }
    }

    /**
     * NFC tag reads go to the sensors addon (id 6) and location updates to the device tracker (id
     * 1); everything else is forwarded to the websocket queue. If the matching addon is missing or
     * of another type, the intent is dropped.
     */
    private void handleQueueIntent(Intent action) {
        String tag = action.getAction();
        if ("com.zenmedor.arielacore.nfc.tagread".equals(tag)) {
            synchronized (mAddons) {
                AbstractAddon addonObj = mAddons.get(ArielaService.ADDON_SENSORS);
                if (addonObj instanceof SensorsAddon) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "addQueueAction: sending NFC TAG info");
                    ((SensorsAddon) addonObj).updateFromIntent(action);
                } else
                    Log.e(TAG, "addQueueAction: failed to retrieve sensors addon");
            }
        } else if ("com.zenmedor.arielacore.location.update".equals(tag)) {
            synchronized (mAddons) {
                // retrieve device tracker manager instance and send the location update
                AbstractAddon addonObj = mAddons.get(ArielaService.ADDON_DEVICE_TRACKER);
                // The WiFi tracker is stored under the same id 1, so this instanceof check decides
                // whether it also receives the location intent.
                if (addonObj instanceof HassDeviceTracker) {
                    final HassDeviceTracker addon = (HassDeviceTracker) addonObj;
                    addon.updateFromIntent(action);
                }
            }
        } else if (getWebSocket() != null) {
            // forward to ws queue
            getWebSocket().addQueueAction(action);
        }
        else
            Log.e(TAG, "addQueueAction: null websocket");
    }

    /**
     * Helper used to retrieve an {@link Entity} from within
     * internal websocket using the entity id
     *
     * @param entityId the entity id to find
     * @return the found {@link Entity} or null if not found
     */
    public Entity getEntityByID(String entityId) {
        if (getWebSocket() != null)
            return getWebSocket().getEntityByID(entityId);
        else
            Log.e(TAG, "getEntityByID: null mWebsocket");
        return null;
    }

    /**
     * helper method to retrieve the context of the ariela connection service
     *
     * @return {@link Context}
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns 0 when there is no websocket, so callers treat that case as not authenticated.
     */
    public int getAuthState() {
        if (getWebSocket() != null)
            return getWebSocket().getAuthState();
        return Constants.AUTH_STATE_NOT_AUTHENTICATED;
    }

    /**
     * initiate the websocket connect to the HA server
     *
     * @return {@code true} if a connection is available and connecting started successfully
     * @see HassWebSocket#connectServer()
     */
    public boolean connectServer() {
        if (getWebSocket() != null) {
            // get internal websocket implementation and start connection
            return getWebSocket().connectServer();
        } else {
            Log.e(TAG, "connectServer: null web socket");
            return false;
        }
    }

    /**
     * initiate tje websocket to load required HA states
     *
     * @see HassWebSocket#loadStates()
     */
    public void loadStates() {
        if (Utils.DEBUG)
            Log.d(TAG, "loadStates: called");
        if (getWebSocket() != null) {
            // get internal websocket implementation and load states
            getWebSocket().loadStates();
        } else {
            Log.e(TAG, "loadStates: null web socket");
        }

    }

    /**
     * Intentionally empty.
     */
    public void onStartCommand() {

    }

    /**
     * Helper used to submit an enable/disable request for a service addon
     *
     * @param enable    set {@code true} to enable the addon or false to disable
     * @param addon     the addon id to enable or disable
     * @param subAddon  the sub-addon id belonging to its parent addon
     * @return always {@code true}, the request is handled later on the main thread
     * @see AbstractAddon
     */
    public boolean enableServiceSubAddon(boolean enable, int addon, int subAddon) {
        // The request is posted to the main looper, so the enable or disable happens later; the
        // returned true does not mean the addon exists.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (Utils.DEBUG)
                Log.d(TAG, "enableServiceSubAddon: enable = " + enable + " addon = " + addon + " sub-addon = " + subAddon);
            synchronized (mAddons) {
                AbstractAddon addonObj = mAddons.get(addon);
                if (addonObj == null) {
                    Log.e(TAG, "enableServiceSubAddon: can't found enable addon with id = " + addon);
                    return;
                }

                // forward sub-addon ability
                addonObj.enableServiceSubAddon(enable, subAddon);
            }
        });

        return true;
    }

    /**
     * Disabling returns false when the addon isn't loaded. Enabling always replaces the loaded
     * instance with a new one, cleaning up the old one first, and returns false when no new
     * instance could be built.
     */
    public boolean enableServiceAddon(boolean enable, int addon) {
        if (Utils.DEBUG)
            Log.d(TAG, "enableServiceAddon: enable = " + enable + " addon = " + addon);

        synchronized (mAddons) {
            // first check if we want to disable the addon and if it's enabled
            if(!enable) {
                AbstractAddon addonObj = mAddons.get(addon);
                if (addonObj == null) {
                    Log.e(TAG, "enableServiceAddon: can't found enable addon with id = " + addon);
                    return false;
                }

                // The addon is removed from the map before cleanup, so no callback loop can reach
                // it while it is being torn down.
                mAddons.remove(addon);
                addonObj.cleanup();
            }
            else{
                // check if old instance should be removed first
                AbstractAddon addonObj = mAddons.get(addon);
                if (addonObj != null) {
                    mAddons.remove(addon);
                    addonObj.cleanup();
                    addonObj = null;
                }

                switch (addon) {
                    case ArielaService.ADDON_DEVICE_TRACKER:
                        // must check if tracking is enabled first
                        // next, we need to now which tracking mode the user selected (wifi / otherwise)
                        int trackingType = Utils.getTrackingMode(mContext);
                        if(Utils.DEBUG)
                            Log.d(TAG, "enableServiceAddon: enabling tracker addon. Tracking type = "+trackingType);
                        // When tracking is off, or the mode is neither 0 nor 1, no tracker is
                        // created. The old instance has already been removed, so enabling then
                        // acts as a disable and returns false.
                        if(Utils.isTrackingEnabled(mContext)) {
                            switch (trackingType) {
                                case 0:
                                    addonObj = new HassDeviceTracker(this);
                                    break;
                                case 1:
                                    addonObj = new HassDeviceTrackerWiFi(this);
                                    break;
                            }
                        }
                        break;
                    case ArielaService.ADDON_AUTO_RECONNECT:
                        addonObj = new AutoReconnectionModule(this);
                        break;
                    case ArielaService.ADDON_NOTIFICATION:
                        addonObj = new NotificationAddon(this);
                        break;
                    case ArielaService.ADDON_MQTT:
                        boolean canCreate = MQTTAddon.canCreate(getContext());
                        if(Utils.DEBUG)
                            Log.d(TAG, "enableServiceAddon: can create MQTT addon = " + canCreate);
                        if(canCreate)
                            addonObj = new MQTTAddon(this);
                        break;
                    case ArielaService.ADDON_SENSORS:
                        addonObj = new SensorsAddon(this);
                        break;
                    case ArielaService.ADDON_MJPEG_STREAMER:
                        addonObj = new MJPEGStreamer(this);
                        break;
                    // Id 2 (widgets updater) also ends up here; it is only ever created in
                    // initAddons.
                    default:
                        Log.e(TAG, "enableServiceAddon: unknown addon to enable = " + addon);
                        break;
                }

                if (addonObj != null) {
                    mAddons.put(addon, addonObj);
                    // update the addon to get all its resources alive
                    addonObj.onWebsocketConnected();
                    return true;
                }

                // if addon isn't enabled, return false
                return false;
            }
        }

        return true;
    }

    public boolean send(HassRequest request, IResultRequestListener listener) {
        if (getWebSocket() != null)
            return getWebSocket().send(request, listener);
        else
            Log.e(TAG, "send: null mWebsocket");
        return false;
    }

    public boolean send(String messageText) {
        if (getWebSocket() != null)
            return getWebSocket().send(messageText, null);
        else
            Log.e(TAG, "send: null mWebsocket");
        return false;
    }

    /**
     * The cast assumes that id 5 only ever holds an MQTTAddon, which enableServiceAddon
     * guarantees.
     */
    public void publishMQTTData(String topic, JSONObject data) {
        synchronized (mAddons) {
            // check addons
            if(mAddons.isEmpty()) {
                Log.e(TAG, "publishMQTTData: no loaded addons");
                return;
            }
            MQTTAddon addonObj = (MQTTAddon) mAddons.get(ArielaService.ADDON_MQTT);
            if (addonObj != null) {
                addonObj.publishData(topic, data);
            } else
                Log.e(TAG, "publishMQTTData: mqtt addon not found");
        }
    }

    public void publishMQTTData(String topic, byte[] data) {
        synchronized (mAddons) {
            // check addons
            if(mAddons.isEmpty()) {
                Log.e(TAG, "publishMQTTData: no loaded addons");
                return;
            }
            MQTTAddon addonObj = (MQTTAddon) mAddons.get(ArielaService.ADDON_MQTT);
            if (addonObj != null) {
                addonObj.publishData(topic, data);
            } else
                Log.e(TAG, "publishMQTTData: mqtt addon not found");
        }
    }

    /**
     * helper method to load for all service addons
     */
    private void initAddons() {
        // init service addons
        if(mContext instanceof ArielaService) {
            if (NotificationAddon.canCreate(mContext))
                enableServiceAddon(true, ArielaService.ADDON_NOTIFICATION);
        }
        // now for the device tracking
        if(HassDeviceTrackerWiFi.canCreate(mContext) || HassDeviceTracker.canCreate(mContext))
            enableServiceAddon(true, ArielaService.ADDON_DEVICE_TRACKER);

        if(AutoReconnectionModule.canCreate(mContext))
            enableServiceAddon(true, ArielaService.ADDON_AUTO_RECONNECT);

        if(MQTTAddon.canCreate(mContext))
            enableServiceAddon(true, ArielaService.ADDON_MQTT);

        // always enable sensors addon
        enableServiceAddon(true, ArielaService.ADDON_SENSORS);

        if(MJPEGStreamer.canCreate(mContext))
            enableServiceAddon(true, ArielaService.ADDON_MJPEG_STREAMER);

        synchronized (mAddons) {
            // widgets updater
            if (WidgetsUpdater.canCreate(mContext)) {
                AbstractAddon addonObj = new WidgetsUpdater(this);
                mAddons.put(ArielaService.ADDON_WIDGETS_UPDATE, addonObj);
                // update the addon to get all its resources alive
                addonObj.onWebsocketConnected();
            }
        }
    }

    /**
     * helped method used to retrieve the service's internal HA websocket
     *
     * @return the internal websocket module
     */
    private AbstractAPIModule getWebSocket() {
        return mWebsocket;
    }

    /**
     * called when internal websocket is connected
     */
    @Override
    public void onWebsocketConnected() {
        if (Utils.DEBUG)
            Log.d(TAG, "onWebsocketConnected: called");
        // retrieve the service's associated callback to forward this event to the service
        if (mCallback != null)
            mCallback.onWebsocketConnected();

        // The emptiness check is read under the lock, but initAddons runs outside it because
        // enableServiceAddon takes the same lock per addon.
        boolean empty;
        synchronized (mAddons){
            empty = mAddons.isEmpty();
        }

        // start initiating the service's addons
        if(empty){
            // first, retrieve the required addon instances and start tracking modules
            // first initialization via websocket connection initiation
            initAddons();
        }
        else{
            // this may be the second time the websocket state is connected after auto-reconnection
            // update each loaded module
            synchronized (mAddons){
                // Re-checked under the lock, because the map may have been emptied since the
                // earlier check.
                if(mAddons.isEmpty())
                    return;

                for(int key = 1; key <= 7; key++){
                    AbstractAddon module = mAddons.get(key);
                    if(module != null)
                        module.onWebsocketConnected();
                }
            }
        }

        // Queued intents are replayed only after the addons exist, so NFC and location intents can
        // find addons 6 and 1.
        synchronized (mActionsIntentList) {
            // any one now on the fly?
            for (Intent action : mActionsIntentList) {
                handleQueueIntent(action);
            }
            // reset mActionsIntents to accept more actions from service
            mActionsIntentList.clear();
        }
    }

    /**
     * called when internal websocket is disconnected
     */
    @Override
    public void onWebsocketDisconnected() {
        if (mCallback != null)
            mCallback.onWebsocketDisconnected();
        synchronized (mAddons){
            if(mAddons.isEmpty())
                return;
            for(int key = 1; key <= 7; key++){
                AbstractAddon module = mAddons.get(key);
                if(module != null)
                    module.onWebsocketDisconnected();
            }
        }
    }

    /**
     * called when internal websocket is connected and entities are loaded from HA
     *
     * @param entityList serialized entity list
     */
    @Override
    public void onEntitiesAvailable(String entityList) {
        if (mCallback != null)
            mCallback.onEntitiesAvailable(entityList);

        synchronized (mAddons){
            if(mAddons.isEmpty())
                return;
            for(int key = 1; key <= 7; key++){
                AbstractAddon module = mAddons.get(key);
                if(module != null)
                    module.onEntitiesAvailable();
            }
        }
    }

    /**
     * called when internal websocket is updated single entity with event data
     *
     * @param event new entity event data
     */
    @Override
    public void onEntityUpdated(String event) {
        // The service callback is told that actions finished before the addons run, and it gets
        // the entity event only after all addons have handled it.
        if (mCallback != null)
            mCallback.onActionsExecuteFinished();
        synchronized (mAddons){
            if(mAddons.isEmpty())
                return;
            for(int key = 1; key <= 7; key++){
                AbstractAddon module = mAddons.get(key);
                if(module != null)
                    module.onEntityUpdated(event);
            }
        }

        if (mCallback != null)
            mCallback.onEntityUpdated(event);
    }

    /**
     * called when internal websocket is completed executing all actions
     */
    @Override
    public void onActionsExecuteFinished() {
        if (mCallback != null)
            mCallback.onActionsExecuteFinished();
        synchronized (mAddons){
            if(mAddons.isEmpty())
                return;
            for(int key = 1; key <= 7; key++){
                AbstractAddon module = mAddons.get(key);
                if(module != null)
                    module.onActionsExecuteFinished();
            }
        }
    }

    @Override
    public void onMQTTTopicReceived(String topic, String message) {
        synchronized (mAddons){
            if(mAddons.isEmpty()) {
                Log.e(TAG, "onMQTTTopicReceived: empty addons list");
                return;
            }
            for(int key = 1; key <= 7; key++){
                AbstractAddon module = mAddons.get(key);
                if(module != null)
                    module.onMQTTTopicReceived(topic, message);
            }
        }
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        if(mCallback != null)
            mCallback.onLovelaceConfigurationChanged();
    }
}
