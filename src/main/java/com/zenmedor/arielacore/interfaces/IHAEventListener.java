/*
 * Callbacks a connection module uses to report socket state, entity loads and updates, finished
 * actions, Lovelace configuration changes and MQTT messages.
 */
package com.zenmedor.arielacore.interfaces;

public interface IHAEventListener {
    void onWebsocketConnected();
    void onWebsocketDisconnected();
    void onEntitiesAvailable(String encodedResult);
    void onEntityUpdated(String entityJson);
    void onActionsExecuteFinished();
    void onLovelaceConfigurationChanged();
    void onMQTTTopicReceived(String topic, String payload);
}
