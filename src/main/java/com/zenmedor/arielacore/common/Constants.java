/*
 * Holds shared constants in one place: setting and storage key strings, JSON field and state
 * names, authentication message and state values, package names, and Intent action and extra
 * names. Every field is a static final String or int set from a literal, so the Java compiler
 * copies the value into each class that reads it. Changing a value therefore means recompiling
 * those classes. Other code only ever sees the literal value, never the constant's name.
 */
package com.zenmedor.arielacore.common;

public class Constants {
    public static final String DEFAULT_VIEW = "default_view";
    public static final String EMPTY_STRING = "";
    public static final String DARK_SKY = "Dark Sky";
    //preference keys
    public static final String SETTING_AUTORECONNECT = "settings_autoreconnect";
    public static final String SETTING_DEBUGMODE = "setting_debug_mode";
    public static final String SETTING_FULLSCREEN_MODE = "setting_fullscreenmode";
    public static final String SETTING_KEEP_SCREEN_ON = "setting_keepscreenon";
    public static final String SETTING_DEVICETRACK = "setting_device_tracker";
    public static final String SETTING_NOTIFICATION = "setting_permanent_notification";
    public static final String SETTING_NOTIFICATION_ENTITIES = "setting_notification_entities";
    public static final String SETTING_NOTIFICATION_ENTITY_VALUE = "setting_notification_entity_value";
    public static final String SETTING_TRACKER_PERIOD = "setting_tracker_time";
    public static final String SETTING_TRACKER_TYPE = "setting_tracker_type";
    public static final String SETTING_TRACKER_POSITION = "setting_tracker_position";
    public static final String SETTING_TRACKER_PRIORITY = "setting_tracker_priority";
    /**
     * The value here is setting_device_tracker_ignore_wifi, not text matching the constant's name;
     * when searching for where this key is stored or read, search by the value.
     */
    public static final String SETTING_IGNORE_WIFI_ZONES = "setting_device_tracker_ignore_wifi";
    public static final String SETTING_DEVICE_TRACKER_SEE = "setting_device_tracker_see";
    public static final String SETTING_DEVICE_TRACKER_ACCURACY = "setting_device_tracker_accuracy";
    public static final String SETTING_DEVICE_TRACKER_DISTANCE = "setting_device_tracker_distance";
    public static final String SETTING_ACTIVE_MAIN_SENSORS = "setting_active_main_sensors";
    public static final String SETTING_ACTIVE_MQTT_SENSORS = "setting_active_mqtt_sensors";
    public static final String SETTING_ACTIVE_MOBILE_APP_SENSORS = "setting_active_mobile_app_sensors";
    public static final String SETTING_BOOT_STARTUP_MODE = "setting_startup_boot_mode";
    /**
     * This value starts with settings_ (plural), unlike most keys in this group.
     */
    public static final String SETTING_VPN_CONNECTION_MODE = "settings_vpn_connection";
    public static final String SETTING_DEVICE_TRACKER_MOBILE_APP = "setting_device_tracker_mobile_app";
    public static final String SETTING_DISABLED_VIEWS = "setting_disabled_views";
    public static final String SETTING_SWIPE_WEBUI_TABS = "settings_swipe_webui";
    public static final String SETTING_VIBRATE_UI_CONTROLS = "settings_vibrate_ui_controls";

    //mobile app settings
    public static final String SETTING_KEY_MOBILE_APP = "setting_key_mobile_app_saved";
    public static final String SETTING_KEY_MOBILE_APP_CLOUDHOOK_URL = "setting_key_mobile_app_cloudhook_url";
    public static final String SETTING_KEY_MOBILE_APP_REMOTE_UI_URL = "setting_key_mobile_app_remote_ui_url";
    public static final String SETTING_KEY_MOBILE_APP_SECRET = "setting_key_mobile_app_secret";
    public static final String SETTING_KEY_MOBILE_APP_ID = "setting_key_mobile_app_id";

