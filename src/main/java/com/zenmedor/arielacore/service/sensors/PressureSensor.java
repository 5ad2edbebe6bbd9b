package com.zenmedor.arielacore.service.sensors;

import android.content.Context;

import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Publishes barometric pressure in whole hPa, only on change and at most once every 10 seconds.
 */
public class PressureSensor extends HardwareValueSensor {
    public PressureSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, Kind.PRESSURE);
    }

    public static void registerMobileApi(Context context) {
        registerMobileApi(context, Kind.PRESSURE);
    }

    public static boolean isSensorEnabled(Context context) {
        return isSensorEnabled(context, Kind.PRESSURE);
    }
}
