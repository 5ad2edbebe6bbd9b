/*
 * Builds a get_states request, which carries no fields beyond its type.
 */
package com.zenmedor.arielacore.api.requests;

public class StatesRequest extends HassRequest {

    public StatesRequest() {
        super("get_states");
    }
}
