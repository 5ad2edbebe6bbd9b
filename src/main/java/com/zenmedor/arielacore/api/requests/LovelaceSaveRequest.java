/*
 * Builds a lovelace/config/save request carrying the given JSON as its config field; AsonIgnore
 * keeps the TAG constant out of serialization.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonIgnore;
import com.zenmedor.arielacore.common.Utils;

import org.json.JSONObject;

public class LovelaceSaveRequest extends HassRequest {

    @AsonIgnore
    private final static String TAG = Utils.makeTAG(LovelaceSaveRequest.class);

    protected JSONObject config;

    public LovelaceSaveRequest(JSONObject config) {
        super("");

        type = "lovelace/config/save";
        this.config = config;

    }
}
