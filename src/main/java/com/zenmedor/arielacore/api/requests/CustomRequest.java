/*
 * Builds a request with no fields of its own, carrying only the caller-supplied type.
 */
package com.zenmedor.arielacore.api.requests;

public class CustomRequest extends HassRequest {

    public CustomRequest(String type) {
        super(type);
    }
}
