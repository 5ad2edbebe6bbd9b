/*
 * Pairs a numeric id and type string with the Event it carries.
 */
package com.zenmedor.arielacore.api.results;

@SuppressWarnings("unused")
public class EventResult {

    public int id;
    public String type;
    public Event event;
}
