/*
 * Collects the app's shared string constants: fixed display texts, the toggleable component
 * domains, and key strings for general, connection, device, security, theme and intent-extra
 * settings, plus one ad identifier. Every member is public static final and read directly by other
 * classes; WifiListAdapter, for example, compares a network's extra info to UNKNOWN_SSID_TEXT. A
 * key's text does not always follow its constant's name, so code should refer to the constant
 * rather than retype the text.
 */
package com.zenmedor.ariela.common;

public class Constants {
    //Default text constants
    public static final String EMPTY_STRING     = "";
    public static final String UNKNOWN_TEXT     = "unknown";
    public static final String DARK_SKY         = "Dark Sky";
    public static final String HOME_STR         = "home";
    public static final String NOT_HOME_STR     = "not_home";
    /**
     * Compared with equals in WifiListAdapter, so case, space and angle brackets must match the
     * network's extra info exactly.
     */
    public static final String UNKNOWN_SSID_TEXT     = "<unknown ssid>";


    //Supported Components
    public static final String[] DOMAINS_TOGGLE =
                                    {
                                      "fan",
                                      "input_boolean",
                                      "light",
                                      "switch",
                                      "group"
                                    };
    //General Settings
    public static final String SETTING_ALLOW_BACKGROUND_RUNNING = "setting_allow_ariela_background";
    /**
     * Keys in this group mix prefixes: setting_, settings_, has_, key_ or none, for example
     * SETTING_AUTORECONNECT is settings_autoreconnect while this one is setting_firebase_enable.
     */
    public static final String SETTING_FIREBASE_ENABLE = "setting_firebase_enable";
    public static final String SETTING_AUTORECONNECT = "settings_autoreconnect";
    public static final String SETTING_BOOT_STARTAPP = "settings_start_boot";
    public static final String SETTING_SERVER_TOKEN_ACCESS = "has_server_token_access";
    public static final String SETTING_WEBUI_ENABLED = "settings_webui";
    public static final String SETTING_LOVELACE = "setting_lovelace_ui";
    public static final String SETTING_UI_SCROLL_TEXT = "setting_scrolllongtext";
    public static final String SETTING_WEBUI_STARTUP_PAGE = "setting_webui_startup_page";
    public static final String SETTING_UPDATE_STARTAPP  = "settings_start_update";
    public static final String SETTING_CLEAR_HIDDEN_LOVELACE_VIEWS = "setting_clear_hidden_lovelace_views";
    public static final String SETTING_NOTIFICATION     = "setting_permanent_notification";
    /**
     * This key and SETTING_ARIELA_REWARD_TIME carry no setting prefix in their text:
     * key_ads_enabled and ariela_reward_time.
     */
    public static final String SETTING_KEY_ADS_ENABLED = "key_ads_enabled";
    public static final String SETTING_ARIELA_REWARD_TIME = "ariela_reward_time";
    /**
     * The text speaks of quick-settings web UI, settings_quick_settings_webui, while the constant
     * speaks of a button.
     */
    public static final String SETTING_QUICK_SETTING_BUTTON = "settings_quick_settings_webui";


    //MQTT Settings
    public static final String SETTING_MQTT_CLIENT = "setting_mqtt_client";
    public static final String SETTING_MQTT_DISCOVERY_KEY = "setting_mqtt_discovery_key";

    //Connection details
    public static final String SETTING_INTERNAL_SERVER_IP = "setting_server_internal_ip";
    public static final String SETTING_EXTERNAL_SERVER_IP = "setting_server_external_ip";
    /**
     * Unlike the two IP keys above it, this text has no setting prefix: server_wifi_network_key.
     */
    public static final String SETTING_SERVER_WIFI_NETWORK_KEY = "server_wifi_network_key";

    //preferences
    public static final String SETTING_TABS_BOTTOM    = "settings_show_tabs_bottom";
    /**
     * Text says card items, settings_horizontal_card_items, not stack items;
     * SETTING_COLUMNS_NUMBER below likewise maps to setting_cards_columns.
     */
    public static final String SETTING_HORIZONTAL_STACK_ITEMS    = "settings_horizontal_card_items";
    public static final String SETTING_FORCE_VERTICAL = "settings_force_vertical";
    public static final String SETTING_COLUMNS_NUMBER = "setting_cards_columns";
    public static final String SETTING_SETTINGS_PASSWORD = "setting_settings_password";
    public static final String SETTING_PUSH_NOTIFICATION_VIBRATE = "setting_notification_enable_vibrate";
    public static final String SETTING_PUSH_NOTIFICATION_LIGHT  = "setting_notification_enable_lights";

    //Device Settings
    public static final String SETTING_DEVICETRACK = "setting_device_tracker";
    public static final String SETTING_TRACKER_POSITION = "setting_tracker_position";
    /**
     * The period key's text says time: setting_tracker_time.
     */
    public static final String SETTING_TRACKER_PERIOD = "setting_tracker_time";
    /**
     * The constant name says SETTINGS, but its text is setting_phone_name.
     */
    public static final String SETTINGS_PHONE_NAME       = "setting_phone_name";
    public static final String SETTING_TRACKER_TYPE       = "setting_tracker_type";

    //Security Section
    public static final String SETTING_HA_SERVERS           = "setting_home_assistant_servers";
    /**
     * These four server keys share the ha_server_ prefix; the external one puts external before
     * key in its text, ha_server_external_key, while its constant puts it after.
     */
    public static final String SETTING_SERVER_KEY           = "ha_server_key";
    public static final String SETTING_SERVER_KEY_EXTERNAL  = "ha_server_external_key";
    public static final String SETTING_SERVER_PASSWORD_KEY  = "ha_server_password_key";
    public static final String SETTING_SERVER_TEMPORARY_KEY = "ha_server_temporary_key";

    //Theme Settings
    public static final String SETTING_THEME            = "setting_theme";
    public static final String SETTING_APP_LANGUAGE     = "setting_app_language";

    //Intent Extras
    public static final String EXTRA_TITLE          = "extra_title";
    /**
     * The text includes item, extra_item_text_size, which the constant name omits.
     */
    public static final String EXTRA_TEXT_SIZE      = "extra_item_text_size";
    public static final String EXTRA_ITEM_NAME      = "extra_item_name";
    public static final String EXTRA_ITEM_VALUE      = "extra_item_value";
    public static final String EXTRA_ITEM_ID        = "extra_item_id";
    public static final String EXTRA_ENTITY_ID      = "extra_entity_id";
    public static final String EXTRA_IMAGE_NAME     = "extra_image_name";
    public static final String EXTRA_FRAGMENT_ID    = "extra_fragment_id";
    /**
     * The text ends in url, extra_image_url, while the constant says LINK.
     */
    public static final String EXTRA_IMAGE_LINK     = "extra_image_url";


    //Third Party App
    public static final String ADMOB_AD_ID = "ADMOB_APP_ID_PLACEHOLDER";
}
