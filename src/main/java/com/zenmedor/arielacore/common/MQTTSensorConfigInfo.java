/*
 * Produces the configuration text a user needs to register one phone sensor, camera or
 * text-to-speech topic with an MQTT-driven setup, by filling fixed YAML-like templates with
 * device-specific values. The single static method reads a discovery prefix from shared settings
 * and picks a template by the integer sensor code from SensorsAddon. For most sensors it then
 * chooses between two template forms, depending on the JSON-attributes setting returned by Utils.
 * Placeholders are swapped with plain String.replace, so the output is the template text with
 * every placeholder occurrence substituted. Nothing is cached between calls, so each call rereads
 * the settings and a changed setting shows up in the next result.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;

import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Holds only private text constants and one static lookup, so nothing has to be constructed or
 * initialised before getSensorConfiguration is called. Every template uses the same two tokens,
 * _replace_id_ for the sensor id and _replace_discover_ for the prefix, and the camera templates
 * add a third, _replace_trigger_. If a token is renamed in a template but not in the matching
 * replace call, it stays in the output as literal text.
 */
public class MQTTSensorConfigInfo {
    //Sensor configurations
    private static final String BATTERY_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"BATTERY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: '%'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - voltage\n" +
            "      - temperature\n" +
            "      - status\n" +
            "      - power\n" +
            "      - health\n" +
            "      - technology";

