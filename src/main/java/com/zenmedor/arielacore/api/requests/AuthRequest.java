/*
 * Builds an auth request whose password field is serialized under the api_password key.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;

public class AuthRequest extends HassRequest {

    @AsonName(name = "api_password")
    protected final String password;

    public AuthRequest(String password) {
        super("auth");
        this.password = password;
    }
}
