package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.Ason;

/**
 * Base of every request: the fields of the whole class chain, type included, make up the JSON
 * message.
 */
public class HassRequest {

    protected String type;

    public HassRequest(String type) {
        this.type = type;
    }

    /**
     * Returns a new Ason on every call, so the sender can add its own "id".
     */
    public Ason toAson() {
        return Ason.serialize(this);
    }
}
