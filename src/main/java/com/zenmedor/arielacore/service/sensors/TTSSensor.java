/*
 * Speaks text that arrives on an MQTT topic, using the Android TextToSpeech engine. The
 * constructor builds the topic from mDiscoveryTopic and the tracking name, and creates the engine,
 * whose init listener sets the default locale as the language. onMQTTTopicReceived ignores every
 * other topic, then speaks the text on the main thread and drops any speech still queued. cleanup
 * stops and shuts down the engine.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.Locale;

public class TTSSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(TTSSensor.class);

    private static final String SENSOR_NAME = " TTS Sensor";
    private static final String SENSOR_ICON = "mdi:run-fast";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ID = "_tts";
    private static final int SENSOR_CLASS = 15;

    private final String mTTSTopic;

    private TextToSpeech mTTS;

    public TTSSensor(SensorsAddon controller) {
        super(controller, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE,
                Utils.getTrackingName(controller.getContext()).toLowerCase() + SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);

        // MQTT topic on which text to speak is received
        String topic_id = "android_" + Utils.getTrackingName(mContext).toLowerCase() + SENSOR_ID;
        // For example, with a discovery topic "base" and the tracking name "Phone", the topic is
        // "base/tts/android_phone_tts/tts".
        mTTSTopic = mDiscoveryTopic + "/tts/" + topic_id + "/tts";

        mTTS = new TextToSpeech(mContext, status -> {
            // If the listener runs while mTTS is still unassigned, it returns without setting the
            // language.
            if (mTTS == null) {
                Log.e(TAG, "TTSMqttSensor: null TTS");
                return;
            }

            if (status == TextToSpeech.SUCCESS) {

                int result = mTTS.setLanguage(Locale.getDefault());

                // An unsupported language is only logged; the engine is kept, and later speak
                // calls are still attempted.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "TTSMqttSensor: This Language is not supported");
                }

            } else {
                Log.e(TAG, "Initialization Failed!");
            }
        });
        if (Utils.DEBUG) {
            Log.d(TAG, "onCreate: topic = " + mTTSTopic);
        }
    }

    /**
     * Unlike the other sensors, only the MQTT setting is checked besides the main one; there is no
     * mobile-app path.
     */
    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        // mTTS is not nulled, so speak calls after cleanup still reach the shut-down engine.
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
    public void onMQTTTopicReceived(String topic, String data) {
        // return if topic is not the one matching us
        if (!mTTSTopic.equals(topic)) return;

        if (Utils.DEBUG) Log.d(TAG, "onMQTTTopicReceived: say = " + data);

        // The speak call is posted to the main looper, whichever thread delivers the MQTT message.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(data)) {
                Log.e(TAG, "onMQTTTopicReceived: null message or empty");
                return;
            }

            if (mTTS != null) {
                int result;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any speech still playing or queued, so the newest message
                    // wins. From API 21 the four-argument form is used with no params and no
                    // utterance id.
                    result = mTTS.speak(data, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    result = mTTS.speak(data, TextToSpeech.QUEUE_FLUSH, null);
                }
                // The result code is logged at error level for every message, whatever its value.
                Log.e(TAG, "onMQTTTopicReceived: result = " + result);
            } else {
                Log.e(TAG, "onMQTTTopicReceived: null TTS engine");
            }
        });
    }
}