    //MQTT settings
    public static final String SETTING_MQTT_DISCOVERY = "setting_mqtt_discovery";
    public static final String SETTING_MQTT_ENABLED = "setting_mqtt_enabled";
    public static final String SETTING_MQTT_LOCAL_ADDRESS = "setting_mqtt_local_address";
    public static final String SETTING_MQTT_EXTERNAL_ADDRESS = "setting_mqtt_external_address";
    public static final String SETTING_MQTT_USERNAME = "setting_mqtt_username";
    public static final String SETTING_MQTT_PASSWORD = "setting_mqtt_password";
    public static final String SETTING_MQTT_CLIENT = "setting_mqtt_client";
    public static final String SETTING_MQTT_RETAIN = "setting_mqtt_retain";

    /**
     * These two values say server where the constant names say socket.
     */
    public static final String SETTING_SOCKET_READ_TIMEOUT = "setting_server_read_timeout";
    public static final String SETTING_SOCKET_CONNECT_TIMEOUT = "setting_server_connect_timeout";
    public static final String SETTING_SERVER_KEY = "ha_server_key";
    public static final String SETTING_HOME_ZONE_NETWORKS = "ha_home_zone_networks";
    public static final String SETTING_HOME_IP_ZONE_NETWORKS = "ha_home_ip_zone_networks";
    /**
     * The value starts with has_ rather than ha_, so a match on the ha_ prefix shared by its
     * neighbours does not include it.
     */
    public static final String SETTING_SERVER_TOKEN_ACCESS = "has_server_token_access";
    public static final String SETTING_SERVER_KEY_EXTERNAL = "ha_server_external_key";
    public static final String SETTING_SERVER_PASSWORD_KEY = "ha_server_password_key";
    public static final String SETTING_MQTT_CAMERA_RESOLUTION = "settings_mqtt_camera_resolution";
    public static final String SETTING_RENDER_UNSUPPORTED_CARDS = "settings_render_unsupported_cards";
    /**
     * The value names a different feature word than the constant name, so both must be searched
     * when tracing this setting.
     */
    public static final String SETTING_MOBILE_APP_PUSH_NOTIFICATIONS = "setting_mobile_app_firebase_enable";
    public static final String SETTING_KEY_PCKS_CERTIFICATE = "setting_key_pcks_certificate";
    public static final String SETTING_KEY_CERTIFICATE_PASSWORD = "setting_key_certificate_password";
    public static final String SETTING_SCROLL_REFRESH_WEBUI = "settings_scroll_refresh_webui";
    public static final String SETTING_RTSP_CAMERA_ENABLED = "setting_rtsp_camera_enabled";
    public static final String SETTING_RTSP_FLASH_ENABLED = "setting_rtsp_camera_flash_enabled";
    public static final String SETTING_KEEP_MQTT_ALIVE = "setting_keep_mqtt_alive";
    public static final String SETTING_RTSP_STREAM_SOURCE = "setting_rtsp_streaming_source";
    /**
     * setting_streaming_port and setting_compression_quality lack the rtsp part that their
     * constant names carry.
     */
    public static final String SETTING_RTSP_STREAM_PORT = "setting_streaming_port";
    public static final String SETTING_RTSP_STREAM_RESOLUTION = "setting_rtsp_streaming_resolution";
    public static final String SETTING_RTSP_COMPRESSION_QUALITY = "setting_compression_quality";


    //other storage keys
    public static final String SETTING_SERVER_TEMPORARY_KEY = "ha_server_temporary_key";
    public static final String SETTING_SERVER_WIFI_NETWORK_KEY = "server_wifi_network_key";

