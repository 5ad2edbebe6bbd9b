/*
 * Pairs a Wi-Fi network name with a zone name and treats two instances as equal when their Wi-Fi
 * names match, whatever their zones.
 */
package com.zenmedor.arielacore.common;

public class HomeWiFiNetwork {
    private String mWifiName;
    private String mZoneName;
    public HomeWiFiNetwork(String wifiName, String zoneName){
        this.mWifiName = wifiName;
        this.mZoneName = zoneName;
    }

    public String getWifiName() {
        return mWifiName;
    }

    public String getZoneName() {
        return mZoneName;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof HomeWiFiNetwork)){
            return false;
        }
        // Only the Wi-Fi name is compared, so a hash set keeps one entry per network name.
        if(((HomeWiFiNetwork) obj).mWifiName.equals(this.mWifiName)){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, with a null name hashing to 0.
        return mWifiName == null ? 0 : mWifiName.hashCode();
    }
}
