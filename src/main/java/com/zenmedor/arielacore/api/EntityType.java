package com.zenmedor.arielacore.api;

/**
 * Rendering type of an entity, derived from its domain (see Entity.applyType()). The ordinal is
 * used as the list view type.
 */
public enum EntityType {
    BASE,
    TEXT,
    SWITCH,
    SENSOR,
    COVER,
    MEDIA_PLAYER,
    CAMERA,
    CLIMATE,
    SCENE,
    GROUP,
    SLIDER_ENTITY_ROW,
    BATTERY_ENTITY,
    WEATHER,
    DARK_SKY,
    VACUUM,
    INPUT_SELECT,
    INPUT_NUMBER,
    INPUT_TEXT,
    TIMER
}
