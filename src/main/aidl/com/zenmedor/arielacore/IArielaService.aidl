package com.zenmedor.arielacore;

import com.zenmedor.arielacore.IArielaServiceCallback;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.IResultRequestListener;

interface IArielaService {
    void stopService();
    void checkMQTTCredentials(String host, String username, String password, IMQTTSetupListener listener);
    void switchServer();
    void addListener(IArielaServiceCallback callback);
    void removeListener(IArielaServiceCallback callback);
    boolean send(String request, IResultRequestListener listener);
    boolean enableServiceAddon(boolean enable, int addonID);
    boolean enableServiceSubAddon(boolean enable, int addonID, int addonSubID);
    boolean connectServer();
    boolean refreshEntities();
    int getAuthState();
}
