/*
 * Requests a long-lived access token. Field initializers run after super, so client_name gets the
 * construction time in milliseconds and lifespan evaluates to 3650.
 */
package com.zenmedor.arielacore.api.requests;

public class PermanentTokenRequest extends HassRequest {

    protected final String client_name = "ARIELA_" + System.currentTimeMillis();
    protected final String client_icon = "http://icons.example/app/ic_launcher.png";

    public PermanentTokenRequest() {
        super("auth/long_lived_access_token");
    }

    protected final int lifespan = 365 * 10;
}
