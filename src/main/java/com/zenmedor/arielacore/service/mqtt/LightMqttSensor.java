package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Sensor;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Publishes the ambient light level in lx, only on change and at most once every 10 seconds.
 */
public class LightMqttSensor extends HardwareValueMqttSensor {
    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_LIGHT);
    }

    public LightMqttSensor(MQTTAddon parent) {
        super(parent, Sensor.TYPE_LIGHT, "_light", " Light Sensor", "lx", "mdi:led-on");
    }
}