    /**
     * Attribute-topic form of the battery entry. Both state_topic and json_attributes_topic point
     * at the same ".../attributes" topic, so a single payload carries the state and the extra
     * fields. The form above instead reads state from ".../state" and lists the attribute keys
     * inline. With prefix "homeassistant" and tracking name "Pixel", both topics become
     * "homeassistant/sensor/android_pixel_battery/attributes".
     */
    private static final String BATTERY_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"BATTERY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: '%'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * Inline-attribute form of the light entry, measured in lx. Its six keys (sensor_name, vendor,
     * version, power, resolution, max_range) are the same set used by the inline step counter,
     * ambient temperature, pressure, humidity, heart rate and proximity templates, so a change to
     * that set has to be copied into each of them.
     */
    private static final String LIGHT_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"LIGHT SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'lx'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";

    /**
     * Attribute-topic counterpart of the light entry. It differs from the inline form only in the
     * "/attributes" state-topic suffix and in the single json_attributes_topic line that replaces
     * the key list. The later template pairs follow the same pattern.
     */
    private static final String LIGHT_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"LIGHT SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'lx'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline form for the step counter. getSensorConfiguration fills it with the id suffix
     * "_steps", so the state topic becomes ".../sensor/android_<lowercased name>_steps/state".
     */
    private static final String STEP_COUNTER_SENSOR_INSTRUCTION_NO_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"STEP COUNTER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'steps'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";

    /**
     * Attribute-topic form for the step counter. It is chosen only when the JSON-attributes
     * setting equals exactly "json_attributes_topic"; any other value, null included, selects the
     * inline form above.
     */
    private static final String STEP_COUNTER_SENSOR_INSTRUCTION_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"STEP COUNTER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'steps'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * Inline Wi-Fi form. It has no unit_of_measurement line, and its seven attribute keys (ssid,
     * link_speed, bssid, rssi, ip, signal, mac) describe the current connection rather than sensor
     * hardware.
     */
    private static final String WIFI_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"WIFI SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - ssid\n" +
            "      - link_speed\n" +
            "      - bssid\n" +
            "      - rssi\n" +
            "      - ip\n" +
            "      - signal\n" +
            "      - mac";

    /**
     * Attribute-topic Wi-Fi form, filled with the suffix "_wifi". With prefix "homeassistant" and
     * tracking name "Tablet", both topics read
     * "homeassistant/sensor/android_tablet_wifi/attributes".
     */
    private static final String WIFI_SENSOR_INSTRUCTION_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"WIFI SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * Inline call-state form, which declares only the icon key. It is filled with the suffix
     * "_callstate", and because the string ends in a newline, the returned text for this sensor
     * ends with a line break.
     */
    private static final String PHONE_CALL_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"PHONE CALL SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n";

    /**
     * Attribute-topic call-state form. Both forms use the same "_callstate" id, so switching the
     * JSON-attributes setting changes only the topic suffix and the attribute declaration, not the
     * id the entry is published under.
     */
    private static final String PHONE_CALL_SENSOR_INSTRUCTION_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"PHONE CALL SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic : \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * Inline ambient temperature form with unit '°C'. The degree sign is a non-ASCII character
     * carried as-is in the Java String, so whatever stores, sends or shows this text must handle
     * it as Unicode.
     */
    private static final String AMBIENT_TEMP_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"AMBIENT TEMP SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: '°C'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";

    /**
     * Attribute-topic ambient temperature form. The id suffix paired with it is "_ambienttemp",
     * written without a separator, so the topic path is
     * ".../sensor/android_<name>_ambienttemp/attributes".
     */
    private static final String AMBIENT_TEMP_SENSOR_INSTRUCTION_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"AMBIENT TEMP SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: '°C'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline pressure form with unit 'hPa'. It is filled with the suffix "_pressure" and carries
     * the same six hardware keys as the light template.
     */
    private static final String PRESSURE_SENSOR_INSTRUCTION_NO_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"PRESSURE SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'hPa'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";


    /**
     * Attribute-topic pressure form. Since state and attributes share one topic here, the
     * value_template still reads the "state" field from that combined payload.
     */
    private static final String PRESSURE_SENSOR_INSTRUCTION_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"PRESSURE SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'hPa'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * Inline relative humidity form. It uses the same '%' unit as the battery entry, and it is
     * selected by SENSOR_RELATIVE_HUMIDITY with the shorter suffix "_humidity".
     */
    private static final String HUMIDITY_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"HUMIDITY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: '%'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";

    /**
     * Attribute-topic relative humidity form. With prefix "homeassistant" and name "pixel", its
     * topic is "homeassistant/sensor/android_pixel_humidity/attributes".
     */
    private static final String HUMIDITY_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"HUMIDITY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: '%'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline screen form. It lists "state" among its attribute keys as well as reading it through
     * value_template, so that field is declared twice in the inline case.
     */
    private static final String SCREEN_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"SCREEN SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n" +
            "      - state";

    /**
     * Attribute-topic screen form, ending in a newline, so the returned text for this choice has a
     * trailing line break.
     */
    private static final String SCREEN_SENSOR_INSTRUCTION_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"SCREEN SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n";


    /**
     * Inline Bluetooth form. Besides the adapter's name and mac, it declares discovered_devices
     * and bonded_devices keys. It is filled with the suffix "_bluetooth".
     */
    private static final String BLUETOOTH_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"BLUETOOTH SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n" +
            "      - name\n" +
            "      - mac\n" +
            "      - discovered_devices\n" +
            "      - bonded_devices\n";

    /**
     * Attribute-topic Bluetooth form. Unlike its inline partner, this string has no trailing
     * newline.
     */
    private static final String BLUETOOTH_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"BLUETOOTH SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline apps form followed, after blank lines, by an example script that publishes an app
     * package name to a ".../startapp" topic. String.replace swaps every occurrence, so one pass
     * fills the placeholders in both the entry and the script. With prefix "homeassistant" and
     * name "pixel", the script topic becomes "homeassistant/sensor/android_pixel_apps/startapp".
     */
    private static final String APPS_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"APPS SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n" +
            "      - apps_names\n" +
            "      - apps_packages\n\n\n" +
            "****RUN KODI SCRIPT EXAMPLE****\n\n" +
            "'1547535162322':\n" +
            "  alias: Run Kodi\n" +
            "  sequence:\n" +
            "  - data:\n" +
            "      payload: org.xbmc.kodi\n" +
            "      topic: _replace_discover_/sensor/_replace_id_/startapp\n" +
            "    service: mqtt.publish";

    /**
     * Attribute-topic apps form with the same example script appended. Only a single newline
     * separates the entry from the script header, so no blank line appears between them in this
     * variant.
     */
    private static final String APPS_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"APPS SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "****RUN KODI SCRIPT EXAMPLE****\n\n" +
            "'1547535162322':\n" +
            "  alias: Run Kodi\n" +
            "  sequence:\n" +
            "  - data:\n" +
            "      payload: org.xbmc.kodi\n" +
            "      topic: _replace_discover_/sensor/_replace_id_/startapp\n" +
            "    service: mqtt.publish";


    /**
     * Inline next-alarm form. It is labelled "ALARM SENSOR NAME", declares only an icon key, and
     * is filled with the suffix "_nextalarm".
     */
    private static final String ALARM_NEXT_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"ALARM SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n";

    /**
     * Attribute-topic next-alarm form. It is used for SENSOR_NEXT_ALARM whenever the
     * JSON-attributes setting matches.
     */
    private static final String ALARM_NEXT_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"ALARM SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline availability form, used for SENSOR_ARIELA_AVAILABILITY with the suffix
     * "_availability". Like the alarm and NFC entries, it declares only the icon key.
     */
    private static final String AVAILABILITY_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"AVAILABILITY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n";

    /**
     * Attribute-topic availability form, ending in a trailing newline.
     */
    private static final String AVAILABILITY_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"AVAILABILITY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n";


    /**
     * Inline NFC form. Its id suffix is "_nfcreader", so the state topic becomes
     * ".../sensor/android_<name>_nfcreader/state".
     */
    private static final String NFC_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"NFC SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n";

    /**
     * Attribute-topic NFC form. It shares the "_nfcreader" id with the inline form, so both forms
     * resolve to the same path prefix.
     */
    private static final String NFC_SENSOR_INSTRUCTION_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"NFC SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Front camera template. It uses a "/camera/" path instead of "/sensor/" and has no state or
     * attribute topics, so it has no variant chosen by the JSON-attributes setting. The
     * _replace_trigger_ token is filled with a topic that getSensorConfiguration builds
     * separately.
     */
    private static final String FRONT_CAMERA_INSTRUCTION =
            "  - platform: mqtt\n" +
            "    name: \"FRONT CAMERA\"\n" +
            "    topic: \"_replace_discover_/camera/_replace_id_\"\n\n\n" +
            "    TRIGGER:\"\n" +
            "    _replace_trigger_\n";


    /**
     * Back camera template, which mirrors the front one. With prefix "homeassistant" and name
     * "pixel", the topic becomes "homeassistant/camera/android_pixel_backcamera" and the trigger
     * line becomes "homeassistant/camera/android_pixel_backcamera/get_backcamera".
     */
    private static final String BACK_CAMERA_INSTRUCTION =
            "  - platform: mqtt\n" +
            "    name: \"BACK CAMERA\"\n" +
            "    topic: \"_replace_discover_/camera/_replace_id_\"\n\n\n" +
            "    TRIGGER:\n" +
            "    _replace_trigger_\n";


    /**
     * Text-to-speech template, which is a single trigger topic rather than a sensor entry. Filled
     * with prefix "homeassistant" and name "pixel", it reads
     * "homeassistant/tts/android_pixel_tts/tts".
     */
    private static final String TTS_INSTRUCTION =
            "    MQTT Topic Trigger:\n\n\n" +
            "    _replace_discover_/tts/_replace_id_/tts\n";


    /**
     * Inline heart rate form with unit 'bpm'. Its id suffix is "_heart_rate", underscored unlike
     * most two-word suffixes in this class.
     */
    private static final String HEART_RATE_SENSOR_INSTRUCTION_NO_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"HEART RATE SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'bpm'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";


    /**
     * Attribute-topic heart rate form. It is selected under the same string-equality check as
     * every other two-form sensor.
     */
    private static final String HEART_RATE_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"HEART RATE SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'bpm'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline accelerometer form. It adds x, y and z to the six common hardware keys, nine keys in
     * all, and has no unit_of_measurement line.
     */
    private static final String ACCELEROMETER_SENSOR_INSTRUCTION_NO_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"ACCELEROMETER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - x\n" +
            "      - y\n" +
            "      - z\n" +
            "      - max_range";


    /**
     * Attribute-topic accelerometer form. In this form the x, y and z values are not declared here
     * and arrive inside the combined attributes payload.
     */
    private static final String ACCELEROMETER_SENSOR_INSTRUCTION_TOPIC =
            "  - platform: mqtt\n" +
            "    name: \"ACCELEROMETER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline proximity form with unit 'cm' and the six common hardware keys. It is filled with the
     * suffix "_proximity".
     */
    private static final String PROXIMITY_SENSOR_INSTRUCTION_NO_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"PROXIMITY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'cm'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";


    /**
     * Attribute-topic proximity form. With prefix "homeassistant" and name "pixel", its topic is
     * "homeassistant/sensor/android_pixel_proximity/attributes".
     */
    private static final String PROXIMITY_SENSOR_INSTRUCTION_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"PROXIMITY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'cm'\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline notification-grabber form. It declares message, title, packageName (camelCase, unlike
     * the other keys) and icon. It is filled with the suffix "_notification_grabber".
     */
    private static final String GRABBER_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"NOTIFICATION GRABBER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - message\n" +
            "      - title\n" +
            "      - packageName\n" +
            "      - icon";

    /**
     * Attribute-topic notification-grabber form. It shares the long "_notification_grabber" id
     * with the inline form.
     */
    private static final String GRABBER_SENSOR_INSTRUCTION_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"NOTIFICATION GRABBER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";


    /**
     * Inline HFP form. Its eight keys describe the last device seen, its location and whether it
     * is active. The list is identical to the A2DP inline list, so the two should be changed
     * together.
     */
    private static final String HFP_SENSOR_INSTRUCTION_NO_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"HFP SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - last_device_name\n" +
            "      - last_device_mac\n" +
            "      - icon\n" +
            "      - last_device_latitude\n" +
            "      - last_device_longitude\n" +
            "      - maps\n" +
            "      - active\n" +
            "      - last_seen";

    /**
     * Attribute-topic HFP form, filled with the suffix "_hfp". It ends in a trailing newline.
     */
    private static final String HFP_SENSOR_INSTRUCTION_ATTRIBUTE =
            "  - platform: mqtt\n" +
            "    name: \"HFP SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n";

    /**
     * Inline A2DP form, filled with the suffix "_a2dp". It declares the same eight device and
     * location keys as the HFP entry.
     */
    private static final String A2DP_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"A2DP SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - last_device_name\n" +
            "      - last_device_mac\n" +
            "      - icon\n" +
            "      - last_device_latitude\n" +
            "      - last_device_longitude\n" +
            "      - maps\n" +
            "      - active\n" +
            "      - last_seen";

    /**
     * Attribute-topic A2DP form. Apart from its name line, it is the same text as the HFP
     * attribute form, and the two differ in output only by their id suffix.
     */
    private static final String A2DP_SENSOR_INSTRUCTION_ATTRIB =
            "  - platform: mqtt\n" +
            "    name: \"A2DP SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n";

    /**
     * Returns the filled text for one sensor code, or the empty string for a code that no case
     * handles. Each case builds an id as "android_" plus the lowercased tracking name plus a fixed
     * suffix. It replaces _replace_id_ with that id first and _replace_discover_ second, so any
     * token text inside the tracking name would also be swapped for the prefix. Calling
     * toLowerCase directly means a null tracking name throws a NullPointerException.
     */
    public static String getSensorConfiguration(Context context, int sensor) {

        // The prefix comes from the shared setting "setting_mqtt_discovery", with "homeassistant"
        // when the setting is unset. It is read once per call, before the switch, so even an
        // unknown sensor code triggers this read. Every topic in the result starts with it.
        String discover = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");
        // Java requires the SensorsAddon labels to be compile-time constants. Every case ends in a
        // return, so there is no fall-through between cases even though no case has a break.
        switch (sensor) {
            case SensorsAddon.SENSOR_BATTERY:
                // The literal sits on the left of equals, so a null setting yields false and
                // selects the inline form instead of throwing.
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return BATTERY_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_battery")
                                            .replace("_replace_discover_", discover);
                // Inline battery path. With prefix "homeassistant" and tracking name "MyPhone",
                // the state topic becomes "homeassistant/sensor/android_myphone_battery/state".
                return BATTERY_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_battery")
                                                .replace("_replace_discover_", discover);
            // The JSON-attributes setting is fetched inside each case rather than once up front,
            // so a single call reads it once, only for the case that runs.
            case SensorsAddon.SENSOR_LIGHT:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return LIGHT_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_light")
                                            .replace("_replace_discover_", discover);
                return LIGHT_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_light")
                                            .replace("_replace_discover_", discover);

            // Step counter path. Its attribute-topic constant is named ..._ATTRIBUTE, but the
            // selection rule is the same as in every other two-form case.
            case SensorsAddon.SENSOR_STEP_COUNTER:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return STEP_COUNTER_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_",
                                                            "android_" + Utils.getTrackingName(context).toLowerCase() + "_steps")
                                                .replace("_replace_discover_", discover);
                return STEP_COUNTER_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_steps")
                                                .replace("_replace_discover_", discover);
            // Wi-Fi path. The id suffix "_wifi" must match the one the publishing side uses, or
            // the returned topics will not receive data.
            case SensorsAddon.SENSOR_WIFI:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return WIFI_SENSOR_INSTRUCTION_ATTRIB.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_wifi")
                                            .replace("_replace_discover_", discover);
                return WIFI_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                "android_" + Utils.getTrackingName(context).toLowerCase() + "_wifi")
                                            .replace("_replace_discover_", discover);

            // Call-state path. It is keyed by SENSOR_CALL_STATE and uses the suffix "_callstate"
            // in both branches.
            case SensorsAddon.SENSOR_CALL_STATE:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return PHONE_CALL_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_",
                                                            "android_" + Utils.getTrackingName(context).toLowerCase() + "_callstate")
                                                .replace("_replace_discover_", discover);
                return PHONE_CALL_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_callstate")
                                                .replace("_replace_discover_", discover);

            // Ambient temperature path. Its suffix "_ambienttemp" appears in both branches, so the
            // id stays stable when the setting flips.
            case SensorsAddon.SENSOR_AMBIENT_TEMP:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return AMBIENT_TEMP_SENSOR_INSTRUCTION_ATTRIB.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_ambienttemp")
                                            .replace("_replace_discover_", discover);
                return AMBIENT_TEMP_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_ambienttemp")
                                                .replace("_replace_discover_", discover);
            // Pressure path. Only the template changes between the two branches, while the id and
            // prefix substitutions are the same.
            case SensorsAddon.SENSOR_PRESSURE:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return PRESSURE_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_pressure")
                                            .replace("_replace_discover_", discover);
                return PRESSURE_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_pressure")
                                                .replace("_replace_discover_", discover);
            // Bluetooth path. The tracking name is fetched again for each replace call that uses
            // it.
            case SensorsAddon.SENSOR_BLUETOOTH:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return BLUETOOTH_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_bluetooth")
                                            .replace("_replace_discover_", discover);
                return BLUETOOTH_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_bluetooth")
                                                .replace("_replace_discover_", discover);
            // Relative humidity path. The sensor code is SENSOR_RELATIVE_HUMIDITY, but the suffix
            // is just "_humidity".
            case SensorsAddon.SENSOR_RELATIVE_HUMIDITY:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return HUMIDITY_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_humidity")
                                            .replace("_replace_discover_", discover);
                return HUMIDITY_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_humidity")
                                                .replace("_replace_discover_", discover);
            // Screen path. Both branches resolve to ".../sensor/android_<name>_screen/...",
            // differing only in the final topic segment.
            case SensorsAddon.SENSOR_SCREEN:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return SCREEN_SENSOR_INSTRUCTION_ATTRIB.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_screen")
                                            .replace("_replace_discover_", discover);
                return SCREEN_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                "android_" + Utils.getTrackingName(context).toLowerCase() + "_screen")
                                            .replace("_replace_discover_", discover);
            // Apps path. The same two replace calls also fill the placeholders in the appended
            // example script, because String.replace substitutes every occurrence.
            case SensorsAddon.SENSOR_APPS:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return APPS_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_apps")
                                            .replace("_replace_discover_", discover);
                return APPS_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                "android_" + Utils.getTrackingName(context).toLowerCase() + "_apps")
                                            .replace("_replace_discover_", discover);


            // NFC path. It uses the suffix "_nfcreader" for both forms.
            case SensorsAddon.SENSOR_NFC:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return NFC_SENSOR_INSTRUCTION_ATTRIB.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_nfcreader")
                                            .replace("_replace_discover_", discover);
                return NFC_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                "android_" + Utils.getTrackingName(context).toLowerCase() + "_nfcreader")
                                            .replace("_replace_discover_", discover);


            // Cameras have no attribute-topic variant, so the JSON-attributes setting is never
            // read on this path.
            case SensorsAddon.SENSOR_FRONT_CAMERA:
                // The trigger is built by direct concatenation, so it already holds the resolved
                // prefix. For prefix "homeassistant" and name "Pixel", it is
                // "homeassistant/camera/android_pixel_frontcamera/get_frontcamera".
                String front_trigger = discover + "/camera/android_" + Utils.getTrackingName(context).toLowerCase() + "_frontcamera/get_frontcamera";
                // The trigger is substituted after the other two tokens. It contains no
                // placeholders itself, so no further replacement is needed.
                return FRONT_CAMERA_INSTRUCTION.replace("_replace_id_",
                                                "android_" + Utils.getTrackingName(context).toLowerCase() + "_frontcamera")
                                            .replace("_replace_discover_", discover)
                                            .replace("_replace_trigger_", front_trigger);

            // Back camera path. It matches the front camera path with "backcamera" in place of
            // "frontcamera" in both the id and the trigger.
            case SensorsAddon.SENSOR_BACK_CAMERA:
                // The trigger ends in "/get_backcamera" under the camera's own topic path, built
                // with the same lowercased tracking name as the id.
                String back_trigger = discover + "/camera/android_" + Utils.getTrackingName(context).toLowerCase() + "_backcamera/get_backcamera";
                return BACK_CAMERA_INSTRUCTION.replace("_replace_id_",
                                                "android_" + Utils.getTrackingName(context).toLowerCase() + "_backcamera")
                                            .replace("_replace_discover_", discover)
                                            .replace("_replace_trigger_", back_trigger);

            // Text-to-speech has one template and no JSON-attributes branch. Only the id and
            // prefix tokens are filled here.
            case SensorsAddon.SENSOR_TTS:
                return TTS_INSTRUCTION.replace("_replace_id_",
                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_tts")
                                .replace("_replace_discover_", discover);

            // Next-alarm path, using the suffix "_nextalarm" in both branches.
            case SensorsAddon.SENSOR_NEXT_ALARM:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return ALARM_NEXT_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_nextalarm")
                                                .replace("_replace_discover_", discover);
                return ALARM_NEXT_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_nextalarm")
                                                .replace("_replace_discover_", discover);

            // Availability path. It is keyed by SENSOR_ARIELA_AVAILABILITY and uses the suffix
            // "_availability".
            case SensorsAddon.SENSOR_ARIELA_AVAILABILITY:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return AVAILABILITY_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_availability")
                                                .replace("_replace_discover_", discover);
                return AVAILABILITY_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_availability")
                                                .replace("_replace_discover_", discover);

            // HFP path. Its attribute form ends in a newline while its inline form does not, so
            // the trailing line break depends on the setting.
            case SensorsAddon.SENSOR_HFP_STATUS:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return HFP_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_hfp")
                                                .replace("_replace_discover_", discover);
                return HFP_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_hfp")
                                                .replace("_replace_discover_", discover);

            // A2DP path. It mirrors the HFP case except for its templates and the "_a2dp" suffix.
            case SensorsAddon.SENSOR_A2DP_STATUS:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return A2DP_SENSOR_INSTRUCTION_ATTRIB.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_a2dp")
                                                .replace("_replace_discover_", discover);
                return A2DP_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_a2dp")
                                                .replace("_replace_discover_", discover);

            // Notification-grabber path. Its id "_notification_grabber" makes this the longest
            // topic segment produced here.
            case SensorsAddon.SENSOR_NOTIFICATION_GRABBER:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return GRABBER_SENSOR_INSTRUCTION_ATTRIB.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_notification_grabber")
                                                .replace("_replace_discover_", discover);
                return GRABBER_SENSOR_INSTRUCTION_NO_ATTRIB.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_notification_grabber")
                                                .replace("_replace_discover_", discover);

            // Heart rate path, using the suffix "_heart_rate" in both branches.
            case SensorsAddon.SENSOR_HEART_RATE:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return HEART_RATE_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_heart_rate")
                                                .replace("_replace_discover_", discover);
                return HEART_RATE_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_heart_rate")
                                                .replace("_replace_discover_", discover);

            // Accelerometer path. Its inline constant is named ..._NO_ATTRIBUTE and its attribute
            // constant ..._TOPIC, but the selection rule is unchanged.
            case SensorsAddon.SENSOR_ACCELEROMETER:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return ACCELEROMETER_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_accelerometer")
                                                .replace("_replace_discover_", discover);
                return ACCELEROMETER_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_accelerometer")
                                                .replace("_replace_discover_", discover);

            // Proximity path, the last case in the switch. Any code after it falls through to the
            // default return below.
            case SensorsAddon.SENSOR_PROXIMITY:
                if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
                    return PROXIMITY_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_",
                                                        "android_" + Utils.getTrackingName(context).toLowerCase() + "_proximity")
                                                .replace("_replace_discover_", discover);
                return PROXIMITY_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_",
                                                    "android_" + Utils.getTrackingName(context).toLowerCase() + "_proximity")
                                                .replace("_replace_discover_", discover);
        }

        // Reached only for a sensor code that no case matches. Callers get an empty String rather
        // than null, so the result can be concatenated or shown without a null check.
        return "";
    }

}
