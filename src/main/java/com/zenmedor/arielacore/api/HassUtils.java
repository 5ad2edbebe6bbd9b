/*
 * Turns server state data and dashboard card configuration into Entity objects grouped for
 * display. extractEntitiesFromStateResult fills a shared id-to-Entity map.
 * updateEntityFromEventResult later patches entries of that map in place, and the grouping methods
 * read from it. The group path (extractGroupsName, extractGroups, extractGroupEntities) and the
 * card path (getViewByPosition, extractLovelaceGroups, extractLovelaceEntities,
 * getEntitiesFromCard) each fill a list owned by the caller with (header entity, member entities)
 * pairs. applyDefaultIcon and the battery helpers pick an "mdi:" icon name from the domain, device
 * class and state, and the JSON getters read optional values with defaults.
 * retrieveEntityConfiguration fetches one entity's customisation over HTTP and passes the parsed
 * JSON to a callback on the main thread.
 */
package com.zenmedor.arielacore.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.api.results.EventData;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HassUtils {

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = Utils.makeTAG(HassUtils.class);
    
    /**
     * Card type strings as they appear in a card's "type" field. extractLovelaceEntities switches
     * on them, and several of them are written back under "lovelace_card_type". The prefix
     * "custom:" matters on its own, because the final keep test in extractLovelaceEntities accepts
     * any type that starts with it, even when the card produced no rows.
     */
    public static final String LOVELACE_CARD_SENSOR = "sensor";
    public static final String LOVELACE_CARD_ENTITIES = "entities";
    public static final String LOVELACE_CARD_THERMOSTAT = "thermostat";
    public static final String LOVELACE_CARD_GLANCE = "glance";
    public static final String LOVELACE_CARD_SHOPPING_LIST = "shopping-list";
    public static final String LOVELACE_CARD_LIGHT = "light";
    public static final String LOVELACE_HORIZONTAL_STACK = "horizontal-stack";
    public static final String LOVELACE_WEATHER_FORECAST = "weather-forecast";
    public static final String LOVELACE_CUSTOM_WEATHER_CARD = "custom:weather-card";
    public static final String LOVELACE_BATTERY_ENTITY_ROW = "custom:battery-entity";
    public static final String LOVELACE_SLIDER_ENTITY_ROW = "custom:slider-entity-row";
    public static final String LOVELACE_PLANT_STATUS = "plant-status";
    public static final String LOVELACE_BIG_NUMBER_CARD = "custom:bignumber-card";
    public static final String LOVELACE_ENTITY_FILTER = "entity-filter";
    public static final String LOVELACE_XIAOMI_VACUUM = "custom:xiaomi-vacuum-card";
    public static final String LOVELACE_VERTICAL_STACK_IN_CARD = "custom:vertical-stack-in-card";
    public static final String LOVELACE_HISTORY_GRAPH = "history-graph";
    public static final String LOVELACE_LIGHT_ENTITY_CARD = "custom:light-entity-card";
    public static final String LOVELACE_CONDITIONAL = "conditional";
    public static final String LOVELACE_PICTURE = "picture";
    public static final String LOVELACE_MAP = "map";
    public static final String LOVELACE_ROKU_CARD = "custom:roku-card";
    public static final String LOVELACE_THERMOSTATAT_CARD = "custom:thermostat-card";
    public static final String LOVELACE_IFRAME = "iframe";
    public static final String LOVELACE_PICTURE_ELEMENTS = "picture-elements";
    public static final String LOVELACE_PICTURE_GLANCE = "picture-glance";
    public static final String LOVELACE_ALARM_PANEL = "alarm-panel";
    public static final String LOVELACE_MEDIA_CONTROL = "media-control";
    public static final String LOVELACE_PICTURE_ENTITY = "picture-entity";
    public static final String LOVELACE_MARKDOWN = "markdown";
    public static final String LOVELACE_GAUGE = "gauge";
    public static final String LOVELACE_ENTITY_BUTTON = "entity-button";

    /**
     * Rebuilds the whole map from one state result. It returns false and leaves the map untouched
     * when inp is null or is not an array. Otherwise it clears the map and refills it from the
     * array, so ids missing from the new result disappear. Each element must be an Ason object,
     * because it is cast before deserialisation. When two elements share an id, the later one
     * overwrites the earlier one. For example, an array of three states with distinct ids leaves
     * exactly three map entries.
     */
    public static boolean extractEntitiesFromStateResult(Object inp, Map<String, Entity> entities)
    {
        if (inp != null && inp.getClass().isArray()) {
            // The clear happens before any element is read, so a failure partway through leaves
            // only the elements stored so far.
            entities.clear();
            for (Object ens : (Object[])inp) {
                Entity entity = Ason.deserialize((Ason)ens, Entity.class);
                // applyType runs on every freshly deserialised entity before it is stored, so
                // every map value has passed through it.
                entity.applyType();
                entities.put(entity.id, entity);
            }
            return true;
        }
        return false;
    }


    /**
     * Applies one state-change event to the entity already held in the map, patching that same
     * object instead of replacing it, so every list that references it sees the new values. It
     * returns the patched entity. It returns null when data is null or the id is not in the map.
     * When the event has no new_state, it returns the existing map entry unchanged. Ids missing
     * from the map are never added here, so new entities only arrive through
     * extractEntitiesFromStateResult.
     */
    public static Entity updateEntityFromEventResult(EventData data, Map<String, Entity> dataList)
    {
        Entity res = null;
        if (data != null) {
            Entity newEntity = data.new_state;
            res = dataList.get(data.entity_id);
            if (res != null && newEntity != null) {
                res.updateState(newEntity.getCurrentState());
                // Timestamps are overwritten only when the event carries a non-empty value, so a
                // partial event keeps the earlier times.
                if (!TextUtils.isEmpty(newEntity.last_changed))
                    res.last_changed = newEntity.last_changed;
                if (!TextUtils.isEmpty(newEntity.last_updated))
                    res.last_updated = newEntity.last_updated;
                // Attributes are merged key by key. Keys in the event overwrite existing ones, and
                // keys absent from the event are kept, so nothing is ever removed. For example,
                // old {a:1, b:2} merged with new {b:3} gives {a:1, b:3}.
                if (newEntity.attributes != null) {
                    JSONObject obj = newEntity.attributes.toStockJson();
                    if (obj != null) {
                        Iterator<String> keys = obj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                // A key that fails to copy is reported and skipped, and the
                                // remaining keys are still merged.
                                res.attributes.put(key, obj.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the state string that stands for "on" or "off" for the given entity. SWITCH and
     * GROUP types give "locked"/"unlocked" when getDomain() is "lock" and "on"/"off" otherwise.
     * The binary_sensor domain also gives "on"/"off". Every other entity gets an empty string. For
     * example, a SWITCH-typed lock with on=true yields "locked".
     */
    public static String getOnState(Entity entity, boolean on)
    {
        if (entity.type == EntityType.SWITCH || entity.type == EntityType.GROUP) {
            if (entity.getDomain().equals("lock")) {
                return on ? "locked" : "unlocked";
            } else {
                return on ? "on" : "off";
            }
        } else if ("binary_sensor".equals(entity.getDomain())) {
            return on ? "on" : "off";
        } else
            return "";
    }

    /**
     * Chooses a binary sensor icon from the "device_class" attribute and from whether the state is
     * off. A missing device_class is treated as "default", which lands in the default branch. A
     * null entity or null attributes logs an error and returns the initial checkbox icon.
     */
    private static String getBinarySensorIcon(Entity e)
    {
        String res = "mdi:checkbox-marked-circle";

        if (e != null && e.attributes != null) {

            // Only the exact state "off" counts as off. Any other value, including an unknown or
            // unavailable state, selects the "on" icon of its pair.
            boolean isOff = e.getCurrentState().equals("off");

            String devClass = "default";

            if (e.attributes.has("device_class"))
                devClass = e.attributes.getString("device_class");

            if (Utils.DEBUG)
                Log.d(TAG, "getBinarySensorIcon: binary sensor detect, dev class = " + devClass);

            switch (devClass) {

                case "motion":
                    res = isOff ? "mdi:walk" : "mdi:run";
                    break;

                case "connectivity":
                    res = isOff ? "mdi:server-network-off" : "mdi:server-network";
                    break;

                case "heat":
                    res = isOff ? "mdi:thermometer" : "mdi:fire";
                    break;

                case "light":
                    res = isOff ? "mdi:brightness-5" : "mdi:brightness-7";
                    break;

                case "moisture":
                    res = isOff ? "mdi:water-off" : "mdi:water";
                    break;

                case "opening":
                    res = isOff ? "mdi:square" : "mdi:square-outline";
                    break;

                case "battery":
                    res = isOff ? "mdi:battery" : "mdi:battery-outline";
                    break;

                case "sound":
                    res = isOff ? "mdi:music-note-off" : "mdi:music-note";
                    break;

                case "vibration":
                    res = isOff ? "mdi:crop-portrait" : "mdi:vibrate";
                    break;

                // Five device classes share one pair: a shield when off and an alert when on.
                case "gas":
                case "power":
                case "safety":
                case "problem":
                case "smoke":
                    res = isOff ? "mdi:shield-check" : "mdi:alert";
                    break;

                case "plug":
                    res = isOff ? "mdi:power-plug-off" : "mdi:power-plug";
                    break;

                case "window":
                    res = isOff ? "mdi:window-closed" : "mdi:window-open";
                    break;

                case "door":
                    res = isOff ? "mdi:door-closed" : "mdi:door-open";
                    break;

                case "garage_door":
                    res = isOff ? "mdi:garage" : "mdi:garage-open";
                    break;

                case "lock":
                    res = isOff ? "mdi:lock" : "mdi:lock-open";
                    break;

                case "cold":
                    // The condition is negated here, but the outcome keeps the same pattern as the
                    // other cases: on gives the snowflake and off gives the thermometer.
                    res = !isOff ? "mdi:snowflake" : "mdi:thermometer";
                    break;

                case "occupancy":
                case "presence":
                    res = isOff ? "mdi:home-outline" : "mdi:home";
                    break;

                default:
                    res = isOff ? "mdi:radiobox-blank" : "mdi:checkbox-marked-circle";
                    break;
            }

        } else {
            Log.e(TAG, "getBinarySensorIcon: null or empty attributes");
        }

        return res;
    }

    /**
     * Writes a default "icon" attribute for an entity that has neither an icon nor an entity
     * picture. The checks run in a fixed order: the "Sensors" id, then weather, then the domain
     * switch. Each earlier match returns before the later ones run. An unrecognised domain leaves
     * handledIcon null, so no icon is written and the attributes stay as they were.
     */
    public static void applyDefaultIcon(Entity entity)
    {

        // A non-empty icon or entity_picture wins, so values supplied by the server or set from
        // card config are never overwritten here.
        if (entity.attributes != null && (!TextUtils.isEmpty(entity.attributes.get("icon")) ||
                        !TextUtils.isEmpty(entity.attributes.get("entity_picture")))) {
            Log.e(TAG, "applyDefaultIcon: already have icon or entity picture. Entity = " + entity.toString() + " icon = " + entity.attributes.getString("icon") +
            " picture = " + entity.attributes.getString("entity_picture"));
            return;

        } else {

            String handledIcon = null;
            // handle special case
            if ("Sensors".equals(entity.id)) {
                // The entity whose id is exactly "Sensors" gets the group icon and skips the
                // domain handling below.
                entity.attributes.put("icon", "mdi:google-circles-communities");
                return;
            }

            // Weather icons come from the "condition" of the first forecast entry, not from the
            // entity's current state.
            if (entity.isWeather()) {

                String condition ="";
                try {
                    // Without a "forecast" attribute, condition stays empty, the array parse on
                    // the next line throws, and the exception is logged, so no icon is set.
                    if (entity.attributes.has("forecast"))
                        condition = entity.attributes.get("forecast").toString();
                    JSONArray forecasts = new JSONArray(condition);
                    condition = forecasts.getJSONObject(0).get("condition").toString();
                    // Any condition not listed, "cloudy" included, gets the cloudy icon.
                    switch (condition) {

                        case "sunny":
                            handledIcon = "mdi:weather-sunny";
                            break;

                        case "partlycloudy":
                            handledIcon = "mdi:weather-partly-cloudy";
                            break;

                        case "pouring":
                            handledIcon = "mdi:weather-pouring";
                            break;

                        case "clear-night":
                            handledIcon = "mdi:weather-night";
                            break;

                        case "cloudy":
                        default:
                            handledIcon = "mdi:weather-cloudy";
                            break;
                    }
                    entity.attributes.put("icon", handledIcon);
                } catch (JSONException e) {
                    Log.e(TAG, "exception = " + e.toString());
                }
                // Weather entities return here even when parsing failed, so they never reach the
                // domain switch.
                return;
            }

            String domain = entity.getDomain();
            switch (domain) {

                case "alert":
                    handledIcon = "mdi:alert";
                    break;

                case "zwave":

                    // Z-Wave nodes are chosen by their working state. Only dead, sleeping and
                    // initializing have their own icons, and every other state shows the generic
                    // z-wave icon.
                    String zWorkingState = entity.getCurrentState();
                    switch (zWorkingState) {

                        case "dead":
                            handledIcon = "mdi:emoticon-dead";
                            break;

                        case "sleeping":
                            handledIcon = "mdi:sleep";
                            break;

                        case "initializing":
                            handledIcon = "mdi:timer-sand";
                            break;

                        default:
                            handledIcon = "mdi:z-wave";
                            break;
                    }
                    break;

                case "device_tracker":
                case "person":
                    handledIcon = "mdi:account";
                    break;

                case "automation":
                    handledIcon = "mdi:playlist-play";
                    break;

                case "binary_sensor":
                    handledIcon = getBinarySensorIcon(entity);
                    break;

                case "calendar":
                    handledIcon = "mdi:calendar";
                    break;

                case "camera":
                    handledIcon = "mdi:video";
                    break;

                case "climate":
                    handledIcon = "mdi:thermostat";
                    break;

                case "configurator":
                    handledIcon = "mdi:settings";
                    break;

                case "conversation":
                    handledIcon = "mdi:text-to-speech";
                    break;

                case "cover":

                    // The open icon is used only for the exact state "open". States such as
                    // "opening" or "closed" show the closed variant.
                    boolean isOpen =
                                    entity.getCurrentState() != null && entity.getCurrentState().equals("open");
                    String kind = "";
                    if (entity.attributes.has("device_class"))
                        kind = entity.attributes.getString("device_class");
                    // Only the device class "garage" gives garage icons. Every other cover,
                    // including one with no device_class, gets window icons.
                    boolean isDoor = kind.equals("garage");
                    if (isDoor) {

                        if (isOpen)
                            handledIcon = "mdi:garage-open";
                        else
                            handledIcon = "mdi:garage";

                    } else {

                        if (isOpen)
                            handledIcon = "mdi:window-open";
                        else
                            handledIcon = "mdi:window-closed";

                    }
                    break;

                case "fan":
                    handledIcon = "mdi:fan";
                    break;

                case "group":
                    handledIcon = "mdi:google-circles-communities";
                    break;

                case "homeassistant":
                    handledIcon = "mdi:home";
                    break;

                case "image_processing":
                    handledIcon = "mdi:image-filter-frames";
                    break;

                case "input_boolean":
                    handledIcon = "mdi:drawing";
                    break;

                case "timer":
                    handledIcon = "mdi:timer";
                    break;

                case "variable":
                case "counter":
                    handledIcon = "mdi:bookmark";
                    break;

                case "input_datetime":
                    // Both flags are read. Neither set gives an empty string, which the final
                    // isEmpty check treats as "no icon", so nothing is written.
                    boolean hasDate = entity.attributes.getBool("has_date");
                    boolean hasTime = entity.attributes.getBool("has_time");
                    if (hasDate && hasTime)
                        handledIcon = "mdi:calendar-clock";
                    else if (hasDate)
                        handledIcon = "mdi:calendar";
                    else if (hasTime)
                        handledIcon = "mdi:clock";
                    else
                        handledIcon = "";
                    break;

                case "input_select":
                    handledIcon = "mdi:format-list-bulleted";
                    break;

                case "input_text":
                    handledIcon = "mdi:textbox";
                    break;

                case "input_number":
                case "input_slider":
                    handledIcon = "mdi:ray-vertex";
                    break;

                case "light":
                    handledIcon = "mdi:lightbulb";
                    break;

                case "lock":
                    // Only the exact state "unlocked" shows the open lock. Every other state,
                    // including an unknown one, shows the closed lock.
                    boolean isUnlocked =
                            entity.getCurrentState() != null && entity.getCurrentState().equals("unlocked");
                    if (isUnlocked)
                        handledIcon = "mdi:lock-open";
                    else
                        handledIcon="mdi:lock";
                    break;

                case "mailbox":
                    handledIcon = "mdi:mailbox";
                    break;

                case "media_player":
                    // Any non-null state other than "off" and "idle" counts as playing. For
                    // example, "paused" still gets the connected cast icon.
                    boolean isPlaying = entity.getCurrentState() != null &&
                            !entity.getCurrentState().equals("off") &&
                            !entity.getCurrentState().equals("idle");
                    if (isPlaying)
                        handledIcon = "mdi:cast-connected";
                    else
                        handledIcon ="mdi:cast";
                    break;

                case "notify":
                case "alarm_control_panel":
                    // notify and alarm_control_panel share one case label, so this test splits
                    // them again.
                    if (domain.equals("notify"))
                        handledIcon = "mdi:comment-alert";
                    else {
                        String aWorkingState = entity.getCurrentState();
                        // Alarm panels are chosen by state. Any state not listed, such as
                        // "armed_away", falls back to the plain bell.
                        switch (aWorkingState) {

                            case "armed_night":
                                handledIcon = "mdi:bell-sleep";
                                break;

                            case "disarmed":
                                handledIcon = "mdi:bell-outline";
                                break;

                            case "triggered":
                                handledIcon = "mdi:bell-ring";
                                break;

                            case "armed_home":
                                handledIcon = "mdi:bell-plus";
                                break;

                            default:
                                handledIcon = "mdi:bell";
                                break;

                        }
                    }
                    break;

                case "plant":
                    handledIcon = "mdi:flower";
                    break;

                case "proximity":
                    handledIcon = "mdi:apple-safari";
                    break;

                case "remote":
                    handledIcon = "mdi:remote";
                    break;

                case "scene":
                    handledIcon = "mdi:google-pages";
                    break;

                case "script":
                    handledIcon = "mdi:file-document";
                    break;

                case "sensor":
                    // Sensors are chosen by device_class. A missing device_class is treated as
                    // empty and gets the default eye icon.
                    String kindSensor = "";
                    if (entity.attributes.has("device_class"))
                        kindSensor = entity.attributes.getString("device_class");
                    switch (kindSensor) {

                        case "battery":
                            try {
                                // The state must parse as a whole number. For example, "85" gives
                                // getBatteryMDI(85), which is "mdi:battery-90". A state like
                                // "85.5" or "unknown" throws, is logged, and falls back to
                                // getBatteryMDI(100), the full battery icon.
                                int battery = Integer.valueOf(entity.getCurrentState());
                                handledIcon = getBatteryMDI(battery);

                            } catch (Exception e) {
                                Log.e(TAG, "applyDefaultIcon: exception = " + e.toString());
                                handledIcon = getBatteryMDI(100);
                            }
                            break;

                        case "humidity":
                            handledIcon = "mdi:water-percent";
                            break;

                        case "illuminance":
                            handledIcon = "mdi:brightness-5";
                            break;

                        case "pressure":
                            handledIcon = "mdi:gauge";
                            break;

                        case "temperature":
                            handledIcon = "mdi:thermometer";
                            break;

                        default:
                            handledIcon = "mdi:eye";
                            break;

                    }
                    break;


                case "simple_alarm":
                    handledIcon = "mdi:bell";
                    break;

                case "sun":
                    handledIcon = "mdi:white-balance-sunny";
                    break;

                case "switch":
                    handledIcon = "mdi:flash";
                    break;

                case "updater":
                    handledIcon = "mdi:cloud-upload";
                    break;

                case "vacuum":
                    handledIcon = "mdi:robot-vacuum";
                    break;

                case "water_heater":
                    handledIcon = "mdi:thermometer";
                    break;

                case "weblink":
                    handledIcon = "mdi:open-in-new";
                    break;
            }


            // A null or empty choice (an unknown domain, or an input_datetime with neither flag)
            // writes nothing.
            if (!TextUtils.isEmpty(handledIcon)) {
                entity.attributes.put("icon", handledIcon);
            }
        }
    }

    /**
     * Appends view names to names from the group entities in the map. A group counts as a view
     * when its id is exactly "group.default_view" or when its "view" attribute reads true. The
     * stored name is the id without its "group." prefix. The list is not cleared first, and names
     * already present are not added again. After the loop, "default_view" is always at index 0,
     * whether or not a matching group was found.
     */
    public static void extractGroupsName(Map<String, Entity> groupsCollection, List<String> names)
    {
        for (Entity entity : groupsCollection.values()) {

            // Null values and entities for which isGroup() is false are ignored.
            if (entity == null || !entity.isGroup()

                    )
                continue;

            if ("group.default_view".equals(entity.id)) {
                // substring(6) drops the six characters of "group.", so "group.default_view"
                // becomes "default_view".
                String id = entity.id.substring(6);
                if (!names.contains(id)) {
                    names.add(id);
                }
            } else {

                // Groups without a "view" attribute are skipped before getBool is called.
                if (entity.attributes == null || !entity.attributes.has("view"))
                    continue;

                try {
                    // A "view" value that cannot be read as a boolean throws, is logged, and that
                    // group is skipped.
                    if (entity.attributes.getBool("view")) {
                        String id = entity.id.substring(6);
                        if (!names.contains(id)) {
                            names.add(id);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "extractGroupsName: exception = " + e.toString());
                }

            }
        }

        // check if default_views exist or add it manually
        if (!names.contains("default_view")) {
            // No default view was found, so the name is inserted at the front anyway, giving the
            // list a fixed first entry.
            names.add(0, "default_view");
        } else {
            // An existing entry is moved to the front by removing its first occurrence and
            // inserting it again at index 0.
            names.remove("default_view");
            names.add(0, "default_view");
        }
    }

    /**
     * Returns the view object at position in the "views" array of mainObject. It returns null when
     * "views" is missing, when position is negative or past the end, or when that element is not
     * an object. The loop only matches index == position, so with three views, position 3 gives
     * null instead of an exception.
     */
    public static JSONObject getViewByPosition(int position, JSONObject mainObject) {

        try {

            JSONArray arr = mainObject.getJSONArray("views");
            for (int i = 0; i < arr.length(); i++) {
                if (i == position) {
                    return arr.getJSONObject(i);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getViewByPosition: exception = " + e.toString());
        }

        return null;

    }

    /**
     * Reads key as a string and returns "" on a null object, an empty key, a missing key, or a
     * read error. org.json's getString coerces non-string values, so a nested array or object
     * comes back as its JSON text. Callers such as getEntitiesFromCard and the entity-filter
     * branch parse that text back into JSON.
     */
    public static String getStringFromJSON(JSONObject obj, String key)
    {
        String res = "";
        if (obj == null || TextUtils.isEmpty(key)) {
            Log.e(TAG, "getStringFromJSON: null json or empty name");
        } else {

            try {
                // A missing key returns "" quietly. Only a null object or an empty key is logged
                // as an error.
                if (!obj.has(key))
                    return res;

                res = obj.getString(key);
            } catch (JSONException e) {
                Log.e(TAG, "getStringFromJSON: exception = " + e.toString());
            }
        }

        return res;

    }

    /**
     * Returns defValue whenever the plain getter returns "", so a key whose value is explicitly ""
     * also yields defValue. For example, {"tap_action": ""} with default "x" gives "x".
     */
    public static String getStringFromJSON(JSONObject obj, String key, String defValue)
    {
        String res = defValue;

        String ret = getStringFromJSON(obj, key);
        if (!TextUtils.isEmpty(ret)) {
            res = ret;
        }

        return res;
    }

    /**
     * Reads key as a boolean. It returns defValue when the object is null, the key is empty, the
     * key is missing, or the value cannot be coerced. org.json's getBoolean also accepts the
     * strings "true" and "false" in any letter case, so "TRUE" reads as true.
     */
    public static boolean getBoolFromJSON(JSONObject obj, String key, boolean defValue)
    {
        boolean res = defValue;
        if (obj == null || TextUtils.isEmpty(key)) {
            Log.e(TAG, "getBoolFromJSON: null json or empty name");
        } else {
            try {
                if (!obj.has(key))
                    return res;

                res = obj.getBoolean(key);
            } catch (JSONException e) {
                Log.e(TAG, "getBoolFromJSON: exception = " + e.toString());
            }
        }

        return res;

    }

    /**
     * Reads key as an int. It returns def when the object is null, the key is empty, the key is
     * missing, or the value cannot be coerced. org.json's getInt truncates fractional numbers and
     * also accepts numeric strings, so 4.7 or "4.7" gives 4.
     */
    public static int getIntFromJSON(JSONObject obj, String key, int def)
    {
        int res = def;
        if (obj == null || TextUtils.isEmpty(key)) {
            Log.e(TAG, "getIntFromJSON: null json or empty name");
        } else {
            try {
                if (!obj.has(key))
                    return res;

                res = obj.getInt(key);
            } catch (JSONException e) {
                Log.e(TAG, "getIntFromJSON: exception = " + e.toString());
            }
        }

        return res;

    }


    /**
     * Builds the rows of a card from its "entities" value. Plain string rows are looked up in
     * haEntities and returned as the same shared objects. Object rows either become synthetic
     * entities (battery row, slider row, weblink) or resolve through their "entity" key. Each
     * object row is then copied, so that per-card overrides such as name, icon and actions stay
     * off the shared map entry. Unknown ids are skipped. An exception ends the loop, and the rows
     * gathered so far are returned.
     */
    public static List<Entity> getEntitiesFromCard(Map<String, Entity> haEntities, JSONObject card) {

        List<Entity> res = new ArrayList<>();
        try {

            JSONArray arr = null;
            try {
                // The card may hold a real array or, as produced by getStringFromJSON, a string
                // containing array JSON. The fallback parses that string form.
                arr = card.getJSONArray("entities");
            } catch (Exception e2) {
                arr = new JSONArray(card.getString("entities"));
            }

            if (arr != null && arr.length() != 0) {

                for (int i = 0; i < arr.length(); i++) {

                    Object obj = arr.get(i);
                    // Elements that are neither strings nor objects, such as numbers, are silently
                    // ignored.
                    if (obj instanceof String) {
                        Entity e = haEntities.get(arr.getString(i));
                        if (e != null) {
                            res.add(e);
                        }

                    } else if (obj instanceof JSONObject) {
                        Entity entity = null;
                        JSONObject obj2 = (JSONObject) obj;
                        Log.e(TAG, "######################### tttt = " + obj2.toString());

                        // The custom row types are tested before the plain "entity" key because
                        // these rows carry "entity" as well. Swapping the order would resolve them
                        // to the referenced entity instead of a synthetic row.
                        if (obj2.has("type") && "custom:battery-entity".equals(obj2.getString("type"))) {
                            Entity entityBat = new Entity();
                            entityBat.attributes = new Ason();
                            // The synthetic id is "battery-entity." followed by the referenced id,
                            // for example "battery-entity.sensor.phone". No state is copied from
                            // the referenced entity, only the listed options.
                            entityBat.id = "battery-entity." + obj2.getString("entity");
                            if (obj2.has("entity"))
                                entityBat.attributes.put("entity", obj2.getString("entity"));
                            if (obj2.has("name"))
                                entityBat.attributes.put("name", obj2.getString("name"));
                            if (obj2.has("warning"))
                                entityBat.attributes.put("warning", obj2.getString("warning"));
                            if (obj2.has("critical"))
                                entityBat.attributes.put("critical", obj2.getString("critical"));
                            entityBat.applyType();
                            entity = entityBat;

                        } else if (obj2.has("type") && "custom:slider-entity-row".equals(obj2.getString("type"))) {

                            Entity entityBat = new Entity();
                            entityBat.attributes = new Ason();
                            // The slider row gets an id built the same way, "slider-entity-row."
                            // plus the referenced id. Its options are stored as strings for
                            // whoever reads them later.
                            entityBat.id = "slider-entity-row." + obj2.getString("entity");
                            if (obj2.has("toggle"))
                                entityBat.attributes.put("toggle", obj2.getString("toggle"));
                            if (obj2.has("hide_state"))
                                entityBat.attributes.put("hide_state", obj2.getString("hide_state"));
                            if (obj2.has("hide_when_off"))
                                entityBat.attributes.put("hide_when_off", obj2.getString("hide_when_off"));
                            if (obj2.has("min"))
                                entityBat.attributes.put("min", obj2.getString("min"));
                            if (obj2.has("max"))
                                entityBat.attributes.put("max", obj2.getString("max"));
                            if (obj2.has("step"))
                                entityBat.attributes.put("step", obj2.getString("step"));
                            if (obj2.has("attribute"))
                                entityBat.attributes.put("attribute", obj2.getString("attribute"));
                            if (obj2.has("entity"))
                                entityBat.attributes.put("entity", obj2.getString("entity"));
                            entityBat.applyType();
                            entity = entityBat;

                        } else if (obj2.has("entity")) {
                            // A plain object row resolves to the shared entity. An id not in the
                            // map gives null, and the row is dropped.
                            entity = haEntities.get(obj2.getString("entity"));
                        } else if (obj2.has("type") && "weblink".equals(obj2.getString("type"))) {

                            Entity entityBat = new Entity();
                            entityBat.attributes = new Ason();
                            // Weblink rows have no entity, so the id is made unique with the
                            // current time in milliseconds. Each parse therefore produces a new
                            // id.
                            entityBat.id = "sensor.weblink" + System.currentTimeMillis();

                            if (obj2.has("name"))
                                entityBat.attributes.put("friendly_name", obj2.getString("name"));
                            if (obj2.has("url"))
                                entityBat.attributes.put("url", obj2.getString("url"));
                            if (obj2.has("icon"))
                                entityBat.attributes.put("icon", obj2.getString("icon"));
                            entityBat.applyType();
                            entity = entityBat;
                            Log.e(TAG, "########################### entity = " + entity.toString());
                        }


                        if (entity != null) {

                            // The copy gets its own attributes, rebuilt from the JSON text of the
                            // source, so the writes below never touch the shared entity. The type
                            // is copied directly instead of being rederived.
                            Entity entityForCopy = new Entity();
                            entityForCopy.id = entity.id;
                            entityForCopy.type = entity.type;
                            entityForCopy.attributes = new Ason(entity.attributes.toString());
                            entityForCopy.updateState(entity.getCurrentState());

                            // Both action attributes are always written. They hold "" when the row
                            // does not define them.
                            entityForCopy.attributes.put("tap_action", HassUtils.getStringFromJSON(obj2, "tap_action"));
                            entityForCopy.attributes.put("hold_action", HassUtils.getStringFromJSON(obj2, "hold_action"));

                            // A row name is stored under both "friendly_name" and "name" as its
                            // raw JSON value, and "lovelace_name" marks that the name came from
                            // card config.
                            if (obj2.has("name")) {
                                Object ctName = obj2.get("name");
                                entityForCopy.attributes.put("lovelace_name", true);
                                entityForCopy.attributes.put("friendly_name", ctName);
                                entityForCopy.attributes.put("name", ctName);
                            }

                            if (obj2.has("icon")) {
                                entityForCopy.attributes.put("icon", HassUtils.getStringFromJSON(obj2, "icon"));
                                entityForCopy.attributes.put("lovelace_icon", true);
                            }

                            // Card-level show_state and show_name flags are copied onto every
                            // object-derived row of the card.
                            if (card.has("show_state"))
                                entityForCopy.attributes.put("show_state", card.get("show_state"));
                            if (card.has("show_name"))
                                entityForCopy.attributes.put("show_name", card.get("show_name"));

                            res.add(entityForCopy);

                        }

                    }


                }

            }

        } catch (Exception e) {
            Log.e(TAG, "getEntitiesFromCard  = " + e.toString());
        }

        return res;
    }


    /**
     * Parses the cards of a view or stack. For each card it builds a synthetic header entity
     * holding the card type and the type's settings, collects the card's rows, and appends a
     * (header, rows) pair to groupsCollection. A pair is added only when it has rows or when its
     * type can render from settings alone. A card that holds only nested "cards" is parsed by
     * recursion, so each child adds its own pair to the same list and the container itself adds
     * none.
     */
    public static void extractLovelaceEntities(Context mCtx,
                                               JSONObject main, Map<String, Entity> haEntities, List<Pair<Entity,
            List<Entity>>> groupsCollection, Entity parentEntity, List<Entity> parentCollection) throws JSONException {

        JSONArray mainArray = null;
        // Accepts either a "cards" array (a view or stack) or a single "card" object, which is
        // wrapped in a one-element array. This is the shape that the conditional branch below
        // stores under "parent". Neither key logs and returns with nothing added.
        if (main.has("cards")) {
            mainArray = main.getJSONArray("cards");
        } else if (main.has("card")) {
            mainArray = new JSONArray();
            Object cardObj = main.get("card");
            mainArray.put(cardObj);
        }
        if (mainArray == null) {
            Log.e(TAG, "extractLovelaceEntities: null cards");
            return;
        }

        for (int i = 0; i < mainArray.length(); i++) {

            Log.e(TAG, "LVLC ---------------------------------------------------------------");

            // A non-object entry throws JSONException out of this method, so the cards after it in
            // the same view are not parsed.
            JSONObject card = mainArray.getJSONObject(i);

            String type = HassUtils.getStringFromJSON(card, "type");
            // A card without a type is treated as an entities card.
            if (TextUtils.isEmpty(type))
                type = LOVELACE_CARD_ENTITIES;
            Log.e(TAG, "LVLC: ~~~~~~~~~~~~~~~ cardType = " + type);

            Entity group = new Entity();
            // Each parse gives the header a fresh random id, so the same card gets a different id
            // every time the view is rebuilt.
            group.id = "group." + new Random().nextInt();
            group.attributes = new Ason();
            group.applyType();

            group.attributes.put("friendly_name", HassUtils.getStringFromJSON(card, "title"));
            group.attributes.put("state_filter", getStringFromJSON(card, "state_filter"));

            // The stored type starts as the raw card type. Several cases below overwrite it so
            // that the card is shown as a type this code already handles: custom weather becomes
            // weather-forecast, custom thermostat becomes thermostat, and vertical-stack-in-card
            // and media-control become entities.
            group.attributes.put("lovelace_card_type", type);

            switch (type) {

                case LOVELACE_VERTICAL_STACK_IN_CARD:
                    // Only the stored attribute changes. The local type keeps the original value,
                    // so later checks such as entitiesList and the keep test still see the custom
                    // type.
                    group.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                    break;

                case LOVELACE_BIG_NUMBER_CARD:
                    group.attributes.put("title", HassUtils.getStringFromJSON(card, "title"));
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("min", HassUtils.getStringFromJSON(card, "min"));
                    group.attributes.put("max", HassUtils.getStringFromJSON(card, "max"));
                    group.attributes.put("from", HassUtils.getStringFromJSON(card, "from"));
                    break;

                case LOVELACE_LIGHT_ENTITY_CARD:
                    group.attributes.put("card_options", card.toString());
                    break;

                case LOVELACE_XIAOMI_VACUUM:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    group.attributes.put("image", HassUtils.getStringFromJSON(card, "image"));
                    group.attributes.put("buttons", HassUtils.getStringFromJSON(card, "buttons"));
                    group.attributes.put("labels", HassUtils.getStringFromJSON(card, "labels"));
                    break;

                case LOVELACE_HISTORY_GRAPH:
                    group.attributes.put("entities", HassUtils.getStringFromJSON(card, "entities"));
                    break;

                // For entity-filter, the title and type of the wrapped card are used when present,
                // and the filtering itself happens further down using "state_filter". Without a
                // wrapped card, it behaves as an entities card whose header toggle defaults to
                // false.
                case LOVELACE_ENTITY_FILTER:

                    if (card.has("card")) {
                        JSONObject filteredCard = card.getJSONObject("card");
                        if (filteredCard.has("title")) {
                            String oTitle = filteredCard.getString("title");
                            group.attributes.put("friendly_name", oTitle);
                        }
                        group.attributes.remove("lovelace_card_type");
                        if (filteredCard.has("type")) {
                            String oType = HassUtils.getStringFromJSON(filteredCard, "type");
                            group.attributes.put("lovelace_card_type", oType);
                        } else {
                            group.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                        }

                    } else {
                        group.attributes.remove("lovelace_card_type");
                        group.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                        group.attributes.put("show_header_toggle", getBoolFromJSON(card, "show_header_toggle", false));
                    }
                    break;


                case LOVELACE_SLIDER_ENTITY_ROW:
                case LOVELACE_CARD_SHOPPING_LIST:
                    // nothing to do
                    break;

                case LOVELACE_ROKU_CARD:

                    group.attributes.put("friendly_name", getStringFromJSON(card, "name"));
                    group.attributes.put("theme", getStringFromJSON(card, "theme"));
                    group.attributes.put("entity", getStringFromJSON(card, "entity"));
                    // The remote entity defaults to the card's main entity when "remote" is
                    // missing or empty.
                    String mRemote = getStringFromJSON(card, "remote");
                    if (TextUtils.isEmpty(mRemote))
                        mRemote = getStringFromJSON(card, "entity");
                    group.attributes.put("remote", mRemote);
                    group.attributes.put("power", getStringFromJSON(card, "power"));
                    group.attributes.put("volume_up", getStringFromJSON(card, "volume_up"));
                    group.attributes.put("volume_down", getStringFromJSON(card, "volume_down"));
                    group.attributes.put("volume_mute", getStringFromJSON(card, "volume_mute"));
                    group.attributes.put("up", getStringFromJSON(card, "up"));
                    group.attributes.put("down", getStringFromJSON(card, "down"));
                    group.attributes.put("left", getStringFromJSON(card, "left"));
                    group.attributes.put("right", getStringFromJSON(card, "right"));
                    group.attributes.put("home", getStringFromJSON(card, "home"));
                    group.attributes.put("info", getStringFromJSON(card, "info"));
                    group.attributes.put("back", getStringFromJSON(card, "back"));
                    group.attributes.put("select", getStringFromJSON(card, "select"));
                    group.attributes.put("reverse", getStringFromJSON(card, "reverse"));
                    group.attributes.put("play", getStringFromJSON(card, "play"));
                    group.attributes.put("forward", getStringFromJSON(card, "forward"));
                    group.attributes.put("apps", getStringFromJSON(card, "apps"));
                    break;

                case LOVELACE_CARD_GLANCE:
                    // Glance cards default to 4 columns, or use the value of getIntFromJSON, for
                    // example "columns": 3 gives 3.
                    group.attributes.put("columns", getIntFromJSON(card, "columns", 4));
                    break;

                case LOVELACE_CARD_ENTITIES:
                    // Entities cards show the header toggle unless the card sets it false.
                    // entity-filter above defaults to false instead.
                    group.attributes.put("show_header_toggle", getBoolFromJSON(card, "show_header_toggle", true));
                    break;

                case LOVELACE_CONDITIONAL:
                    // The nested card is wrapped as {"cards":[card]}, the shape the "cards" branch
                    // at the top of this method accepts. When "card" is missing, the stored parent
                    // is an empty object.
                    JSONObject parent = new JSONObject();
                    if (card.has("card"))
                        parent.put("cards", new JSONArray().put(card.getJSONObject("card")));
                    group.attributes.put("parent", parent);
                    if (card.has("conditions"))
                        group.attributes.put("conditions", card.getJSONArray("conditions"));
                    break;

                case LOVELACE_MAP:
                    group.attributes.put("title", HassUtils.getStringFromJSON(card, "title"));
                    group.attributes.put("entities", HassUtils.getStringFromJSON(card, "entities"));
                    break;

                case LOVELACE_PICTURE:
                    group.attributes.put("tap_action", HassUtils.getStringFromJSON(card, "tap_action"));
                    group.attributes.put("hold_action", HassUtils.getStringFromJSON(card, "hold_action"));
                    group.attributes.put("image", HassUtils.getStringFromJSON(card, "image"));

                    break;

                case LOVELACE_CUSTOM_WEATHER_CARD:
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("lovelace_card_type", LOVELACE_WEATHER_FORECAST);
                    break;

                case LOVELACE_WEATHER_FORECAST:
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    break;

                case LOVELACE_PICTURE_ELEMENTS:
                    group.attributes.put("entity_picture", HassUtils.getStringFromJSON(card, "image"));

                    group.attributes.put("elements", HassUtils.getStringFromJSON(card, "elements"));

                    break;

                case LOVELACE_PLANT_STATUS:

                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    break;

                case LOVELACE_THERMOSTATAT_CARD:
                case LOVELACE_CARD_THERMOSTAT:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    // A title, when present, replaces the name set just above.
                    if (card.has("title"))
                        group.attributes.put("name", HassUtils.getStringFromJSON(card, "title"));
                    group.attributes.put("lovelace_card_type", LOVELACE_CARD_THERMOSTAT);
                    break;

                case LOVELACE_HORIZONTAL_STACK:

                    // The child cards are kept as-is inside "parent" and are not parsed here.
                    // getJSONArray throws when "cards" is missing, which aborts the rest of this
                    // view.
                    parent = new JSONObject();
                    parent.put("cards", card.getJSONArray("cards"));
                    group.attributes.put("parent", parent);
                    break;

                case LOVELACE_ENTITY_BUTTON:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    group.attributes.put("icon", HassUtils.getStringFromJSON(card, "icon"));
                    group.attributes.put("tap_action", HassUtils.getStringFromJSON(card, "tap_action"));
                    group.attributes.put("hold_action", HassUtils.getStringFromJSON(card, "hold_action"));
                    break;

                case LOVELACE_CARD_SENSOR:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    group.attributes.put("icon", HassUtils.getStringFromJSON(card, "icon"));
                    group.attributes.put("unit", HassUtils.getStringFromJSON(card, "unit"));
                    group.attributes.put("graph", HassUtils.getStringFromJSON(card, "graph"));
                    break;

                case LOVELACE_CARD_LIGHT:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("friendly_name", HassUtils.getStringFromJSON(card, "name"));
                    break;

                case LOVELACE_ALARM_PANEL:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    String states = HassUtils.getStringFromJSON(card, "states");
                    group.attributes.put("states", HassUtils.getStringFromJSON(card, "states"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    break;

                case LOVELACE_MEDIA_CONTROL:
                    group.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                    break;

                case LOVELACE_IFRAME:
                    group.attributes.put("url", HassUtils.getStringFromJSON(card, "url"));
                    group.attributes.put("title", HassUtils.getStringFromJSON(card, "title"));
                    break;

                case LOVELACE_PICTURE_ENTITY:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("image", HassUtils.getStringFromJSON(card, "image"));
                    group.attributes.put("camera_image", HassUtils.getStringFromJSON(card, "camera_image"));
                    group.attributes.put("state_image", HassUtils.getStringFromJSON(card, "state_image"));
                    group.attributes.put("show_name", getBoolFromJSON(card, "show_name", true));
                    group.attributes.put("show_state", getBoolFromJSON(card, "show_state", true));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    // The explicit "" default gives the same result as the one-argument getter.
                    group.attributes.put("tap_action", HassUtils.getStringFromJSON(card, "tap_action", ""));
                    break;

                case LOVELACE_PICTURE_GLANCE:
                    group.attributes.put("title", HassUtils.getStringFromJSON(card, "title"));
                    group.attributes.put("navigation_path", HassUtils.getStringFromJSON(card, "navigation_path"));
                    group.attributes.put("image", HassUtils.getStringFromJSON(card, "image"));
                    group.attributes.put("state_image", HassUtils.getStringFromJSON(card, "state_image"));
                    group.attributes.put("camera_image", HassUtils.getStringFromJSON(card, "camera_image"));
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    break;

                case LOVELACE_MARKDOWN:
                    group.attributes.put("content", HassUtils.getStringFromJSON(card, "content"));
                    break;

                case LOVELACE_GAUGE:
                    group.attributes.put("entity", HassUtils.getStringFromJSON(card, "entity"));
                    group.attributes.put("name", HassUtils.getStringFromJSON(card, "name"));
                    group.attributes.put("min", HassUtils.getStringFromJSON(card, "min"));
                    group.attributes.put("max", HassUtils.getStringFromJSON(card, "max"));
                    group.attributes.put("unit_of_measurement", HassUtils.getStringFromJSON(card, "unit_of_measurement"));
                    break;

                default:

                    // Unknown types become an "unsupported" placeholder by default, with the raw
                    // type kept under "lovelace_card_unsupported". Setting the local type to
                    // "unsupported" lets the keep test below accept the card even without rows.
                    // With the setting off, the card is stored as an entities card but the local
                    // type stays unknown, so entitiesList stays null.
                    if (Utils.getSharedBooleanValue(mCtx, "settings_render_unsupported_cards", true)) {
                        group.attributes.put("lovelace_card_type", "unsupported");
                        group.attributes.put("lovelace_card_unsupported", type);
                        type = "unsupported";
                    } else {
                        group.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                    }

                    break;

            }

            // The id list "entities_list" is built only when the local type is exactly "entities".
            JSONArray entitiesList = null;

            if (type.equals(LOVELACE_CARD_ENTITIES))
                entitiesList = new JSONArray();

            List<Entity> entities = new ArrayList<>();
            Log.e(TAG, "LVLC: json = " + card.toString());

            // These types skip the generic row extraction. Plant status gets its rows below, and
            // the others keep their nested config in attributes.
            if (type.equals(LOVELACE_PLANT_STATUS) || type.equals(LOVELACE_PICTURE_ELEMENTS) || type.equals(LOVELACE_HORIZONTAL_STACK) ||
                    type.equals(LOVELACE_CONDITIONAL)) {
                // pass, we need to extract entities later
            } else if (card.has("entities")) {

                List<Entity> mainEntities = HassUtils.getEntitiesFromCard(haEntities, card);

                JSONArray filterJsonArray = null;
                // For entity-filter, "state_filter" is parsed as a JSON array of state strings. A
                // row is kept only when its current state equals one of them exactly. For example,
                // with ["on","playing"], a row in "on" is kept and a row in "off" is dropped.
                boolean isEntityFilter = LOVELACE_ENTITY_FILTER.equals(type);
                if (isEntityFilter)
                    filterJsonArray = new JSONArray(HassUtils.getStringFromJSON(card, "state_filter"));

                for (Entity entity : mainEntities) {

                    if (isEntityFilter && filterJsonArray != null) {
                        for (int ii = 0; ii < filterJsonArray.length(); ii++) {
                            if (filterJsonArray.getString(ii).equals(entity.getCurrentState())) {
                                if (entity != null) {
                                    entities.add(entity);
                                    if (entitiesList != null)
                                        entitiesList.put(entity.id);
                                }
                                break;
                            }
                        }
                    } else {
                        if (entity != null) {
                            entities.add(entity);
                            if (entitiesList != null)
                                entitiesList.put(entity.id);
                        }
                    }
                }

            } else if (card.has("entity")) {

                // A single-entity card is looked up by id. An unknown id is logged, and this
                // branch adds no row.
                String entName = card.getString("entity");
                Entity entity = null;
                if (haEntities.containsKey(entName)) {
                    entity = haEntities.get(entName);
                    Log.e(TAG, "LVLC: retrieved entity id = " + entName + " res = " + (entity != null));
                } else {
                    Log.e(TAG, "LVLC: failed to retrieve entity id = " + entName);
                }
                if (entity != null) {

                    // check if has icon or name change

                    String icon = "";
                    if (card.has("icon"))
                        icon = card.getString("icon");
                    String dName = "";
                    // A copy is made only when the card overrides the icon or the name. Otherwise
                    // the shared entity itself is added.
                    boolean isChanged = false;
                    if (!TextUtils.isEmpty(icon))
                        isChanged = true;
                    if (card.has("name"))
                        dName = card.getString("name");
                    if (!TextUtils.isEmpty(dName)) {
                        isChanged = true;
                    }

                    if (isChanged) {
                        Entity entityForCopy = new Entity();
                        entityForCopy.id = entName;
                        entityForCopy.type = entity.type;
                        entityForCopy.attributes = new Ason(entity.attributes.toString());
                        entityForCopy.updateState(entity.getCurrentState());

                        if (!TextUtils.isEmpty(dName))
                            entityForCopy.attributes.put("friendly_name", dName);

                        if (!TextUtils.isEmpty(icon))
                            entityForCopy.attributes.put("icon", icon);

                        // "lovelace_name" is set even when only the icon was overridden.
                        entityForCopy.attributes.put("lovelace_name", true);

                        entityForCopy.attributes.put("tap_action", HassUtils.getStringFromJSON(card, "tap_action"));
                        entityForCopy.attributes.put("hold_action", HassUtils.getStringFromJSON(card, "hold_action"));

                        entities.add(entityForCopy);
                        if (entitiesList != null)
                            entitiesList.put(entityForCopy.id);
                        Log.e(TAG, "LVLC: added entity id changed");
                    } else {

                        // Without overrides, the tap and hold actions are written into the shared
                        // map entity. They are therefore visible to every other list that holds it
                        // and are replaced by the next card that writes them.
                        entity.attributes.put("tap_action", HassUtils.getStringFromJSON(card, "tap_action"));
                        entity.attributes.put("hold_action", HassUtils.getStringFromJSON(card, "hold_action"));


                        entities.add(entity);
                        if (entitiesList != null)
                            entitiesList.put(entity.id);
                        Log.e(TAG, "LVLC: added entity id");
                    }
                }
            } else if (card.has("cards")) {

                Log.e(TAG, "LVLC #############################  pass");
                // Cards that only nest other cards are handled by recursion, and continue skips
                // adding a pair for the container. For example, a "vertical-stack" card reaches
                // the default case and then this branch, and each of its children is added on its
                // own.
                extractLovelaceEntities(mCtx, card, haEntities, groupsCollection, group, entities);
                continue;
            }

            // Plant rows are the plant's linked sensors, read from its "sensors" attribute in a
            // fixed order: moisture, battery, temperature, brightness, conductivity. Each sensor
            // gets plant_min_value and plant_max_value from the card or from a default. For
            // example, no min_moisture or max_moisture gives 20 and 60. These values are written
            // onto the shared sensor entities.
            if (type.equals(LOVELACE_PLANT_STATUS)) {

                try {

                    String entityName = getStringFromJSON(card, "entity");

                    Entity pRes = haEntities.get(entityName);
                    if (pRes != null) {

                        // Any failure while reading the sensor map is caught below and logged, and
                        // the rows added before it are kept.
                        JSONObject sensorObj = pRes.attributes.getJsonObject("sensors").toStockJson();
                        if (sensorObj != null) {

                            if (sensorObj.has("moisture")) {
                                Entity moistureE = haEntities.get(sensorObj.getString("moisture"));
                                if (moistureE != null) {
                                    moistureE.attributes.put("plant_min_value", getIntFromJSON(card, "min_moisture", 20));
                                    moistureE.attributes.put("plant_max_value", getIntFromJSON(card, "max_moisture", 60));
                                    entities.add(moistureE);
                                }
                            }

                            if (sensorObj.has("battery")) {
                                Entity batteryE = haEntities.get(sensorObj.getString("battery"));
                                if (batteryE != null) {
                                    batteryE.attributes.put("plant_min_value", getIntFromJSON(card, "min_battery", 20));
                                    // The battery maximum is fixed at 101, with no card option to
                                    // change it.
                                    batteryE.attributes.put("plant_max_value", 101);
                                    entities.add(batteryE);
                                }
                            }

                            if (sensorObj.has("temperature")) {
                                Entity tempE = haEntities.get(sensorObj.getString("temperature"));
                                if (tempE != null) {
                                    tempE.attributes.put("plant_min_value", getIntFromJSON(card, "min_temperature", -200));
                                    tempE.attributes.put("plant_max_value", 1000);
                                    entities.add(tempE);
                                }
                            }

                            if (sensorObj.has("brightness")) {
                                Entity brightnessE = haEntities.get(sensorObj.getString("brightness"));
                                if (brightnessE != null) {
                                    brightnessE.attributes.put("plant_min_value", getIntFromJSON(card, "min_brightness", -200));
                                    brightnessE.attributes.put("plant_max_value", getIntFromJSON(card, "max_brightness", 20000));
                                    entities.add(brightnessE);
                                }
                            }

                            if (sensorObj.has("conductivity")) {
                                Entity conductivityE = haEntities.get(sensorObj.getString("conductivity"));
                                if (conductivityE != null) {
                                    conductivityE.attributes.put("plant_min_value", getIntFromJSON(card, "min_conductivity", 500));
                                    conductivityE.attributes.put("plant_max_value", getIntFromJSON(card, "max_conductivity", 3000));
                                    entities.add(conductivityE);
                                }
                            }

                        }


                    }
                } catch (Exception e) {
                    Log.e(TAG, "extractLovelaceEntities: exception = " + e.toString());
                }
            }

            // The ids gathered above are stored on the header as a JSON array under
            // "entities_list".
            if (entitiesList != null)
                group.attributes.put("entities_list", entitiesList);

            // The card is kept when it has rows or when its local type renders from settings
            // alone. For example, a markdown card with no rows is kept, but a glance card whose
            // entities all failed to resolve is dropped.
            if (!entities.isEmpty() || type.equals(LOVELACE_MARKDOWN) || type.equals("unsupported") || type.startsWith("custom:") ||
                    type.equals(LOVELACE_HORIZONTAL_STACK) || type.equals(LOVELACE_PLANT_STATUS) || type.equals(LOVELACE_CONDITIONAL) ||

                    type.equals(LOVELACE_PICTURE) || type.equals(LOVELACE_MAP) || type.equals(LOVELACE_ROKU_CARD) ||
                    type.equals(LOVELACE_CARD_LIGHT) || type.equals(LOVELACE_IFRAME) || type.equals(LOVELACE_PICTURE_ELEMENTS) ||
                    type.equals(LOVELACE_PICTURE_GLANCE) || type.equals(LOVELACE_ALARM_PANEL) || type.equals(LOVELACE_CARD_SENSOR) ||
                    type.equals(LOVELACE_CARD_SHOPPING_LIST)

                    ) {
                groupsCollection.add(new Pair<>(group, entities));
            }
        }
    }

    /**
     * Fills groups (cleared first) with one pair per group entity, with the members listed in its
     * "entity_id" attribute and resolved through the map. The first call runs with force false. If
     * that yields nothing, it repeats once with force true. showAll also adds a single-entry pair
     * for each visible entity for which isMediaPlayer() is true. Finally the pairs are ordered by
     * comparing their header entities.
     */
    public static void extractGroups(String groupName, Map<String, Entity> groupsCollection,
                                     List<Pair<Entity, List<Entity>>> groups, boolean force, boolean showAll) {

        groups.clear();

        for (Entity entity : groupsCollection.values()) {

            // This test only applies to entities for which isHidden() is true. A hidden entity is
            // skipped unless force is set and its name is longer than five characters and starts
            // with "all_". In that case it is kept and renamed. For example, "all_lights" becomes
            // "Lights", because charAt(4) is the first character after "all_".
            if ((showAll || TextUtils.isEmpty(groupName) || entity.getName().toLowerCase().equals(groupName.toLowerCase()))
                    && entity.isHidden()) {
                if (!force || entity.getName().length() <= 5 || !entity.getName().startsWith("all_"))
                    continue;

                String myName = Character.toUpperCase(entity.getName().charAt(4)) + entity.getName().substring(5);
                entity.attributes.put("friendly_name", myName);
            }

            // In forced show-all mode, names longer than five characters that do not start with
            // "all_" are filtered further. A weather entity gets its own single-entry pair under a
            // synthetic header. Any other entity for which isGroup() is false, or that is hidden,
            // is skipped.
            if (showAll && force && entity.getName().length() > 5 && !entity.getName().startsWith("all_")) {


                if (entity.isWeather()) {
                    Entity group = new Entity();
                    group.id = "group.weather" + entity.id;
                    group.attributes = new Ason();
                    group.applyType();
                    group.attributes.put("");

                    List<Entity> entitiesFs = new ArrayList<>();
                    entitiesFs.add(entity);
                    groups.add(new Pair<>(group, entitiesFs));

                } else if (!entity.isGroup() || entity.isHidden())
                    continue;
            }

            // Entities without an "entity_id" list contribute nothing. Ids in the list that are
            // absent from the map are skipped.
            List<String> els = entity.attributes.getList("entity_id", String.class);
            if (els == null)
                continue;
            List<Entity> entities = new ArrayList<>();

            for (String el : els) {
                Entity entityS = groupsCollection.get(el);
                if (entityS == null)
                    continue;
                if (!entityS.isHidden()) {
                    // A visible member group is retyped in the shared map entry: SWITCH when it
                    // has no "control" attribute, TEXT otherwise.
                    if (entityS.type == EntityType.GROUP) {
                        // update group
                        entityS.type = entityS.attributes.getString("control") == null ? EntityType.SWITCH : EntityType.TEXT;
                    }
                    // For a header in the media_player domain, each visible member triggers a
                    // single-entry pair built from the header itself instead of a row.
                    if ("media_player".equals(entity.getDomain())) {
                        if (!entity.isHidden())
                            createMediaPlayerGroup(groups, entity);
                    } else {
                        // A member listed twice is added only once, as judged by contains().
                        if (!entities.contains(entityS)) {
                            entities.add(entityS);
                        }
                    }
                }
            }

            if (!entities.isEmpty()) {
                groups.add(new Pair<>(entity, entities));
            }
        }

        // The retry passes force true, so it can happen at most once, and it clears groups again
        // before filling them.
        if (groups.isEmpty() && !force) {
            extractGroups(groupName, groupsCollection, groups, true, showAll);
            return;
        }

        // Media players are collected first and their pairs are appended afterwards, following the
        // pairs built above.
        if (showAll) {
            List<Entity> entitiesFs = new ArrayList<>();
            for (Entity entity : groupsCollection.values()) {
                if (entity.isMediaPlayer() && !entity.isHidden())
                    entitiesFs.add(entity);
            }
            for (Entity entity : entitiesFs) {
                createMediaPlayerGroup(groups, entity);
            }
        }

        try {
            // sort groups
            Collections.sort(groups, (o1, o2) -> {
                return o1.first.compareTo(o2.first);
            });
        } catch (Exception e) {
            Log.e(TAG, "extractGroups: exception while sorting");
        }
    }

    /**
     * Wraps one entity in its own pair under a synthetic header with an empty friendly name. Its
     * id is "group.player" plus the entity id, for example "group.playermedia_player.tv".
     */
    private static void createMediaPlayerGroup(List<Pair<Entity, List<Entity>>> groups, Entity entity) {
        Entity group = new Entity();
        group.id = "group.player" + entity.id;
        group.attributes = new Ason();
        group.attributes.put("friendly_name", "");
        group.applyType();
        group.attributes.put("");

        List<Entity> entities = new ArrayList<>();
        entities.add(entity);
        groups.add(new Pair<>(group, entities));
    }

    /**
     * Removes the badge at position from the "badges" array directly inside json, changing that
     * object in place. groupNumber appears only in the debug log, so json must already be the
     * object that holds "badges". Without a "badges" key, it logs and returns.
     */
    public static void removeBadgeFromLovelaceConfig(int groupNumber, JSONObject json, int position) {

        if (Utils.DEBUG)
            Log.d(TAG, "removeBadgeFromLovelaceConfig: group position = " + groupNumber);

        if (!json.has("badges")) {
            Log.e(TAG, "removeBadgeFromLovelaceConfig: no badges");
            return;
        } else {
            try {
                JSONArray badges = json.getJSONArray("badges");

                if (Utils.DEBUG)
                    Log.d(TAG, "removeBadgeFromLovelaceConfig: badges size before delete = " + badges.length());

                // JSONArray.remove exists only from API 19, so on older devices the array is left
                // unchanged. On Android, an out-of-range position removes nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    badges.remove(position);

                if (Utils.DEBUG)
                    Log.d(TAG, "removeBadgeFromLovelaceConfig: badges size after delete = " + badges.length());

            } catch (JSONException e) {
                Log.e(TAG, "removeBadgeFromLovelaceConfig: exception = " + e.toString());
            }
        }
    }

    /**
     * Lists the entity ids of the badges of the view at groupNumber. String badges are taken as
     * they are, object badges contribute their "entity" value when present, and other values are
     * ignored. It returns an empty list when the view or its "badges" array is missing. A read
     * error is logged, and the ids collected up to that point are returned.
     */
    public static List<String> getViewLovelaceBadges(int groupNumber, JSONObject mJson) {

        if (Utils.DEBUG)
            Log.d(TAG, "getViewLovelaceBadges: group position = " + groupNumber);

        List<String> badges = new ArrayList<>();

        JSONObject view = HassUtils.getViewByPosition(groupNumber, mJson);
        if (view == null) {
            Log.e(TAG, "getViewLovelaceBadges: failed to extract group = " + groupNumber);
            return badges;
        }

        // check if has badges
        if (!view.has("badges")) {
            return badges;
        }
        JSONArray badgesArr;
        try {
            badgesArr = view.getJSONArray("badges");

            for (int b = 0; b < badgesArr.length(); b++) {
                Object badge = badgesArr.get(b);
                if (badge instanceof String) {
                    badges.add(badgesArr.getString(b));
                } else if (badge instanceof JSONObject) {
                    // The badge object is rebuilt from its JSON text before its "entity" value is
                    // read.
                    JSONObject badgeObj = new JSONObject(String.valueOf(badge));
                    if (badgeObj.has("entity")) {
                        badges.add(badgeObj.getString("entity"));
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "getViewLovelaceBadges: exception = " + e.toString());
        }

        return badges;
    }

    /**
     * Fills groups with the card pairs of one view. A null config returns before groups is
     * cleared, so the list keeps its old contents. A missing view returns with groups empty. An
     * exception during parsing is logged, and the pairs added before the failing card are kept.
     */
    public static void extractLovelaceGroups(Context ctx, int groupNumber, Map<String, Entity> haEntities,
                                             List<Pair<Entity, List<Entity>>> groups, JSONObject json) {

        if (json == null) {
            Log.e(TAG, "extractLovelaceGroups: null json config");
            return;
        }
        groups.clear();
        Log.e(TAG, "LVLC: --> gn = " + groupNumber + " json = " + json.toString());

        JSONObject view = HassUtils.getViewByPosition(groupNumber, json);
        if (view == null) {
            Log.e(TAG, "LVLC: extractLovelaceGroups: failed to extract groups");
            return;
        }

        try {
            HassUtils.extractLovelaceEntities(ctx, view, haEntities, groups, null, null);
        } catch (Exception e) {
            Log.e(TAG, "LVLC: extractLovelaceGroups: exception = " + e.toString());
        }

    }


    /**
     * Adds pairs for one named group, looked up as "group." plus the lowercased name. Plain
     * members form one pair under the group itself. Each member that is itself a group forms its
     * own pair, with that sub-group's members one level deep. groups is not cleared first, and a
     * pair equal to one already present is not added again. A missing group leaves groups
     * unchanged, except for "default_view", which falls back to a forced, show-all extractGroups.
     */
    public static void extractGroupEntities(String groupName, Map<String, Entity> groupsCollection,
                                            List<Pair<Entity, List<Entity>>> groups) {

        Entity entity = groupsCollection.get("group." + groupName.toLowerCase());
        if (entity == null) {

            if ("default_view".equals(groupName)) {
                extractGroups(groupName, groupsCollection, groups, true, true);
            }
            return;
        }
        List<String> els = entity.attributes.getList("entity_id", String.class);
        if (els == null)
            return;

        List<Entity> entities = new ArrayList<>();
        List<Entity> subGroups = new ArrayList<>();
        for (String el : els) {
            Entity entityS = groupsCollection.get(el);
            // Null, unknown and hidden members are skipped. Non-group members are added once each.
            if (entityS == null || entityS.isHidden())
                continue;

            if (entityS.type != EntityType.GROUP) {
                if (!entities.contains(entityS))
                    entities.add(entityS);
            } else {
                subGroups.add(entityS);
            }

        }

        if (!entities.isEmpty()) {
            Pair<Entity, List<Entity>> childGroup = new Pair<>(entity, entities);
            // android.util.Pair compares both the header and the member list, so only an identical
            // pair is treated as a duplicate.
            if (!groups.contains(childGroup))
                groups.add(childGroup);
        }

        for (Entity gEntity : subGroups) {

            els = gEntity.attributes.getList("entity_id", String.class);
            if (els == null)
                return;

            List<Entity> gEntities = new ArrayList<>();
            for (String el : els) {
                Entity gEntityS = groupsCollection.get(el);
                // Members of a sub-group are resolved the same way: unknown and hidden ones are
                // skipped, and each is added once.
                if (gEntityS == null || gEntityS.isHidden())
                    continue;

                if (!gEntities.contains(gEntityS))
                    gEntities.add(gEntityS);
            }
            if (!gEntities.isEmpty()) {
                Pair<Entity, List<Entity>> childGroup = new Pair<>(gEntity, gEntities);

                if (!groups.contains(childGroup)) {
                    groups.add(childGroup);
                }
            }
        }

        // sort group
        Collections.sort(groups, (o1, o2) -> {
            return o1.first.compareTo(o2.first);
        });

    }


    /**
     * Receives the parsed configuration of one entity. retrieveEntityConfiguration invokes it on
     * the main thread.
     */
    public interface IReceiveEntityInfo {
        void onReceiveEntityInfo(JSONObject resp);
    }


    /**
     * Starts an asynchronous GET for one entity's customisation and returns at once. The callback
     * runs only when a response body parses as a JSON object, and the HTTP status is not checked.
     * Network failures and non-JSON bodies are logged, and the callback is not called. A null
     * callback or an empty server URL returns before any request is made. The stored password is
     * sent as "x-ha-access" or as a Bearer token, depending on the "has_server_token_access"
     * setting.
     */
    public static void retrieveEntityConfiguration(Context ctx, String entityId, IReceiveEntityInfo callback) {

        if (callback == null) {
            Log.e(TAG, "retrieveEntityConfiguration: null callback");
            return;
        }

        boolean serverToken = Utils.getSharedBooleanValue(ctx, "has_server_token_access", false);
        String haUrl = Utils.getServerURL(ctx);
        if (TextUtils.isEmpty(haUrl)) {
            Log.e(TAG, "retrieveEntityConfiguration: null or empty URL");
            return;
        }
        String url = haUrl + "/api/config/customize/config/" + entityId;
        if (Utils.DEBUG)
            Log.d(TAG, "retrieveEntityConfiguration: url = " + url);
        OkHttpClient client = ApiHTTPClient.getHTTPClient(ctx);
        Request.Builder builder = new Request.Builder().url(url).get();
        String password = Utils.getSharedStringValue(ctx, "ha_server_password_key", "");
        if (!serverToken) {
            builder.addHeader("x-ha-access", password);
        } else {
            builder.addHeader("Authorization", "Bearer " + password);
        }
        try {
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "retrieveEntityConfiguration: failure = " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // The body is read to the end on OkHttp's callback thread, in chunks of up to
                    // 8192 bytes.
                    InputStream is = response.body().byteStream();
                    StringBuilder sb = new StringBuilder();
                    byte[] buf = new byte[8192];
                    int r;
                    while ((r = is.read(buf)) != -1) {
                        sb.append(new String(buf, 0, r));
                    }
                    is.close();
                    final String message = sb.toString();
                    if (Utils.DEBUG)
                        Log.d(TAG, "onResponse: message = " + message);
                    // Parsing and the callback are posted to the main looper, so the callback runs
                    // on the main thread. A parse error there is logged and the callback is
                    // skipped.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            JSONObject obj = new JSONObject(message);
                            callback.onReceiveEntityInfo(obj);
                        } catch (JSONException e) {
                            Log.e(TAG, "retrieveEntityConfiguration: json ex = " + e.toString());
                        }
                    });

                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or queuing the call, not failures reported
            // later through onFailure.
            Log.e(TAG, "retrieveEntityConfiguration: ex = " + e.toString());
        }
    }

    /**
     * Maps a battery percentage to an icon in steps of ten. 0 to 10 gives "mdi:battery-10", 11 to
     * 20 gives "mdi:battery-20", and so on up to 81 to 90, which gives "mdi:battery-90". Anything
     * above 90, and any negative value, gives "mdi:battery". For example, 85 gives
     * "mdi:battery-90", and 100 or -1 gives "mdi:battery".
     */
    public static String getBatteryMDI(int value) {

        if (value >= 0 && value <= 10)
            return "mdi:battery-10";
        if (value > 10 && value <= 20)
            return "mdi:battery-20";
        if (value > 20 && value <= 30)
            return "mdi:battery-30";
        if (value > 30 && value <= 40)
            return "mdi:battery-40";
        if (value > 40 && value <= 50)
            return "mdi:battery-50";
        if (value > 50 && value <= 60)
            return "mdi:battery-60";
        if (value > 60 && value <= 70)
            return "mdi:battery-70";
        if (value > 70 && value <= 80)
            return "mdi:battery-80";
        if (value > 80 && value <= 90)
            return "mdi:battery-90";
        return "mdi:battery";
    }

    /**
     * Same steps of ten as getBatteryMDI but with charging icons. For example, 45 gives
     * "mdi:battery-charging-50". Values above 90, and negative values, return "mdi:battery".
     */
    public static String getBatteryMDICharging(int value) {

        if (value >= 0 && value <= 10)
            return "mdi:battery-charging-10";
        if (value > 10 && value <= 20)
            return "mdi:battery-charging-20";
        if (value > 20 && value <= 30)
            return "mdi:battery-charging-30";
        if (value > 30 && value <= 40)
            return "mdi:battery-charging-40";
        if (value > 40 && value <= 50)
            return "mdi:battery-charging-50";
        if (value > 50 && value <= 60)
            return "mdi:battery-charging-60";
        if (value > 60 && value <= 70)
            return "mdi:battery-charging-70";
        if (value > 70 && value <= 80)
            return "mdi:battery-charging-80";
        if (value > 80 && value <= 90)
            return "mdi:battery-charging-90";
        return "mdi:battery";
    }
}
