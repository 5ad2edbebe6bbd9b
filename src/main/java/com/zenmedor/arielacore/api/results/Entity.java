/*
 * Models one entity state as read by Ason, with entity_id mapped to id and attributes kept as a
 * raw Ason object. The domain and name come from splitting id on dots, and applyType and most is*
 * checks branch on the domain. state starts null and is read through getCurrentState, which maps
 * null to an empty string. attributes must be set before isHidden or getFriendlyName is called,
 * since neither guards against null.
 */
package com.zenmedor.arielacore.api.results;

import android.text.TextUtils;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonIgnore;
import com.afollestad.ason.AsonName;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.common.Utils;

import java.util.Locale;

@SuppressWarnings("unused")
public class Entity implements Comparable<Entity> {

    private static final String TAG = Utils.makeTAG(Entity.class);

    @AsonName(name = "entity_id")
    public String id;
    public String last_updated;
    public String last_changed;
    public Ason attributes;

    /**
     * Not serialized; stays BASE until applyType sets it from the domain.
     */
    @AsonIgnore
    public EntityType type = EntityType.BASE;

    /**
     * Null until updateState runs; getCurrentState returns an empty string for it, while toString
     * prints null.
     */
    private String state = null;

    /**
     * Upper-cases the first letter of each space-separated word longer than one character, using
     * Locale.US so the device locale cannot change the result. For example, "living room" gives
     * "Living Room", a lone "a" stays lowercase, and null becomes an empty string.
     */
    private static String capitalize(String text) {
        text = text != null ? text.trim() : "";
        String[] words = text.split(" ");
        StringBuilder stringBuilder = new StringBuilder("");
        for (String word : words) {
            if (word.length() > 1) {
                word = word.substring(0, 1).toUpperCase(Locale.US) + word.substring(1);
            }
            stringBuilder.append(word);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString().trim();
    }

    @Override
    public String toString() {
        // Produces text like [SWITCH] light.kitchen: on attributes = {...}, with null attributes
        // printed as nothing.
        return String.format("[%1$s] %2$s: %3$s", type, id, state)
                + " attributes = "
                + (attributes != null ? attributes.toString() : "");
    }

    /**
     * Returns the hidden attribute, or false when it is absent or reading it as a boolean throws
     * ClassCastException, which is logged.
     */
    public boolean isHidden() {
        try {
            if (attributes.has("hidden")) {
                return attributes.getBool("hidden");
            }
        } catch (ClassCastException cce) {
            Log.e(TAG, "isHidden: exception = " + cce.toString());
        }

        return false;
    }

    /**
     * Takes friendly_name, then name, then the second dot-separated part of id, and turns
     * underscores into spaces before capitalizing. With no name attributes, light.kitchen_lamp
     * yields Kitchen Lamp. An exception while capitalizing returns the raw id.
     */
    public String getFriendlyName() {
        String friendlyName = attributes.has("friendly_name") ? attributes.getString("friendly_name") : (attributes.has("name") ? attributes.getString("name") : null);
        if (friendlyName == null) {
            friendlyName = getName();
        }
        if (TextUtils.isEmpty(friendlyName)) {
            return "";
        }
        try {
            return capitalize(friendlyName.replace("_", " "));
        } catch (Exception exception) {
            Log.e(TAG, "getFriendlyName: exception = " + exception.toString());
            return id;
        }
    }

    /**
     * Entities with no order attribute, or order -1, sort before ordered ones. Two ordered
     * entities sort ascending, so 2 comes before 5 since 2 - 5 = -3. Otherwise both need
     * friendly_name for a case-insensitive comparison, else the ids are compared ignoring case. If
     * other has null attributes this entity sorts after it, and any exception is logged and yields
     * 0.
     */
    @Override
    public int compareTo(Entity other) {
        try {
            if (other.attributes == null) {
                return +1;
            } else {
                int order = attributes.getInt("order", -1);
                int orderOther = other.attributes.getInt("order", -1);

                if ((order != -1) && (orderOther == -1)) {
                    return +1;
                }

                if ((order == -1) && (orderOther != -1)) {
                    return -1;
                }

                if (order != -1) {
                    return attributes.getInt("order") - other.attributes.getInt("order");
                }
                if (attributes.has("friendly_name") && (other.attributes.has("friendly_name"))) {
                    return attributes.getString("friendly_name").compareToIgnoreCase(other.attributes.getString("friendly_name"));
                }
                return id.compareToIgnoreCase(other.id);
            }
        } catch (Exception exception) {
            Log.e(TAG, "compareTo: exception = " + exception.toString());
            return 0;
        }
    }

    /**
     * Returns the text before the first dot, such as light for light.kitchen; an id without a dot
     * is returned whole.
     */
    public String getDomain() {
        return id.split("\\.")[0];
    }

    /**
     * An id with no text after its first dot makes this throw ArrayIndexOutOfBoundsException.
     */
    public String getName() {
        return id.split("\\.")[1];
    }

    /**
     * Must be called explicitly to move type off BASE. Any domain not listed here, such as zone,
     * becomes TEXT, and several domains share one type, so lock and fan both become SWITCH.
     */
    public void applyType() {
        // primary rendering type derived from the entity's domain
        switch (getDomain()) {
            case "cover":
                type = EntityType.COVER;
                break;
            case "light":
            case "switch":
            case "input_boolean":
            case "lock":
            case "fan":
            case "automation":
                type = EntityType.SWITCH;
                break;
            case "sensor":
            case "binary_sensor":
            case "zwave":
            case "device_tracker":
            case "person":
            case "sun":
            case "plant":
            case "input_datetime":
            case "variable":
            case "counter":
            case "alarm_control_panel":
                type = EntityType.SENSOR;
                break;
            case "media_player":
                type = EntityType.MEDIA_PLAYER;
                break;
            case "camera":
                type = EntityType.CAMERA;
                break;
            case "climate":
            case "water_heater":
                type = EntityType.CLIMATE;
                break;
            case "scene":
            case "script":
                type = EntityType.SCENE;
                break;
            case "group":
                type = EntityType.GROUP;
                break;
            case "slider-entity-row":
                type = EntityType.SLIDER_ENTITY_ROW;
                break;
            case "battery-entity":
                type = EntityType.BATTERY_ENTITY;
                break;
            case "weather":
                type = EntityType.WEATHER;
                break;
            case "vacuum":
                type = EntityType.VACUUM;
                break;
            case "input_select":
                type = EntityType.INPUT_SELECT;
                break;
            case "input_number":
                type = EntityType.INPUT_NUMBER;
                break;
            case "input_text":
                type = EntityType.INPUT_TEXT;
                break;
            case "timer":
                type = EntityType.TIMER;
                break;
            default:
                type = EntityType.TEXT;
                break;
        }
    }

    public boolean isWeather() {
        return "weather".equals(getDomain());
    }

    public boolean isWaterHeater() {
        return "water_heater".equals(getDomain());
    }

    public boolean isAlarmPanel() {
        return "alarm_control_panel".equals(getDomain());
    }

    public boolean isMediaPlayer() {
        return "media_player".equals(getDomain());
    }

    public boolean isAutomation() {
        return "automation".equals(getDomain());
    }

    public boolean isScript() {
        return "script".equals(getDomain());
    }

    public boolean isScene() {
        return "scene".equals(getDomain());
    }

    public boolean isZone() {
        return "zone".equals(getDomain());
    }

    public boolean isCamera() {
        return "camera".equals(getDomain());
    }

    public boolean isGroup() {
        return "group".equals(getDomain());
    }

    public boolean isInputDateTime() {
        return "input_datetime".equals(getDomain());
    }

    public boolean isVacuum() {
        return "vacuum".equals(getDomain());
    }

    public boolean isLight() {
        return "light".equals(getDomain());
    }

    public boolean isDeviceTracker() {
        if ("device_tracker".equals(getDomain())) {
            return true;
        }

        //Other domains count as device trackers when their state is one of the usual device tracker states.
        return getCurrentState().equals("home") || getCurrentState().equals("not_home");
    }

    public boolean isPerson() {
        return "person".equals(getDomain());
    }

    public boolean isBinarySensor() {
        return ("binary_sensor".equals(getDomain()));
    }

    /**
     * Covers both binary_sensor and sensor, so every binary sensor also counts as a sensor.
     */
    public boolean isSensor() {
        return isBinarySensor() || ("sensor".equals(getDomain()));
    }

    /**
     * Stores the state, turning null into an empty string so later string comparisons always see a
     * non-null value.
     */
    public void updateState(String state) {
        this.state = state;
        if (TextUtils.isEmpty(this.state)) {
            this.state = "";
        }
    }

    public String getCurrentState() {
        if (TextUtils.isEmpty(state)) {
            return "";
        }

        return state;
    }

    /**
     * A non-empty entity_picture gives false. Otherwise the result is true only for an icon
     * starting with mdi:, such as mdi:lamp. An empty icon, or any exception such as null
     * attributes, gives false.
     */
    public boolean hasDefaultIcon() {
        try {
            String iconName = attributes.getString("icon");
            String picture = attributes.getString("entity_picture");
            if (!TextUtils.isEmpty(picture)) // entity_picture present. this cannot be a default icon
                return false;

            if (!TextUtils.isEmpty(iconName)) {
                return iconName.startsWith("mdi:");
            }
        } catch (Exception exception) {
            Log.e(TAG, "hasDefaultIcon: exception = " + exception.toString());
        }

        return false;
    }
}
