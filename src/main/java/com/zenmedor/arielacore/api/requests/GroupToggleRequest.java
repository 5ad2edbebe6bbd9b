/*
 * Builds a call_service request that uses the homeassistant domain's turn_on or turn_off for any
 * entity, with the entity id placed in service_data.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;
import com.zenmedor.arielacore.api.results.Entity;

public class GroupToggleRequest extends HassRequest {

    final protected String domain;
    final protected String service;

    @AsonName(name = "service_data")
    final protected ServiceData data;

    public GroupToggleRequest(Entity entity, boolean turnOn) {
        super("call_service");
        this.domain = "homeassistant";
        this.service = turnOn ? "turn_on" : "turn_off";
        // An empty entity id leaves service_data as an empty object.
        this.data = new ServiceData(entity.id);
    }
}
