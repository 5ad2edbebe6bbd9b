/*
 * Builds a device_tracker see service call. Its data holds the device id, source type, coordinates
 * and accuracy, plus battery, mac and host name only when they are supplied. Both constructors
 * fill data the same way except for where source_type comes from.
 */
package com.zenmedor.arielacore.api.requests;

import android.text.TextUtils;

public class DeviceTrackerRequest extends ServiceRequest {

    public DeviceTrackerRequest(String deviceId, double latitude, double longitude, int gpsAccuracy, int batteryLevel, String mac, String hostName, String source_type) {
        super("device_tracker", "see", "");
        //add values
        data.put("dev_id", deviceId);
        data.put("source_type", source_type);
        data.put("gps", latitude, longitude).put("gps_accuracy", gpsAccuracy);
        // -1 means no battery reading, so the battery key is left out; any other value, including
        // 0, is sent.
        if (batteryLevel != -1) {
            data.put("battery", batteryLevel);
        }
        if (!TextUtils.isEmpty(mac)) {
            data.put("mac", mac);
        }
        if (!TextUtils.isEmpty(hostName)) {
            data.put("host_name", hostName);
        }
        // The entity id passed to super is empty, and removing entity_id here ensures no such key
        // remains, so dev_id is the only identifier in data.
        data.remove("entity_id");
    }

    // Same as above, with source type "gps"
    public DeviceTrackerRequest(String deviceId, double latitude, double longitude, int gpsAccuracy, int batteryLevel, String mac, String hostName) {
        super("device_tracker", "see", "");
        //add values
        data.put("dev_id", deviceId);
        data.put("source_type", "gps");
        data.put("gps", latitude, longitude).put("gps_accuracy", gpsAccuracy);
        if (batteryLevel != -1) {
            data.put("battery", batteryLevel);
        }
        if (!TextUtils.isEmpty(mac)) {
            data.put("mac", mac);
        }
        if (!TextUtils.isEmpty(hostName)) {
            data.put("host_name", hostName);
        }
        data.remove("entity_id");
    }
}
