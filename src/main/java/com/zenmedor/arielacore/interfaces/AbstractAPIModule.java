/*
 * Keeps a cache of entities keyed by entity ID, fills it from a states request and passes the raw
 * reply text to an IHAEventListener. loadStates sends the request through send. Its listener
 * decompresses and parses the reply and fills the map under the map's lock. It calls
 * onEntitiesAvailable only when both the request and the extraction succeeded. getEntityByID reads
 * the same map under the same lock. The connection methods at the bottom are defaults that do
 * nothing (send just returns true), so replies only arrive when a subclass supplies a working
 * send.
 */
package com.zenmedor.arielacore.interfaces;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.WebSocketListener;

public class AbstractAPIModule extends WebSocketListener {

    private static final String TAG = Utils.makeTAG(AbstractAPIModule.class);

    protected Context mContext;
    protected IHAEventListener mCallback;
    /**
     * Readers and writers both lock on this map itself; LinkedHashMap keeps entities in the order
     * they were put in.
     */
    private final Map<String, Entity> mEntityMap = new LinkedHashMap<>();

    public AbstractAPIModule(Context context, IHAEventListener callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Returns null for an empty ID or a miss; on a miss it logs every cached key, which shows
     * whether the cache was filled at all.
     */
    public Entity getEntityByID(String entityID) {
        if (TextUtils.isEmpty(entityID)) {
            Log.e(TAG, "getEntityByID: null or empty id");
            return null;
        }
        synchronized (mEntityMap) {
            if (mEntityMap.containsKey(entityID)) {
                return mEntityMap.get(entityID);
            } else {
                Set<String> keys = mEntityMap.keySet();
                if (keys != null && !keys.isEmpty()) {
                    for (String key : keys) {
                        Log.e(TAG, "getEntityByID: index = " + key);
                    }
                }
            }
        }
        Log.e(TAG, "getEntityByID: cannot find entity with id = " + entityID);
        return null;
    }

    public void loadStates() {
        send(new StatesRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean status, byte[] serialized, boolean compressed) throws RemoteException {
                // The compressed flag tells the helper whether to inflate the bytes before they
                // are turned into text and parsed.
                String text = Utils.getDecompressedText(serialized, compressed);
                Object result = Utils.getObjectResultFromString(text);
                if (result == null) {
                    Log.e(TAG, "onRequestResult: null result");
                    return;
                }
                boolean successEx = false;
                synchronized (mEntityMap) {
                    successEx = HassUtils.extractEntitiesFromStateResult(result, mEntityMap);
                    if (Utils.DEBUG) Log.e(TAG, "loadStates: have entities = " + mEntityMap.size());
                }
                if (Utils.DEBUG) Log.e(TAG, "loadStates: extracted = " + successEx + " success = " + status);
                // The callback gets the decompressed reply text, not the map, and is skipped when
                // mCallback is null or either flag is false.
                if (status && successEx && mCallback != null) {
                    mCallback.onEntitiesAvailable(text);
                }
            }
        });
    }

    /*
        -------------------------------------------- Interface ---------------------------------------
     */
    public boolean connectServer() {
        return true;
    }

    public int getAuthState() {
        return Constants.AUTH_STATE_AUTHENTICATED;
    }

    public void cleanup() { }

    public void addQueueAction(Intent intent) {
    }

    public boolean send(String message, IResultRequestListener listener) {
        return true;
    }

    public boolean send(HassRequest request, IResultRequestListener listener) {
        return true;
    }

}
