/*
 * Base for phone sensors that report to a home automation server over two channels. One channel is
 * MQTT discovery plus state publishing through the owning SensorsAddon; the other is an HTTP
 * webhook registration for the mobile app API. Subclasses call the constructor, which reads the
 * discovery prefix and the attributes-topic mode from shared settings, then call
 * registerMQTTSensor once and updateSensor on each new reading. updateSensor checks the
 * per-channel enabled lists through isSensorEnabled and sends to MQTT, to the mobile app path, or
 * to both. The static registerMobileAPISensor is called separately by each subclass's static
 * registration method and posts asynchronously.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSensor {
    private static final String TAG = Utils.makeTAG(AbstractSensor.class);

    private static final String JSON_ATTRIBUTES_TOPIC = "json_attributes_topic";

    private final static String DISCOVERY_HOMEASSISTANT = "homeassistant";

    /**
     * Taken from the addon in the constructor; subclasses use it to reach system services.
     */
    protected Context mContext;

    /**
     * Numeric sensor id, matched against the JSON arrays stored in the enabled-sensor settings and
     * compared with the addon's camera constants to choose camera discovery.
     */
    private int mSensorClass;
    private String mSensorName;
    private SensorsAddon.SENSOR_TYPES mSensorType;

    private SensorsAddon.DEVICE_CLASSES mDeviceClass;
    /**
     * Suffix appended to "android_" plus the lowercased tracking name to form the MQTT subtopic;
     * it is also appended to the webhook unique id.
     */
    private String mSensorID;
    private String mSensorUOM;

    /**
     * Setting value used as a key in the MQTT discovery object; it decides how attributes are
     * announced.
     */
    protected final String mJSONAttributes;

    /**
     * True only when the attributes setting is exactly "json_attributes_topic"; states then go to
     * an ".../attributes" topic instead of ".../state".
     */
    protected final boolean mHaveJSONAttributesTopic;

    /**
     * MQTT discovery prefix, "homeassistant" unless the setting overrides it.
     */
    protected final String mDiscoveryTopic;

    private SensorsAddon mSensorsAddon;

    /**
     * The addon must already have a context, because the settings reads below go through mContext.
     * These fields are final, so a later settings change applies only to sensors created
     * afterwards.
     */
    AbstractSensor(SensorsAddon sensorsAddon, SensorsAddon.DEVICE_CLASSES deviceClass, String sensorName,
                   SensorsAddon.SENSOR_TYPES type, String sensorID, String uom, int sensorClass) {
        mSensorsAddon = sensorsAddon;
        mDeviceClass = deviceClass;
        mSensorName = sensorName;
        mSensorType = type;
        mSensorID = sensorID;
        mSensorUOM = uom;
        mSensorClass = sensorClass;

        mContext = mSensorsAddon.getContext();
        mJSONAttributes = Utils.getJSONAttributesTopic(mContext);
        mHaveJSONAttributesTopic = JSON_ATTRIBUTES_TOPIC.equals(mJSONAttributes);
        mDiscoveryTopic = Utils.getSharedStringValue(mContext, "setting_mqtt_discovery", DISCOVERY_HOMEASSISTANT);
    }

    protected static void registerMobileAPISensor(final Context context, final JSONObject attr, final String deviceClass, final String icon,
                                                  final String name, final String state, final String type, final String uniqueId,
                                                  final String uom) {
        // Posts a register_sensor request to the server's webhook. It returns quietly when the
        // server version is too old or no server URL is set, and the HTTP result only reaches the
        // log.
        try {
            final String serverVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
            if (Utils.DEBUG) Log.d(TAG, "registerMobileAPISensor: server version = " + serverVersion);
            // The version string is split on dots; the default "0.80" gives major 0 and minor 80.
            final String[] params = serverVersion.split("\\.");

            boolean haveNewSensorRegistration = false;
            if (params != null && params.length >= 2) {
                int majorServerVersion = Integer.valueOf(params[0]);
                int minorServerVersion = Integer.valueOf(params[1]);
                if (Utils.DEBUG) Log.d(TAG, "registerMobileAPISensor: server version = major = " + majorServerVersion + " minor = " + minorServerVersion);
                // Accepts any major of 1 or more, or a minor of 92 or more: "0.92" passes, while
                // "0.80" is rejected.
                if ((majorServerVersion >= 1) || (minorServerVersion >= 92)) {
                    haveNewSensorRegistration = true;
                }
            }

            if (!haveNewSensorRegistration) {
                Log.e(TAG, "registerMobileAPISensor: mobile app api not supported");
                return;
            }

            JSONObject registrationData = new JSONObject();
            registrationData.put("type", "register_sensor");

            JSONObject data = new JSONObject();
            data.put("attributes", attr);
            data.put("device_class", deviceClass);
            data.put("icon", icon);
            data.put("name", name);
            data.put("state", state);
            data.put("type", type);
            // For tracking name "Phone" and id "_accelerometer" this gives
            // "mobile_app_phone_accelerometer".
            data.put("unique_id", "mobile_app_" + Utils.getTrackingName(context).toLowerCase() + uniqueId);
            data.put("unit_of_measurement", uom);

            registrationData.put("data", data);

            final String url = Utils.getServerURL(context);

            if (TextUtils.isEmpty(url)) return;

            // The webhook path ends with the stored mobile app id, so registration targets
            // "<server>/api/webhook/<id>".
            final String targetURL = url + "/api/webhook/" + Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");

            final boolean hasTokenAccess = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);

            final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE, registrationData.toString());

            Request.Builder requestBuilder = new Request.Builder()
                    .url(targetURL)
                    .post(requestBody);

            final String auth = Utils.getSharedStringValue(context, "ha_server_password_key", "");

            if (Utils.DEBUG) Log.d(TAG, "registerMobileAPISensor: url = " + targetURL);

            // The same stored password value is sent either as the x-ha-access header or as a
            // bearer token, depending on the stored token-access flag.
            if (!hasTokenAccess) {
                requestBuilder.addHeader("x-ha-access", auth);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + auth);
            }

            try {

                // enqueue runs the request on OkHttp's own threads, so this method returns before
                // any response arrives, and both callbacks run off the calling thread.
                client.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "registerMobileAPISensor: failure = " + (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // Reads the whole response body, in 8192-byte chunks, into one string for
                        // the debug log and the checks below.
                        InputStream is = null;
                        if (response.body() != null)
                            is = response.body().byteStream();

                        StringBuilder builder = new StringBuilder();
                        int cp;
                        final byte[] b = new byte[8192];
                        while ((cp = is.read(b)) != -1) {
                            builder.append(new String(b, 0, cp));
                        }
                        is.close();

                        String tmpStr = builder.toString();

                        if (Utils.DEBUG) Log.d(TAG, "registerMobileAPISensor: message = " + tmpStr);

                        if (!"message = {\"success\": true}".equals(tmpStr)) {
                            if (tmpStr.contains("duplicate_unique_id")) {
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Catches failures while building or enqueuing the call; network errors arrive
                // later in onFailure instead.
                Log.e(TAG, "registerMobileAPISensor: exception = " + ex.toString());
            }
        } catch (JSONException ex) {
            // JSONException can come from any of the put calls above.
            Log.e(TAG, "registerMobileAPISensor: json exception = " + ex.toString());
        } catch (IllegalStateException ex ) {
            Log.e(TAG, "registerMobileAPISensor: ex = " + ex.toString());
        }
    }

    /**
     * Reads the setting named by key as a JSON array and returns true when any element's string
     * form equals s. For example, "[6,25]" with s = 25 matches on the second element. An empty
     * setting or unparsable JSON gives false.
     */
    public static boolean isSensorEnabled(Context context, final String key, final int s) {
        String sensors = Utils.getSharedStringValue(context, key, "");

        if (Utils.DEBUG) Log.d(TAG, "isSensorEnabled: sensors = " + sensors);

        if (TextUtils.isEmpty(sensors)) {
            if (Utils.DEBUG) Log.e(TAG, "isSensorEnabled: no sensors enabled. Do not allow sensor = " + s);
            return false;
        }

        final String sensorAsString = String.valueOf(s);

        boolean retVal = false;

        try {
            // Elements are compared as strings, so both stored numbers and quoted numbers match.
            JSONArray sensArray = new JSONArray(sensors);
            for (int i = 0; i < sensArray.length(); i++) {
                final String value = sensArray.getString(i);
                if (sensorAsString.equals(value)) {
                    if (Utils.DEBUG) Log.d(TAG, "isSensorEnabled: " + s + " sensor is enabled");
                    retVal = true;
                    break;
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "isSensorEnabled: exception = " + ex.toString());
        }

        return retVal;
    }

    /**
     * Builds the MQTT discovery config and publishes it to
     * "<prefix>/sensor/android_<tracking><id>/config". For example, prefix "homeassistant",
     * tracking name "Phone" and id "_ambienttemp" give
     * "homeassistant/sensor/android_phone_ambienttemp/config". These topic shapes must match the
     * ones in updateSensor, or the server listens on a topic nothing publishes to.
     */
    protected void registerMQTTSensor(JSONArray sensorAttrs) {
        final String trackingName = Utils.getTrackingName(mContext).toLowerCase();

        final String subtopicName = "android_" + trackingName + mSensorID;

        String discoveryTopic = mDiscoveryTopic + "/sensor/" +
                subtopicName + "/config";

        final String commonPart = mDiscoveryTopic + "/sensor/" +
                subtopicName + "/";

        String stateTopic;

        // The state topic follows the attributes mode, the same choice updateSensor makes when it
        // publishes.
        if (!mHaveJSONAttributesTopic) {
            stateTopic = commonPart + "state";
        } else {
            stateTopic = commonPart + "attributes";
        }

        JSONObject discObj = new JSONObject();

        try {
            discObj.put("name", mSensorName);

            // Sensor classes 13 and 14 are published as cameras
            if (mSensorClass != SensorsAddon.SENSOR_BACK_CAMERA && mSensorClass != SensorsAddon.SENSOR_FRONT_CAMERA) {

                discObj.put("state_topic", stateTopic);
                // The template reads the "state" key, which is why every published attribute
                // object carries a state entry.
                discObj.put("value_template", "{{ value_json.state }}");

                // Without a separate attributes topic, the discovery key holds the list of
                // attribute names passed in; otherwise it points at the attributes topic, which
                // here is also the state topic.
                if (!mHaveJSONAttributesTopic) {
                    discObj.put(mJSONAttributes, sensorAttrs);
                } else {
                    discObj.put(mJSONAttributes, stateTopic);
                }

            } else {
                // Camera sensors are announced under the camera component, with an image topic
                // instead of state fields, and discoveryTopic is rewritten to the camera config
                // path.
                discObj.put("topic", mDiscoveryTopic + "/camera/" + subtopicName);
                discoveryTopic = mDiscoveryTopic + "/camera/" +
                        subtopicName + "/config";
            }

            if (mSensorClass == SensorsAddon.SENSOR_BACK_CAMERA || mSensorClass == SensorsAddon.SENSOR_FRONT_CAMERA)
                Log.e(TAG, "registerMQTTSensor: discovery = " + discObj.toString());
        } catch (JSONException ex) {
            // After a JSON failure, the partly filled object is still published below.
            ex.printStackTrace();
        }

        publishMQTTData(discoveryTopic, discObj);
    }

    private void publishMQTTData(final String topic, JSONObject pubData) {
        mSensorsAddon.publishMQTTData(topic, pubData);
    }

    /**
     * Byte-payload overload for subclasses; both overloads hand the data to the addon.
     */
    protected void publishMQTTData(final String topic, byte[] pubData) {
        mSensorsAddon.publishMQTTData(topic, pubData);
    }

    /**
     * MQTT and mobile app delivery are checked independently, so a reading can go to either
     * channel, both, or neither. The MQTT payload is the whole attribute object, while the mobile
     * app path gets the icon and state separately.
     */
    protected void updateSensor(JSONObject sensorAttributes, final String icon, final String state) {
        // Only update mqtt if the sensor is enabled.
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", mSensorClass)) {
            final String trackingName = Utils.getTrackingName(mContext).toLowerCase();
            // Must be built the same way as subtopicName in registerMQTTSensor, so updates land on
            // the announced topic.
            final String entity_id = "android_" + trackingName + mSensorID;
            final String topic;
            if (mHaveJSONAttributesTopic) {
                topic = mDiscoveryTopic + "/sensor/" +
                        entity_id + "/attributes";
            } else {
                topic = mDiscoveryTopic + "/sensor/" +
                        entity_id + "/state";
            }

            publishMQTTData(topic, sensorAttributes);
        }

        if (isSensorEnabled(mContext, "setting_active_mobile_app_sensors", mSensorClass)) {
            updateMobileAppSensor(icon, state, sensorAttributes);
        }
    }

    private void updateMobileAppSensor(final String icon, final String state, JSONObject attributes) {
        Utils.updateMobileAppSensor(mContext, icon, state, attributes, mSensorType, mSensorID);
    }

    public String getSensorType() {
        return mSensorType.getSensorType();
    }

    public String getDeviceClass() {
        return mDeviceClass.getDeviceClass();
    }

    public String getSensorName() {
        return mSensorName;
    }

    public String getSensorID() {
        return mSensorID;
    }

    public String getSensorUOM() {
        return mSensorUOM;
    }

    /**
     * Subclasses release their listeners or other resources here.
     */
    public abstract void cleanup();

    // Override in derived classes to receive update intents
    public void onUpdateIntentReceived(Intent intent) {

    }

    /**
     * Does nothing by default; subclasses override it to react to incoming MQTT messages.
     */
    public void onMQTTTopicReceived(String topic, String payload) {

    }
}
