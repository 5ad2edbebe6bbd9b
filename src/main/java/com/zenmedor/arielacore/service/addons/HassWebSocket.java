/*
 * Keeps one websocket connection to a home automation server, authenticates it, mirrors entity
 * states into an in-memory map, and runs entity actions that arrive by intent. connectServer opens
 * the socket with this object as listener, and onMessage then drives the flow: auth_required leads
 * to authenticate, while auth_ok opens send to ordinary requests and starts event subscriptions, a
 * states load, a config query and finally a device registration over HTTP. Each non-auth request
 * gets an increasing id, and its listener waits in mRequests until a result message with that id
 * arrives. Every result also moves the action queue one step forward. Background work is posted to
 * a private handler thread and toasts to the main looper. The entity map and action queue are
 * locked by synchronizing on the collections themselves.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.ason.Ason;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.AuthRequest;
import com.zenmedor.arielacore.api.requests.AuthTokenRequest;
import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.PermanentTokenRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.api.requests.SubscribeEventsRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.api.results.RequestResult;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.interfaces.AbstractAPIModule;
import com.zenmedor.arielacore.interfaces.IHAEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to OkHttp's newWebSocket in connectServer, so onOpen, onMessage,
 * onClosing, onClosed and onFailure below are called for every socket this module opens, including
 * sockets that have since been replaced.
 */
public class HassWebSocket extends AbstractAPIModule {

    /* Constants */
    private static final String WEBSOCKET_PATH = "/api/websocket";
    private static final String AUTHORIZATION_TEXT = "Authorization";
    private static final String ID_TEXT = "id";
    private static final String TAG = Utils.makeTAG(HassWebSocket.class);

    /* Authentication states */
    private final AtomicInteger mAuthenticationState = new AtomicInteger(Constants.AUTH_STATE_NOT_AUTHENTICATED);
    /**
     * Last request id handed out. It starts at 0 and send pre-increments it, so the first id sent
     * is 1. onMessage relies on this when it treats an id of 0 as having no request to match.
     */
    private final AtomicInteger mLastId = new AtomicInteger(0);

    /**
     * Listeners waiting for a "result" message, keyed by the request id that send wrote into the
     * message. Each entry is removed when its result arrives, so each listener fires at most once.
     */
    private final Map<Integer, IResultRequestListener> mRequests = new LinkedHashMap<>();
    /**
     * Latest known entities, keyed by entity id. It is filled by loadStates, patched by
     * state_changed events, and read by handleActionsQueue, which will not run until the map holds
     * at least one entity.
     */
    private final Map<String, Entity> mEntityMap = new LinkedHashMap<>();
    /**
     * FIFO of entity ids queued by addQueueAction. handleActionsQueue removes the head and acts on
     * it, one entry per call.
     */
    private final ArrayList<String> mActionsQueue = new ArrayList<>();
    private final Handler mHandler;
    private final HandlerThread mHandlerThread = new HandlerThread("HassWebSocketThread");
    /**
     * Set only after a socket object has been created, and cleared by disconnect and onClosing.
     * While it is set, connectServer refuses to start a second connection.
     */
    private final AtomicBoolean mConnecting = new AtomicBoolean(false);
    private WebSocket mHassSocket = null;
    private Toast mToast = null;

    private WifiManager.WifiLock mWifiLock;

    public HassWebSocket(Context ctx, IHAEventListener callback) {
        super(ctx, callback);

        mContext = ctx;
        mCallback = callback;

        // The thread must be started before getLooper is called. Otherwise there is no looper to
        // bind mHandler to.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        try {
            // The Wi-Fi lock stays held for the life of the module, to keep the radio up for the
            // socket, and is released only in cleanup. If the lock cannot be created, the
            // exception is logged and construction goes on without it.
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ariela_wifi_lock");
            mWifiLock.acquire();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: exception = " + ex.toString());
        }

        FirebaseApp.initializeApp(mContext);

        // The toast is built on the main looper, so mToast stays null until that runnable has run.
        // Every use of it is also posted to the main looper, after this one.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG));

