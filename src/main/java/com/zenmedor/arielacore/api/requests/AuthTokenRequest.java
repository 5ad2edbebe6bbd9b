/*
 * Builds an auth request like AuthRequest, but the secret is serialized under the access_token key
 * instead.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;

public class AuthTokenRequest extends HassRequest {

    @AsonName(name = "access_token")
    protected final String password;

    public AuthTokenRequest(String password) {
        super("auth");
        this.password = password;
    }
}
