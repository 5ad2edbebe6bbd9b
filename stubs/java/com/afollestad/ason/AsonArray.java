// Stands in for the Ason library (com.afollestad.ason): a JSON array, backed by the platform org.json.JSONArray.
package com.afollestad.ason;

import org.json.JSONArray;

public class AsonArray<T> {

    private final JSONArray array;

    AsonArray(JSONArray array) {
        this.array = array;
    }

    /** The live backing array, not a copy. */
    public JSONArray toStockJson() {
        return array;
    }

    public int size() {
        return array.length();
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
