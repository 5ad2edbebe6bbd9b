/*
 * Ason object seeded with entity_id only when the given id is non-empty; null or empty leaves it
 * empty.
 */
package com.zenmedor.arielacore.api.requests;

import android.text.TextUtils;

import com.afollestad.ason.Ason;

public class ServiceData extends Ason {
    public ServiceData(String entityId) {
        if (!TextUtils.isEmpty(entityId)) {
            this.put("entity_id", entityId);
        }
    }
}
