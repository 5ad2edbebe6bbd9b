package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Camera;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * MQTT camera that publishes a JPEG from the front camera when its get_frontcamera topic receives
 * a message.
 */
public class FrontCameraMQTTSensor extends CameraMqttSensor {

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_FRONT_CAMERA);
    }

    public FrontCameraMQTTSensor(MQTTAddon parent) {
        super(parent, Camera.CameraInfo.CAMERA_FACING_FRONT, "_frontcamera", " Front Camera");
    }
}
