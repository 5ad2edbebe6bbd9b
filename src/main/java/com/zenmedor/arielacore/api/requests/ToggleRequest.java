/*
 * Builds service calls in the entity's own domain. Every constructor funnels into the (Entity,
 * String) one, and three of them then add one data key.
 */
package com.zenmedor.arielacore.api.requests;

import com.zenmedor.arielacore.api.results.Entity;

import org.json.JSONArray;

public class ToggleRequest extends ServiceRequest {

    public ToggleRequest(Entity entity, boolean turnOn) {
        this(entity, getToggleService(entity, turnOn));
    }

    public ToggleRequest(Entity entity, String service) {
        super(entity.getDomain(), service, entity.id);
    }

    /**
     * Goes through the boolean path, so for a lock entity the service is lock, not turn_on.
     */
    public ToggleRequest(Entity entity, int brightness) {
        this(entity, true);
        data.put("brightness", brightness);
    }

    public ToggleRequest(Entity entity, int red, int green, int blue) {
        this(entity, "turn_on");
        // Sends the colour as a three-element JSON array, so (255, 0, 0) becomes [255, 0, 0].
        data.put("rgb_color", new JSONArray().put(red).put(green).put(blue));
    }

    public ToggleRequest(Entity entity, String serviceOption, String key, String value) {
        this(entity, serviceOption);
        data.put(key, value);
    }

    /**
     * Only the lock domain maps to lock or unlock; every other domain uses turn_on or turn_off.
     */
    private static String getToggleService(Entity entity, boolean shouldTurnOn) {
        String domain = entity.getDomain();
        switch (domain) {
            case "lock":
                return shouldTurnOn ? "lock" : "unlock";
            default:
                return shouldTurnOn ? "turn_on" : "turn_off";
        }
    }
}
