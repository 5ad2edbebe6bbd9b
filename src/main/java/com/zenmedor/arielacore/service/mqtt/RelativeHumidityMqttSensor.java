package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Sensor;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Publishes the relative humidity in whole percent, only on change and at most once every 10 seconds.
 */
public class RelativeHumidityMqttSensor extends HardwareValueMqttSensor {
    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_RELATIVE_HUMIDITY);
    }

    public RelativeHumidityMqttSensor(MQTTAddon parent) {
        super(parent, Sensor.TYPE_RELATIVE_HUMIDITY, "_humidity", " Humidity Sensor", "%", "mdi:water-percent");
    }
}
