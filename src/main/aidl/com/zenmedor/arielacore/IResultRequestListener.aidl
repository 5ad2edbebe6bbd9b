package com.zenmedor.arielacore;

interface IResultRequestListener {
    void onRequestResult(boolean success, in byte[] data, boolean compressed);
}
