/*
 * Holds a request outcome: id, type, success flag, untyped result and an Ason error object.
 */
package com.zenmedor.arielacore.api.results;

import com.afollestad.ason.Ason;

@SuppressWarnings("unused")
public class RequestResult {

    public int id;
    public String type;
    public boolean success;
    public Object result;
    public Ason error;
}