        // Connecting is the last step, so the handler, the Wi-Fi lock and the listener fields are
        // all ready before any socket callback can arrive.
        connectServer();
    }

    private void vibrateUI() {
        // Haptic feedback is opt-in through a stored preference, so nothing happens unless the
        // user turned it on. The 150 ms pulse uses VibrationEffect on API 26 and later and the
        // older duration call below that.
        boolean canVibrate = Utils.getSharedBooleanValue(mContext, "settings_vibrate_ui_controls", false);
        if (!canVibrate) {
            return;
        }
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.e(TAG, "vibrateUI: null vibrator");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(150);
        }
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }
        disconnect();

        synchronized (mActionsQueue) {
            mActionsQueue.clear();
        }

        synchronized (mEntityMap) {
            mEntityMap.clear();
        }

        if (mWifiLock != null) {
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }

        mHandlerThread.quit();
    }

    @Override
    public void addQueueAction(Intent it) {
        synchronized (mActionsQueue) {
            if (it.hasExtra("extra_item_id")) {
                mActionsQueue.add(it.getStringExtra("extra_item_id"));
            }
        }
        if (getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            handleActionsQueue();
        }
    }

    /**
     * Resets both the connecting flag and the auth state, even when there is no socket. The return
     * value tells whether a socket was actually closed; 1001 is the websocket "going away" close
     * code.
     */
    private boolean disconnect() {
        if (Utils.DEBUG) {
            Log.d(TAG, "disconnect: called");
        }
        mConnecting.set(false);
        mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
        if (mHassSocket != null) {
            mHassSocket.close(1001, "Application closed");
            // The field is cleared right away. When the close callbacks for this old socket arrive
            // later, they no longer match mHassSocket and are ignored.
            mHassSocket = null;
            return true;
        }
        Log.e(TAG, "disconnect : null socket");
        return false;
    }

    @Override
    public boolean connectServer() {
        if (Utils.DEBUG) {
            Log.d(TAG, "connectServer: called");
        }

        // A partial wake lock with a 10-minute timeout keeps the CPU awake while the connection is
        // set up. Every return path below releases it, and the timeout covers any path that does
        // not.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ariela:websocketwakelog");
        }
        if (wakeLock != null) {
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        // This check comes after the wake lock is acquired, so this early return must release the
        // lock too.
        if (mConnecting.get()) {
            Log.e(TAG, "connectServer: we are already in connecting state");
            releaseWakeLock(wakeLock);
            return false;
        }

        final OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
        final String serverURL = Utils.getServerURL(mContext);
        if (TextUtils.isEmpty(serverURL)) {
            Log.e(TAG, "connectServer: null or empty server url");
            releaseWakeLock(wakeLock);
            return false;
        }

        // The same stored secret is used in two ways: as the Basic password for user "admin" when
        // token access is off, or as a Bearer token when it is on.
        final String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
        final boolean tokenAuth = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);

        final String server = serverURL + WEBSOCKET_PATH;
        if (Utils.DEBUG) {
            Log.d(TAG, "connect: ServerHome Assistant URL = " + server);
        }

        if (Utils.DEBUG) {
            Log.d(TAG, "connect: server = " + server + " token auth = " + tokenAuth);
        }

        try {

            final Request.Builder builder = new Request.Builder().url(HttpUrl.parse(server));

            if (!tokenAuth) {
                final String credential = Credentials.basic("admin", password);
                if (!credential.isEmpty()) {
                    builder.header(AUTHORIZATION_TEXT, credential);
                    if (Utils.DEBUG) {
                        Log.d(TAG, "connect: basic auth header set");
                    }
                }
            } else {
                builder.header(AUTHORIZATION_TEXT, "Bearer " + password);
            }

            // Any previous socket is closed first. disconnect also clears mConnecting, so this
            // call must come before mConnecting is set for the new socket, or the flag would be
            // wiped.
            disconnect();

            // The connection opens in the background. Success here only means the socket object
            // exists; authentication starts later, when the server sends auth_required to
            // onMessage.
            mHassSocket = client.newWebSocket(builder.build(), this);
            if (mHassSocket == null) {
                Log.e(TAG, "connect: failed to create HASS socket");
            } else {
                mConnecting.set(true);
            }
            if (Utils.DEBUG) {
                Log.d(TAG, "connect: starting websocket connection...");
            }

            releaseWakeLock(wakeLock);

            return mHassSocket != null;

        } catch (Exception ex) {
            Log.e(TAG, "connect: exception = " + ex.toString());
            releaseWakeLock(wakeLock);
            return false;
        }
    }

    /**
     * Releasing a timed wake lock after it has already expired throws. That exception is caught
     * and logged so callers can always call this.
     */
    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ex) {
                Log.e(TAG, "releaseWakeLock: exception = " + ex.toString());
            }
        }
    }

    @Override
    public Entity getEntityByID(String id) {
        if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "getEntityByID: null or empty id");
            return null;
        }
        synchronized (mEntityMap) {
            if (mEntityMap.containsKey(id)) {
                return mEntityMap.get(id);
            }
            Set<String> indices = mEntityMap.keySet();
            if (!indices.isEmpty()) {
                for (String index : indices) {
                    Log.e(TAG, "getEntityByID: index = " + index);
                }
            }
        }
        Log.e(TAG, "getEntityByID: cannot find entity with id = " + id);
        return null;
    }

    @Override
    public int getAuthState() {
        if (mHassSocket == null) {
            return Constants.AUTH_STATE_NOT_AUTHENTICATED;
        }
        return mAuthenticationState.get();
    }

    @Override
    public synchronized boolean send(HassRequest request, IResultRequestListener callback) {
        long startMs = System.currentTimeMillis();

        // Only the two auth request types may go out before auth_ok. Any other request is rejected
        // with false and its callback is never registered.
        if (mAuthenticationState.get() != Constants.AUTH_STATE_AUTHENTICATED && !(request instanceof AuthTokenRequest) && !(request instanceof AuthRequest)) {
            Log.e(TAG, "send: server not authenticated and not auth request");
            return false;
        }

        final Ason data = request.toAson();

        if (data == null) {
            Log.e(TAG, "send: failed to create a-son message");
            return false;
        }

        final int rid;

        rid = mLastId.get() + 1;
        mLastId.set(mLastId.get() + 1);

        // Auth messages are sent without an id field and without a waiting listener, although they
        // still use up an id number. Any callback passed with them is never called.
        if (!(request instanceof AuthTokenRequest) && !(request instanceof AuthRequest)) {
            Log.e(TAG, "###### --> rid = " + rid + " request = " + data.toString());
            data.put(ID_TEXT, rid);
            if (callback != null) {
                synchronized (mRequests) {
                    mRequests.put(rid, callback);
                }
            }
        }

        if (Utils.DEBUG) {
            Log.d(TAG, "send: + id = " + rid + data.toString());
        }

        if (mHassSocket != null) {
            final boolean result = mHassSocket.send(data.toString());
            if (Utils.DEBUG) {
                Log.d(TAG, "send: result = " + result + " request id = " + mLastId.get());
            }
            // When no actions are queued, sending a device tracker request posts
            // handleActionsQueue. If entities are loaded, that call reports
            // onActionsExecuteFinished to the callback.
            if (request instanceof DeviceTrackerRequest && mActionsQueue.isEmpty()) {
                //handle action queue if any
                mHandler.post(this::handleActionsQueue);
            }
            long endMs = System.currentTimeMillis();
            Log.e(TAG, "###### --> ---> time = " + (endMs - startMs));
            return result;
        } else {
            Log.e(TAG, "send: null socket");
            return false;
        }
    }

    @Override
    public synchronized boolean send(String request, IResultRequestListener callback) {
        if (Utils.DEBUG) {
            Log.d(TAG, "send: " + request);
        }
        if (mHassSocket != null) {
            final boolean result = mHassSocket.send(request);
            if (Utils.DEBUG) {
                Log.d(TAG, "send: result = " + result + " request id = " + mLastId.get());
            }
            return result;
        } else {
            Log.e(TAG, "send: null socket");
            return false;
        }
    }

    /**
     * Subscribes to three event types. Each subscription uses up a request id, and its listener
     * only logs. The events themselves arrive later as "event" messages in onMessage.
     */
    private void subscribeEvents() {
        //subscribe to entity state changes
        send(new SubscribeEventsRequest("state_changed"), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] jsonData, boolean gzip) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: Subscribed to events");
                }
            }
        });

        //subscribe to service calls (used for mqtt publish events)
        send(new SubscribeEventsRequest("call_service"), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] jsonData, boolean gzip) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: Subscribed to service calls");
                }
            }
        });

        //listen for lovelace events
        send(new SubscribeEventsRequest("lovelace_updated"), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] jsonData, boolean gzip) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: Subscribed to lovelace updates");
                }
            }
        });
    }

    /**
     * Runs one step of the action queue. Each action it sends produces a result message, and
     * onMessage calls this method again for every result, so the queue drains one entity per
     * server reply. Example with queue [a, b]: a is sent; its result removes b, which leaves the
     * queue empty and triggers loadStates; later results find the queue empty and report
     * onActionsExecuteFinished.
     */
    private void handleActionsQueue() {
        synchronized (mEntityMap) {
            // Entities must be loaded first, because each queued id is resolved through
            // mEntityMap. Until then the queue is left as it is for the call made from loadStates.
            if (mEntityMap.isEmpty()) {
                Log.e(TAG, "handleActionsQueue: entity map not fill yet. Postponing the execution");
                return;
            }
        }
        synchronized (mActionsQueue) {
            if (mActionsQueue.isEmpty()) {
                Log.e(TAG, "handleActionsQueue: no actions to execute");
                if (mCallback != null) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "handleActionsQueue: start sending callback");
                    }
                    mCallback.onActionsExecuteFinished();
                    if (Utils.DEBUG) {
                        Log.d(TAG, "handleActionsQueue: end sending callback");
                    }
                } else {
                    Log.e(TAG, "handleActionsQueue: null callback");
                }
                return;
            } else {
                if (Utils.DEBUG) {
                    Log.d(TAG, "handleActionsQueue: size queue = " + mActionsQueue.size());
                }
            }
        }

        // The queue is checked again on the handler thread because another caller may have taken
        // the last entry in the meantime. In that case the empty-id lookup below returns null and
        // nothing is sent.
        mHandler.post(() -> {
            //take the next queued action
            String id;
            synchronized (mActionsQueue) {
                //get the entity id
                if (!mActionsQueue.isEmpty()) {
                    id = mActionsQueue.get(0);
                    mActionsQueue.remove(0);
                    if (mActionsQueue.isEmpty()) {
                        //get fresh states once the queue is drained
                        if (Utils.DEBUG) {
                            Log.d(TAG, "handleActionsQueue: actions queue is empty, retrieving new states");
                        }
                        // Fresh states are requested as soon as the last entry is taken, so the
                        // map and UI show the effect of the actions queued here.
                        loadStates();
                    }
                } else {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "handleActionsQueue: actions queue is empty, sending execute callback");
                    }
                    if (mCallback != null) {
                        mCallback.onActionsExecuteFinished();
                    }
                    id = "";
                }
            }

            final Entity it = getEntityByID(id);
            if (it == null) {
                Log.e(TAG, "handleActionsQueue: couldn't find entity with id = " + id);
                return;
            }
            if (Utils.DEBUG) {
                Log.d(TAG, "handleActionsQueue: sending command for entity = " + it.toString());
            }

            // The entity type is refreshed before the checks below, since isScene, isScript,
            // isAutomation and the type field decide which service call is made.
            it.applyType();

            //it's a scene call
            if (it.isScene()) {
                send(new ServiceRequest("scene", "turn_on", it.id), null);
                runOnUiThread(() -> {
                    mToast.setText("Turning on scene: " + it.getFriendlyName());
                    mToast.show();
                    vibrateUI();
                });


            } else if (it.isScript()) {
                send(new ServiceRequest("script", "turn_on", it.id), null);
                runOnUiThread(() -> {
                    mToast.setText("Turning on script: " + it.getFriendlyName());
                    mToast.show();
                    vibrateUI();
                });

            } else if (it.isAutomation()) {
                send(new ServiceRequest("automation", "trigger", it.id), null);
                runOnUiThread(() -> {
                    mToast.setText("Triggering automation: " + it.getFriendlyName());
                    mToast.show();
                    vibrateUI();
                });
            } else if (it.type == EntityType.SWITCH) {
                //toggle switches
                final String currentState = it.getCurrentState();
                final String onStateToCompare = HassUtils.getOnState(it, true);
                // onStateResult is true when the entity is not currently in its on state, meaning
                // the toggle should turn it on. Example: state "off" compared with on-state "on"
                // gives true, so the toast says ON and ToggleRequest is sent with true.
                final boolean onStateResult = !currentState.equals(onStateToCompare);

                runOnUiThread(() -> {
                    mToast.setText("Switching " + it.getFriendlyName() + " " + (onStateResult ? "ON" : "OFF"));
                    mToast.show();
                    vibrateUI();
                });
                send(new ToggleRequest(it, onStateResult), null);

            } else if (it.type == EntityType.COVER) {
                // Only an exactly "open" state, ignoring case, leads to closing. Every other
                // state, such as closed or opening, sends open_cover.
                if (it.getCurrentState().equalsIgnoreCase("open")) {
                    //close the cover
                    send(new ToggleRequest(it, "close_cover"), null);
                    runOnUiThread(() -> {
                        mToast.setText("Closing " + it.getFriendlyName());
                        mToast.show();
                        vibrateUI();
                    });
                } else {
                    //open the cover
                    send(new ToggleRequest(it, "open_cover"), null);
                    runOnUiThread(() -> {
                        mToast.setText("Opening " + it.getFriendlyName());
                        mToast.show();
                        vibrateUI();
                    });
                }
            } else {
                //default to load states action
                loadStates();
            }
        });
    }

    /**
     * Posts to the main looper, which Toast calls need. A new Handler is created on each call, and
     * nothing is kept.
     */
    private void runOnUiThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    private void authenticate() {

        if (Utils.DEBUG) {
            Log.d(TAG, "authenticate: mAuthenticationState = " + mAuthenticationState.get());
        }

        final String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
        if (!TextUtils.isEmpty(password)) {

            final boolean tokenAuth = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);

            if (Utils.DEBUG) {
                Log.d(TAG, "authenticate: tokenAuth = " + tokenAuth);
            }

            //expect state to be 0
            if (!mAuthenticationState.compareAndSet(Constants.AUTH_STATE_NOT_AUTHENTICATED, Constants.AUTH_STATE_AUTHENTICATING)) {
                return;
            }

            final HassRequest authRequest;
            if (tokenAuth) {
                authRequest = new AuthTokenRequest(password);
            } else {
                authRequest = new AuthRequest(password);
            }

            // If sending fails, the state goes back to NOT_AUTHENTICATED so a later auth_required
            // can try again. An empty password sends nothing and leaves the state unchanged.
            if (!send(authRequest, null)) {
                Log.e(TAG, "authenticate: failed to send auth request");
                mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
            }
        } else {
            Log.e(TAG, "authenticate: null or empty password");
        }
    }

    private void requestPermanentToken() {
        boolean isTokenAccess = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
        boolean isTemporary = Utils.getSharedBooleanValue(mContext, "ha_server_temporary_key", false);
        // Runs only when token access and the temporary flag are both set. When the result parses
        // to a non-null object, its string form replaces the stored secret and the temporary flag
        // is cleared, so later connections use the new token.
        if (isTokenAccess && isTemporary) {
            if (Utils.DEBUG) {
                Log.d(TAG, "requestPermanentToken: need to request permanent token");
            }
            send(new PermanentTokenRequest(), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] jsonData, boolean gzip) {
                    String data = Utils.getDecompressedText(jsonData, gzip);
                    Object result = Utils.getObjectResultFromString(data);
                    if (result == null) {
                        Log.e(TAG, "requestPermanentToken: null result");
                        return;
                    }
                    Log.e(TAG, "requestPermanentToken: " + success);

                    Utils.setSharedBooleanValue(mContext, "ha_server_temporary_key", false);
                    Utils.setSharedValue(mContext, "ha_server_password_key", result.toString());
                }
            });
        } else {
            Log.e(TAG, "requestPermanentToken: no permanent token required");
        }
    }

    @Override
    public void loadStates() {
        // Only called once authenticated. The callback merges the parsed states into mEntityMap
        // under its lock and, when the reply succeeded and entities were extracted, passes the raw
        // JSON to onEntitiesAvailable and then runs the action queue.
        if (mAuthenticationState.get() != Constants.AUTH_STATE_AUTHENTICATED) {
            Log.e(TAG, "loadStates: not authenticated");
            return;
        }
        send(new StatesRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] jsonData, boolean gzip) {
                String data = Utils.getDecompressedText(jsonData, gzip);
                final Object result = Utils.getObjectResultFromString(data);
                if (result == null) {
                    Log.e(TAG, "onRequestResult: null result");
                    return;
                }
                boolean hasFill;
                synchronized (mEntityMap) {
                    hasFill = HassUtils.extractEntitiesFromStateResult(result, mEntityMap);
                    if (Utils.DEBUG) {
                        Log.e(TAG, "loadStates: have entities = " + mEntityMap.size());
                    }
                }
                if (Utils.DEBUG) {
                    Log.e(TAG, "loadStates: extracted = " + hasFill + " success = " + success);
                }
                if (success && hasFill) {
                    //send update to UI
                    if (mCallback != null) {
                        mCallback.onEntitiesAvailable(data);
                    }
                    handleActionsQueue();
                }
            }
        });
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        if (response == null) {
            Log.e(TAG, "onOpen: called");
        } else {
            Log.e(TAG, "onOpen: response = " + response.toString());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {

        // In debug builds, messages longer than 3000 characters are logged in numbered
        // 3000-character slices so that each log call stays short.
        if (Utils.DEBUG) {
            if (message.length() > 3000) {
                int len = message.length();
                int count = 3000;
                int c = 0;
                String data;
                while (count < len) {
                    data = message.substring(count - 3000, count);
                    if (Utils.DEBUG) {
                        Log.d(TAG, "onMessage: message " + c + " = " + data);
                    }
                    count += 3000;
                    c++;
                }
            } else {
                Log.d(TAG, "onMessage: message = " + message);
            }
        }

        try {

            // The message "type" picks the branch. A missing type becomes an empty string, which
            // matches no case, so the message is ignored. Any exception in a branch is caught at
            // the bottom and logged.
            final Ason data = new Ason(message);
            final String type = data.getString("type", "");
            switch (type) {
                case "auth_ok":

                    if (Utils.DEBUG) {
                        Log.d(TAG, "Authenticated.");
                    }

                    // The state is set before the calls below because each of them goes through
                    // send, which rejects non-auth requests until authenticated. The permanent
                    // token request, subscriptions, states and config query each get their own id,
                    // in that order.
                    mAuthenticationState.set(Constants.AUTH_STATE_AUTHENTICATED);

                    requestPermanentToken();

                    subscribeEvents();

                    loadStates();

                    checkConfiguration();

                    if (mCallback != null) {
                        mCallback.onWebsocketConnected();
                    }

                    break;

                case "auth_required":
                    if (Utils.DEBUG) {
                        Log.d(TAG, "Authenticating...");
                    }
                    authenticate();
                    break;

                case "auth_failed":
                    Log.e(TAG, "Authentication failed!");
                    // The server rejected the credentials. The socket is left open, and only the
                    // listener is told that the websocket is disconnected.
                    mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
                    if (mCallback != null) {
                        mCallback.onWebsocketDisconnected();
                    }
                    break;

                case "event":

                    // The message is parsed again into an EventResult so the event type and data
                    // can be read as fields. lovelace_updated and call_service are handled first,
                    // and state changes are applied after that.
                    final EventResult event = Ason.deserialize(new Ason(message), EventResult.class);

                    if ("lovelace_updated".equals(event.event.event_type)) {
                        if (mCallback != null) {
                            mCallback.onLovelaceConfigurationChanged();
                        }
                    } else if ("call_service".equals(event.event.event_type)) {
                        final JSONObject json = new JSONObject(message);
                        final JSONObject eventData = json.getJSONObject("event").getJSONObject("data");

                        // Only MQTT publish service calls are forwarded. payload wins over
                        // payload_template, and if neither is present an empty payload is passed
                        // with the topic.
                        if ("mqtt".equals(eventData.getString("domain"))
                                && "publish".equals(eventData.getString("service"))) {

                            final JSONObject mqttData = eventData.getJSONObject("service_data");
                            final String topic = mqttData.getString("topic");
                            String payload = "";

                            if (mqttData.has("payload")) {
                                payload = mqttData.getString("payload");
                            } else if (mqttData.has("payload_template")) {
                                payload = mqttData.getString("payload_template");
                            }

                            if (mCallback != null) {
                                mCallback.onMQTTTopicReceived(topic, payload);
                            } else {
                                Log.e(TAG, "null mqtt topic callback");
                            }
                        }
                        // Every call_service event stops here, MQTT or not. Other event types,
                        // lovelace_updated included, go on to the entity map update below.
                        break;
                    }

                    synchronized (mEntityMap) {
                        // The event data is merged into the shared map under its lock. The
                        // listener then gets the raw message text.
                        HassUtils.updateEntityFromEventResult(event.event.data, mEntityMap);
                    }
                    if (mCallback != null) {
                        mCallback.onEntityUpdated(message);
                    }

                    break;

                case "result":
                    RequestResult result = null;
                    try {
                        // If the message does not fit RequestResult, result stays null and the
                        // fallback branch below reads id and success straight from the JSON.
                        result = Ason.deserialize(data, RequestResult.class);
                        Log.d(TAG, String.format("Request %1$d %2$s\nResult: %3$s\nError : %4$s",
                                result.id,
                                result.success ? "successful" : "failed",
                                result.result != null && result.result.getClass().isArray() ? Arrays.toString(result.result.getClass().getClasses()) : "",
                                result.error));
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessage: exception = " + ex.toString());
                    }

                    //try to wrap the result in an IResultRequestListener... callback
                    if (result != null) {
                        synchronized (mRequests) {
                            final IResultRequestListener it = mRequests.get(result.id);
                            final boolean fSuccess = result.success;
                            // The listener is called on the handler thread, not the socket thread,
                            // with the message passed through Utils.compress and gzip set to
                            // false. The entry is removed right away, so a second result with the
                            // same id finds no listener.
                            mHandler.post(() -> {
                                if (it != null) {
                                    try {
                                        it.onRequestResult(fSuccess, Utils.compress(message), false);
                                    } catch (Exception ex) {
                                        Log.e(TAG, "exception = " + ex.toString());
                                    }
                                }
                            });
                            mRequests.remove(result.id);
                            if (Utils.DEBUG) {
                                Log.d(TAG, "removing mRequest with id = " + result.id);
                                Log.d(TAG, "mRequests size is now = " + mRequests.size());
                            }
                        }
                    } else {
                        //result is null. Checking if simple wrap JSON callback is applicable
                        Log.e(TAG, "onMessage: null request resource");
                        if (Utils.DEBUG) {
                            Log.d(TAG, "onMessage: trying to retrieve JSON");
                        }
                        final int id = data.getInt(ID_TEXT);
                        final boolean fSuccess = data.getBool("success");
                        // Id 0 never matches a request, because ids handed out by send start at 1,
                        // so the lookup is skipped.
                        if (id != 0) {
                            IResultRequestListener local;
                            synchronized (mRequests) {
                                local = mRequests.get(id);
                                mRequests.remove(id);
                                if (Utils.DEBUG) {
                                    Log.d(TAG, "removing mRequest with id = " + id);
                                }
                            }
                            mHandler.post(() -> {
                                if (local != null) {
                                    try {
                                        local.onRequestResult(fSuccess, Utils.compress(message), false);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    //handle actions queue
                    handleActionsQueue();
                    break;
            }
        } catch (Throwable tr) {
            Log.e(TAG, "Error in onMessage()", tr);
        }
    }


    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.e(TAG, "onClosing: code = " + code + " reason = " + reason);
        // Events from a socket that connectServer has already replaced are ignored, so they cannot
        // tear down the current connection or send a false disconnect to the listener.
        if (webSocket != mHassSocket) {
            return;
        }
        mConnecting.set(false);
        disconnect();
        if (mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Log.e(TAG, "onClosed: called(). Code = " + code + " reason = " + reason);
        if (webSocket != mHassSocket) {
            return;
        }
        // This repeats the teardown from onClosing because a socket can close without onClosing
        // having been called for it. A second disconnect only logs about the null socket.
        disconnect();
        if (mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e(TAG, "Error from onFailure()", t);
        if (webSocket != mHassSocket) {
            return;
        }
        // A failed or dropped connection clears the auth state and notifies the listener. Nothing
        // here reconnects; that is left to whoever calls connectServer.
        disconnect();
        if (mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }
    }

    /**
     * Scans the array for an exact string match. Entries that cannot be read as strings are logged
     * and skipped, and a null or empty array gives false.
     */
    private boolean isComponentAvailable(JSONArray components, String componentName) {
        if (components == null || components.length() == 0) {
            Log.e(TAG, "isComponentAvailable: components is null");
            return false;
        }
        for (int count = 0; count < components.length(); count++) {
            try {
                if (componentName.equals(components.getString(count))) {
                    return true;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A request whose message type is get_config. It is inner and private because only
     * checkConfiguration uses it.
     */
    private class ConfigRequest extends HassRequest {
        ConfigRequest() {
            super("get_config");
        }
    }

    private void checkConfiguration() {
        // Reads the server config, saves home coordinates, component flags, version and units to
        // shared settings, and then registers the device. A reply without success or result
        // returns early and saves nothing.
        send(new ConfigRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] jsonData, boolean gzip) {
                //read home location, components and unit system
                final String realString = Utils.getDecompressedText(jsonData, gzip);
                if (Utils.DEBUG) {
                    Log.d(TAG, "checkConfiguration = " + realString);
                }
                try {
                    final JSONObject json = new JSONObject(realString);
                    if (!json.has("success") || !json.getBoolean("success") || !json.has("result")) {
                        return;
                    }
                    JSONObject conf = json.getJSONObject("result");
                    if (conf == null) {
                        Log.e(TAG, "checkConfiguration: null result");
                        return;
                    }
                    double lat = 0;
                    double longitude = 0;
                    if (conf.has("latitude")) {
                        lat = conf.getDouble("latitude");
                    }
                    if (conf.has("longitude")) {
                        longitude = conf.getDouble("longitude");
                    }
                    // Coordinates are stored only when both are non-zero, so a missing or zero
                    // value on either axis keeps the coordinates stored earlier.
                    if (lat != 0 && longitude != 0) {
                        Utils.setSharedValue(mContext, "VALUE_CONFIG_HOME_LAT", String.valueOf(lat));
                        Utils.setSharedValue(mContext, "VALUE_CONFIG_HOME_LONG", String.valueOf(longitude));
                    }
                    if (Utils.DEBUG) {
                        Log.d(TAG, "checkConfiguration: lat = " + lat + " long = " + longitude);
                    }

                    if (conf.has("components")) {
                        final JSONArray components = conf.getJSONArray("components");
                        final boolean hasShoppingList = isComponentAvailable(components, "shopping_list");
                        Utils.setSharedBooleanValue(mContext, "SETTING_KEY_HAS_SHOPPING_LIST", hasShoppingList);
                        final boolean hasApiComponent = isComponentAvailable(components, "api");
                        Utils.setSharedBooleanValue(mContext, "SETTING_KEY_HAS_API_COMPONENT", hasApiComponent);
                        Log.e(TAG, "checkConfiguration: shopping_list = " + hasShoppingList + " api = " + hasApiComponent);
                    }

                    // Without unit_system the method returns here, so the version, the units and
                    // the device registration below are all skipped for this connection.
                    if (!conf.has("unit_system")) {
                        Log.e(TAG, "checkConfiguration: no unit system");
                        return;
                    }

                    JSONObject unit_system = conf.getJSONObject("unit_system");
                    if (unit_system == null) {
                        Log.e(TAG, "checkConfiguration: unit system is null");
                        return;
                    }

                    // Metric defaults, used for any unit the server leaves out. Example: a
                    // unit_system with only temperature set stores that temperature unit and km, g
                    // and L for the rest.
                    String temperatureUnit = "°C";
                    String lengthUnit = "km";
                    String massUnit = "g";
                    String volumeUnit = "L";

                    if (unit_system.has("length")) {
                        lengthUnit = unit_system.getString("length");
                    }

                    if (unit_system.has("mass")) {
                        massUnit = unit_system.getString("mass");
                    }

                    if (unit_system.has("temperature")) {
                        temperatureUnit = unit_system.getString("temperature");
                    }

                    if (unit_system.has("volume")) {
                        volumeUnit = unit_system.getString("volume");
                    }

                    if (Utils.DEBUG) {
                        Log.d(TAG, "checkConfiguration: length = " + lengthUnit + " mass = " + massUnit + " temp = " + temperatureUnit + " volume = " + volumeUnit);
                    }

                    if (conf.has("version")) {
                        Utils.setSharedValue(mContext, "SETTING_KEY_HA_VERSION", conf.getString("version"));
                    }

                    Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_LENGTH", lengthUnit);
                    Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_MASS", massUnit);
                    Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", temperatureUnit);
                    Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_VOLUME", volumeUnit);

                    // Registration comes last, so it only runs when the config reply was complete
                    // enough to get this far.
                    sendDeviceInfo();

                } catch (JSONException ex) {
                    Log.e(TAG, "checkConfiguration: exception = " + ex.toString());
                }
            }
        });
    }


    /**
     * Registers this device with the mobile app API over HTTP, or updates an existing
     * registration. The stored "saved" flag picks which: the first run posts a full registration,
     * and later runs post an update_registration to the stored webhook id.
     */
    private void sendDeviceInfo() {
        try {

            // Returns early when the mobile app API is reported as unavailable, or when no server
            // URL is stored.
            boolean enabled = Utils.getMobileAPI(mContext);
            if (!enabled) {
                Log.e(TAG, "sendDeviceInfo: mobile app api not supported");
                return;
            }

            boolean saved = Utils.getSharedBooleanValue(mContext, "setting_key_mobile_app_saved", false);
            final String deviceName = Utils.getTrackingName(mContext);
            JSONObject data = new JSONObject();
            String url;
            final String serverURL = Utils.getServerURL(mContext);
            if (TextUtils.isEmpty(serverURL)) {
                return;
            }

            String version = "Unknown";

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (!saved) {
                url = serverURL + "/api/mobile_app/registrations";
                data.put("app_id", mContext.getPackageName());
                data.put("app_name", "Ariela");
                data.put("app_version", version);
                data.put("device_name", deviceName);
                data.put("manufacturer", Build.MANUFACTURER);
                data.put("model", Build.DEVICE);
                data.put("os_name", Build.VERSION.RELEASE);
                data.put("os_version", Build.VERSION.RELEASE);
                // The registration body carries app, device and OS details, a push token from
                // Firebase, and a push URL in app_data. The same token and URL are sent again on
                // every update.
                data.put("supports_encryption", false);

                final JSONObject appData = new JSONObject();
                appData.put("push_token", FirebaseInstanceId.getInstance().getToken());
                appData.put("push_url", "https://push.example/notification/");

                data.put("app_data", appData);
            } else {
                final String webHookID = Utils.getSharedStringValue(mContext, "setting_key_mobile_app_id", "");
                url = serverURL + "/api/webhook/" + webHookID;

                data.put("type", "update_registration");

                final JSONObject json = new JSONObject();
                json.put("app_version", version);
                json.put("device_name", deviceName);
                json.put("manufacturer", Build.MANUFACTURER);
                json.put("model", Build.DEVICE);
                json.put("os_version", Build.VERSION.RELEASE);

                final JSONObject appData = new JSONObject();
                appData.put("push_token", FirebaseInstanceId.getInstance().getToken());
                appData.put("push_url", "https://push.example/notification/");

                json.put("app_data", appData);

                data.put("data", json);
            }

            final boolean tokenAccess = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
            final OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
            final RequestBody rb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
            final Request.Builder builder = new Request.Builder()
                    .url(url).post(rb);

            final String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");

            if (Utils.DEBUG) {
                Log.d(TAG, "sendDeviceInfo: url = " + url);
            }

            // The auth header follows the same token setting as the websocket: x-ha-access with
            // the password, or a Bearer token.
            if (!tokenAccess) {
                builder.addHeader("x-ha-access", password);
            } else {
                builder.addHeader("Authorization", "Bearer " + password);
            }

            try {
                // The call runs asynchronously on OkHttp's threads. Failures are only logged, so
                // registration is simply tried again after the next successful config check.
                client.newCall(builder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "sendDeviceInfo: failure = " + (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        final InputStream input = (response.body() != null ? response.body().byteStream() : null);
                        if (input == null) {
                            Log.e(TAG, "onResponse: null input");
                            return;
                        }
                        final StringBuilder reader = new StringBuilder();
                        final byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            reader.append(new String(buffer, 0, count));
                        }
                        input.close();
                        final String message = reader.toString();
                        if (Utils.DEBUG) {
                            Log.d(TAG, "sendDeviceInfo: message = " + message);
                        }
                        try {
                            final JSONObject data = new JSONObject(message);
                            // A reply with webhook_id marks the device as registered and stores
                            // the webhook id and secret. remote_ui_url and cloudhook_url are
                            // stored as empty strings when missing, so values from an earlier
                            // registration do not stay behind.
                            if (data.has("webhook_id")) {
                                Utils.setSharedBooleanValue(mContext, "setting_key_mobile_app_saved", true);
                                Utils.setSharedValue(mContext, "setting_key_mobile_app_id", data.getString("webhook_id"));
                                Utils.setSharedValue(mContext, "setting_key_mobile_app_secret", data.getString("secret"));
                                if (data.has("remote_ui_url")) {
                                    Utils.setSharedValue(mContext, "setting_key_mobile_app_remote_ui_url", data.getString("remote_ui_url"));
                                } else {
                                    Utils.setSharedValue(mContext, "setting_key_mobile_app_remote_ui_url", "");
                                }

                                if (data.has("cloudhook_url")) {
                                    Utils.setSharedValue(mContext, "setting_key_mobile_app_cloudhook_url", data.getString("cloudhook_url"));
                                } else {
                                    Utils.setSharedValue(mContext, "setting_key_mobile_app_cloudhook_url", "");
                                }
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "sendDeviceInfo: exception = " + ex.toString());
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (JSONException ex) {
            Log.e(TAG, "sendDeviceInfo: json exception = " + ex.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "sendDeviceInfo: ex = " + ex.toString());
        }

    }


    /**
     * Callback set matching the events this module reports: entities loaded, an entity updated,
     * connect and disconnect, a layout change, and the end of queued actions.
     */
    public interface IWebsocketListener {
        void onEntitiesAvailable(String data);

        void onEntityUpdated(String data);

        void onWebsocketDisconnected();

        void onWebsocketConnected();

        void onLovelaceConfigurationChanged();

        void onActionsExecuteFinished();
    }
}
