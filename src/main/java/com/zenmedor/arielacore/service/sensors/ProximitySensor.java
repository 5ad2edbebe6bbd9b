package com.zenmedor.arielacore.service.sensors;

import android.content.Context;

import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Publishes the proximity distance in whole cm, only on change and at most once every 10 seconds.
 */
public class ProximitySensor extends HardwareValueSensor {
    public ProximitySensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, Kind.PROXIMITY);
    }

    public static void registerMobileApi(Context context) {
        registerMobileApi(context, Kind.PROXIMITY);
    }

    public static boolean isSensorEnabled(Context context) {
        return isSensorEnabled(context, Kind.PROXIMITY);
    }
}
