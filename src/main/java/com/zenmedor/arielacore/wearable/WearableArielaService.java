/*
 * Listens for Wearable Data Layer messages and, on a wear build, also reads the heart-rate sensor.
 * Every message whose path starts with "/ariela_" is rebroadcast as an intent inside this app, and
 * on a wear build a battery request gets a reply. The reply is built by reading the sticky battery
 * broadcast into a JSON object and sending it to all connected nodes through WearMessageHandler.
 * Each heart-rate reading is sent the same way as it arrives. The sensor listener registered in
 * onCreate is removed in onDestroy.
 */
package com.zenmedor.arielacore.wearable;

import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WearableArielaService extends WearableListenerService implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(WearableArielaService.class);
    /**
     * Action of the in-app broadcast built in onMessageReceived.
     */
    public static final String WEARABLE_MESSAGE_ACTION = "com.zenmedor.ariela.wearable.message";
    private SensorManager mSensorManager;
    private Sensor mHeartRateSensor;
    /**
     * Set once in onCreate; it gates both the sensor registration and the replies to get requests.
     */
    private boolean mWearBuild = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mWearBuild = Utils.getWearBuild(this);
        if (Utils.DEBUG) Log.d(TAG, "onCreate: called(). Wear = " + mWearBuild);
        if (mWearBuild) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (mSensorManager != null) {
                // Sensor.TYPE_HEART_RATE exists only from API level 20 (KITKAT_WATCH), so older
                // platforms skip the sensor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                    if (mHeartRateSensor != null) {
                        if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = 21");

                        // SENSOR_DELAY_FASTEST delivers readings as often as the hardware can, and
                        // each reading with a value starts a message thread in onSensorChanged.
                        boolean result = mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_FASTEST);
                        if (Utils.DEBUG)
                            Log.d(TAG, "onCreate: heart rate registration = " + result);

                    } else {
                        Log.e(TAG, "onCreate: no sensor with Id = 21");
                    }
                }
            }else {
                Log.e(TAG, "onCreate: null sensors manager" );
            }
        }

    }
    @Override
    public void onDestroy() {
        if (Utils.DEBUG) Log.d(TAG, "onDestroy: called()");
        if (mSensorManager != null) {
            // Removes this listener from every sensor it was registered on; clearing the fields
            // makes a second onDestroy do nothing.
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mHeartRateSensor = null;
        }
        super.onDestroy();
    }
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.e(TAG, "onMessageReceived: messageEvent = " + messageEvent.toString() );
        // Paths without the prefix go to the superclass.
        if (messageEvent.getPath().startsWith("/ariela_")) {
            String message = new String(messageEvent.getData());
            String action = messageEvent.getPath();
            Intent intent = new Intent();
            intent.setAction(WEARABLE_MESSAGE_ACTION);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("message",  messageEvent.getPath());
            intent.putExtra("data",  message);
            Log.e(TAG, "onMessageReceived: message = " + message );
            // Every prefixed message is rebroadcast inside this app, whatever the build. The
            // path goes in "message" and the decoded payload in "data".
            sendBroadcast(intent);
            //handle wear messages
            if (mWearBuild) {
                // Paths other than the two get requests are only rebroadcast, not answered.
                switch (action) {
                    case WearMessageHandler.MSG_GET_BATTERY_INFO:
                         sendWearBatteryInfo();
                         break;
                    case WearMessageHandler.MSG_GET_HEART_RATE_INFO:
                         sendHeartRateInfo();
                         break;
                }
            }
        } else {
            super.onMessageReceived(messageEvent);
        }
    }
    private void sendHeartRateInfo() {
        //TODO add logic here. do we need it ?
        try {
            // Blocks the thread running onMessageReceived for ten seconds and sends nothing back.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            Log.e(TAG, "sendHeartRateInfo: exception = " + e.toString() );
        }
    }
    private void sendWearBatteryInfo() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without registering anything.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, intentFilter);
        if (batteryStatus == null) {
            Log.e(TAG, "sendWearBatteryInfo: null intent");
            return;
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Gives a fraction that is then rounded to a percentage, for example level 57 and scale
        // 100 give 0.57, then Math.round(57.0) = 57, stored as the float 57.0.
        float batteryPct = (float) level / scale;
        batteryPct = Math.round(batteryPct * 100);
        JSONObject data = new JSONObject();

        try {
            //get charging status
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // Any status code not matched below keeps the value "unknown".
            String chargingState = "unknown";
            switch (status) {
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    chargingState = "not charging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    chargingState = "full";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    chargingState = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    chargingState = "charging";
                    break;
            }
            //check charging source
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ;
            // A plug value of 0 or any unmatched code keeps "Unplugged".
            String chargeSource = "Unplugged";
            switch (chargePlug) {
                case  BatteryManager.BATTERY_PLUGGED_AC:
                    chargeSource = "AC";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    chargeSource = "USB";
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    chargeSource = "Wireless";
                    break;
            }
            //check health
            int batteryHealthCode = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            // An unrecognised health code leaves this as an empty string.
            String batteryHealthState = "";
            switch (batteryHealthCode) {
                case BatteryManager.BATTERY_HEALTH_UNKNOWN: batteryHealthState = "unknown";
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD: batteryHealthState = "cold";
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD: batteryHealthState = "dead";
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD: batteryHealthState = "good";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT: batteryHealthState = "overheat";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: batteryHealthState = "over-voltage";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: batteryHealthState = "failure";
                    break;
                default:
                    // an unrecognised health code reports the source as unplugged
                    chargeSource = "Unplugged";
                    break;
            }

            String icon;
            // The charging icon is chosen only when the status mapped to "charging", and the
            // percentage is cast to int, so 57.0 becomes 57.
            if (chargingState.equals("charging")) {
                icon = HassUtils.getBatteryMDICharging((int)batteryPct);
            } else {
                icon = HassUtils.getBatteryMDI((int)batteryPct);
            }
            data.put("state", batteryPct);
            // EXTRA_VOLTAGE is in millivolts, so the suffix is appended to the raw value.
            data.put("voltage", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + " mV");
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes "31.5".
            data.put("temperature",  String.valueOf(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0F));
            data.put("charging_state", chargingState);
            data.put("power", chargeSource);
            data.put("device_class", "battery");
            data.put("health", batteryHealthState);
            data.put("technology", batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            data.put("icon", icon);


            // The reply goes on the set-battery path to every connected node, not only to the node
            // that asked.
            WearMessageHandler.sendMessage(this, WearMessageHandler.MSG_SET_BATTERY_INFO,  data.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.e(TAG, "onSensorChanged: called");
        if (event != null && event.sensor != null) {
            Sensor sensor = event.sensor;
            if (event.values.length > 0) {
                // The reading is truncated toward zero, so 72.6 becomes 72.
                int value = (int) event.values[0];
                Log.e(TAG, "onSensorChanged: value = " + value + " sensor = " +  sensor.getType() );
                JSONObject data = new JSONObject();

                try {
                    data.put("state", String.valueOf(value));
                    data.put("sensor_name", sensor.getName());
                    data.put("vendor",sensor.getVendor());
                    data.put("version",sensor.getVersion());
                    data.put("power",sensor.getPower()+" mA");//used sensor power
                    data.put("resolution", sensor.getResolution());
                    data.put("max_range",sensor.getMaximumRange());
                    // Only heart-rate readings are sent, each one in a separate message thread.
                    if (sensor.getType() == Sensor.TYPE_HEART_RATE) {
                        data.put("icon", "mdi:cards-heart");
                        WearMessageHandler.sendMessage(this,
                                WearMessageHandler.MSG_SET_HEART_RATE_INFO,  data.toString());
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                Log.e(TAG, "onSensorChanged: don't have any value");
            }
        }

    }
    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
