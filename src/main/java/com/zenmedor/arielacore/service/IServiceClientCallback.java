package com.zenmedor.arielacore.service;

import com.zenmedor.arielacore.api.results.Entity;

import java.util.Map;

/**
 * Used to forward service events to the bound clients
 * or used by activities to display result on
 * UI interface. Contains service events callbacks.
 */
public interface IServiceClientCallback {
    /**
     * Called when all HA entities are loaded by the service
     *
     * @param mEntities map containing all loaded HA entities
     */
    void onEntitiesAvailable(Map<String, Entity> mEntities);

    /**
     * Called when any linked HA entity is updated
     *
     * @param entity the updated {@link Entity}
     */
    void onEntityUpdated(Entity entity);

    /**
     * Used as a callback to the bound clients to indicate that
     * the service host is switched and reconnected to new url
     */
    void onSwitchServerEvent();

    /**
     * Called when the service is fully connected to the service
     */
    void onServiceConnected();

    /**
     * Called when the websocket to the server connects.
     */
    void onWebsocketConnected();

    /**
     * Called when the websocket to the server disconnects.
     */
    void onWebsocketDisconnected();

    /**
     * Called when the Lovelace configuration on the server changes.
     */
    void onLovelaceConfigurationChanged();
}