    //strings
    public static final String ARIELA_WEAR_PACKAGE = "com.zenmedor.arielawear";
    public static final String ARIELA_DEBUG_PACKAGE = "com.zenmedor.arieladebug";
    public static final String LONGITUDE_STR = "longitude";
    public static final String LATITUDE_STR = "latitude";
    public static final String TYPE_STR = "type";
    public static final String EVENT_STR = "event";
    /**
     * HOME_ENTITY is the dotted form zone.home, while HOME_STR and NOT_HOME_STR are bare values;
     * they are distinct strings and not interchangeable.
     */
    public static final String HOME_STR = "home";
    public static final String HOME_ENTITY = "zone.home";
    public static final String NOT_HOME_STR = "not_home";
    public static final String RESULT_STR = "result";

    //state change messages
    public static final String AUTH_OK_STR = "auth_ok";
    public static final String AUTH_REQUIRED_STR = "auth_required";
    public static final String AUTH_INVALID_STR = "auth_invalid";
    public static final String AUTH_FAILED_STR = "auth_failed";

    public static final String JSON_ATTRIBUTES_TOPIC = "json_attributes_topic";

    public static final String SETTING_KEY_HOME_AP_CONNECTION = "setting_use_internal_ip_home_ap";
    /**
     * From here some values are the constant's own name in upper case, unlike the lowercase keys
     * above; SETTING_KEY_HA_VERSION's text is exactly SETTING_KEY_HA_VERSION.
     */
    public static final String SETTING_KEY_HA_VERSION = "SETTING_KEY_HA_VERSION";
    public static final String SETTING_KEY_HAS_API_COMPONENT = "SETTING_KEY_HAS_API_COMPONENT";
    public static final String SETTING_KEY_HAS_SHOPPING_LIST = "SETTING_KEY_HAS_SHOPPING_LIST";
    public static final String SETTINGS_PHONE_NAME = "setting_phone_name";
    public static final String SETTING_KEY_UNIT_LENGTH = "SETTING_KEY_UNIT_LENGTH";
    public static final String SETTING_KEY_UNIT_MASS = "SETTING_KEY_UNIT_MASS";
    public static final String SETTING_KEY_UNIT_TEMPERATURE = "SETTING_KEY_UNIT_TEMPERATURE";
    public static final String SETTING_KEY_UNIT_VOLUME = "SETTING_KEY_UNIT_VOLUME";
    /**
     * The reset time and reset value are separate keys, so they are read and written independently
     * of each other.
     */
    public static final String SETTING_STEP_COUNTER_RESET_TIME = "SETTING_STEP_COUNTER_RESET_TIME";
    public static final String SETTING_STEP_COUNTER_RESET_VALUE = "SETTING_STEP_COUNTER_RESET_VALUE";

    //error constants
    public static final int FAILURE_REASON_WRONG_PASSWORD = 1;

    /**
     * The action uses the dotted package-style form that Android uses for custom Intent actions,
     * keeping it apart from other apps' actions.
     */
    public static final String ACTION_NFC_TAG_READ = "com.zenmedor.arielacore.nfc.tagread";
    public static final String EXTRA_NFC_TAG = "extra_nfc_tag";
    /**
     * The three auth states are ascending, 0, 1, 2, so a comparison such as state >=
     * AUTH_STATE_AUTHENTICATING holds for both the authenticating and authenticated states.
     */
    public static final int AUTH_STATE_NOT_AUTHENTICATED = 0;
    public static final int AUTH_STATE_AUTHENTICATING = 1;
    public static final int AUTH_STATE_AUTHENTICATED = 2;
    public static final String EXTRA_IMAGE_NAME = "extra_image_name";
    /**
     * The value is extra_image_url, and EXTRA_TEXT_SIZE below is extra_item_text_size; a sender
     * and receiver line up only if both use these constants.
     */
    public static final String EXTRA_IMAGE_LINK = "extra_image_url";
    public static final String EXTRA_ITEM_NAME = "extra_item_name";
    public static final String EXTRA_ITEM_VALUE = "extra_item_value";
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_TEXT_SIZE = "extra_item_text_size";
}
