/*
 * Public-field holder for one event: id, event type, origin, firing time and EventData payload.
 */
package com.zenmedor.arielacore.api.results;

@SuppressWarnings("unused")
public class Event {

    public String origin;
    public String time_fired;
    public int id;
    public EventData data;
    public String event_type;
}
