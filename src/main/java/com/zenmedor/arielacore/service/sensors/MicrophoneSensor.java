/*
 * Turns live microphone audio into a sound-level entity with silence and clap attributes. The
 * constructor starts a TarsosDSP dispatcher on its own thread with two processors. A silence
 * detector reports sound-pressure level and the silence flag, and a percussion-onset detector
 * raises a clap flag. Both processors write shared fields (mLastSPL, mLastSilence, mLastClap) and
 * call sendUpdatedData, which builds the payload from those fields. A main-thread Handler clears
 * the clap flag 500 ms after the latest clap and sends again. cleanup stops the dispatcher and
 * drops any pending clear message.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.tarsos.dsp.AudioDispatcher;
import com.tarsos.dsp.SilenceDetector;
import com.tarsos.dsp.io.AudioDispatcherFactory;
import com.tarsos.dsp.onsets.PercussionOnsetDetector;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicrophoneSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(MicrophoneSensor.class);

    private static final int MSG_SEND_CLAP_UPDATE = 1;

    private static final int SENSOR_CLASS = 29;
    private static final String SENSOR_NAME = " Microphone Sensor";
    private static final String SENSOR_ID = "_microphone";
    private static final String SENSOR_UOM = "dB";
    private static final String SENSOR_ICON = "mdi:microphone";

    private AudioDispatcher mDispatcher;
    /**
     * Formats to at most two decimals; it is shared by all instances because it is static.
     */
    private static DecimalFormat df2 = new DecimalFormat("#.##");

    private double mLastSPL = 0;
    private boolean mLastSilence = false;
    private boolean mLastClap = false;
    /**
     * The time of the last accepted level change, used to limit level-only updates to one per 10
     * seconds.
     */
    private long mLastSPLTime = 0;
    private Handler mHandler;

    public MicrophoneSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        if (Utils.DEBUG) Log.d(TAG, "onCreate: called");

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("icon");
            jsonArray.put("silence");
            jsonArray.put("clap_detected");
            registerMQTTSensor(jsonArray);
        }

        // Runs on the main looper, so the clap reset happens off the audio thread that set the
        // flag.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SEND_CLAP_UPDATE: {
                        // The flag is cleared before sending, so the follow-up payload reports
                        // clap_detected false with the latest level and silence values.
                        mLastClap = false;
                        sendUpdatedData();
                        break;
                    }
                    default: {
                        Log.e(TAG, "unhandled message = " + msg.what);
                        break;
                    }
                }
            }
        };


        try {
            // Reads mono audio at 22050 Hz in buffers of 1024 samples with no overlap, so each
            // buffer covers about 46 ms.
            mDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0);
            SilenceDetector mSilenceDetector = new SilenceDetector(
                    (spl, isSilence) -> {
                        boolean needUpdate = false;
                        long timeNow = System.currentTimeMillis();
                        // A level change is accepted only more than 10 s after the previous
                        // accepted one. A change at 4 s is not stored, so mLastSPL keeps the older
                        // value.
                        if (mLastSPL != spl && timeNow > mLastSPLTime + 10 * 1000) {
                            mLastSPL = spl;
                            mLastSPLTime = timeNow;
                            needUpdate = true;
                        }
                        // Silence changes are never throttled. A payload sent only for a silence
                        // flip can carry a level from up to 10 s earlier.
                        if (mLastSilence != isSilence) {
                            mLastSilence = isSilence;
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            Log.e(TAG, "onReceiveDataSilence: spl = " + spl + " isSilence = " + isSilence);
                            sendUpdatedData();
                        }
                    }
            );
            mDispatcher.addAudioProcessor(new PercussionOnsetDetector(22050, 1024,
                    (time, salience) -> {
                        Log.d(TAG, "handleOnset: Clap detected!");
                        mLastClap = true;
                        sendUpdatedData();
                        // clear the clap flag again after a short delay
                        if (mHandler != null) {
                            // Removing the pending clear first restarts the 500 ms window. Claps
                            // at 0 ms and 300 ms therefore clear the flag at 800 ms.
                            mHandler.removeMessages(MSG_SEND_CLAP_UPDATE);
                            Message msgDelayedClearClapDetection = mHandler.obtainMessage(MSG_SEND_CLAP_UPDATE);
                            mHandler.sendMessageDelayed(msgDelayedClearClapDetection, 500);
                        }
                    }, 15.0, 8.0));

            mDispatcher.addAudioProcessor(mSilenceDetector);
            // Processor callbacks run on this thread; an exception while opening the microphone is
            // logged and leaves the sensor without audio.
            new Thread(mDispatcher, "MicrophoneSensor").start();
        } catch (Exception e) {
            Log.e(TAG, "create: exception = " + e.toString());
        }
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Initial values registered with the mobile-app channel: no clap, silent, level 0.
            jsonObject.put("clap_detected", false);
            jsonObject.put("silence", true);
            jsonObject.put("state", 0);
            jsonObject.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, jsonObject, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        // The isStopped check avoids stopping an already stopped dispatcher; a null dispatcher
        // from a failed start is skipped.
        if (mDispatcher != null && !mDispatcher.isStopped()) {
            mDispatcher.stop();
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SEND_CLAP_UPDATE);
        }
    }

    private void sendUpdatedData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("icon", SENSOR_ICON);
            double sensorValue = 0;
            try {
                // The comma is replaced because some locales format decimals with a comma, which
                // Double.valueOf rejects. -63.4567 becomes "-63.46", or "-63,46" then "-63.46". If
                // parsing fails, state stays 0.
                sensorValue = Double.valueOf(df2.format(mLastSPL).replace(",", "."));
            } catch (Exception exception) {
                Log.e(TAG, "sendUpdatedData: exception = " + exception.toString());
            }
            jsonObject.put("state", sensorValue);
            jsonObject.put("silence", mLastSilence);
            jsonObject.put("clap_detected", mLastClap);
            updateSensor(jsonObject, SENSOR_ICON, df2.format(mLastSPL));
        } catch (JSONException e) {
            Log.e(TAG, "sendUpdatedData: exception = " + e.toString());
        }
    }
}
