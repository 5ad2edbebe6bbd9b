/*
 * Base for sensors that send data over MQTT through an MQTTAddon. The constructor takes the
 * addon's context and caches three settings from it: the attributes-topic choice, whether it
 * selects a separate topic, and the discovery prefix. Subclasses publish through the two
 * publishData overloads, which forward to the addon. They must implement cleanup and may override
 * the message and intent hooks, which do nothing here.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONObject;

public abstract class AbstractMqttSensor {

    /**
     * Discovery prefix used when the setting_mqtt_discovery preference has no value.
     */
    private static final String DISCOVERY_HOMEASSISTANT = "homeassistant";
    private static final String TAG = Utils.makeTAG(AbstractMqttSensor.class);
    protected final String mDiscoveryTopic;

    private final MQTTAddon mMqttAddon;
    protected final String mJSONAttributes;
    protected final boolean mHaveJSONAttributesTopic;
    protected final Context mContext;


    public AbstractMqttSensor(MQTTAddon addon) {
        mMqttAddon = addon;
        mContext = mMqttAddon.getContext();
        mJSONAttributes = Utils.getJSONAttributesTopic(mContext);
        // True only when the configured value is exactly json_attributes_topic. Because equals is
        // called on the literal, a null setting gives false instead of throwing.
        mHaveJSONAttributesTopic = "json_attributes_topic".equals(mJSONAttributes);
        mDiscoveryTopic = Utils.getSharedStringValue(mContext, "setting_mqtt_discovery",
                DISCOVERY_HOMEASSISTANT);
    }

    protected void publishData(final String payload, final JSONObject jsonObject) {
        if (mMqttAddon != null) {
            mMqttAddon.publishData(payload, jsonObject);
        } else {
            Log.e(TAG, "publishData: null mqtt addon");
        }
    }
    protected void publishData(final String payload, final byte[] data) {
        if (mMqttAddon != null) {
            mMqttAddon.publishData(payload, data);
        } else {
            Log.e(TAG, "publishData: null mqtt addon");
        }
    }

    /**
     * Default does nothing. Sensors that react to incoming topic messages override it.
     */
    public void onMessageArrived(final String topic, final String message) {

    }

    public abstract void cleanup();

    public void updateFromIntent(final Intent intent) {

    }
}
