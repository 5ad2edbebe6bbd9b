/*
 * Builds the request that fetches the Lovelace dashboard config, picking its type from the server
 * version stored in shared settings.
 */
package com.zenmedor.arielacore.api.requests;

import android.content.Context;
import android.util.Log;

import com.afollestad.ason.AsonIgnore;
import com.zenmedor.arielacore.common.Utils;

public class LovelaceRequest extends HassRequest {

    @AsonIgnore
    private final static String TAG = Utils.makeTAG(LovelaceRequest.class);

    public LovelaceRequest(Context context) {
        super("");
        boolean newLovelaceCall = false;

        // version dependent request type
        // new: lovelace/config
        // older: frontend/lovelace_config

        String serverVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");

        if (Utils.DEBUG)
            Log.d(TAG, "LovelaceRequest: server version = " + serverVersion);

        // Splits on literal dots, so the default 0.80 yields major 0 and minor 80. A non-numeric
        // first or second part makes Integer.valueOf throw NumberFormatException out of the
        // constructor.
        String[] versions = serverVersion.split("\\.");

        if (versions != null && versions.length >= 2) {
            int major = Integer.valueOf(versions[0]);
            int minor = Integer.valueOf(versions[1]);

            if (Utils.DEBUG)
                Log.d(TAG, "LovelaceRequest: server version = major = " + major + " minor = " + minor);

            // A major of 1 or more, or a minor of 84 or more, selects lovelace/config. 0.84
            // qualifies, but the default 0.80 and any value with fewer than two parts get
            // frontend/lovelace_config.
            if ((major >= 1) || (minor >= 84)) {
                newLovelaceCall = true;
            }
        } else {
            Log.e(TAG, "LovelaceRequest: failed to extract version numbers");
        }

        if (newLovelaceCall) {
            type = "lovelace/config";
        } else {
            type = "frontend/lovelace_config";
        }
    }
}
