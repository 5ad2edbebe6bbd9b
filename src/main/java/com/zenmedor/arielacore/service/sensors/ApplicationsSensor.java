/*
 * Publishes the list of user-installed applications as a sensor whose state is the app count, and
 * launches an app when its package name arrives on a dedicated MQTT topic. The constructor
 * registers the MQTT sensor and builds the start-app topic from the discovery topic and the
 * tracking name. It then runs a one-off scan on a background thread. onMQTTTopicReceived later
 * compares incoming topics against the stored topic. Only the constructor sends the list, so
 * installs or removals after that are not published by this instance.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(ApplicationsSensor.class);

    private static final String SENSOR_ID = "_apps";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:apps";
    private static final int SENSOR_CLASS = 11;
    private static final String SENSOR_NAME = " Applications Sensor";

    /**
     * Stays empty unless the MQTT sensor setting is active, because only that branch of the
     * constructor assigns it.
     */
    private String mStartAppTopic = "";

    public ApplicationsSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if(isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray extraData = new JSONArray();
            extraData.put("icon").put("apps_names").put("apps_count").put("apps_packages");
            registerMQTTSensor(extraData);

            String arielaTrackingName = Utils.getTrackingName(mContext);
            arielaTrackingName = arielaTrackingName.toLowerCase();

            String uniqueId = "android_" + arielaTrackingName + SENSOR_ID;
            // With tracking name "Phone" the topic becomes mDiscoveryTopic +
            // "/sensor/android_phone_apps/startapp".
            mStartAppTopic = mDiscoveryTopic + "/sensor/" + uniqueId +"/startapp";

            sendInstalledApps();
        }
    }

    /**
     * This sensor has no mobile-app path, so both the main switch and the MQTT switch for class 11
     * must be on.
     */
    public static boolean isSensorEnabled(Context context) {
        if(!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }

        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS);
    }

    @Override
    public void onMQTTTopicReceived(final String topic, final String message) {
        // The message body is taken as a package name, and any other topic is ignored.
        if(!mStartAppTopic.equals(topic)) return;

        if(Utils.DEBUG) Log.d(TAG, "onMessageArrived: app to start = " + message);

        // The launch is posted to the main looper. A package with no launch intent (null) is
        // skipped, and any failure in the lookup or start is only logged.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Intent i = mContext.getPackageManager().getLaunchIntentForPackage(message);
                if(i != null) {
                    mContext.startActivity(i);
                }
            } catch (Exception e) {
                Log.e(TAG, "onMessageArrived: exception = " + e.toString());
            }
        });
    }

    @Override
    public void cleanup() {

    }

    /**
     * True when the FLAG_SYSTEM bit is set in the application flags, so preinstalled system apps
     * are left out of the list.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private void sendInstalledApps() {
        // Runs on a new thread because it queries every installed package and loads each label
        // through the package manager.
        new Thread(() -> {
            JSONObject installedApp = new JSONObject();
            try {
                installedApp.put("icon", SENSOR_ICON);

                JSONArray apps = new JSONArray();
                JSONArray packages = new JSONArray();

                List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    if (!isSystemPackage(p)) {
                        String appName = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                        String app_package = p.applicationInfo.packageName;

                        if (Utils.DEBUG)
                            Log.d(TAG, "sendInstalledApps: app = " + appName + " package = " + app_package);

                        // Names and package ids are appended together, so apps_names[i] and
                        // apps_packages[i] always describe the same app.
                        packages.put(app_package);
                        apps.put(appName);
                    }
                }

                installedApp.put("apps_names", apps);
                installedApp.put("apps_packages", packages);
                installedApp.put("apps_count", apps.length());
                // The state is the count as a string, so 42 user apps gives "42". A JSONException
                // drops the whole update.
                updateSensor(installedApp, SENSOR_ICON, String.valueOf(apps.length()));
            } catch (JSONException e) {
                Log.e(TAG, "sendInstalledApps: exception = " + e.toString());
            }

        }).start();
    }
}
