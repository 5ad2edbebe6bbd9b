/*
 * Defines the base type for add-ons that react to ArielaStateMachine events: websocket connection
 * changes, entity updates, entity availability, finished action runs and cleanup. Subclasses must
 * implement each of these, while sub-addon toggling and MQTT topic handling do nothing by default.
 * The held service also supplies the Context.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;

import com.zenmedor.arielacore.service.ArielaStateMachine;

public abstract class AbstractAddon
{
    protected final ArielaStateMachine mService;

    AbstractAddon(ArielaStateMachine service)
    {
        mService = service;
    }

    public abstract String getTAG();
    public abstract void onWebsocketConnected();
    public abstract void onWebsocketDisconnected();
    public abstract void onEntityUpdated(String entity);
    public abstract void onEntitiesAvailable();
    public abstract void onActionsExecuteFinished();
    public abstract void cleanup();

    /**
     * Returns false and changes nothing unless a subclass overrides it.
     */
    public boolean enableServiceSubAddon(boolean enable, int serviceID)
    {
        // do nothing here
        return false;
    }

    public void onMQTTTopicReceived(String topic, String message)
    {

    }

    public Context getContext()
    {
        // Yields null when the add-on was built without a service, so callers must check the
        // result.
        if (mService != null) {
            return mService.getContext();
        }
        return null;
    }
}
