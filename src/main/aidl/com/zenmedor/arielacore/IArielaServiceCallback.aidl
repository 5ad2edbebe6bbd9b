package com.zenmedor.arielacore;

interface IArielaServiceCallback {
    String getID();
    void onWebsocketConnected();
    void onWebsocketDisconnected();
    void onEntitiesAvailable(String encodedResult);
    void onEntityUpdated(String eventJson);
    void onSwitchServerEvent();
    void onLovelaceConfigurationChanged();
}
