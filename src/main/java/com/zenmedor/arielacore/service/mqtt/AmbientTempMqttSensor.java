package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Sensor;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Publishes the ambient temperature in whole degrees Celsius, only on change and at most once every 10 seconds.
 */
public class AmbientTempMqttSensor extends HardwareValueMqttSensor {
    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_AMBIENT_TEMP);
    }

    public AmbientTempMqttSensor(MQTTAddon parent) {
        super(parent, Sensor.TYPE_AMBIENT_TEMPERATURE, "_ambienttemp", " Ambient Temperature Sensor", "\u00b0C", "mdi:thermometer");
    }
}
