/*
 * Wraps a RecyclerView row around a Home Assistant entity and keeps it current while the row is
 * attached. bind builds the holder's own copy of the entity and merges in the server attributes.
 * onEntityUpdated merges later changes for the same id into that copy. Both then call updateViews,
 * which subclasses override to draw the row. onViewAttached and onViewDetached register and
 * unregister the holder as a ServiceClient listener, and send forwards requests through that same
 * client.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractViewHolder extends RecyclerView.ViewHolder implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(AbstractViewHolder.class);

    protected Context mContext;
    protected ServiceClient mClient;

    /**
     * Null until the first bind, and onEntityUpdated drops every update while it is null.
     */
    protected Entity entity;

    /**
     * A null view leaves both mContext and mClient null; onViewAttached tries the client lookup
     * again later.
     */
    public AbstractViewHolder(final View view) {
        super(view);
        if (view != null) {
            mContext = view.getContext();
        }
        if ((mClient == null) && (mContext != null)) {
            mClient = ServiceClient.getInstance(mContext);
        }
    }

    /**
     * Builds a new Entity instead of keeping the caller's reference, so later updates change only
     * this holder's copy and never the adapter's list item.
     */
    public final void bind(Entity entity) {
        this.entity = new Entity();

        this.entity.id = entity.id;
        this.entity.last_changed = entity.last_changed;
        this.entity.last_updated = entity.last_updated;
        this.entity.updateState(entity.getCurrentState());

        this.entity.attributes = new Ason();
        // applyType runs on the empty Ason before any server attribute is merged, so the
        // lovelace_name check below sees only what applyType added.
        this.entity.applyType();
        // a lovelace name overrides the server's friendly name
        boolean hasLocalName = this.entity.attributes.has("lovelace_name");
        if (entity.attributes != null) {
            JSONObject attributes = entity.attributes.toStockJson();
            if (attributes != null) {
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // Only friendly_name gives way to a local name here, while onEntityUpdated
                        // also skips name and icon.
                        if (hasLocalName && ("friendly_name".equals(key))) {
                            continue;
                        }
                        this.entity.attributes.put(key, attributes.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        HassUtils.applyDefaultIcon(this.entity);
        // A failing subclass draw is logged, so bind still returns normally to the adapter.
        try {
            updateViews();
        } catch (Exception e) {
            Log.e(TAG, "bind: exception = " + e.toString());
        }
    }

    /**
     * Hook called after each bind and each accepted update, once attributes and the default icon
     * are in place.
     */
    protected void updateViews() {
    }

    /**
     * Without a client the request is logged and dropped, and the listener is never called.
     */
    protected void send(HassRequest request, IResultRequestListener listener) {
        if (mClient != null) {
            mClient.send(request, listener);
        } else {
            Log.e(TAG, "send: null service client");
        }
    }

    /**
     * Every call must be paired with onViewDetached, or the client keeps the holder as a listener
     * after the row is gone.
     */
    public void onViewAttached() {
        if (mClient == null) {
            mClient = ServiceClient.getInstance(mContext);
        }
        if (mClient != null) {
            mClient.addListener(this);
        } else {
            Log.e(TAG, "onViewAttached: null client");
        }
    }

    public void onViewDetached() {
        if (mClient != null) {
            mClient.removeListener(this);
        } else {
            Log.e(TAG, "onViewDetached: null client");
        }
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
        // The callback can bring any entity, so this skips updates whose id differs from the bound
        // one.
        if (!TextUtils.equals(entity.id, entity_updated.id))
            return;

        try {
            // An empty timestamp keeps the previous value rather than blanking it.
            if (!TextUtils.isEmpty(entity_updated.last_changed))
                entity.last_changed = entity_updated.last_changed;
            if (!TextUtils.isEmpty(entity_updated.last_updated))
                entity.last_updated = entity_updated.last_updated;

            entity.updateState(entity_updated.getCurrentState());
            if (entity.attributes == null) {
                entity.attributes = new Ason();
            }
            entity.applyType();
            // lovelace name and icon override the server's values
            boolean hasLocalName = entity.attributes.has("lovelace_name");
            boolean hasLocalIcon = entity.attributes.has("lovelace_icon");
            if (entity_updated.attributes != null) {
                JSONObject attributes = entity_updated.attributes.toStockJson();
                if (attributes != null) {
                    Iterator<String> keys = attributes.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // Server icon and names are skipped only when a local override exists,
                            // so they never replace it on later updates.
                            if (hasLocalIcon && ("icon".equals(key))) {
                                continue;
                            }
                            if (hasLocalName && ("friendly_name".equals(key) || "name".equals(key))) {
                                continue;
                            }
                            entity.attributes.put(key, attributes.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            HassUtils.applyDefaultIcon(entity);
            // Any exception from the merge or the draw ends up in the catch below and is only
            // logged.
            updateViews();
        } catch (Exception e) {
            Log.e(TAG, "onEntityUpdated: exception = " + e.toString());
        }
    }

    @Override
    public void onSwitchServerEvent() {
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> map) {
    }

    @Override
    public void onWebsocketDisconnected() {
    }

    @Override
    public void onWebsocketConnected() {
    }

    @Override
    public void onLovelaceConfigurationChanged() {
    }
}
