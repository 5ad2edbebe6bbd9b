package com.zenmedor.arielacore.service.mqtt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Tracks the last connected A2DP (audio sink) device.
 */
public class A2DPMQTTSensor extends BluetoothProfileMqttSensor {

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_A2DP_STATUS);
    }

    public A2DPMQTTSensor(MQTTAddon parent) {
        super(parent, BluetoothProfile.A2DP, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, "_a2dp", " A2DP Sensor", "mdi:bluetooth-audio");
    }
}
