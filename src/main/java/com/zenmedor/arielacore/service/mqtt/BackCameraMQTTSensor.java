package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Camera;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * MQTT camera that publishes a JPEG from the back camera when its get_backcamera topic receives
 * a message.
 */
public class BackCameraMQTTSensor extends CameraMqttSensor {

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_BACK_CAMERA);
    }

    public BackCameraMQTTSensor(MQTTAddon parent) {
        super(parent, Camera.CameraInfo.CAMERA_FACING_BACK, "_backcamera", " Back Camera");
    }
}
