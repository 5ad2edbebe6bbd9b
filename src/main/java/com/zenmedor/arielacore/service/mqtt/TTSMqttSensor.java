/*
 * Speaks text received over MQTT through the Android text-to-speech engine. The constructor
 * derives a fixed topic from the discovery prefix and tracking name and starts the engine, whose
 * init callback sets the default locale. onMessageArrived then speaks the payload of messages on
 * that topic, and cleanup stops and shuts the engine down. The static canCreate and
 * getSensorConfiguration read shared settings, so callers can decide whether to build the sensor
 * and can show the user the topic to publish to.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TTSMqttSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(TTSMqttSensor.class);

    private final String mTTSTopic;
    private TextToSpeech mTTS;

    public static final String TTS_INSTRUCTION = "" +
    "    MQTT Topic Trigger:\n\n\n" +
    "    _replace_discover_/tts/_replace_id_/tts\n";

    public TTSMqttSensor(MQTTAddon addon) {
        super(addon);

        String objectId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_tts";

        // The topic has the form <discovery>/tts/android_<name>_tts/tts, matching the one
        // getSensorConfiguration shows the user.
        mTTSTopic = mDiscoveryTopic + "/tts/" + objectId + "/tts";
        mTTS = new TextToSpeech(mContext, i -> {
            // mTTS is only assigned once the constructor returns, so the callback checks it before
            // use.
            if (mTTS == null) {
                Log.e(TAG, "TTSMqttSensor: null TTS");
                return;
            }

            if (i == TextToSpeech.SUCCESS) {
                int result = mTTS.setLanguage(Locale.getDefault());
                // An unsupported or missing language is only logged; speak is still attempted for
                // later messages.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "TTSMqttSensor: This Language is not supported");
                }
            } else {
                Log.e(TAG, "Initialization Failed!");
            }
        });
        Log.d(TAG, "onCreate: topic = " + mTTSTopic);
    }

    public static String getSensorConfiguration(Context context) {
        String defaultDiscovery = "homeassistant";
        String discoveryPrefix = Utils.getSharedStringValue(context, "setting_mqtt_discovery", defaultDiscovery);

        return TTS_INSTRUCTION
                .replace("_replace_id_",  "android_" + Utils.getTrackingName(context).toLowerCase() + "_tts")
                .replace("_replace_discover_", discoveryPrefix);
    }

    public static boolean canCreate(Context context) {
        String sensors = Utils.getSharedStringValue(context, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + sensors);

        if (TextUtils.isEmpty(sensors)) {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow TTS addon");
            return false;
        }

        // The sensor is enabled only when the setting is a JSON array holding the string "16";
        // malformed JSON is logged and yields false.
        String ttsSensorId = String.valueOf(16);
        try {
            JSONArray jsonSensors = new JSONArray(sensors);
            for (int i = 0; i < jsonSensors.length(); i++) {
                if (ttsSensorId.equals(jsonSensors.getString(i))) {
                    Log.d(TAG, "canCreate: MQTT TTS is enabled");
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "canCreate: exception = " + e.toString());
        }

        return false;
    }

    @Override
    public void cleanup() {
        // Failures from stop or shutdown are logged rather than thrown to the caller.
        try {
            if (mTTS != null) {
                mTTS.stop();
                mTTS.shutdown();
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup: exception = " + e.toString());
        }
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        if (!mTTSTopic.equals(topic)) {
            return;
        }
        Log.d(TAG, "onMessageArrived: say = " + message);
        // Speech is posted to the main looper, and the empty-message check runs there, so empty
        // payloads are dropped silently.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!TextUtils.isEmpty(message)) {
                if (mTTS != null) {
                    // QUEUE_FLUSH drops anything still queued or speaking, so a new message
                    // replaces one in progress.
                    mTTS.speak(message, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    Log.e(TAG, "onMessageArrived: null TTS engine");
                }
            }
        });
    }
}
