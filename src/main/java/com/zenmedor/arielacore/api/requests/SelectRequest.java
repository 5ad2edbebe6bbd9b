/*
 * Calls select_option in the entity's own domain, such as input_select, sending the chosen value
 * under the option key.
 */
package com.zenmedor.arielacore.api.requests;

import com.zenmedor.arielacore.api.results.Entity;

public class SelectRequest extends ServiceRequest {

    public SelectRequest(Entity entity, String newOption) {
        super(entity.getDomain(), "select_option", entity.id);
        data.put("option", newOption);
    }
}
