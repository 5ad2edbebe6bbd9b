/*
 * Holds an entity id together with its new_state and old_state as Entity objects.
 */
package com.zenmedor.arielacore.api.results;

@SuppressWarnings("unused")
public class EventData {

    public String entity_id;
    public Entity new_state;
    public Entity old_state;
}
