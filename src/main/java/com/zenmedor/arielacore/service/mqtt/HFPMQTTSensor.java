package com.zenmedor.arielacore.service.mqtt;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Tracks the last connected hands-free (HFP, headset profile) device.
 */
public class HFPMQTTSensor extends BluetoothProfileMqttSensor {

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_HFP_STATUS);
    }

    public HFPMQTTSensor(MQTTAddon parent) {
        super(parent, BluetoothProfile.HEADSET, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, "_hfp", " HFP Sensor", "mdi:headset");
    }
}
