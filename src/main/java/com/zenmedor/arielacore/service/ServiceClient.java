/*
 * Keeps one process-wide client bound to ArielaService through its AIDL interface, and relays the
 * service's websocket, entity and Lovelace events to registered IServiceClientCallback listeners
 * on the main thread. Binding starts in the constructor, again in addListener while no proxy is
 * held, and after an unexpected disconnect. Once bound, onServiceConnected registers
 * mServiceCallback with the service and notifies each listener. Entity states are cached in
 * mEntityMap, which is replaced whole when a new entity list arrives and patched on single-entity
 * events. Requests go out as serialized strings through send, with replies arriving on
 * IResultRequestListener stubs. When the server reports no stored Lovelace configuration,
 * getLovelaceConfig builds one from the cached groups.
 */
package com.zenmedor.arielacore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.IArielaService;
import com.zenmedor.arielacore.IArielaServiceCallback;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.LovelaceRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.api.results.RequestResult;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceClient implements ServiceConnection {

    /**
     * Shared instance created lazily by getInstance; it stays alive, and keeps its binding, until
     * the process ends.
     */
    private static ServiceClient sServiceClient = null;

    private static final String TAG = Utils.makeTAG(ServiceClient.class);

    /**
     * Cache of entities keyed by entity id, in insertion order. All reads and writes lock on the
     * map itself, because binder-thread callbacks and main-thread posts both replace its contents.
     */
    private final Map<String, Entity> mEntityMap = new LinkedHashMap<>();
    private Context mContext;

    /**
     * Registered listeners, guarded by locking on the list. Duplicates are kept out by
     * addListener, but a null entry can be stored, so every loop checks each element for null
     * before calling it.
     */
    private final ArrayList<IServiceClientCallback> mCallbacks = new ArrayList<>();
    /**
     * Posts work to the main looper. It is assigned only after the constructor's bindService call,
     * and runOnUiThread drops any work that arrives while it is still null.
     */
    private Handler mMainThreadHandler;

    /**
     * Proxy to the bound service. It is null until onServiceConnected and again after unbinding or
     * a disconnect, and every forwarding method checks it before calling.
     */
    private IArielaService mService = null;

    /**
     * Callback object that the service calls back into. It is registered in onServiceConnected and
     * unregistered in removeListener and stopService, and it only updates the cache and forwards
     * events to mCallbacks.
     */
    private IArielaServiceCallback mServiceCallback = new IArielaServiceCallback.Stub() {

        @Override
        public String getID() throws RemoteException {
            // Returns the class tag as this client's identifier when the service asks for one.
            return ServiceClient.this.TAG;
        }

        @Override
        public void onWebsocketDisconnected() {
            if (Utils.DEBUG) {
                Log.d(TAG, "onWebsocketDisconnected");
            }
            // One post per listener, each capturing its own element. A listener removed after the
            // loop still receives this event.
            synchronized (mCallbacks) {
                for (int i = 0; i < mCallbacks.size(); i++) {
                    IServiceClientCallback c = mCallbacks.get(i);
                    runOnUiThread(() -> {
                            if (c != null) {
                                c.onWebsocketDisconnected();
                            }
                        }
                    );
                }
            }
        }

        @Override
        public void onWebsocketConnected() {
            if (Utils.DEBUG) {
                Log.d(TAG, "onWebsocketConnected");
            }
            // Asks the server for the full state list. The reply arrives later on the request
            // listener, then hops to the main thread, where the cache is replaced and each
            // listener gets the new map.
            getEntityMap((entityMap) -> {
                runOnUiThread(() -> {
                    synchronized (mEntityMap) {
                        mEntityMap.clear();
                        mEntityMap.putAll(entityMap);
                    }

                    synchronized (mCallbacks) {
                        for (int i = 0; i < mCallbacks.size(); i++) {
                            IServiceClientCallback c = mCallbacks.get(i);
                            runOnUiThread(() -> {
                                if (c != null) {
                                    c.onEntitiesAvailable(entityMap);
                                }
                            });
                        }
                    }

                });
            });
            // The connected notice is posted straight away, without waiting for the entity reply
            // above.
            runOnUiThread(() -> {
                synchronized (mCallbacks) {
                    for (IServiceClientCallback callback : mCallbacks) {
                        if (callback != null) {
                            callback.onWebsocketConnected();
                        }
                    }
                }
            });
        }

        @Override
        public void onEntitiesAvailable(String entityMap) {
            if (Utils.DEBUG) {
                Log.d(TAG, "onEntitiesAvailable");
            }
            // Any failure while parsing or extracting is caught below and only logged, leaving the
            // previous cache in place.
            try {
                final RequestResult result = Ason.deserialize(entityMap, RequestResult.class);

                Log.d(TAG, String.format("Request %1$d %2$s\nResult: %3$s\nError : %4$s", result.id, result.success ? "successful": "failed", result.result != null && result.result.getClass().isArray() ? Arrays.toString(result.result.getClass().getClasses()) : "", result.error));

                if (result == null) {
                    Log.e(TAG, "onEntitiesAvailable: null result");
                    return;
                }

                // Entities are collected into a new map and swapped into the cache under its lock,
                // so a reader never sees a half-filled cache.
                Map<String, Entity> entities = new LinkedHashMap<>();

                HassUtils.extractEntitiesFromStateResult(result.result, entities);

                synchronized (mEntityMap) {
                    mEntityMap.clear();
                    mEntityMap.putAll(entities);
                }

                synchronized (mCallbacks) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        IServiceClientCallback c = mCallbacks.get(i);
                        runOnUiThread(() -> {
                            if (c != null) {
                                c.onEntitiesAvailable(entities);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onMessage: exception = " + e.toString());
            }

        }
        @Override
        public void onEntityUpdated(String event) {
            if (Utils.DEBUG) {
                Log.d(TAG, "onEntityUpdated");
            }
            // The event text is parsed into an EventResult, and only its event.data part is used
            // to update the cache.
            EventResult eventResult = Ason.deserialize(new Ason(event), EventResult.class);
            Entity updated;
            synchronized (mEntityMap) {
                // Runs under the cache lock so the update cannot interleave with a full replace. A
                // non-null return is the entity to announce, and null means nothing is sent to
                // listeners.
                updated = HassUtils.updateEntityFromEventResult(eventResult.event.data, mEntityMap);
            }


            if (updated != null) {
                Log.e(TAG, "EVENT_STR: updated = " + updated.toString());
                synchronized (mCallbacks) {
                    // A single runnable loops over mCallbacks when it runs on the main thread, so
                    // it sees the list as it is at that moment, not as it was when the event
                    // arrived.
                    runOnUiThread(() -> {
                        for (int i = 0; i < mCallbacks.size(); i++) {
                            IServiceClientCallback c = mCallbacks.get(i);
                            if (c != null) {
                                c.onEntityUpdated(updated);
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onSwitchServerEvent() {


            synchronized (mCallbacks) {
                // Walks the list from its end. Main-thread posts run in the order they were
                // posted, so the most recently added listener hears about the switch first.
                for (int i = mCallbacks.size() - 1; i >= 0; i--) {
                    IServiceClientCallback c = mCallbacks.get(i);
                    if (c != null) {
                        runOnUiThread(c::onSwitchServerEvent);
                    }
                }
            }
        }

        @Override
        public void onLovelaceConfigurationChanged() {
            synchronized (mCallbacks) {
                // Like onEntityUpdated, this posts one runnable that reads the listener list only
                // when it runs on the main thread.
                runOnUiThread(() -> {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        IServiceClientCallback c = mCallbacks.get(i);
                        if (c != null) {
                            c.onLovelaceConfigurationChanged();
                        }

                    }
                });
            }
        }

    };

    /**
     * Queues the runnable on the main looper and returns without waiting for it. The runnable is
     * silently dropped if the handler has not been created yet.
     */
    private void runOnUiThread(Runnable runnable) {
        if (mMainThreadHandler != null) {
            mMainThreadHandler.post(runnable);
        }
    }

    /**
     * Receives the map built by getEntityMap. It is called directly from the request reply, not
     * posted to the main thread.
     */
    public interface IEntitiesReceiveCallback {
        void onReceivedEntities(Map<String, Entity> entities);
    }

    /**
     * Registers a listener and makes sure a binding exists. If no proxy is held, a bind is
     * started, and the listener learns of the connection when onServiceConnected calls every
     * registered listener. If the proxy already exists, this listener alone is told at once, on
     * the caller's thread.
     */
    public void addListener(IServiceClientCallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
        if (mService == null) {
            Intent intent = new Intent(mContext, ArielaService.class);
            if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Could not bind to ArielaService");
            }
        }
        else {
            if (callback != null) {
                callback.onServiceConnected();

            }
        }

    }

    /**
     * Unregisters a listener. When the last one leaves while bound, it also unregisters
     * mServiceCallback from the service and unbinds. An explicit unbind does not lead to
     * onServiceDisconnected, so no rebind follows; a later addListener binds again.
     */
    public void removeListener(IServiceClientCallback callback) {
        boolean free = false;
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
            free = mCallbacks.isEmpty();

            if (Utils.DEBUG) {
                Log.d(TAG, "removeListener: number of clients = " + mCallbacks.size());
            }
        }

        if (free && mService != null) {
            try {
                mService.removeListener(mServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "removeListener: remote exception = " + e.toString());
            }
            // Unbinding happens even when the remote removeListener call failed, so the binding is
            // never left open here.
            mContext.unbindService(this);
            mService = null;
        }

    }

    public ServiceClient(Context context) {
        // Stores the application context, so the long-lived singleton does not hold on to an
        // Activity passed in by a caller.
        mContext = context.getApplicationContext();
        Intent intent = new Intent(mContext, ArielaService.class);
        if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind to ArielaService");
        }
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * With a null context, returns whatever instance exists, which is null before the first call
     * with a context. Otherwise it creates the instance on first use; later contexts are ignored.
     */
    public static ServiceClient getInstance(Context context) {
        if (context == null) {
            return sServiceClient;
        }

        if (sServiceClient == null) {
            sServiceClient = new ServiceClient(context);
        }

        return sServiceClient;
    }

    /**
     * Returns the service's auth state code. When unbound or when the remote call fails, it
     * returns AUTH_STATE_NOT_AUTHENTICATED.
     */
    public int getAuthState(){
        if (mService == null) {
            Log.e(TAG, "getAuthState: null service");
            return Constants.AUTH_STATE_NOT_AUTHENTICATED;
        }

        try {
            return mService.getAuthState();
        } catch (RemoteException e) {
            Log.e(TAG, "getAuthState: remote exception = " + e.toString());
            return Constants.AUTH_STATE_NOT_AUTHENTICATED;
        }
    }

    /**
     * True only when bound and the service reports AUTH_STATE_AUTHENTICATED. Both the unbound case
     * and a failed remote call give false.
     */
    public boolean isAuthenticated() {
        if (mService == null) {
            Log.e(TAG, "isAuthenticated: null service");
            return false;
        }
        return getAuthState() == Constants.AUTH_STATE_AUTHENTICATED;
    }

    /**
     * Sends the request serialized through toAson as a string. The return value is the service's
     * answer, and false also covers being unbound and IPC failure, in which case the listener is
     * never called.
     */
    public boolean send(HassRequest request, IResultRequestListener listener) {
        if (mService == null) {
            Log.e(TAG, "send: null service");
            return false;
        }
        try {
            return mService.send(request.toAson().toString(), listener);
        } catch (RemoteException e) {
            Log.e(TAG, "send: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Asks the service to open its server connection and passes back its result, or false when
     * unbound or the call fails.
     */
    public boolean connectServer(){
        if (mService == null) {
            Log.e(TAG, "connectServer: null service");
            return false;
        }

        try {
            return mService.connectServer();
        } catch (RemoteException e) {
            Log.e(TAG, "connectServer: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Returns a copy of the cache's map, so callers can iterate while the cache is replaced. The
     * Entity objects inside are the same instances the cache holds.
     */
    public Map<String, Entity> getEntities() {
        synchronized (mEntityMap) {
            return new LinkedHashMap<>(mEntityMap);
        }
    }

    /**
     * Returns the cached Entity instance itself, or null when the id is unknown.
     */
    public Entity getEntityById(String entityId) {
        synchronized (mEntityMap) {
            return mEntityMap.get(entityId);
        }
    }

    /**
     * Forwards the request to switch servers. The outcome reaches listeners later through
     * onSwitchServerEvent.
     */
    public void switchServer() {
        if (mService == null) {
            Log.e(TAG, "switchServer: null service");
            return;
        }

        try {
            mService.switchServer();
        } catch (RemoteException e) {
            Log.e(TAG, "switchServer: remote exception = " + e.toString());
        }
    }

    /**
     * Forwards the enable flag and the who code to the service unchanged. It returns false when
     * unbound or on IPC failure.
     */
    public boolean enableServiceAddon(boolean enable, int who) {
        if (mService == null) {
            Log.e(TAG, "enableServiceAddon: null service");
            return false;
        }
        try {
            return mService.enableServiceAddon(enable, who);
        } catch (RemoteException e) {
            Log.e(TAG, "enableServiceAddon: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Same as enableServiceAddon, with the extra what code forwarded as well.
     */
    public boolean enableServiceSubAddon(boolean enable, int who, int what) {
        if (mService == null) {
            Log.e(TAG, "enableServiceSubAddon: null service");
            return false;
        }
        try {
            return mService.enableServiceSubAddon(enable, who, what);
        } catch (RemoteException e) {
            Log.e(TAG, "enableServiceSubAddon: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Asks the service to reload entities. New data is expected back through the
     * onEntitiesAvailable callback rather than through this return value.
     */
    public boolean refreshEntities() {
        if (mService == null) {
            Log.e(TAG, "refreshEntities: null service");
            return false;
        }
        try {
            return mService.refreshEntities();
        } catch (RemoteException e) {
            Log.e(TAG, "refreshEntities: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Clears all listeners first, so no further events are forwarded, then unregisters, asks the
     * service to stop, unbinds and drops the proxy. If the remote removeListener call fails, the
     * stop request is skipped, but unbinding still happens.
     */
    public void stopService() {
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }

        if (mService != null) {
            try {
                mService.removeListener(mServiceCallback);
                mService.stopService();
            } catch (RemoteException e) {
                Log.e(TAG, "removeListener: remote exception = " + e.toString());
            }

            mContext.unbindService(this);
            mService = null;
        }
    }


    /**
     * Requests the full state list. The reply may be compressed, so it is decompressed and parsed
     * before entities are extracted into a new ordered map. When parsing yields null or send
     * fails, the callback is never called.
     */
    public void getEntityMap(final IEntitiesReceiveCallback callback) {
        StatesRequest statesRequest = new StatesRequest();

        send(statesRequest, new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] response, boolean compressed) throws RemoteException {
                String jsonStr = Utils.getDecompressedText(response, compressed);
                Object result = Utils.getObjectResultFromString(jsonStr);

                if (result == null) {
                    Log.e(TAG, "onRequestResult: null result");
                    return;
                }

                Map<String, Entity> entityMap = new LinkedHashMap<>();

                HassUtils.extractEntitiesFromStateResult(result, entityMap);

                if (callback != null) {
                    callback.onReceivedEntities(entityMap);
                }

            }

        });
    }

    /**
     * Builds a Lovelace-style configuration from the cached entities, shaped as
     * {"views":[{"title","icon","cards":[...]}]}, with one view per group name found among them.
     */
    private JSONObject createLovelaceConfig(String homeName) {
        JSONObject configJson = new JSONObject();


        Map<String, Entity> entities = getEntities();


        List<String> groups = new ArrayList<>();
        HassUtils.extractGroupsName(entities, groups);

        JSONArray views = new JSONArray();

        for (int i = 0; i < groups.size(); i++) {
            // a failing group is skipped, the remaining groups are still built
            try {
                JSONObject view = new JSONObject();

                // Each group name is paired with its entity id by prefixing "group.", so "kitchen"
                // looks up "group.kitchen".
                Entity groupEntity = entities.get("group." + groups.get(i));

                String groupTitle = "";
                String groupIcon = "";
                // The default_view group keeps its friendly name only when it is non-empty and not
                // literally "default_view". Otherwise the view is titled with homeName, which is
                // also used when that group entity is absent.
                if ("default_view".equals(groups.get(i))) {
                    if (groupEntity != null) {
                        groupTitle =
                                !TextUtils.isEmpty(groupEntity.getFriendlyName()) && !"default_view".equals(groupEntity.attributes.getString("friendly_name")) ?
                                        groupEntity.getFriendlyName() : homeName;

                        if (groupEntity.attributes != null && groupEntity.attributes.has("icon")) {
                            groupIcon = groupEntity.attributes.getString("icon");
                        }
                    }
                    else {
                        groupTitle = homeName;
                    }

                }
                else {
                    if (groupEntity != null) {
                        // Other groups fall back to their name with the first letter upper-cased,
                        // so "kitchen" becomes "Kitchen". A missing group entity leaves the title
                        // empty.
                        groupTitle =
                                !TextUtils.isEmpty(groupEntity.getFriendlyName()) ?
                                        groupEntity.getFriendlyName() : (groups.get(i).substring(0, 1).toUpperCase() + groups.get(i).substring(1));

                        if (groupEntity.attributes != null && groupEntity.attributes.has("icon")) {
                            groupIcon = groupEntity.attributes.getString("icon");
                        }
                    }
                }

                List<Pair<Entity, List<Entity>>> extractedGroups = new ArrayList<>();
                String groupName = groups.get(i);

                // The group whose name matches the string set through setHomeString is expanded
                // with extractGroups and both flags true. Every other group uses
                // extractGroupEntities.
                if (mHomeString.equals(groupName)) {
                    HassUtils.extractGroups(groupName, entities, extractedGroups, true, true);
                }
                else {
                    HassUtils.extractGroupEntities(groupName, entities, extractedGroups);
                }

                JSONArray groupCards = new JSONArray();
                for (int j = 0; j < extractedGroups.size(); j++) {
                    Pair<Entity, List<Entity>> entityGroup = extractedGroups.get(j);

                    JSONObject card = new JSONObject();
                    // The card type follows the first entity of each pair. Camera, climate,
                    // weather and media player entities get a dedicated single-entity card, and
                    // anything else gets an entities card listing the ids of the non-null members.
                    switch(entityGroup.first.type) {
                        case CAMERA: {
                            card.put("type", "picture-entity");
                            card.put("entity", entityGroup.first.id);
                            break;
                        }
                        case CLIMATE: {
                            card.put("type", "thermostat");
                            card.put("entity", entityGroup.first.id);
                            break;
                        }
                        case WEATHER: {
                            card.put("type", "weather-forecast");
                            card.put("entity", entityGroup.first.id);
                            break;
                        }
                        case MEDIA_PLAYER: {
                            card.put("type", "media-control");
                            card.put("entity", entityGroup.first.id);
                            break;
                        }
                        default: {
                            JSONArray cardEntities = new JSONArray();

                            for (int k = 0; k < entityGroup.second.size(); k++) {
                                Entity groupMember = entityGroup.second.get(k);
                                if (groupMember != null) {
                                    cardEntities.put(groupMember.id);
                                }
                            }
                            card.put("type", "entities");
                            card.put("entities", cardEntities);
                            // The entities card is titled with the friendly name of the pair's
                            // first entity.
                            card.put("title", entityGroup.first.getFriendlyName());

                            break;
                        }
                    }

                    groupCards.put(card);
                }

                view.put("title", groupTitle);
                view.put("icon", groupIcon);
                view.put("cards", groupCards);

                views.put(view);
            }
            catch (JSONException e) {
                Log.e(TAG, "createLovelaceConfig: exception1 = " + e.toString());
            }
        }
        try {
            // The views array is attached once, after all groups, so a group that failed earlier
            // only drops its own view.
            configJson.put("views", views);
        } catch (JSONException e) {
            Log.e(TAG, "createLovelaceConfig: exception2 = " + e.toString());
        }




        return configJson;

    }

    private String mHomeString;
    /**
     * Sets the group name that createLovelaceConfig treats as the home group when building the
     * fallback configuration.
     */
    public void setHomeString(String home) {
        mHomeString = home;
    }

    public interface ILovelaceConfigCallback {
        void onReceivedLovelaceConfig(JSONObject config);
    }
    /**
     * Fetches the stored Lovelace configuration and hands its "result" object to the callback. The
     * callback runs directly inside the reply handler, not on the main thread.
     */
    public void getLovelaceConfig(final ILovelaceConfigCallback callback) {
        if (Utils.DEBUG) {
            Log.d(TAG, "getLovelaceConfig: called");
        }
        LovelaceRequest request = new LovelaceRequest(mContext);

        send(request, new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] response, boolean compressed) {
                String jsonStr = Utils.getDecompressedText(response, compressed);
                JSONObject json = Ason.deserialize(new Ason(jsonStr), JSONObject.class);

                if (Utils.DEBUG) {
                    try {
                        Log.e(TAG, "getLovelaceConfig: json =  " + json.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    JSONObject result = null;
                    try {
                        // getJSONObject throws when "result" is missing or not an object, which
                        // sends control to the error handling below.
                        result = json.getJSONObject("result");

                    }
                    catch (Exception e) {
                        Log.e(TAG, "getLovelaceConfig: exception = " + e.toString());
                        try {
                            JSONObject errorObj = json.getJSONObject("error");
                            // Only the config_not_found error code leads to a locally built
                            // configuration. Any other error, or a reply with no error object,
                            // leaves result null, and the callback still receives that null.
                            if (errorObj != null && errorObj.has("code") && "config_not_found".equals(errorObj.getString("code"))) {
                                Log.e(TAG, "getLovelaceConfig: constructing lovelace config");
                                result = createLovelaceConfig(mHomeString);
                            }
                        } catch (Exception e2) {
                            Log.e(TAG, "getLovelaceConfig: exception2 = " + e2.toString());
                        }
                    }

                    callback.onReceivedLovelaceConfig(result);
                }
                else {
                    Log.e(TAG, "getLovelaceConfig: null callback");
                }


            }

        });
    }


    /**
     * Passes the MQTT host and credentials to the service. The outcome arrives through the
     * listener; when unbound, the call only logs and the listener is never called.
     */
    public void checkMQTTCredentials(String host, String username, String password, IMQTTSetupListener listener){
        if (mService == null) {
            Log.e(TAG, "checkMQTTCredentials: null service");
            return;
        }
        try {
            mService.checkMQTTCredentials(host, username, password, listener);
        }
        catch (RemoteException e) {
            Log.e(TAG, "checkMQTTCredentials: remote exception = " + e.toString());
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL proxy. Every forwarding method depends on this field being
        // non-null.
        mService = IArielaService.Stub.asInterface(service);
        if (mService == null) {
            Log.e(TAG, "onServiceConnected - service is null");
            return;
        }

        try {
            mService.addListener(mServiceCallback);

            // If the service is still unauthenticated, it checks again after 5000 ms. If it is
            // still unauthenticated then and connectServer returns false, listeners are told the
            // websocket is disconnected. The proxy is re-read at that time, so an unbind in
            // between only gets logged.
            if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
                (new Handler()).postDelayed(() -> {
                    try {
                        if (mService == null) {
                            Log.e(TAG, "onServiceConnected : null service");
                            return;
                        }
                        if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
                            if (!mService.connectServer()) {
                                synchronized (mCallbacks) {
                                    for (int i = 0; i < mCallbacks.size(); i++) {
                                        IServiceClientCallback c = mCallbacks.get(i);
                                        runOnUiThread(() -> {
                                            if (c != null) {
                                                c.onWebsocketDisconnected();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "onServiceConnected: remote exception = " + e.toString());
                    }
                }, 5000);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: remoteException = " + e.toString());
        }

        // Listeners are notified even when registering the callback failed. The notice is called
        // directly on this thread, not posted through the handler.
        synchronized (mCallbacks) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                IServiceClientCallback c = mCallbacks.get(i);
                if (c != null) {
                    c.onServiceConnected();
                }

            }
        }
    }


    /**
     * Replaces the cache with the given map and posts a notice to each listener. Listeners receive
     * the passed map itself, not the cache.
     */
    private void handleEntitiesReceived(Map<String, Entity> entityMap) {
        if (Utils.DEBUG) {
            Log.d(TAG, "onReceivedEntities");
        }
        synchronized (mEntityMap) {
            mEntityMap.clear();
            mEntityMap.putAll(entityMap);
        }

        synchronized (mCallbacks) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                IServiceClientCallback c = mCallbacks.get(i);
                runOnUiThread(() -> {
                    if (c != null) {
                        c.onEntitiesAvailable(entityMap);
                    }
                });
            }
        }
    }


    /**
     * Called when the connection to the service is lost, not after unbindService. The proxy is
     * cleared so forwarding calls fail fast, and a new bind is requested right away.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        Intent intent = new Intent(mContext, ArielaService.class);
        // If the bind request is refused, the failure is only logged, and mService stays null
        // until a later bindService succeeds.
        if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind to ArielaService");
        }
    }
}
