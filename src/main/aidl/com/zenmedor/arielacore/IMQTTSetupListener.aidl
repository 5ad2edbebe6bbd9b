package com.zenmedor.arielacore;

interface IMQTTSetupListener {
    void onReceiveSetupInfo(boolean result);
}
