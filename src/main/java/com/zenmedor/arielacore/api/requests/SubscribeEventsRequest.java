/*
 * Builds a subscribe_events request carrying the given event type in its event_type field.
 */
package com.zenmedor.arielacore.api.requests;

public class SubscribeEventsRequest extends HassRequest {

    final protected String event_type;

    public SubscribeEventsRequest(String event_type) {
        super("subscribe_events");
        this.event_type = event_type;
    }
}
